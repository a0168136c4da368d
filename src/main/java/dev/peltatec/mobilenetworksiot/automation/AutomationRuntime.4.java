package dev.peltatec.mobilenetworksiot.automation;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@DiagnosticsInstrumented
public final class AutomationRuntime {
    private static void till(ServerLevel level, DeviceRecord device, BlockPos position) {
        BlockState original = level.getBlockState(position);
        if (!soil(level, position) || !level.getBlockState(position.above()).isAir()) return;
        FakePlayer actor = MinerRuntime.actor(level, device);
        actor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_HOE));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(position).add(0,0.5,0), Direction.UP, position, false);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(actor, InteractionHand.MAIN_HAND, position, hit);
        // Any denial (claim check, cancelled click, or item or block use refused) clears the job,
        // so the device does not retry this tile.
        if (!MinerRuntime.allowed(level, device, position) || NeoForge.EVENT_BUS.post(event).isCanceled() || event.getUseItem() == TriState.FALSE || event.getUseBlock() == TriState.FALSE) {
            device.machine.putString("state","protected");
            device.machine.putString("job","");
            return;
        }
        UseOnContext context = new UseOnContext(actor, InteractionHand.MAIN_HAND, hit);
        BlockState tilled = original.getToolModifiedState(context, ItemAbilities.HOE_TILL, false);
        // Event handlers may have changed the world, so the block and the air above are checked
        // again before the tilled state is written.
        if (tilled == null || !level.getBlockState(position).equals(original) || !level.getBlockState(position.above()).isAir()) return;
        // The snapshot is taken before setBlock so that a cancelled place event can put the
        // untilled block back.
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, position);
        if (!level.setBlock(position, tilled, 3)) return;
        // The block is placed first and the place event fires afterwards. If the event cancels,
        // the snapshot is restored and the device stops as protected.
        if (EventHooks.onBlockPlace(actor, snapshot, Direction.UP)) {
            snapshot.restore();
            device.machine.putString("state","protected");
            device.machine.putString("job","");
            return;
        }
        level.playSound(null, position, SoundEvents.HOE_TILL, SoundSource.BLOCKS, 1, 1);
        device.machine.putString("state","tilling");
        device.machine.putLong("tilled", device.machine.getLong("tilled") + 1);
    }
    private static boolean hasProduce(DeviceRecord device, SimpleContainer inv) {
        // Any non-supply item counts as produce, and so does a supply item whose total exceeds the
        // 32 that delivery keeps.
        for(int i=0;i<27;i++){ ItemStack stack=inv.getItem(i); if(!stack.isEmpty() && (!supplyItem(device, stack.getItem()) || inv.countItem(stack.getItem())>32)) return true; }
        return false;
    }
    public static void delivery(ServerLevel level, DeviceRecord device) {
        var m=device.machine; SimpleContainer inv=MinerRuntime.inventory(level, device);
        if(device.type.equals("farmer")&&inv.isEmpty()){finishDelivery(device);return;}
        // The device must stand within Manhattan distance 1 of the chest before it inserts
        // anything.
        BlockPos pos=BlockPos.of(m.getLong("chest")); if(device.position.distManhattan(pos)>1){approach(level, device,pos,1.0);return;}
        Container out=chest(level, device,pos,false); if(out==null){m.putString("state","protected");m.putString("job","");return;}
        // supply items keep 32 in the inventory unless everything is to be deposited
        for(int i=0;i<27;i++){ItemStack s=inv.getItem(i);int keep=m.getBoolean("depositAllInventory")?0:(supplyItem(device, s.getItem())?32:0);int d=insert(out,s,Math.max(0,inv.countItem(s.getItem())-keep));s.shrink(d);}
        MinerRuntime.saveInventory(level, device, inv);
        // A full deposit only finishes once the inventory is empty. Otherwise only produce must be
        // gone, and anything left means the chest is full.
        if(m.getBoolean("depositAllInventory")?inv.isEmpty():!hasProduce(device, inv))finishDelivery(device);else m.putString("state","chest_full");
    }
    private static void finishDelivery(DeviceRecord device) {
        var m = device.machine;
        // The flag is read before it is removed below, so the choice between waiting and resuming
        // work uses this delivery's mode.
        if (m.getBoolean("depositAllInventory")) beginWait(device);
        else {
            m.putString("job", "work");
            m.putString("state", "working");
        }
        m.remove("depositAllInventory");
    }
    private static void beginWait(DeviceRecord device) {
        var m = device.machine;
        boolean harvest = device.type.equals("farmer") && m.getString("waitResume").equals("supply");
        m.putString("job", harvest ? "waitSupply" : "waitHome");
        m.putString("state", harvest ? "no_supply" : "returning");
    }
    /**
     * With items still held, the device first delivers everything. Without a chest it only reports
     * no_chest and leaves the job unchanged.
     */
    private static void waitAfterDeposit(ServerLevel level, DeviceRecord device, String resume, String state) {
        device.machine.putString("waitResume", resume);
        device.machine.putString("waitState", state);
        if (MinerRuntime.inventory(level, device).isEmpty()) {
            device.machine.remove("depositAllInventory");
            beginWait(device);
        } else if (!device.machine.contains("chest")) {
            device.machine.putString("state", "no_chest");
        } else {
            device.machine.putBoolean("depositAllInventory", true);
            device.machine.putString("job", "deliver");
            device.machine.putString("state", "delivering");
        }
    }
    /**
     * Other types return an empty string, and animals() filters them out.
     */
    private static String species(Animal a){
        return a.getType()==EntityType.COW?"cow":a.getType()==EntityType.SHEEP?"sheep":a.getType()==EntityType.PIG?"pig":a.getType()==EntityType.CHICKEN?"chicken":"";
    }
    /**
     * The corners are inclusive block positions, so the maximum X and Z get +1 and Y gets +3 to
     * cover animals standing on the top layer. For example, a=(0,64,0) and b=(2,64,5) give a box
     * from 0,64,0 to 3,67,6.
     */
    public static AABB area(DeviceRecord device){BlockPos a=BlockPos.of(device.machine.getLong("a")),b=BlockPos.of(device.machine.getLong("b"));return new AABB(Math.min(a.getX(),b.getX()),Math.min(a.getY(),b.getY()),Math.min(a.getZ(),b.getZ()),Math.max(a.getX(),b.getX())+1,Math.max(a.getY(),b.getY())+3,Math.max(a.getZ(),b.getZ())+1);}
    private static List<Animal> animals(ServerLevel level, DeviceRecord device){return level.getEntitiesOfClass(Animal.class,area(device),a->!species(a).isEmpty()&&a.isAlive());}
    // "fed" counts how many of the pair were fed: none yet waits until "expires", otherwise the fed ones must still be in love
    private static boolean pairActive(ServerLevel level, CompoundTag pair){Entity f=level.getEntity(pair.getUUID("first")),s=level.getEntity(pair.getUUID("second")); if(!(f instanceof Animal a)||!(s instanceof Animal b)||!a.isAlive()||!b.isAlive()||a.getAge()!=0||b.getAge()!=0)return false; int fed=pair.getInt("fed"); return fed==0?pair.getLong("expires")>=level.getGameTime(): fed==1?a.isInLove(): a.isInLove()||b.isInLove();}
}
