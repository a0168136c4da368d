/*
 * Keeps, for each crop block, a rule giving its seed item, age property, mature and planting ages,
 * and how it is harvested. The rules are rebuilt on every data reload from JSON under
 * "iot_crop_rules". apply starts from defaults, applies the JSON entries in sorted id order, then
 * publishes two immutable snapshots in static fields. Every lookup goes through rule(), which
 * checks tag entries from last to first before falling back to the exact per-block map. When
 * Farmers Delight is loaded, harvest position, replanting and selection matching are handed to its
 * helper.
 */
package dev.peltatec.mobilenetworksiot.integration;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.fml.ModList;

@DiagnosticsInstrumented
public final class CropRules extends SimpleJsonResourceReloadListener {
    /**
     * Exact per-block rules, swapped as a whole on reload so readers see either the old map or the
     * new one, never a partial one.
     */
    private static Map<Block, Rule> rules = Map.of();
    /**
     * Tag entries in load order; an entry with a null rule disables every block in its tag.
     */
    private static List<Tagged> tagged = List.of();

    public CropRules() { super(new Gson(), "iot_crop_rules"); }
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) {
        var loaded = new java.util.LinkedHashMap<Block, Rule>();
        var tagRules = new ArrayList<Tagged>();
        // Any block item that places a CropBlock gets a default rule that matures at the crop's
        // max age; if several items place the same crop, the last one in registry order wins.
        for (var item : BuiltInRegistries.ITEM) if (item instanceof BlockItem seed && seed.getBlock() instanceof CropBlock crop) loaded.put(crop, new Rule(crop, item, "age", crop.getMaxAge(), 0));
        // These vanilla pairs overwrite whatever seed item the registry scan picked for these
        // crops.
        loaded.put(Blocks.WHEAT, new Rule(Blocks.WHEAT, Items.WHEAT_SEEDS, "age", 7, 0));
        loaded.put(Blocks.CARROTS, new Rule(Blocks.CARROTS, Items.CARROT, "age", 7, 0));
        loaded.put(Blocks.POTATOES, new Rule(Blocks.POTATOES, Items.POTATO, "age", 7, 0));
        loaded.put(Blocks.BEETROOTS, new Rule(Blocks.BEETROOTS, Items.BEETROOT_SEEDS, "age", 3, 0));
        if (ModList.get().isLoaded("pamhc2trees")) PamTreesCrops.defaults(loaded);
        // Sorting by resource id fixes the order, so a later id overwrites an earlier exact rule,
        // and tag entries added later take precedence in rule().
        resources.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            try {
                var data = entry.getValue().getAsJsonObject();
                var selected = data.get("crop").getAsString();
                // A missing "enabled" field counts as enabled.
                var enabled = !data.has("enabled") || data.get("enabled").getAsBoolean();
                if (!enabled) {
                    // A tag entry without a rule disables every crop in that tag
                    if (selected.startsWith("#")) tagRules.add(new Tagged(TagKey.create(Registries.BLOCK, ResourceLocation.parse(selected.substring(1))), null));
                    else loaded.remove(BuiltInRegistries.BLOCK.get(ResourceLocation.parse(selected)));
                    return;
                }
                var seedId = ResourceLocation.parse(data.get("seed").getAsString());
                // An unknown seed item drops the entry without a warning.
                if (!BuiltInRegistries.ITEM.containsKey(seedId)) return;
                var seed = BuiltInRegistries.ITEM.get(seedId);
                if (selected.startsWith("#")) {
                    // AIR stands for the block matched through the tag, which is only known at
                    // lookup time.
                    var plantCrop = Blocks.AIR;
                    if (data.has("plant_crop")) {
                        var plantId = ResourceLocation.parse(data.get("plant_crop").getAsString());
                        if (!BuiltInRegistries.BLOCK.containsKey(plantId)) return;
                        plantCrop = BuiltInRegistries.BLOCK.get(plantId);
                    }
                    var tag = TagKey.create(Registries.BLOCK, ResourceLocation.parse(selected.substring(1)));
                    // The mature and plant ages of a tag rule can't be checked against a block
                    // yet, so that check happens in rule().
                    tagRules.add(new Tagged(tag, new Rule(Blocks.AIR, seed, data.has("age_property") ? data.get("age_property").getAsString() : "age", data.get("mature_age").getAsInt(), data.has("plant_age") ? data.get("plant_age").getAsInt() : 0, plantCrop, !data.has("harvest") || data.get("harvest").getAsBoolean(), data.has("harvest_action") && data.get("harvest_action").getAsString().equals("interact"))));
                    return;
                }
                var blocks = new ArrayList<Block>();
                var id = ResourceLocation.parse(selected);
                // An unknown block id leaves the list empty, so nothing is added.
                if (BuiltInRegistries.BLOCK.containsKey(id)) blocks.add(BuiltInRegistries.BLOCK.get(id));
                for (var block : blocks) {
                    var ageName = data.has("age_property") ? data.get("age_property").getAsString() : "age";
                    Property<?> age = block.getStateDefinition().getProperty(ageName);
                    if (age == null) continue;
                    var mature = data.get("mature_age").getAsInt();
                    var plantAge = data.has("plant_age") ? data.get("plant_age").getAsInt() : 0;
                    var plantCrop = block;
                    if (data.has("plant_crop")) {
                        var plantId = ResourceLocation.parse(data.get("plant_crop").getAsString());
                        if (!BuiltInRegistries.BLOCK.containsKey(plantId)) continue;
                        plantCrop = BuiltInRegistries.BLOCK.get(plantId);
                    }
                    Property<?> plantAgeProperty = plantCrop.getStateDefinition().getProperty(ageName);
                    // Values are checked by name; for example, mature_age 9 on a block whose age
                    // runs 0 to 7 is skipped, as is a plant crop without the property or without
                    // the plant age value.
                    if (age.getValue(Integer.toString(mature)).isEmpty() || plantAgeProperty == null || plantAgeProperty.getValue(Integer.toString(plantAge)).isEmpty()) continue;
                    loaded.put(block, new Rule(block, seed, ageName, mature,
                        plantAge,
                        plantCrop,
                        !data.has("harvest") || data.get("harvest").getAsBoolean(),
                        data.has("harvest_action") && data.get("harvest_action").getAsString().equals("interact")));
                }
            } catch (RuntimeException invalid) {
                // A missing field, wrong JSON type or bad id drops only this entry; the other
                // entries still load.
                LogUtils.getLogger().warn("Invalid IoT crop rule {}: {}", entry.getKey(), invalid.getMessage());
            }
        });
        // Both snapshots are published only after every entry has been processed.
        rules = Map.copyOf(loaded);
        tagged = List.copyOf(tagRules);
    }
    private static Rule rule(Block block) {
        // Later tag entries take precedence over earlier ones
        for (var i = tagged.size() - 1; i >= 0; i--) {
            var entry = tagged.get(i);
            // A tag is tested against the block's default state.
            if (!block.defaultBlockState().is(entry.tag)) continue;
            // A disabling entry ends the search, so the exact map is not consulted for this block.
            if (entry.rule == null) return null;
            Property<?> age = block.getStateDefinition().getProperty(entry.rule.ageProperty);
            var plantCrop = entry.rule.plantCrop == Blocks.AIR ? block : entry.rule.plantCrop;
            Property<?> plantAge = plantCrop.getStateDefinition().getProperty(entry.rule.ageProperty);
            // A tag rule applies only when this block accepts the mature age and the plant crop
            // accepts the plant age; otherwise earlier entries and then the exact map are tried.
            if (age != null && age.getValue(Integer.toString(entry.rule.matureAge)).isPresent() && plantAge != null && plantAge.getValue(Integer.toString(entry.rule.plantAge)).isPresent()) return entry.rule;
        }
        return rules.get(block);
    }
    /**
     * Returns AIR when the block has no rule.
     */
    public static Item seed(Block crop) {
        var rule = rule(crop);
        return rule == null ? Items.AIR : rule.seed;
    }
    /**
     * Tag entries are scanned first to last, the opposite of rule(). A tag member counts only if
     * rule() for it, which may come from another entry, still uses this seed.
     */
    public static Block crop(Item seed) {
        for (var entry : tagged) {
            if (entry.rule == null || entry.rule.seed != seed) continue;
            var values = BuiltInRegistries.BLOCK.getTag(entry.tag);
            // An empty result means the tag has no bound contents, so the entry is skipped.
            if (values.isEmpty()) continue;
            for (var block : values.get()) {
                var rule = rule(block.value());
                if (rule != null && rule.seed == seed) return rule.plantCrop == Blocks.AIR ? block.value() : rule.plantCrop;
            }
        }
        // Exact rules count only if rule() still resolves to this seed, since a tag entry may
        // override them. Sorting by block id makes the choice stable, so two crops sharing one
        // seed give the alphabetically first id. Returns AIR if nothing matches.
        return rules.values().stream().filter(rule -> rule.seed == seed).filter(rule -> rule(rule.crop) != null && rule(rule.crop).seed == seed).sorted(Comparator.comparing(rule -> BuiltInRegistries.BLOCK.getKey(rule.crop).toString())).map(rule -> rule.plantCrop == Blocks.AIR ? rule.crop : rule.plantCrop).findFirst().orElse(Blocks.AIR);
    }
    public static boolean mature(BlockState state) {
        var rule = rule(state.getBlock());
        // A rule with harvest off means the block is never reported as mature.
        if (rule == null || !rule.harvest) return false;
        Property<?> age = state.getBlock().getStateDefinition().getProperty(rule.ageProperty);
        // The current value is compared by its name, so a mature age of 7 matches the value named
        // "7".
        return age != null && ageName(state, age).equals(Integer.toString(rule.matureAge));
    }
    public static boolean interactHarvest(BlockState state) {
        var rule = rule(state.getBlock());
        return rule != null && rule.interact;
    }
    public static BlockPos harvestPosition(ServerLevel level, BlockPos position, BlockState state) { return ModList.get().isLoaded("farmersdelight") ? FarmersDelightCrops.harvestPosition(level, position, state) : position; }
    /**
     * Replants unless Farmers Delight is loaded and reports that the harvested block keeps its
     * root.
     */
    public static boolean replant(BlockState harvested) { return !ModList.get().isLoaded("farmersdelight") || !FarmersDelightCrops.keepsRoot(harvested); }
    /**
     * Always false without Farmers Delight.
     */
    public static boolean matchesSelection(Block block, String selected) { return ModList.get().isLoaded("farmersdelight") && FarmersDelightCrops.matchesSelection(block, selected); }
    public static BlockState planting(Block crop) {
        var rule = rule(crop);
        // A block without a rule is planted in its default state.
        if (rule == null) return crop.defaultBlockState();
        var block = rule.plantCrop == Blocks.AIR ? crop : rule.plantCrop;
        var state = block.defaultBlockState();
        return setAge(state, state.getBlock().getStateDefinition().getProperty(rule.ageProperty), Integer.toString(rule.plantAge));
    }
    public static BlockState placement(Block crop, BlockPlaceContext context) {
        var base = planting(crop);
        var placed = base.getBlock().getStateForPlacement(context);
        // Returns null when the block refuses placement here or turns into a different block.
        if (placed == null || !placed.is(base.getBlock())) return null;
        var rule = rule(crop);
        // The placed state comes from the block, not from base, so the plant age must be applied
        // again.
        return rule == null ? placed : setAge(placed, placed.getBlock().getStateDefinition().getProperty(rule.ageProperty), Integer.toString(rule.plantAge));
    }
    /**
     * The type parameter ties the property to its value type, so getValue and getName type-check.
     */
    private static <T extends Comparable<T>> String ageName(BlockState state, Property<T> property) { return property.getName(state.getValue(property)); }
    private static <T extends Comparable<T>> BlockState setAge(BlockState state, Property<T> property, String age) {
        // The state comes back unchanged if the property is missing or the name is not one of its
        // values.
        return property == null ? state : property.getValue(age).map(value -> state.setValue(property, value)).orElse(state);
    }
    /**
     * For tag rules, crop and plantCrop may be AIR, which means the block matched at lookup.
     */
    public record Rule(Block crop, Item seed, String ageProperty, int matureAge, int plantAge, Block plantCrop, boolean harvest, boolean interact) {
        /**
         * Plants the crop itself, harvests normally, and does not use the interact action.
         */
        public Rule(Block crop, Item seed, String ageProperty, int matureAge, int plantAge) { this(crop, seed, ageProperty, matureAge, plantAge, crop, true, false); }
    }
    /**
     * A null rule marks an entry that disables the tag's blocks.
     */
    private record Tagged(TagKey<Block> tag, Rule rule) {}
}
