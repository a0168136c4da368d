/*
 * Picks a traversal order for the box spanned by two corner positions and turns a running index
 * into the block at that step of the order. select compares the box's inclusive extents and
 * returns an order name. target decodes an index for "column_y", "rows_x" and "rows_z" itself and
 * hands any other name, including "spiral" and "nearest", to MinerPlan.spiral. Each method records
 * entry with IoTDiagnostics.hit and reports, then rethrows, any throwable.
 */
package dev.peltatec.mobilenetworksiot.miner;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import net.minecraft.core.BlockPos;

@DiagnosticsInstrumented
/** Complete spatial ordering for each block in a mining region. */
public final class MiningStrategies {
    public MiningStrategies() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MiningStrategies#<init>()V");
        try {
        } catch (Throwable t) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MiningStrategies#<init>()V", t, null); throw t; }
    }

    public static String select(BlockPos a, BlockPos b) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MiningStrategies#select(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)Ljava/lang/String;");
        try {
        // Differences are taken in long so extreme int coordinates cannot overflow, and +1 makes
        // each extent inclusive, so equal corners give 1.
        long x = Math.abs((long)a.getX()-b.getX())+1, y = Math.abs((long)a.getY()-b.getY())+1, z = Math.abs((long)a.getZ()-b.getZ())+1;
        // Checks run in this order, so a box that is tall and also long in x becomes "column_y".
        // Example: 3x10x3 gives y=10 > 6, so "column_y"; 20x4x5 gives x=20 > 10, so "rows_x";
        // 16x16x17 passes no test and has 4352 blocks > 4096, so "spiral".
        if (y>Math.max(x,z)*2) return "column_y"; if (x>z*2) return "rows_x"; if (z>x*2) return "rows_z"; return x*y*z>4096 ? "spiral" : "nearest";
        } catch (Throwable t) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MiningStrategies#select(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)Ljava/lang/String;", t, null); throw t; }
    }

    public static BlockPos target(BlockPos a, BlockPos b, long index, String s) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MiningStrategies#target(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;JLjava/lang/String;)Lnet/minecraft/core/BlockPos;");
        try {
        // An index outside [0, w*h*d) yields null, which marks the end of the region for the
        // caller; the volume is multiplied in long.
        int w=Math.abs(a.getX()-b.getX())+1,h=Math.abs(a.getY()-b.getY())+1,d=Math.abs(a.getZ()-b.getZ())+1; if(index<0||index>=(long)w*h*d)return null;
        // column_y steps down y from the top, then along x, then z; with h=4 and w=3, index 5
        // gives y=2, x=1, z=0. The rows orders take one horizontal layer at a time from the top,
        // with x (or z) varying fastest and odd rows reversed, so consecutive targets stay
        // adjacent.
        int x,y,z; if(s.equals("column_y")){y=h-1-(int)(index%h);x=(int)(index/h%w);z=(int)(index/((long)h*w));}
        else if(s.equals("rows_x")){x=(int)(index%w);z=(int)(index/w%d);y=h-1-(int)(index/((long)w*d));if((z&1)==1)x=w-1-x;}
        else if(s.equals("rows_z")){z=(int)(index%d);x=(int)(index/d%w);y=h-1-(int)(index/((long)w*d));if((x&1)==1)z=d-1-z;}
        else return MinerPlan.spiral(a,b,index);
        // Offsets are measured from the minimum corner, so the order in which the two corners are
        // passed does not matter.
        return new BlockPos(Math.min(a.getX(),b.getX())+x,Math.min(a.getY(),b.getY())+y,Math.min(a.getZ(),b.getZ())+z);
        } catch (Throwable t) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MiningStrategies#target(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;JLjava/lang/String;)Lnet/minecraft/core/BlockPos;", t, null); throw t; }
    }
}
