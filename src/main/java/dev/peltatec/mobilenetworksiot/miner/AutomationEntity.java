/*
 * Represents a running automation machine as an entity that exists only while its device record
 * says the machine is active. On the server, each instance registers itself in a static UUID map
 * while in a level, so find can resolve it directly and fall back to the level's own lookup
 * otherwise. Each server tick checks the device store and discards the entity once it should no
 * longer exist. On the client, lerpTo sets a target and tick eases toward it over six ticks.
 */
package dev.peltatec.mobilenetworksiot.miner;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.tools.SmartGlasses;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Finite automation: a real entity appears only while its machine is running. */
@DiagnosticsInstrumented
public final class AutomationEntity extends Entity {
    /**
     * Server-side instances keyed by UUID, shared across every level, which is why find also
     * compares the level.
     */
    private static final Map<UUID, AutomationEntity> LIVE = new HashMap<>();
    /**
     * Synced to clients and saved under "kind"; defaults to "farmer".
     */
    private static final EntityDataAccessor<String> KIND = SynchedEntityData.defineId(
        AutomationEntity.class, EntityDataSerializers.STRING);
    private double targetX, targetY, targetZ;
    private float targetYaw;
    private int lerpSteps;

    /**
     * Uses the cached entry only if it belongs to this level and is not removed, otherwise asks
     * the level, and returns null if neither yields a live entity.
     */
    public static Entity find(ServerLevel level, UUID id) {
        AutomationEntity e = LIVE.get(id);
        if (e != null && e.level() == level && !e.isRemoved()) return e;
        return level.getEntity(id) instanceof AutomationEntity visible && !visible.isRemoved() ? visible : null;
    }

    public static void clearReferences() { LIVE.clear(); }

    @Override public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!level().isClientSide) LIVE.put(getUUID(), this);
    }

    @Override public void onRemovedFromLevel() {
        // Drops the entry only once the entity has a removal reason; the two-argument remove
        // leaves a different instance registered under the same UUID in place.
        if (!level().isClientSide && isRemoved()) LIVE.remove(getUUID(), this);
        super.onRemovedFromLevel();
    }

    public AutomationEntity(EntityType<? extends AutomationEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder data) { data.define(KIND, "farmer"); }
    public String kind() { return entityData.get(KIND); }
    public void kind(String kind) { entityData.set(KIND, kind); }
    @Override protected void readAdditionalSaveData(CompoundTag t) { kind(t.getString("kind")); }
    @Override protected void addAdditionalSaveData(CompoundTag t) { t.putString("kind", kind()); }
    @Override public boolean isPickable() { return true; }
    @Override public boolean isPushedByFluid() { return false; }
    @Override public boolean canUsePortal(boolean ignored) { return false; }
    @Override public boolean canChangeDimensions(Level from, Level to) { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean canCollideWith(Entity other) { return false; }

    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        // Opens settings when holding the screwdriver, or when the hand is empty and smart glasses
        // are worn; the client only reports success.
        if (player.getItemInHand(hand).is(MobileNetworks.SCREWDRIVER.get())
            || (player.getItemInHand(hand).isEmpty() && SmartGlasses.worn(player))) {
            if (player instanceof ServerPlayer p) IoTNetwork.openSettings(p, getUUID());
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        return InteractionResult.PASS;
    }

    /**
     * Restarts a six-tick interpolation toward the new target; pitch and the step argument are
     * ignored.
     */
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int ignored) {
        targetX = x; targetY = y; targetZ = z; targetYaw = yaw; lerpSteps = 6;
    }

    @Override public void tick() {
        super.tick();
        if (level().isClientSide && lerpSteps > 0) {
            // Each tick moves by the remaining distance divided by the remaining steps, so going
            // from x=0 to 6 advances 1 per tick and lands exactly on 6 after six ticks.
            setPos(getX() + (targetX - getX()) / lerpSteps,
                   getY() + (targetY - getY()) / lerpSteps,
                   getZ() + (targetZ - getZ()) / lerpSteps);
            // The wrap takes the shorter turn, e.g. from 350 to 10 degrees it turns +20, not -340.
            setYRot(getYRot() + Mth.wrapDegrees(targetYaw - getYRot()) / lerpSteps);
            lerpSteps--;
        } else if (!level().isClientSide) {
            DeviceRecord d = DeviceStore.get(level().getServer()).find(getUUID());
            // Discards when the record is missing, entityActive is false, or the record's
            // dimension differs from this level's.
            if (d == null || !d.machine.getBoolean("entityActive")
                || !d.dimension.equals(level().dimension().location().toString())) discard();
        }
    }
}
