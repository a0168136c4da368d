// Stand-in for Minecraft's LivingEntity (net.minecraft.world.entity): health, damage and death, equipment, simple travel.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);

    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float maxHealth = 20f;
    public int deathTime;
    public int hurtTime;
    public int invulnerableTime;
    protected boolean dead;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    protected boolean jumping;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.maxHealth = defaultMaxHealth();
        setHealth(maxHealth);
    }

    /** Plain stand-in for the max-health attribute's base value. */
    protected float defaultMaxHealth() {
        return 20f;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1f);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    public EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    // Health

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0f, Math.min(getMaxHealth(), health)));
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0f;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0f;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Returns false for any hit while invulnerableTime is above 10; Minecraft's LivingEntity
        // instead applies the part of a stronger hit that exceeds the last damage taken.
        if (isInvulnerable() || level().isClientSide || isDeadOrDying() || invulnerableTime > 10) {
            return false;
        }
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
        }
        // Subtracts the raw amount with no armor, enchantment, effect or absorption reduction,
        // unlike Minecraft's damage handling.
        setHealth(getHealth() - amount);
        hurtTime = 10;
        invulnerableTime = 20;
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /**
     * Only marks the entity dead and drops loot; Minecraft's die also credits the killer and
     * broadcasts the death to clients.
     */
    public void die(DamageSource source) {
        if (!isRemoved() && !dead) {
            dead = true;
            dropAllDeathLoot(source);
        }
    }

    /**
     * Empty here; Minecraft's LivingEntity drops loot-table items and equipment from this method.
     */
    protected void dropAllDeathLoot(DamageSource source) {
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    public boolean isBaby() {
        return false;
    }

    // Ticking

    @Override
    public void baseTick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.baseTick();
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (isDeadOrDying()) {
            tickDeath();
        }
    }

    @Override
    protected void onBelowWorld() {
        hurt(level().damageSources().fellOutOfWorld(), 4f);
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    /** Per-tick AI; the stand-in has no pathfinding or physics here (travel is only applied when called). */
    public void aiStep() {
    }

    @Override
    protected double getDefaultGravity() {
        return 0.08;
    }

    public float getSpeed() {
        // Fixed value here; in Minecraft this speed is set from the movement speed attribute.
        return 0.1f;
    }

    /** Plain movement: input relative to yaw scaled by speed, moved, then damped. */
    public void travel(Vec3 input) {
        Vec3 relative = getInputVector(input, getSpeed(), getYRot());
        setDeltaMovement(getDeltaMovement().add(relative));
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        // Always uses 0.91 horizontal drag; Minecraft multiplies it by the friction of the block
        // underfoot when on the ground.
        setDeltaMovement(motion.x * 0.91, (motion.y - getGravity()) * 0.98, motion.z * 0.91);
    }

    protected static Vec3 getInputVector(Vec3 input, float speed, float yRot) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) {
            return Vec3.ZERO;
        }
        Vec3 scaled = (length > 1.0 ? input.normalize() : input).scale(speed);
        double sin = Math.sin(Math.toRadians(yRot));
        double cos = Math.cos(Math.toRadians(yRot));
        return new Vec3(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin);
    }

    // Equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    // NBT

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health", 99)) {
            setHealth(tag.getFloat("Health"));
        }
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
