// Stand-in for Minecraft's ItemEntity (net.minecraft.world.entity.item): a dropped stack with a pickup delay and age.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    public static final int LIFETIME = 6000;

    private int age;
    private int pickupDelay;
    private UUID thrower;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(level, x, y, z, stack);
        setDeltaMovement(dx, dy, dz);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY);
    }

    public ItemStack getItem() {
        return entityData.get(DATA_ITEM);
    }

    public void setItem(ItemStack stack) {
        entityData.set(DATA_ITEM, stack);
    }

    @Override
    public void tick() {
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        // No merging with nearby item stacks happens here, unlike Minecraft's ItemEntity.
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) {
            pickupDelay--;
        }
        if (age != -32768) {
            age++;
        }
        if (!level().isClientSide && age >= LIFETIME) {
            discard();
        }
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    public int getAge() {
        return age;
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public void setThrower(Entity entity) {
        thrower = entity == null ? null : entity.getUUID();
    }

    public void setTarget(UUID target) {
        this.target = target;
    }

    public UUID getTarget() {
        return target;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // No Health is tracked or saved; Minecraft's item entity has health and is destroyed by
        // damage such as fire.
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) {
            tag.putUUID("Thrower", thrower);
        }
        if (target != null) {
            tag.putUUID("Owner", target);
        }
        if (!getItem().isEmpty()) {
            tag.put("Item", getItem().save(registryAccess()));
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) {
            pickupDelay = tag.getShort("PickupDelay");
        }
        thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
        target = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        if (tag.contains("Item", 10)) {
            setItem(ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY));
        } else {
            setItem(ItemStack.EMPTY);
        }
        if (getItem().isEmpty()) {
            discard();
        }
    }
}
