// Stand-in for Minecraft's SimpleWaterloggedBlock (net.minecraft.world.level.block): a block that can hold a water source (marker; state uses WATERLOGGED).
package net.minecraft.world.level.block;

public interface SimpleWaterloggedBlock {
}
