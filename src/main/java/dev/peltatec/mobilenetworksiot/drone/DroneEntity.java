/*
 * Defines a world entity for a networked drone, whose working state lives in a server-side
 * DeviceStore record found by the entity's own UUID. The entity itself keeps only a synced "kind"
 * string, which defaults to "drone" and is saved under the "kind" key; "rescuer" makes it solid
 * and rideable. Clicking it checks the record's owner, then parks the drone, opens its settings,
 * or mounts a waiting rescuer and switches its job to "returnHome". Each server tick removes the
 * entity once its record is gone or no longer marked active, so the store decides how long the
 * entity lives. Every method logs a hit with IoTDiagnostics, and on any throwable it reports the
 * error and rethrows it unchanged.
 */
package dev.peltatec.mobilenetworksiot.drone;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.tools.SmartGlasses;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Gravity is off, and pushing, fluids, portals and dimension changes are all refused below, so the
 * drone only moves when other code moves it.
 */
@DiagnosticsInstrumented
public final class DroneEntity extends Entity {
    /**
     * Synced key for the kind string, so client-side checks in canBeCollidedWith and
     * canAddPassenger see the same value as the server.
     */
    private static final EntityDataAccessor<String> KIND;

    static {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#<clinit>()V");
        try {
            // defineId is keyed to this class, so the slot is numbered after the ones Entity
            // already registers.
            KIND = SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.STRING);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#<clinit>()V", e, null);
            // The compiler allows rethrowing this Throwable because the try body can only throw
            // unchecked exceptions, so a failed class setup still fails.
            throw e;
        }
    }

    public DroneEntity(EntityType<? extends DroneEntity> type, Level level) {
        super(type, level);
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#<init>(Lnet/minecraft/world/entity/EntityType;Lnet/minecraft/world/level/Level;)V");
        try {
            // Without this the drone would fall every tick instead of hovering where it is placed.
            this.setNoGravity(true);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#<init>(Lnet/minecraft/world/entity/EntityType;Lnet/minecraft/world/level/Level;)V",
                    e, null);
            throw e;
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#defineSynchedData(Lnet/minecraft/network/syncher/SynchedEntityData$Builder;)V");
        try {
            // New drones start as "drone" until kind(String) or loaded save data replaces the
            // value.
            builder.define(KIND, "drone");
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#defineSynchedData(Lnet/minecraft/network/syncher/SynchedEntityData$Builder;)V",
                    e, null);
            throw e;
        }
    }

    public String kind() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#kind()Ljava/lang/String;");
        try {
            return this.entityData.get(KIND);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#kind()Ljava/lang/String;",
                    e, null);
            throw e;
        }
    }

    public void kind(String kind) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#kind(Ljava/lang/String;)V");
        try {
            // A change made on the server reaches tracking clients through the synced data, so the
            // client's collision and mounting checks follow it.
            this.entityData.set(KIND, kind);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#kind(Ljava/lang/String;)V",
                    e, null);
            throw e;
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#readAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V");
        try {
            // A tag with no "kind" entry gives the empty string here, which matches neither
            // "rescuer" check below.
            this.kind(tag.getString("kind"));
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#readAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V",
                    e, null);
            throw e;
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#addAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V");
        try {
            // Writes the same key that readAdditionalSaveData reads, so the kind survives a save
            // and reload.
            tag.putString("kind", this.kind());
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#addAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V",
                    e, null);
            throw e;
        }
    }

    @Override
    public boolean isPickable() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#isPickable()Z");
        try {
            // Being pickable lets the player's cursor target the drone, which is needed before
            // interact can be called.
            return true;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#isPickable()Z", e, null);
            throw e;
        }
    }

    @Override
    public boolean isPushable() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#isPushable()Z");
        try {
            // Other entities cannot shove the drone out of the position it was given.
            return false;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#isPushable()Z", e, null);
            throw e;
        }
    }

    @Override
    public boolean isPushedByFluid() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#isPushedByFluid()Z");
        try {
            return false;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#isPushedByFluid()Z", e,
                    null);
            throw e;
        }
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#canUsePortal(Z)Z");
        try {
            // Portals are refused, so the drone stays in its current level.
            return false;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#canUsePortal(Z)Z", e, null);
            throw e;
        }
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#canChangeDimensions(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/Level;)Z");
        try {
            return false;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#canChangeDimensions(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/Level;)Z",
                    e, null);
            throw e;
        }
    }

    @Override
    public boolean canBeCollidedWith() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#canBeCollidedWith()Z");
        try {
            // Only rescuers are solid; other kinds let entities pass through them.
            return this.kind().equals("rescuer");
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#canBeCollidedWith()Z", e,
                    null);
            throw e;
        }
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#canAddPassenger(Lnet/minecraft/world/entity/Entity;)Z");
        try {
            // A rescuer takes one rider at most, and other kinds never take any.
            if (this.kind().equals("rescuer") && this.getPassengers().isEmpty()) {
                if (this.level().isClientSide) {
                    // The client has no DeviceStore, so it accepts here and leaves the real
                    // decision to the server's check.
                    return true;
                }
                final DeviceRecord record = DeviceStore.get(this.level().getServer()).find(this.getUUID());
                // A missing record refuses the rider, as does any passenger who is not the device
                // owner.
                return record != null && record.owner.equals(passenger.getUUID());
            }
            return false;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#canAddPassenger(Lnet/minecraft/world/entity/Entity;)Z",
                    e, null);
            throw e;
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#interact(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResult;");
        try {
            // The client side just returns SUCCESS so the hand swings, while the server decides
            // what actually happens.
            if (player instanceof ServerPlayer serverPlayer) {
                final DeviceRecord device = DeviceStore.get(serverPlayer.getServer()).find(this.getUUID());

                if (device == null) {
                    // An entity with no device record cannot be used by anyone.
                    return InteractionResult.FAIL;
                }
                // only allow owner to access
                if (device.owner.equals(player.getUUID())) {
                    // A screwdriver, or an empty hand while wearing smart glasses, takes the
                    // configuration path whatever the kind.
                    if (player.getItemInHand(hand).is(MobileNetworks.SCREWDRIVER.get())
                            || (player.getItemInHand(hand).isEmpty() && SmartGlasses.worn(player))) {
                        // Sneaking with the tool parks the drone through DroneRuntime; otherwise
                        // the settings screen opens.
                        if (player.isShiftKeyDown()) {
                            DroneRuntime.park(serverPlayer.serverLevel(), device);
                        } else {
                            IoTNetwork.openSettings(serverPlayer, this.getUUID());
                        }
                        return InteractionResult.SUCCESS;
                    } else {
                        // mount rescuer
                        if (this.kind().equals("rescuer") && device.machine.getString("job").equals("waiting_rider")) {
                            if (player.startRiding(this)) {
                                device.machine.putString("job", "returnHome");
                                // Marks the store dirty so the changed job is saved along with the
                                // world.
                                DeviceStore.get(serverPlayer.getServer()).setDirty();
                            }
                        } else {
                            // Non-rescuers, or rescuers in any other job, open settings on an
                            // owner's plain click.
                            IoTNetwork.openSettings(serverPlayer, this.getUUID());
                        }
                        return InteractionResult.SUCCESS;
                    }
                }
                // Non-owners get FAIL, whatever they hold.
                return InteractionResult.FAIL;
            }
            return InteractionResult.SUCCESS;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#interact(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResult;",
                    e, null);
            throw e;
        }
    }

    @Override
    public void tick() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.drone.DroneEntity#tick()V");
        try {
            // Runs the base entity tick before the record check, even on a tick where the entity
            // is then discarded.
            super.tick();
            if (!this.level().isClientSide) {
                // discard the entity once its device is gone or no longer marked active
                final DeviceRecord device = DeviceStore.get(this.level().getServer()).find(this.getUUID());
                // Example: the store sets "entityActive" to false, or drops the record; on the
                // next server tick this entity is discarded. A missing flag reads as false, so a
                // record without it also removes the entity.
                if (device == null || !device.machine.getBoolean("entityActive")) {
                    this.discard();
                }
            }
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.drone.DroneEntity#tick()V", e, null);
            throw e;
        }
    }
}
