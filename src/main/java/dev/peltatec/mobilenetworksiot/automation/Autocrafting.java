/*
 * Plans and carries out autocrafting for a hub device. Patterns come from crafter devices
 * reachable by cable from the hub and its linked connectors, and the contents of the storage
 * endpoints are tallied into a Plan. Plan.ensure then simulates crafts recursively, trying
 * patterns and equivalent ingredients and rolling back through snapshots when a Missing is thrown.
 * On success the produced items go into a copy of the first crafter's 27-slot buffer and the
 * consumed inputs are pulled from storage, with a refund if storage falls short. Only then is the
 * copy committed and flushed back into storage, while failures set a retry time on the port's
 * machine tag.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.integration.PhoneNotifications;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.rack.DriveData;
import dev.peltatec.mobilenetworksiot.rack.RackInventory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;

public final class Autocrafting {
    /**
     * One saved recipe on a crafter: the 3x3 grid, the resolved crafting recipe, the output
     * assembled from that grid, and whether equivalent ingredients may stand in for the grid's
     * items.
     */
    private record Pattern(DeviceRecord crafter, CraftingInput input, CraftingRecipe recipe, ItemStack output, boolean equivalents) {}

    /**
     * Simulation tally for one item variant: original is what storage holds, made is what
     * simulated crafts produced and is still unconsumed, and used is what must really be extracted
     * from storage.
     */
    private static final class Stock {
        final ItemStack stack;
        long original;
        long made;
        long used;

        Stock(ItemStack stack) {
            this.stack = stack.copyWithCount(1);
        }

        long count() {
            return original + made;
        }

        // Crafted items are consumed first; only the rest is taken from storage.
        void consume(long count) {
            // Example: made 3, original 10, consume 5 gives fromCrafted 3, then made 0, original 8
            // and used 2.
            long fromCrafted = Math.min(made, count);
            made -= fromCrafted;
            original -= count - fromCrafted;
            used += count - fromCrafted;
        }
    }

    /**
     * Carries the item that could not be supplied; it unwinds the recursion and is caught wherever
     * an alternative can still be tried.
     */
    private static final class Missing extends RuntimeException {
        final ItemStack item;

        Missing(ItemStack item) {
            this.item = item;
        }
    }

    /**
     * Holds all simulation state for one request. crafts counts simulated craft operations and is
     * capped at 256, attempts counts pattern tries across the whole plan and is capped at 1024,
     * and visiting holds the items currently being ensured.
     */
    private static final class Plan {
        final ServerPlayer actor;
        final List<Pattern> patterns;
        final Map<DriveData.Key, Stock> stock = new LinkedHashMap<>();
        final Set<DriveData.Key> visiting = new HashSet<>();
        int crafts;
        int attempts;

        Plan(ServerPlayer actor, List<Pattern> patterns) {
            this.actor = actor;
            this.patterns = patterns;
        }

        /**
         * Rows are keyed by DriveData.Key.of(item) and start at zero on first lookup, so merely
         * asking about an item creates an empty row.
         */
        Stock row(ItemStack item) {
            return stock.computeIfAbsent(DriveData.Key.of(item), ignored -> new Stock(item));
        }

        /**
         * Rows are mutated in place, so rollback needs fresh Stock objects with copied counts, not
         * just a copy of the map.
         */
        Map<DriveData.Key, Stock> snapshot() {
            LinkedHashMap<DriveData.Key, Stock> copy = new LinkedHashMap<>();
            stock.forEach((key, row) -> {
                Stock clone = new Stock(row.stack);
                clone.original = row.original;
                clone.made = row.made;
                clone.used = row.used;
                copy.put(key, clone);
            });
            return copy;
        }

        /**
         * Picks one concrete item for an Ingredient slot. Candidates are the pattern's own item
         * first, then stocked items, then pattern outputs that the ingredient accepts. Each
         * candidate is ensured and consumed once, and the first that works is returned. If none
         * works, the last Missing is thrown, or Missing(sample) if no candidate passed the test.
         */
        ItemStack ingredient(Ingredient ingredient, ItemStack sample) {
            LinkedHashMap<DriveData.Key, ItemStack> candidates = new LinkedHashMap<>();
            candidates.put(DriveData.Key.of(sample), sample);
            for (Stock row : stock.values()) {
                if (ingredient.test(row.stack)) {
                    candidates.putIfAbsent(DriveData.Key.of(row.stack), row.stack);
                }
            }
            for (Pattern pattern : patterns) {
                if (ingredient.test(pattern.output)) {
                    candidates.putIfAbsent(DriveData.Key.of(pattern.output), pattern.output);
                }
            }
            Missing missing = new Missing(sample);
            for (ItemStack candidate : candidates.values()) {
                // The sample was added unconditionally, so it still has to pass the mapped
                // ingredient here.
                if (!ingredient.test(candidate)) {
                    continue;
                }
                Map<DriveData.Key, Stock> checkpoint = snapshot();
                int previousCrafts = crafts;
                try {
                    ensure(candidate, 1);
                    row(candidate).consume(1);
                    return candidate.copyWithCount(1);
                } catch (Missing failure) {
                    missing = failure;
                    // Restoring the checkpoint undoes any partial sub-crafts of the failed
                    // candidate, so the next candidate starts from the same stock.
                    stock.clear();
                    stock.putAll(checkpoint);
                    crafts = previousCrafts;
                }
            }
            throw missing;
        }

        /**
         * Simulates crafts until row(wanted).count() reaches wanted_count, trying each pattern
         * whose output has the same item and components. Inputs are ensured recursively, one at a
         * time, each consumed right after it is secured.
         */
        void ensure(ItemStack wanted, int wanted_count) {
            Stock direct = row(wanted);
            if (direct.count() >= wanted_count) {
                return;
            }
            DriveData.Key key = DriveData.Key.of(wanted);
            List<Pattern> matching = patterns.stream()
                .filter(pattern -> ItemStack.isSameItemSameComponents(pattern.output, wanted))
                .toList();
            if (matching.isEmpty()) {
                throw new Missing(wanted);
            }
            // Blocks cycles and deep chains. If A needs B and B needs A, the inner ensure(A) finds
            // A in visiting and throws, so that B pattern is abandoned.
            if (visiting.contains(key) || visiting.size() >= 32) {
                throw new Missing(wanted);
            }
            visiting.add(key);
            try {
                Missing lastFailure = new Missing(wanted);
                for (Pattern pattern : matching) {
                    if (++attempts > 1024) {
                        throw lastFailure;
                    }
                    // Each pattern starts from this checkpoint, so a pattern that fails halfway
                    // leaves no consumed inputs or made items behind.
                    Map<DriveData.Key, Stock> checkpoint = snapshot();
                    int previousCrafts = crafts;
                    try {
                        while (row(wanted).count() < wanted_count) {
                            // The cap counts crafts across the whole plan, not per pattern. It is
                            // rolled back along with stock when a pattern fails.
                            if (++crafts > 256) {
                                throw new Missing(wanted);
                            }
                            ArrayList<ItemStack> inputs = new ArrayList<>();
                            // A null mapping means no per-slot ingredient assignment was found,
                            // and then the exact grid items are required even with equivalents on.
                            List<Ingredient> mapped = constraints(pattern);
                            for (int index = 0; index < pattern.input.items().size(); index++) {
                                ItemStack ingredient = pattern.input.items().get(index);
                                if (ingredient.isEmpty()) {
                                    inputs.add(ItemStack.EMPTY);
                                    continue;
                                }
                                if (pattern.equivalents && mapped != null) {
                                    inputs.add(ingredient(mapped.get(index), ingredient));
                                    continue;
                                }
                                ensure(ingredient, 1);
                                row(ingredient).consume(1);
                                inputs.add(ingredient.copyWithCount(1));
                            }
                            // The grid is rebuilt from the chosen items and matched again, because
                            // substitutes may not fit the recipe the way the saved items did.
                            CraftingInput crafted = CraftingInput.of(pattern.input.width(), pattern.input.height(), inputs);
                            if (!pattern.recipe.matches(crafted, actor.level())) {
                                throw new Missing(wanted);
                            }
                            ItemStack output = pattern.recipe.assemble(crafted, actor.registryAccess());
                            // A substitute can change the assembled result, so the output must
                            // still be the wanted variant.
                            if (output.isEmpty() || !ItemStack.isSameItemSameComponents(output, wanted)) {
                                throw new Missing(wanted);
                            }
                            // Output counts fully toward made. Example: wanting 6 of an item whose
                            // recipe yields 4 takes two crafts and leaves made at 8, and the
                            // surplus is inserted later.
                            row(output).made += output.getCount();
                            // Remaining items from the recipe are credited as made, so later steps
                            // can consume them and any surplus is inserted with the output.
                            for (ItemStack leftover : pattern.recipe.getRemainingItems(crafted)) {
                                if (!leftover.isEmpty()) {
                                    row(leftover).made += leftover.getCount();
                                }
                            }
                        }
                        return;
                    } catch (Missing failure) {
                        lastFailure = failure;
                        stock.clear();
                        stock.putAll(checkpoint);
                        crafts = previousCrafts;
                    }
                }
                // Every matching pattern failed, or the attempt cap was hit.
                throw lastFailure;
            } finally {
                visiting.remove(key);
            }
        }
    }

    /**
     * Maps each grid slot to the recipe Ingredient it satisfies, so equivalents can be chosen per
     * slot. For a shaped recipe, the recipe's width and height must equal the grid's, or null is
     * returned.
     */
    private static List<Ingredient> constraints(Pattern pattern) {
        NonNullList<Ingredient> requested = pattern.recipe.getIngredients();
        if (pattern.recipe instanceof ShapedRecipe shaped) {
            if (shaped.getWidth() != pattern.input.width() || shaped.getHeight() != pattern.input.height()) {
                return null;
            }
            // Tries the recipe as laid out and then mirrored left to right. With width 3 and the
            // mirror on, x 0 reads recipe column 2, index y*3+2.
            for (boolean mirrored : new boolean[] {false, true}) {
                ArrayList<Ingredient> candidate = new ArrayList<>();
                boolean matches = true;
                for (int y = 0; y < shaped.getHeight(); y++) {
                    for (int x = 0; x < shaped.getWidth(); x++) {
                        int sourceX = mirrored ? shaped.getWidth() - 1 - x : x;
                        Ingredient ingredient = requested.get(y * shaped.getWidth() + sourceX);
                        candidate.add(ingredient);
                        if (!ingredient.test(pattern.input.getItem(x, y))) {
                            matches = false;
                        }
                    }
                }
                if (matches) {
                    return candidate;
                }
            }
            return null;
        }
        // Shapeless recipes start with every slot EMPTY and fill slots through backtracking.
        ArrayList<Ingredient> slots = new ArrayList<>(Collections.nCopies(pattern.input.items().size(), Ingredient.EMPTY));
        return assign(pattern.input.items(), requested, slots, new boolean[requested.size()], 0) ? slots : null;
    }

    /**
     * Backtracking search that gives each non-empty item its own unused ingredient that accepts
     * it, and succeeds only if every ingredient ends up used. Example: items [X, Y] and
     * ingredients [X-or-Y, X-only]. X first takes ingredient 0, Y fits neither remaining, so the
     * search backtracks, X takes 1 and Y takes 0.
     */
    private static boolean assign(List<ItemStack> items, List<Ingredient> ingredients, List<Ingredient> slots, boolean[] used, int index) {
        if (index == items.size()) {
            for (boolean value : used) {
                if (!value) {
                    return false;
                }
            }
            return true;
        }
        // Empty grid slots keep Ingredient.EMPTY and use no ingredient.
        if (items.get(index).isEmpty()) {
            return assign(items, ingredients, slots, used, index + 1);
        }
        for (int ingredient = 0; ingredient < ingredients.size(); ingredient++) {
            if (used[ingredient] || !ingredients.get(ingredient).test(items.get(index))) {
                continue;
            }
            used[ingredient] = true;
            slots.set(index, ingredients.get(ingredient));
            if (assign(items, ingredients, slots, used, index + 1)) {
                return true;
            }
            // Frees the ingredient so later items may try it after this branch failed.
            used[ingredient] = false;
        }
        return false;
    }

    /**
     * Searches breadth-first from the gateway through cable blocks in all six directions. Only
     * cables are expanded; other neighbours are checked once as possible devices. The search stays
     * within Manhattan distance 32, only in loaded chunks, and stops once more than 256 positions
     * have been seen. A device counts only if it is an enabled crafter owned by the gateway's
     * owner.
     */
    public static Set<DeviceRecord> connectedCrafters(ServerLevel level, DeviceRecord gateway) {
        LinkedHashSet<DeviceRecord> devices = new LinkedHashSet<>();
        HashSet<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> cables = new ArrayDeque<>();
        cables.add(gateway.position);
        seen.add(gateway.position);
        while (!cables.isEmpty() && seen.size() <= 256) {
            BlockPos position = cables.removeFirst();
            for (Direction direction : Direction.values()) {
                BlockPos next = position.relative(direction);
                if (seen.contains(next) || next.distManhattan(gateway.position) > 32 || !level.hasChunkAt(next)) {
                    continue;
                }
                if (level.getBlockState(next).is(IoTAddon.CABLE.get())) {
                    seen.add(next);
                    cables.addLast(next);
                } else if (level.getBlockEntity(next) instanceof MinerBlockEntity block && block.deviceId != null) {
                    DeviceRecord device = DeviceStore.get(level.getServer()).find(block.deviceId);
                    if (device != null && device.type.equals("crafter") && device.enabled && device.owner.equals(gateway.owner)) {
                        devices.add(device);
                    }
                }
            }
        }
        return devices;
    }

    /**
     * Returns one item per pattern, in pattern order, so several patterns with the same output
     * give repeated entries.
     */
    public static List<ItemStack> knownOutputs(ServerPlayer actor, DeviceRecord gateway) {
        return patterns(actor, gateway).stream().map(pattern -> pattern.output.copyWithCount(1)).toList();
    }

    /**
     * Searches crafters reachable from the gateway itself and from each connector whose hub UUID
     * is the gateway's id and that passes remoteGateway, but only where the device is installed.
     * Each saved recipe is rebuilt as a 3x3 grid, looked up by id, and kept only if it is a
     * crafting recipe that matches that grid and yields a non-empty output.
     */
    private static List<Pattern> patterns(ServerPlayer actor, DeviceRecord gateway) {
        LinkedHashSet<DeviceRecord> crafters = new LinkedHashSet<>();
        for (DeviceRecord owned : DeviceStore.get(actor.getServer()).owned(gateway.owner)) {
            // Only the hub itself and connectors linked to it are searched.
            if (!owned.id.equals(gateway.id) && (!owned.type.equals("connector") || !owned.machine.hasUUID("hub")
                || !owned.machine.getUUID("hub").equals(gateway.id)
                || !AutomationRuntime.remoteGateway(actor, gateway, owned))) {
                continue;
            }
            ServerLevel level = IoTNetwork.level(actor, owned);
            if (IoTNetwork.installed(level, owned)) {
                crafters.addAll(connectedCrafters(level, owned));
            }
        }
        ArrayList<Pattern> result = new ArrayList<>();
        for (DeviceRecord crafter : crafters) {
            for (Tag element : crafter.machine.getList("recipes", Tag.TAG_COMPOUND)) {
                CompoundTag tag = (CompoundTag) element;
                ArrayList<ItemStack> inputs = new ArrayList<>();
                ListTag pattern = tag.getList("pattern", Tag.TAG_COMPOUND);
                // Entries without exactly nine grid slots are skipped.
                if (pattern.size() != 9) {
                    continue;
                }
                for (Tag ingredient : pattern) {
                    inputs.add(ItemStack.parseOptional(actor.registryAccess(), (CompoundTag) ingredient));
                }
                CraftingInput input = CraftingInput.of(3, 3, inputs);
                Optional<RecipeHolder<?>> holder = actor.getServer().getRecipeManager()
                    .byKey(ResourceLocation.parse(tag.getString("recipe")));
                if (holder.isEmpty() || !(holder.get().value() instanceof CraftingRecipe recipe) || !recipe.matches(input, actor.level())) {
                    continue;
                }
                // The output is assembled once here and later compared by item and components in
                // ensure.
                ItemStack output = recipe.assemble(input, actor.registryAccess());
                if (!output.isEmpty()) {
                    result.add(new Pattern(crafter, input, recipe, output, tag.getBoolean("equivalents")));
                }
            }
        }
        return result;
    }

    /**
     * Adds storage contents to original, summing across containers. Racks report their entries
     * directly. Other containers count a slot only when its extractable stack matches the slot's
     * item, so slots that cannot be pulled from are left out.
     */
    private static void addStock(Plan plan, Container container) {
        if (container instanceof RackInventory rack) {
            for (DriveData.Entry entry : rack.entries()) {
                plan.row(entry.stack()).original += entry.count();
            }
            return;
        }
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            ItemStack extractable = InventoryAccess.extractable(container, slot, Integer.MAX_VALUE);
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, extractable)) {
                plan.row(stack).original += stack.getCount();
            }
        }
    }

    /**
     * error holds a message key and detail holds the missing item's name, when there is one.
     */
    public record CraftResult(boolean success, String error, String detail) {}

    /**
     * Crafts amount more of the variant into the hub's storage, in requests of at most 64 items.
     */
    public static CraftResult requestAmount(ServerPlayer actor, DeviceRecord hub, ItemStack variant, int amount) {
        // This default is returned as is when amount is zero or less or the variant is empty.
        CraftResult result = new CraftResult(false, "iot.crafting.missing", "");
        // The hub stands as the port here, but its requests keep none of an exporter's retry cooldown.
        hub.machine.remove("autocraftRetry");
        // Example: amount 150 sends requests of 64, 64 and 22, stopping at the first failure. Each
        // request crafts on top of what storage already holds.
        for (int left = amount; left > 0 && !variant.isEmpty(); left -= 64) {
            result = request(actor, hub, hub, variant.copyWithCount(1), Math.min(64, left));
            if (!result.success()) break;
        }
        return result;
    }

    /**
     * Passing more as 0 fills storage up to the wanted stack's count, at most 64.
     */
    public static boolean request(ServerPlayer actor, DeviceRecord gateway, DeviceRecord port, ItemStack wanted) {
        return request(actor, gateway, port, wanted, 0).success();
    }

    /**
     * With more at 0, storage is filled up to the wanted count (at most 64); otherwise more items
     * are crafted on top of what storage holds.
     */
    private static CraftResult request(ServerPlayer actor, DeviceRecord gateway, DeviceRecord port, ItemStack wanted, int more) {
        // The overworld's game time serves as the clock for every port, whatever dimension it is
        // in.
        long time = actor.getServer().overworld().getGameTime();
        if (time < port.machine.getLong("autocraftRetry")) {
            return new CraftResult(false, "iot.crafting.retry", "");
        }
        List<Pattern> patterns = patterns(actor, gateway);
        Plan plan = new Plan(actor, patterns);
        // Each crafter's buffer is flushed first. If the wanted item is still left in a buffer,
        // storage could not take it, so the request waits instead of crafting more.
        for (DeviceRecord crafter : patterns.stream().map(pattern -> pattern.crafter).distinct().toList()) {
            flush(actor, gateway, crafter);
            Container buffer = MinerRuntime.inventory(IoTNetwork.level(actor, crafter), crafter);
            for (int index = 0; index < buffer.getContainerSize(); index++) {
                if (ItemStack.isSameItemSameComponents(buffer.getItem(index), wanted)) {
                    return new CraftResult(false, "iot.crafting.retry", "");
                }
            }
        }
        ArrayList<Container> storage = new ArrayList<>();
        for (AutomationRuntime.Endpoint endpoint : AutomationRuntime.storageEndpoints(actor, gateway)) {
            Container container = AutomationRuntime.endpointChest(actor, gateway, endpoint);
            if (container != null) {
                storage.add(container);
                addStock(plan, container);
            }
        }
        try {
            // The target is either the stored amount plus more, clamped to int, or up to 64 total.
            // Example: storage holds 10 and more is 64, so the target is 74. With more 0 and a
            // wanted count of 16, crafting stops once 16 are available.
            plan.ensure(wanted, more > 0 ? (int) Math.min(Integer.MAX_VALUE, plan.row(wanted).original + more) : Math.min(64, wanted.getCount()));
        } catch (Missing missing) {
            String message = "autocraft do item " + wanted.getHoverName().getString() + " falhou, falta item "
                + missing.item.getHoverName().getString();
            // The gateway is notified only when the message differs from the last one stored, and
            // a retry is blocked for 200 ticks.
            if (!message.equals(port.machine.getString("lastAutocraftFailure"))) {
                PhoneNotifications.enqueue(gateway, message);
                port.machine.putString("lastAutocraftFailure", message);
            }
            port.machine.putLong("autocraftRetry", time + 200L);
            return new CraftResult(false, "iot.crafting.missing", missing.item.getHoverName().getString());
        }
        // No craft was needed because storage already had enough.
        if (plan.crafts == 0) {
            return new CraftResult(false, "iot.crafting.missing", "");
        }
        // All results go to the first pattern's crafter, whichever crafters' patterns were used.
        DeviceRecord buffer = patterns.getFirst().crafter;
        ServerLevel level = IoTNetwork.level(actor, buffer);
        SimpleContainer inventory = MinerRuntime.inventory(level, buffer);
        // Insertion is tried on a copy of the 27 slots, so a lack of space leaves the real buffer
        // untouched.
        SimpleContainer overlay = new SimpleContainer(27);
        for (int slot = 0; slot < 27; slot++) {
            overlay.setItem(slot, inventory.getItem(slot).copy());
        }
        // made is net of consumption, so only the final output, surplus intermediates and recipe
        // remainders are inserted, in batches of at most a max stack.
        for (Stock row : plan.stock.values()) {
            for (long remaining = row.made; remaining > 0; ) {
                int batch = (int) Math.min(remaining, row.stack.getMaxStackSize());
                if (AutomationRuntime.insert(overlay, row.stack.copyWithCount(batch), batch) != batch) {
                    port.machine.putLong("autocraftRetry", time + 20L);
                    return new CraftResult(false, "iot.crafting.no_space", "");
                }
                remaining -= batch;
            }
        }
        // Records each extraction for refunding; racks use slot -1.
        record Removed(Container container, int slot, ItemStack stack) {}
        ArrayList<Removed> removed = new ArrayList<>();
        for (Stock row : plan.stock.values()) {
            long remaining = row.used;
            for (Container container : storage) {
                if (container instanceof RackInventory rack) {
                    int moved = rack.extract(row.stack, (int) Math.min(Integer.MAX_VALUE, remaining));
                    if (moved > 0) {
                        removed.add(new Removed(container, -1, row.stack.copyWithCount(moved)));
                    }
                    remaining -= moved;
                } else {
                    for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
                        // A slot is emptied in steps until enough is taken, the removal returns
                        // nothing, or the removed stack differs from the row's item.
                        while (remaining > 0 && ItemStack.isSameItemSameComponents(container.getItem(slot), row.stack)) {
                            int amount = (int) Math.min(remaining, container.getItem(slot).getCount());
                            ItemStack part = container.removeItem(slot, amount);
                            if (part.isEmpty()) {
                                break;
                            }
                            removed.add(new Removed(container, slot, part));
                            if (!ItemStack.isSameItemSameComponents(part, row.stack)) {
                                break;
                            }
                            remaining -= part.getCount();
                        }
                    }
                }
                if (remaining == 0) {
                    break;
                }
            }
            // A shortfall in any row refunds every removal made so far, including those for
            // earlier rows, and sets a 20-tick retry.
            if (remaining != 0) {
                // Not enough could be taken: give back everything removed so far.
                for (Removed original : removed) {
                    if (original.container instanceof RackInventory rack) {
                        rack.insert(original.stack, original.stack.getCount());
                    } else {
                        InventoryAccess.refund(original.container, original.slot, original.stack);
                    }
                }
                port.machine.putLong("autocraftRetry", time + 20L);
                return new CraftResult(false, "iot.crafting.retry", "");
            }
        }
        // The overlay is committed only after every extraction succeeded, then saved and flushed
        // into storage.
        for (int slot = 0; slot < 27; slot++) {
            inventory.setItem(slot, overlay.getItem(slot));
        }
        MinerRuntime.saveInventory(level, buffer, inventory);
        flush(actor, gateway, buffer);
        // Success clears the remembered failure, so the same failure later notifies again.
        port.machine.remove("lastAutocraftFailure");
        port.machine.remove("autocraftRetry");
        DeviceStore.get(actor.getServer()).setDirty();
        return new CraftResult(true, "", "");
    }

    /**
     * Deposits every non-empty slot of the crafter's 27-slot inventory into the gateway's storage.
     * Saving afterwards persists whatever depositStack did to those stacks. Uninstalled crafters
     * are left alone.
     */
    public static void flush(ServerPlayer actor, DeviceRecord gateway, DeviceRecord crafter) {
        ServerLevel level = IoTNetwork.level(actor, crafter);
        if (!IoTNetwork.installed(level, crafter)) {
            return;
        }
        SimpleContainer inventory = MinerRuntime.inventory(level, crafter);
        for (int slot = 0; slot < 27; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                AutomationRuntime.depositStack(actor, gateway, stack, stack.getCount());
            }
        }
        MinerRuntime.saveInventory(level, crafter, inventory);
    }
}
