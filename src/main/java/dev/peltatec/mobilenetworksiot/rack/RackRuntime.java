/*
 * Runs the server-side logic for rack devices: checking that a player owns an installed rack,
 * adding blades from the main hand, opening the rack menu, exposing a rack's inventory to storage
 * or connector gateways, finding the storage hub that reaches a rack, and answering status polls
 * from an open rack menu. Most paths first look up the DeviceRecord in DeviceStore by the block
 * entity's deviceId, then check its owner and installation through IoTNetwork. Player-facing
 * failures are thrown as IllegalArgumentException with a translation key as the message, which is
 * caught and reported through IoTNetwork.error.
 */
package dev.peltatec.mobilenetworksiot.rack;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.automation.AutomationRuntime;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@DiagnosticsInstrumented
public final class RackRuntime {
    private RackRuntime() {}

    public static DeviceRecord record(ServerPlayer player, RackBlockEntity rack) {
        DeviceRecord d = DeviceStore.get(player.getServer()).find(rack.deviceId);
        // A missing record, another owner or an uninstalled rack all throw the same translation
        // key, so the player cannot tell these cases apart.
        if (d==null || !d.owner.equals(player.getUUID()) || !IoTNetwork.installed(player.serverLevel(), d)) throw new IllegalArgumentException("iot.error.owner");
        return d;
    }

    public static void installBlade(ServerPlayer player, RackBlockEntity rack, ItemStack item) {
        try {
            record(player,rack);
            // The full check comes before the item check, so a full rack reports iot.rack.full
            // even when the held item is not an empty JBOD.
            if (rack.blades>=RackBlockEntity.BLADES) throw new IllegalArgumentException("iot.rack.full");
            // Only the exact main-hand stack counts; a wrong item or another stack returns
            // silently, with no error message.
            if (!item.is(IoTAddon.EMPTY_JBOD.get()) || item!=player.getMainHandItem()) return;
            rack.blades++; item.shrink(1); rack.changed();
        } catch (IllegalArgumentException ex) { IoTNetwork.error(player, ex.getMessage()); player.displayClientMessage(Component.translatable(ex.getMessage()), true); }
    }

    public static void open(ServerPlayer player, RackBlockEntity rack) {
        try {
            // Owning the rack is not enough to open it; IoTNetwork.canConfigure must also pass,
            // and its failure is reported with the screwdriver key.
            DeviceRecord d = record(player,rack); if (!IoTNetwork.canConfigure(player,d,player.serverLevel())) throw new IllegalArgumentException("iot.error.screwdriver");
            CompoundTag data = new CompoundTag(); data.putUUID("rack", d.id); data.putInt("blades", rack.blades);
            // The same tag goes to the server-side RackMenu and, through the buffer, to the
            // client, so both sides start from the same rack id and blade count.
            player.openMenu(new SimpleMenuProvider((id,inv,viewer)->new RackMenu(id,inv,data,rack), Component.translatable("iot.type.rack")), buf->buf.writeNbt(data));
        } catch (IllegalArgumentException ex) { IoTNetwork.error(player, ex.getMessage()); }
    }

    /** Requires a storage or connector gateway with the rack's owner, an installed rack, and a
     *  right-click event for the gateway's actor that no listener vetoes. */
    public static RackInventory inventory(ServerLevel level, DeviceRecord gateway, BlockPos pos) {
        // Every gateway type other than storage or connector gets null.
        if (!Set.of("storage","connector").contains(gateway.type)) return null;
        BlockState state=level.getBlockState(pos); if (!(state.getBlock() instanceof RackBlock)) return null;
        // The block entity is looked up at the root position returned by RackBlock.root, not at
        // the position passed in.
        BlockPos root=RackBlock.root(pos,state);
        if (!(level.getBlockEntity(root) instanceof RackBlockEntity rack) || rack.deviceId == null) return null;
        DeviceRecord d=DeviceStore.get(level.getServer()).find(rack.deviceId);
        if (d==null || !d.owner.equals(gateway.owner) || !IoTNetwork.installed(level,d)) return null;
        FakePlayer actor=MinerRuntime.actor(level,gateway);
        // A simulated main-hand right-click by the gateway's fake player is posted, so event
        // listeners can refuse access just as they would for a real click.
        var event=new PlayerInteractEvent.RightClickBlock(actor, InteractionHand.MAIN_HAND, root, new BlockHitResult(Vec3.atCenterOf(root),Direction.UP,root,false));
        if (NeoForge.EVENT_BUS.post(event).isCanceled() || event.getUseBlock()==TriState.FALSE) return null;
        // Listeners ran in between, so the block entity is checked again to be the same object and
        // not removed before it is wrapped.
        return level.getBlockEntity(root)==rack && !rack.isRemoved()?new RackInventory(rack):null;
    }

    /** Finds the owner's enabled storage device whose endpoints include the rack's position. */
    public static DeviceRecord hub(ServerPlayer player, DeviceRecord rack) {
        // Null when the rack's level cannot be resolved or the rack is not installed.
        ServerLevel level=IoTNetwork.level(player,rack); if (level==null || !IoTNetwork.installed(level,rack)) return null;
        // Returns the first matching gateway in the order owned() yields them; an endpoint matches
        // only when both its level and its position equal the rack's.
        for (DeviceRecord gateway: DeviceStore.get(player.getServer()).owned(rack.owner))
            if (gateway.type.equals("storage")&&gateway.enabled)
                for (var end: AutomationRuntime.storageEndpoints(player,gateway))
                    if (end.level()==level && end.pos().equals(rack.position)) return gateway;
        return null;
    }

    /** Non-rack devices are always visible; racks only when reachable through a storage hub. */
    public static boolean visible(ServerPlayer player, DeviceRecord d) { return !d.type.equals("rack") || hub(player,d)!=null; }

    public static void poll(ServerPlayer player, IoTNetwork.Request request) {
        // Polls are answered only for the requested rack's open, still valid menu with the same
        // container id; stale or mismatched polls are dropped without a reply.
        if (!(player.containerMenu instanceof RackMenu menu) || !menu.rackId.equals(request.device()) || menu.containerId!=request.data().getInt("menu") || !menu.stillValid(player)) return;
        CompoundTag reply=IoTNetwork.message("rackStatus"); reply.putUUID("rack", menu.rackId); reply.putInt("blades", menu.rack.blades); reply.putInt("page", menu.page.get());
        ListTag list=new ListTag(); DriveStore store=DriveStore.get(player.getServer()); long used=0,capacity=0;
        // The totals cover all DRIVES slots; an empty slot or a drive that find cannot resolve
        // adds nothing.
        for (int i=0;i<RackBlockEntity.DRIVES;i++) { DriveData data=store.find(menu.rack.disks.get(i)); if (data!=null){used+=data.used(); capacity+=data.capacity;}}
        reply.putLong("used", used); reply.putLong("capacity", capacity);
        // Only the current page is listed, at slot page*PER_BLADE+i; if PER_BLADE were 4, page 2
        // would cover slots 8 to 11. Empty slots still add an empty tag, so list positions stay
        // aligned with slot positions.
        for (int i=0;i<RackBlockEntity.PER_BLADE;i++) {CompoundTag tag=new CompoundTag(); DriveData disk=store.find(menu.rack.disks.get(menu.page.get()*RackBlockEntity.PER_BLADE+i)); if (disk!=null){tag.putUUID("id",HardDriveItem.id(menu.rack.disks.get(menu.page.get()*RackBlockEntity.PER_BLADE+i))); tag.putLong("used",disk.used()); tag.putLong("capacity",disk.capacity);} list.add(tag);}
        reply.put("drives", list); IoTNetwork.send(player, reply);
    }
}
