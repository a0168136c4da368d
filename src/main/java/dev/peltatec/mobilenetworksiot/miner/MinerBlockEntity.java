/*
 * Binds a miner block to a device record by UUID, exposes item and energy handlers for that
 * device, and syncs a motion animation to clients. On server load it checks the stored record
 * against this block's type, dimension and position, moves the record here if no other loaded
 * block holds it, clears a missing state and loads chunks. Loading, unloading, removal and
 * server-side changes are reported to MinerRecovery. Handlers are cached per level and device and
 * dropped when either changes. Every method records a diagnostics hit; all but the constructor
 * report and rethrow any throwable.
 */
package dev.peltatec.mobilenetworksiot.miner;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DeviceChunkLoader;
import dev.peltatec.mobilenetworksiot.device.DeviceKinds;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.integration.DeviceCapabilities;
import dev.peltatec.mobilenetworksiot.integration.StorageNetworkHandler;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

@DiagnosticsInstrumented
public final class MinerBlockEntity extends BlockEntity {
    /**
     * Key into DeviceStore and the capability lookups; null leaves the block unbound, and it is
     * saved under "device" only when set.
     */
    public UUID deviceId;
    /**
     * When animated is true, the motion fields below are written to and read from saved data.
     */
    public boolean pendingPlacement, animated;
    /**
     * Start position of the current motion, stored as an immutable copy.
     */
    public BlockPos motionFrom;
    /**
     * Loading forces any vertical direction back to NORTH, so this stays horizontal.
     */
    public Direction rotationFrom = Direction.NORTH;
    /**
     * Game time when the motion began, taken from the level in animate.
     */
    public long motionStarted;
    /**
     * Cache identity: the level and device id the cached handlers were built for, plus which item
     * handler kind is cached.
     */
    private ServerLevel capabilityLevel; private UUID capabilityDeviceId; private int itemCapabilityFamily;
    private IItemHandler itemCapability; private IEnergyStorage energyCapability;
    // Drops the cached capabilities when the level or the bound device changes.
    private void refreshCapabilityIdentity(ServerLevel server) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#refreshCapabilityIdentity(Lnet/minecraft/server/level/ServerLevel;)V");
        // The level is compared by reference and the id by value, so a rebind to another device or
        // a move to another level clears both cached handlers.
        try { if (capabilityLevel == server && Objects.equals(capabilityDeviceId, deviceId)) return; capabilityLevel=server; capabilityDeviceId=deviceId; itemCapabilityFamily=0; itemCapability=null; energyCapability=null; }
        catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#refreshCapabilityIdentity(Lnet/minecraft/server/level/ServerLevel;)V", e, null); throw e; }
    }
    // Item family: 1 = storage network handler, 2 = device inventory, 0 = none.
    public IItemHandler itemCapability(){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#itemCapability()Lnet/neoforged/neoforge/items/IItemHandler;");
        // Storage and connector records get family 1, other inventory records family 2, and
        // anything else, including no record, family 0 with a null result. When the family
        // changes, the old handler is thrown away, so a record that turns from inventory to
        // storage gets a StorageNetworkHandler. Off the server this always returns null.
        try{if(level instanceof ServerLevel server){refreshCapabilityIdentity(server);DeviceRecord record=DeviceCapabilities.record(server,deviceId);int family=record!=null&&(record.type.equals("storage")||record.type.equals("connector"))?1:(DeviceCapabilities.inventoryType(record)?2:0);if(itemCapabilityFamily!=family){itemCapabilityFamily=family;itemCapability=null;}if(family==0)return null;if(itemCapability==null)itemCapability=family==1?new StorageNetworkHandler(server,deviceId):DeviceCapabilities.items(server,deviceId);return itemCapability;}return null;}
        catch(Throwable e){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#itemCapability()Lnet/neoforged/neoforge/items/IItemHandler;",e,null);throw e;}
    }
    public IEnergyStorage energyCapability(){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#energyCapability()Lnet/neoforged/neoforge/energy/IEnergyStorage;");
        // Built once per level and device identity and reused until refreshCapabilityIdentity
        // clears it; off the server the result is null.
        try{if(level instanceof ServerLevel server){refreshCapabilityIdentity(server);if(energyCapability==null)energyCapability=DeviceCapabilities.energy(server,deviceId);return energyCapability;}return null;}
        catch(Throwable e){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#energyCapability()Lnet/neoforged/neoforge/energy/IEnergyStorage;",e,null);throw e;}
    }
    public void animate(BlockPos from, Direction facing){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#animate(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;)V");
        // Needs a non-null level. The block update with an unchanged state makes the server send
        // getUpdatePacket, so clients receive the new motion fields; setChanged also reports the
        // entity to MinerRecovery.
        try{motionFrom=from.immutable();rotationFrom=facing;motionStarted=level.getGameTime();animated=true;setChanged();level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),Block.UPDATE_ALL);}
        catch(Throwable e){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#animate(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;)V",e,null);throw e;}
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket(){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#getUpdatePacket()Lnet/minecraft/network/protocol/game/ClientboundBlockEntityDataPacket;");
        // The packet's contents come from getUpdateTag.
        try{return ClientboundBlockEntityDataPacket.create(this);}
        catch(Throwable e){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#getUpdatePacket()Lnet/minecraft/network/protocol/game/ClientboundBlockEntityDataPacket;",e,null);throw e;}
    }
    public CompoundTag getUpdateTag(HolderLookup.Provider r){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#getUpdateTag(Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;");
        // Sends the full saved data, device id and motion fields included, so the client view
        // matches the server.
        try{return saveWithoutMetadata(r);}
        catch(Throwable e){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#getUpdateTag(Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/nbt/CompoundTag;",e,null);throw e;}
    }
    public MinerBlockEntity(BlockPos p, BlockState s){
        // The supertype must be set up before the diagnostics call, as Java requires.
        super(IoTAddon.MINER_ENTITY.get(),p,s);
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#<init>(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V");
    }
    @Override public void onLoad(){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#onLoad()V");
        // MinerRecovery hears of the load before any check. The method stops if the record is
        // gone, has another type, or lives in another dimension, and also for non-miner records
        // flagged entityActive. If the record points elsewhere, that spot is looked at only when
        // its chunk is already loaded; a position with x equal to 35, shifted right by 4, gives
        // chunk 2. A miner there with the same id keeps the record; otherwise the record moves
        // here. A missing state becomes idle with no job, or working with one.
        try{super.onLoad(); if(level instanceof ServerLevel s && deviceId!=null && getBlockState().getBlock() instanceof MinerBlock block){MinerRecovery.loaded(this);DeviceStore store=DeviceStore.get(s.getServer());DeviceRecord rec=store.find(deviceId);if(rec==null||!rec.type.equals(block.deviceType)||!rec.dimension.equals(s.dimension().location().toString()))return;if(!DeviceKinds.miner(rec)&&rec.machine.getBoolean("entityActive"))return;if(!rec.position.equals(worldPosition)){BlockEntity other=s.getChunkSource().getChunkNow(rec.position.getX()>>4,rec.position.getZ()>>4)==null?null:s.getBlockEntity(rec.position);if(other instanceof MinerBlockEntity be&&deviceId.equals(be.deviceId))return;rec.position=worldPosition.immutable();}if(DeviceKinds.miner(rec))rec.machine.remove("entityActive");if(rec.machine.getString("state").equals("missing"))rec.machine.putString("state",rec.machine.getString("job").isEmpty()?"idle":"working");DeviceChunkLoader.load(s,rec);store.setDirty();}}
        catch(Throwable e){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#onLoad()V",e,null);throw e;}
    }
    @Override public void setRemoved(){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#setRemoved()V");
        // Recovery is told before the base class marks the entity removed.
        try{MinerRecovery.unloaded(this);super.setRemoved();}
        catch(Throwable e){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#setRemoved()V",e,null);throw e;}
    }
    @Override public void onChunkUnloaded(){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#onChunkUnloaded()V");
        // Chunk unloads go through the same recovery path as removal.
        try{MinerRecovery.unloaded(this);super.onChunkUnloaded();}
        catch(Throwable e){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#onChunkUnloaded()V",e,null);throw e;}
    }
    @Override public void setChanged(){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#setChanged()V");
        // Only bound entities on the server report to recovery, so client-side changes and unbound
        // blocks are ignored.
        try{super.setChanged();if(deviceId!=null&&level instanceof ServerLevel)MinerRecovery.loaded(this);}
        catch(Throwable e){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#setChanged()V",e,null);throw e;}
    }
    @Override protected void saveAdditional(CompoundTag t,HolderLookup.Provider r){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#saveAdditional(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)V");
        // Motion data is written only while animated with a start position, and the direction is
        // stored as its 3D data value.
        try{super.saveAdditional(t,r);if(deviceId!=null)t.putUUID("device",deviceId);t.putBoolean("animated",animated);if(animated&&motionFrom!=null){t.putLong("motionFrom",motionFrom.asLong());t.putInt("rotationFrom",rotationFrom.get3DDataValue());t.putLong("motionStarted",motionStarted);}}
        catch(Throwable e){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#saveAdditional(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)V",e,null);throw e;}
    }
    @Override protected void loadAdditional(CompoundTag t,HolderLookup.Provider r){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#loadAdditional(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)V");
        // A tag without rotationFrom reads 0, which is DOWN; DOWN is not horizontal, so it becomes
        // NORTH, the field's default.
        try{super.loadAdditional(t,r);deviceId=t.hasUUID("device")?t.getUUID("device"):null;animated=t.getBoolean("animated");motionFrom=animated?BlockPos.of(t.getLong("motionFrom")):null;rotationFrom=Direction.from3DDataValue(t.getInt("rotationFrom"));if(!rotationFrom.getAxis().isHorizontal())rotationFrom=Direction.NORTH;motionStarted=t.getLong("motionStarted");}
        catch(Throwable e){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity#loadAdditional(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)V",e,null);throw e;}
    }
}
