/*
 * A tool item whose durability doubles as a battery: damage counts spent charge, and mining,
 * digging speed, drops and tool actions all require remaining charge of at least the current
 * mode's cost, mode + 1. Settings (speed, veins flag, whitelist, blacklist) live in the stack's
 * custom data, and configure also copies both lists into the player's persistent data. use()
 * copies those saved lists back onto the held tool before sending the stack over IoTNetwork. Older
 * "ores" and "iotVeinWhitelist" entries are read through legacyWhitelist, which strips ore entries
 * that the base ore tag already covers.
 */
package dev.peltatec.mobilenetworksiot.tools;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.event.level.BlockEvent;

@DiagnosticsInstrumented
public final class SmartMultitool extends Item {
    public static final int CAPACITY = 5000;

    public SmartMultitool() {
        // Durability is one above CAPACITY, and mineBlock caps the damage value at CAPACITY, so
        // draining to zero leaves it one below the durability.
        super(new Properties().durability(CAPACITY + 1).fireResistant());
    }

    /**
     * Charge is CAPACITY minus damage, floored at 0; damage 4990 gives 10.
     */
    public static int battery(ItemStack stack) {
        return Math.max(0, CAPACITY - stack.getDamageValue());
    }

    /**
     * copyTag returns a copy, so edits only take effect once written back with stack.set.
     */
    public static CompoundTag settings(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * A missing "speed" reads as 0 and other values are clamped to 0..2; costs per block are then
     * 1, 2 or 3 charge.
     */
    public static int mode(ItemStack stack) {
        return Math.clamp(settings(stack).getInt("speed"), 0, 2);
    }

    /**
     * "whitelist" takes precedence, and the legacy "ores" list is filtered only when "whitelist"
     * is absent.
     */
    public static List<String> whitelist(ItemStack stack) {
        CompoundTag data = settings(stack);
        if (data.contains("whitelist")) {
            return strings(data, "whitelist");
        }
        if (data.contains("ores")) {
            return legacyWhitelist(strings(data, "ores"));
        }
        return List.of();
    }

    public static List<String> whitelist(Player player) {
        CompoundTag saved = player.getPersistentData().getCompound("PlayerPersisted");
        return saved.contains("iotVeinWhitelistV2")
                ? strings(saved, "iotVeinWhitelistV2")
                : saved.contains("iotVeinWhitelist")
                        ? legacyWhitelist(strings(saved, "iotVeinWhitelist"))
                        : List.of();
    }

    /**
     * Drops both ore tag entries and any id naming a registered block in the base ore tag, since
     * baseOre already permits those; unparseable or unregistered ids are kept as they are.
     */
    private static List<String> legacyWhitelist(List<String> entries) {
        return entries.stream()
                .filter(id -> !id.equals("#c:ores") && !id.equals("#mobilenetworksiot:ores"))
                .filter(id -> {
                    ResourceLocation key = ResourceLocation.tryParse(id);
                    return key == null
                            || !BuiltInRegistries.BLOCK.containsKey(key)
                            || !baseOre(BuiltInRegistries.BLOCK.get(key).defaultBlockState());
                })
                .toList();
    }

    private static List<String> strings(CompoundTag tag, String key) {
        return tag.getList(key, Tag.TAG_STRING).stream().map(Tag::getAsString).toList();
    }

    public static List<String> blacklist(ItemStack tool) {
        return strings(settings(tool), "blacklist");
    }

    public static List<String> blacklist(Player player) {
        return strings(player.getPersistentData().getCompound("PlayerPersisted"), "iotVeinBlacklistV2");
    }

    public static boolean baseOre(BlockState state) {
        return state.is(TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "ores")));
    }

    /**
     * Entries starting with "#" are block tags; others must equal the block's full registry id
     * string, such as "minecraft:stone".
     */
    private static boolean matches(List<String> entries, BlockState state) {
        for (String entry : entries) {
            if (entry.startsWith("#")) {
                ResourceLocation id = ResourceLocation.tryParse(entry.substring(1));
                if (id != null && state.is(TagKey.create(Registries.BLOCK, id))) {
                    return true;
                }
            } else if (entry.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())) {
                return true;
            }
        }
        return false;
    }

    public static boolean veinAllowed(Player player, BlockState state) {
        // The blacklist wins even over base ores; otherwise the block needs the base ore tag or a
        // whitelist match.
        return !matches(blacklist(player), state) && (baseOre(state) || matches(whitelist(player), state));
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // In mode 2 a block costs 3, so with 2 charge left the tool cannot dig at all.
        if (battery(stack) < mode(stack) + 1) {
            return 0;
        }
        if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)
                || state.is(BlockTags.MINEABLE_WITH_AXE)
                || state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
            // Speed is indexed by mode: 4, 6 or 9 for pickaxe, axe and shovel blocks.
            return new float[] {4f, 6f, 9f}[mode(stack)];
        }
        return 1f;
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // Drops need the same charge as digging, and blocks tagged incorrect for netherite tools
        // never drop.
        return battery(stack) >= mode(stack) + 1 && !state.is(BlockTags.INCORRECT_FOR_NETHERITE_TOOL);
    }

    @Override
    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        // Checks the main-hand item, not a passed stack, and creative players skip the charge
        // check.
        return player.isCreative() || battery(player.getMainHandItem()) >= mode(player.getMainHandItem()) + 1;
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) {
        // Charge is spent on the server only, and creative players mine for free but still trigger
        // vein mining.
        if (!level.isClientSide && entity instanceof ServerPlayer player) {
            if (!player.isCreative()) {
                // With 1 charge left in mode 2 the damage rises to CAPACITY rather than past it.
                stack.setDamageValue(Math.min(CAPACITY, stack.getDamageValue() + mode(stack) + 1));
            }
            VeinMining.start(player, stack, state, pos);
        }
        return true;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Off-hand use passes, because the settings below are read from and written to the
        // main-hand item.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.pass(player.getItemInHand(hand));
        }
        if (player instanceof ServerPlayer p) {
            // Refreshes the held tool's lists from the player's saved lists, replacing any legacy
            // "ores" key, so the client sees the latest choices.
            CompoundTag settings = settings(player.getMainHandItem());
            ListTag ores = new ListTag();
            whitelist(player).forEach(id -> ores.add(StringTag.valueOf(id)));
            settings.remove("ores");
            settings.put("whitelist", ores);
            ListTag blocked = new ListTag();
            blacklist(player).forEach(id -> blocked.add(StringTag.valueOf(id)));
            settings.put("blacklist", blocked);
            player.getMainHandItem().set(DataComponents.CUSTOM_DATA, CustomData.of(settings));
            CompoundTag data = IoTNetwork.message("multitool");
            // The whole stack, custom data included, is serialized with the player's registry
            // access and sent as a "multitool" message.
            data.put("tool", player.getMainHandItem().save(p.registryAccess()));
            IoTNetwork.send(p, data);
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        if (context.getPlayer() == null) {
            return InteractionResult.PASS;
        }
        // Delegates to use, so right-clicking a block opens the same settings flow as
        // right-clicking air.
        return use(context.getLevel(), context.getPlayer(), context.getHand()).getResult();
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) {
        return battery(stack) >= mode(stack) + 1
                && (ItemAbilities.DEFAULT_PICKAXE_ACTIONS.contains(ability)
                        || ItemAbilities.DEFAULT_AXE_ACTIONS.contains(ability)
                        || ItemAbilities.DEFAULT_SHOVEL_ACTIONS.contains(ability));
    }

    /**
     * Cancels the break event when a non-creative player swings an empty tool, because a zero
     * speed alone does not stop every break.
     */
    public static void preventEmptyBreak(BlockEvent.BreakEvent event) {
        ItemStack stack = event.getPlayer().getMainHandItem();
        if (stack.getItem() instanceof SmartMultitool && !event.getPlayer().isCreative()
                && battery(stack) < mode(stack) + 1) {
            event.setCanceled(true);
        }
    }

    public static void configure(ServerPlayer player, CompoundTag request) {
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof SmartMultitool)) {
            return;
        }
        // A missing "speed" reads as 0, and values outside 0..2 reject the whole request.
        int speed = request.getInt("speed");
        if (speed < 0 || speed > 2) {
            return;
        }
        // The legacy "ores" key is read only when "whitelist" is absent.
        ListTag safe = validateList(request.getList(request.contains("whitelist") ? "whitelist" : "ores", Tag.TAG_STRING));
        ListTag blocked = validateList(request.getList("blacklist", Tag.TAG_STRING));
        if (safe == null || blocked == null) {
            return;
        }
        HashSet<String> ids = new HashSet<>();
        safe.forEach(t -> ids.add(t.getAsString()));
        // An id present in both lists rejects the request; "minecraft:stone" in both changes
        // nothing.
        if (blocked.stream().anyMatch(t -> ids.contains(t.getAsString()))) {
            return;
        }
        CompoundTag data = settings(stack);
        data.putInt("speed", speed);
        // A missing "veins" flag reads as false.
        data.putBoolean("veins", request.getBoolean("veins"));
        data.remove("ores");
        data.put("whitelist", safe);
        data.put("blacklist", blocked);
        // getCompound yields a fresh empty tag when the key is absent, so the put at 236 is what
        // stores it.
        CompoundTag saved = player.getPersistentData().getCompound("PlayerPersisted");
        saved.put("iotVeinWhitelistV2", safe.copy());
        saved.put("iotVeinBlacklistV2", blocked.copy());
        // The legacy whitelist is dropped because the V2 key now holds the list; the legacy "ores"
        // key on the tool is removed for the same reason.
        saved.remove("iotVeinWhitelist");
        player.getPersistentData().put("PlayerPersisted", saved);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        // Pushes the changed stack from the inventory menu to the client.
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Rejects lists over 256 entries, or any entry that fails to parse, or a plain id that is not
     * a registered block; tag entries only need to parse. Each kept entry is normalized, so
     * "stone" becomes "minecraft:stone", then duplicates and the two ore tags are dropped
     * silently.
     */
    private static ListTag validateList(ListTag list) {
        if (list.size() > 256) {
            return null;
        }
        ListTag safe = new ListTag();
        HashSet<String> seen = new HashSet<>();
        for (Tag entry : list) {
            boolean tag = entry.getAsString().startsWith("#");
            ResourceLocation id = ResourceLocation.tryParse(tag ? entry.getAsString().substring(1) : entry.getAsString());
            if (id == null || !tag && !BuiltInRegistries.BLOCK.containsKey(id)) {
                return null;
            }
            String key = (tag ? "#" : "") + id;
            if (seen.add(key) && !key.equals("#c:ores") && !key.equals("#mobilenetworksiot:ores")) {
                safe.add(StringTag.valueOf(key));
            }
        }
        return safe;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return true;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // The bar is 13 pixels wide; 2500 charge gives 6.5, rounded to 7.
        return Math.round(13f * battery(stack) / CAPACITY);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0x58D9A4;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal(battery(stack) + " / " + CAPACITY + " FE"));
        // The translation key ends in the clamped mode, 0, 1 or 2.
        lines.add(Component.translatable("iot.tool.speed." + mode(stack)));
    }
}
