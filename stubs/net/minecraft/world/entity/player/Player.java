// Stand-in for Minecraft's Player (net.minecraft.world.entity.player): profile, inventory, menus, abilities, drops.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    public static final EntityDimensions STANDING_DIMENSIONS = EntityDimensions.scalable(0.6f, 1.8f).withEyeHeight(1.62f);

    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public int experienceLevel;
    public int totalExperience;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0f);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Every pose gets the standing size here; Minecraft gives crouching, sleeping, swimming
        // and other poses their own dimensions.
        return STANDING_DIMENSIONS;
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean canUseGameMasterBlocks() {
        // Minecraft also requires permission level 2 or more; this stub checks creative building
        // alone.
        return abilities.instabuild;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public float getDestroySpeed(BlockState state) {
        // Only the airborne penalty applies here; Minecraft also adjusts for efficiency, haste,
        // mining fatigue and being underwater.
        float speed = inventory.getDestroySpeed(state);
        if (!onGround() && !abilities.flying) {
            speed /= 5f;
        }
        return speed;
    }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void sendSystemMessage(Component message) {
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Only the "outOfWorld" message id gets past invulnerability here, where Minecraft checks
        // a damage-type tag.
        if (abilities.invulnerable && !"outOfWorld".equals(source.getMsgId())) {
            return false;
        }
        return super.hurt(source, amount);
    }

    // Menus

    public java.util.OptionalInt openMenu(MenuProvider provider) {
        return java.util.OptionalInt.empty();
    }

    public void closeContainer() {
        this.containerMenu = inventoryMenu;
    }

    protected void doCloseContainer() {
        containerMenu.removed(this);
        // Minecraft also transfers menu state into the inventory menu before switching back; this
        // stub skips that.
        containerMenu = inventoryMenu;
    }

    // Equipment goes through the inventory

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItemBySlot(slot, stack);
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setItem(inventory.selected, stack);
        } else {
            inventory.offhand.set(0, stack);
        }
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    // Dropping

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        // throwRandomly is ignored and the entity gets no motion, unlike Minecraft, which throws
        // it randomly or along the look direction.
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack.copy());
        entity.setPickUpDelay(40);
        if (includeThrowerName) {
            entity.setThrower(this);
        }
        if (!level().isClientSide) {
            level().addFreshEntity(entity);
        }
        stack.setCount(0);
        return entity;
    }

    // Movement

    @Override
    public float getSpeed() {
        // Minecraft reads the movement-speed attribute; this stub uses the abilities' flying or
        // walking speed.
        return abilities.flying ? abilities.getFlyingSpeed() * (isSprinting() ? 2f : 1f) : abilities.getWalkingSpeed();
    }

    /** Plain travel: flying players keep altitude (no gravity) and are damped like creative flight. */
    @Override
    public void travel(Vec3 input) {
        if (!abilities.flying) {
            super.travel(input);
            return;
        }
        Vec3 relative = getInputVector(input, getSpeed(), getYRot());
        setDeltaMovement(getDeltaMovement().add(relative));
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * 0.91, motion.y * 0.6, motion.z * 0.91);
    }

    // NBT

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        abilities.addSaveData(tag);
        tag.put("EnderItems", enderChestInventory.createTag(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setUUID(gameProfile.getId());
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        abilities.loadSaveData(tag);
        if (tag.contains("EnderItems", 9)) {
            enderChestInventory.fromTag(tag.getList("EnderItems", 10), registryAccess());
        }
    }
}
