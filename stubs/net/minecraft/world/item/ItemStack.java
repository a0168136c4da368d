// Stand-in for Minecraft's ItemStack (net.minecraft.world.item): item + count + component patch over the item's defaults; NBT save/parse.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.flag.FeatureFlagSet;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** Codec over the NBT form written by save and read by parse ("id", "count", "components"). */
    public static final Codec<ItemStack> CODEC = Codec.ofTag(
            stack -> stack.save(null),
            tag -> {
                if (!(tag instanceof CompoundTag compound)) {
                    return DataResult.error(() -> "Not a compound: " + tag);
                }
                try {
                    ItemStack stack = read(compound);
                    return stack.isEmpty() ? DataResult.error(() -> "Empty stack: " + tag) : DataResult.success(stack);
                } catch (RuntimeException e) {
                    return DataResult.error(() -> String.valueOf(e.getMessage()));
                }
            });

    static {
        // Stand-in bootstrap: the vanilla items exist (in BuiltInRegistries.ITEM) once stacks are used or parsed.
        Items.AIR.getClass();
    }

    private final Item item;
    private int count;
    /** Changes against the item's default components; Optional.empty() marks a removed default. */
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) {
        this(item.value(), count);
        applyComponents(patch);
    }

    // Item and count

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem());
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) {
            setCount(max);
        }
    }

    public void consume(int amount, LivingEntity entity) {
        if (entity == null || !(entity instanceof Player player && player.hasInfiniteMaterials())) {
            shrink(amount);
        }
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    /** Stand-in items need no feature flags, so every item is enabled. */
    public boolean isItemEnabled(FeatureFlagSet enabledFeatures) {
        return true;
    }

    // Item tests

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public boolean is(Predicate<Holder<Item>> predicate) {
        return predicate.test(getItemHolder());
    }

    public java.util.stream.Stream<TagKey<Item>> getTags() {
        return BuiltInRegistries.ITEM.getTagNames().filter(this::is);
    }

    public Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() {
        return getItem().getTooltipImage(this);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.patch.hashCode();
    }

    // Components

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) {
            return null;
        }
        Optional<?> changed = patch.get(type);
        if (changed != null) {
            return (T) changed.orElse(null);
        }
        return item.defaultComponent(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (isEmpty()) {
            return null;
        }
        T old = (T) get(type);
        putPatch(type, value);
        return old;
    }

    private void putPatch(DataComponentType<?> type, Object value) {
        Object base = item.defaultComponent(type);
        if (value == null) {
            if (base != null) {
                patch.put(type, Optional.empty());
            } else {
                patch.remove(type);
            }
        } else if (Objects.equals(value, base)) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.of(value));
        }
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (!isEmpty()) {
            putPatch(type, null);
        }
        return old;
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    public <T, U> T update(DataComponentType<T> type, T fallback, U argument, BiFunction<T, U, T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback), argument));
    }

    /** All components (defaults with the patch applied). */
    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        if (!isEmpty()) {
            Map<DataComponentType<?>, Object> all = new LinkedHashMap<>(item.defaultComponents());
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
                if (entry.getValue().isPresent()) {
                    all.put(entry.getKey(), entry.getValue().get());
                } else {
                    all.remove(entry.getKey());
                }
            }
            for (Map.Entry<DataComponentType<?>, Object> entry : all.entrySet()) {
                setUnchecked(builder, entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void setUnchecked(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    /** The changes against the item's defaults. */
    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            patchUnchecked(builder, entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void patchUnchecked(DataComponentPatch.Builder builder, DataComponentType<T> type, Optional<?> value) {
        if (value.isPresent()) {
            builder.set(type, (T) value.get());
        } else {
            builder.remove(type);
        }
    }

    public void applyComponents(DataComponentPatch changes) {
        if (isEmpty()) {
            return;
        }
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : changes.entrySet()) {
            putPatch(entry.getKey(), entry.getValue().orElse(null));
        }
    }

    // Damage

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public void hurtAndBreak(int amount, ServerLevel level, ServerPlayer player, Consumer<Item> onBreak) {
        hurtAndBreak(amount, level, (LivingEntity) player, onBreak);
    }

    public void hurtAndBreak(int amount, ServerLevel level, LivingEntity entity, Consumer<Item> onBreak) {
        // No enchantment adjusts the amount: unlike Minecraft, Unbreaking and other durability
        // effects are skipped, so each point of amount costs one point of damage, and no
        // durability-changed trigger fires for the player.
        if (!isDamageableItem() || entity instanceof Player player && player.hasInfiniteMaterials()) {
            return;
        }
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (entity.level() instanceof ServerLevel level) {
            // The break callback is empty, so a tool that breaks vanishes without the break sound,
            // particles or onEquippedItemBroken call that Minecraft runs for the slot.
            hurtAndBreak(amount, level, entity, broken -> {
            });
        }
    }

    // Mining

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public void mineBlock(Level level, BlockState state, BlockPos pos, Player player) {
        // The item's result is ignored and no statistic is awarded; Minecraft's ItemStack awards
        // the item-used stat when the item's mineBlock returns true.
        getItem().mineBlock(this, level, state, pos, player);
    }

    public boolean hurtEnemy(LivingEntity target, Player attacker) {
        // Returns the item's answer without the item-used stat Minecraft awards when it is true.
        return getItem().hurtEnemy(this, target, attacker);
    }

    public void onCraftedBy(Level level, Player player, int amount) {
        // Ignores amount and awards no crafted statistic; Minecraft first adds amount to the
        // player's item-crafted stat, then calls the item.
        getItem().onCraftedBy(this, level, player);
    }

    public void inventoryTick(Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {
        if (!isEmpty()) {
            getItem().inventoryTick(this, level, entity, slot, selected);
        }
    }

    // Names and display

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) {
            return custom;
        }
        Component itemName = get(DataComponents.ITEM_NAME);
        return itemName != null ? itemName : getItem().getName(this);
    }

    public Component getDisplayName() {
        // Plain brackets only; Minecraft also colours the name by rarity, italicizes a custom name
        // and attaches a show-item hover event.
        return Component.literal("[").append(getHoverName()).append("]");
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    // Use

    public InteractionResult useOn(UseOnContext context) {
        // Delegates straight to the item; Minecraft first refuses in adventure mode when the block
        // is not an allowed target, and it awards the item-used stat when the action is consumed.
        return getItem().useOn(context);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public boolean isBarVisible() {
        return getItem().isBarVisible(this);
    }

    public int getBarWidth() {
        return getItem().getBarWidth(this);
    }

    public int getBarColor() {
        return getItem().getBarColor(this);
    }

    // NBT

    public CompoundTag save(HolderLookup.Provider registries) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        return save(registries, new CompoundTag());
    }

    public CompoundTag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        // registries goes unused here and in saveOptional, parse and parseOptional; Minecraft
        // encodes and decodes through registry-aware ops built from it, which components holding
        // registry entries need.
        CompoundTag tag = prefix instanceof CompoundTag compound ? compound : new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag components = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
            if (key == null) {
                continue;
            }
            if (entry.getValue().isEmpty()) {
                components.put("!" + key, new CompoundTag());
            } else {
                Tag encoded = encode(entry.getKey(), entry.getValue().get());
                // A value its codec fails to encode is dropped silently here; Minecraft's save
                // throws on an encoding error.
                if (encoded != null) {
                    components.put(key.toString(), encoded);
                }
            }
        }
        if (!components.isEmpty()) {
            tag.put("components", components);
        }
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return saveOptionalNoRegistries(this);
    }

    private static Tag saveOptionalNoRegistries(ItemStack stack) {
        return stack.isEmpty() ? new CompoundTag() : stack.save(null);
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value) {
        Codec<T> codec = type.codec();
        if (codec == null) {
            return null;
        }
        return codec.encodeStart(NbtOps.INSTANCE, (T) value).result().orElse(null);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) {
            // Failures give Optional.empty() silently; Minecraft logs the invalid item before
            // returning empty.
            return Optional.empty();
        }
        try {
            ItemStack stack = read(compound);
            return stack.isEmpty() ? Optional.empty() : Optional.of(stack);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    private static ItemStack read(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            throw new IllegalArgumentException("Unknown item: " + tag.getString("id"));
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        // Any int count is taken as stored, so a saved count of 0 makes an empty stack that parse
        // turns into Optional.empty(), and 200 stays 200; Minecraft's codec only accepts counts
        // from 1 through 99.
        int count = tag.contains("count", 99) ? tag.getInt("count") : 1;
        ItemStack stack = new ItemStack(item, count);
        CompoundTag components = tag.getCompound("components");
        for (String key : components.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            if (type == null) {
                throw new IllegalArgumentException("Unknown component: " + key);
            }
            if (removed) {
                stack.remove(type);
            } else {
                decodeInto(stack, type, components.get(key));
            }
        }
        return stack;
    }

    private static <T> void decodeInto(ItemStack stack, DataComponentType<T> type, Tag value) {
        Codec<T> codec = type.codec();
        if (codec == null) {
            throw new IllegalArgumentException("Component is not persistent: " + type);
        }
        DataResult<T> result = codec.parse(NbtOps.INSTANCE, value);
        stack.set(type, result.getOrThrow(IllegalArgumentException::new));
    }

    public <T> T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, C> capability, C context) {
        return capability.getCapability(this, context);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
