/*
 * Runs the server side of the add-on's farmer, caretaker and storage machines, and serves a remote
 * storage terminal built on cable-connected inventories. Player commands pass an owner check and
 * are validated. They are then written into the device's `machine` compound tag. That tag is the
 * state every method here shares: job and state strings, area corners, supply and chest positions,
 * replant lists, breeding pairs and port rules. `action` is the per-tick entry point: pending
 * supply, wait and home jobs are handled first, and only the "work" job reaches farming, animal
 * care or item sorting. The terminal methods build a list of endpoints from the hub and its linked
 * connectors and recheck access to each one before they deposit, withdraw, take a cursor click or
 * list aggregated stock.
 */
package dev.peltatec.mobilenetworksiot.automation;
import com.nathan.mobilenetworks.MobileNetworks;
import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DeviceChunkLoader;
import dev.peltatec.mobilenetworksiot.device.DeviceKinds;
import dev.peltatec.mobilenetworksiot.device.DeviceNames;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.integration.CropRules;
import dev.peltatec.mobilenetworksiot.integration.MachineDrops;
import dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerCentral;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.miner.MinerSelection;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.rack.DriveData;
import dev.peltatec.mobilenetworksiot.rack.RackBlock;
import dev.peltatec.mobilenetworksiot.rack.RackInventory;
import dev.peltatec.mobilenetworksiot.rack.RackRuntime;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.TypeDescriptor;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.runtime.ObjectMethods;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.items.wrapper.RangedWrapper;

@DiagnosticsInstrumented
public final class AutomationRuntime {
    /**
     * The order matters. Names here are the keys of the "limits" tag, and culling and pairing go
     * through species in this order, so a cow surplus or pairing is handled before a sheep one in
     * the same call.
     */
    public static final List<String> SPECIES = List.of("cow", "sheep", "pig", "chicken");
    /**
     * These are the only accepted values for a farmer's "crop" setting. "all" lets cropAllowed
     * accept any block that has a seed.
     */
    public static final List<String> CROPS = List.of("all", "wheat", "carrot", "potato", "beetroot", "sugar_cane", "cactus", "nether_wart");

    /**
     * Every member is static, and the private constructor stops anyone from creating an instance.
     */
    private AutomationRuntime() {}

    /**
     * Writes the starting machine tag. Only storage, connector, exporter and importer devices
     * start with job "work". Other types get no job, so `action` does nothing for them until a
     * resume. Every type gets crop "all" and a limit of 10 for each species, whether or not it
     * uses them.
     */
    public static void defaults(DeviceRecord d) {
        d.machine.putString("state", "idle");
        if (Set.of("storage", "connector", "exporter", "importer").contains(d.type)) d.machine.putString("job", "work");
        d.machine.putString("crop", "all");
        CompoundTag limits = new CompoundTag(); for (String species : SPECIES) limits.putInt(species, 10);
        d.machine.put("limits", limits);
    }

    /**
     * Only checks the request and throws IllegalArgumentException with a translation key; it never
     * changes the device. The cleaned name falls back to the current name when the request has
     * none, and the device's own id is passed with the owner to the name lookup.
     */
    public static void validateSettings(ServerPlayer p, DeviceRecord d, CompoundTag data) {
        String name = DeviceNames.clean(data.contains("name") ? data.getString("name") : d.name);
        if (!DeviceStore.get(p.getServer()).available(d.owner, name, d.id)) throw new IllegalArgumentException("iot.error.duplicate");
        // A request with no "crop" reads as an empty string, which is not in CROPS and so fails
        // for farmers.
        if (d.type.equals("farmer") && !CROPS.contains(data.getString("crop"))) throw new IllegalArgumentException("iot.error.settings");
        if (d.type.equals("caretaker")) {
            CompoundTag limits = data.getCompound("limits");
            // Every species needs an entry from 0 to 64 inclusive. For example, cow=65, a negative
            // value or a missing pig key all throw iot.error.population.
            for (String species : SPECIES) if (!limits.contains(species) || limits.getInt(species) < 0 || limits.getInt(species) > 64) throw new IllegalArgumentException("iot.error.population");
        }
        if (d.type.equals("storage")) {
            ListTag filter = data.getList("filter", Tag.TAG_STRING);
            // A storage filter can hold at most 54 item ids. Each id must parse and name a
            // registered item other than air, or the whole request is refused.
            if (filter.size() > 54) throw new IllegalArgumentException("iot.error.filter");
            for (Tag value : filter) {
                var id = ResourceLocation.tryParse(value.getAsString());
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || BuiltInRegistries.ITEM.get(id) == Items.AIR) throw new IllegalArgumentException("iot.error.filter");
            }
        }
    }

    /**
     * Writes the settings without checking them, so callers run validateSettings first. The limits
     * compound is copied, so the machine tag does not share an object with the request data.
     */
    private static void settings(DeviceRecord d, CompoundTag data) {
        if (data.contains("name")) d.name = DeviceNames.clean(data.getString("name"));
        if (d.type.equals("farmer")) d.machine.putString("crop", data.getString("crop"));
        if (d.type.equals("caretaker")) d.machine.put("limits", data.getCompound("limits").copy());
    }

    /**
     * The owner check comes first. After that, project, item-port and miner-central devices are
     * handed off whole before the command string is read. Commands that break out of the switch
     * end with a release and a dirty mark. Deposit and withdraw return early and skip both.
     */
    public static void command(ServerPlayer p, DeviceRecord d, CompoundTag data, boolean local) {
        if (!d.owner.equals(p.getUUID())) throw new IllegalArgumentException("iot.error.owner");
        if (DeviceKinds.project(d.type)) { ProjectRuntime.command(p, d, data, local); return; }
        if (ItemPortRuntime.isPort(d)) { ItemPortRuntime.command(p, d, data, local); return; }
        if (d.type.equals("miner_central")) { MinerCentral.command(p, d, data, local); return; }
        String cmd = data.getString("command");
        CompoundTag t = d.machine;
        switch (cmd) {
            case "select" -> MinerSelection.begin(p, d, data);
            case "settings" -> { validateSettings(p, d, data); settings(d, data); }
            case "linkHub" -> {
                // Linking needs local (screwdriver) access and a connector device. A request with
                // no "hub" UUID unlinks the connector.
                if (!local || !d.type.equals("connector")) throw new IllegalArgumentException("iot.error.screwdriver");
                validateSettings(p, d, data);
                if (!data.hasUUID("hub")) t.remove("hub");
                else {
                    var hub = DeviceStore.get(p.getServer()).find(data.getUUID("hub"));
                    // The target hub must exist, be a storage device and belong to the same
                    // player. All three failures report iot.error.owner.
                    if (hub == null || !hub.type.equals("storage") || !hub.owner.equals(p.getUUID())) throw new IllegalArgumentException("iot.error.owner");
                    t.putUUID("hub", hub.id);
                }
                // Saving a link always puts the connector into job "work" with state "relaying",
                // whether it was linked or unlinked.
                settings(d, data); t.putString("job", "work"); t.putString("state", "relaying");
            }
            case "deposit", "withdraw" -> {
                if (!d.type.equals("storage")) throw new IllegalArgumentException("iot.error.settings");
                transfer(p, d, data, cmd.equals("deposit")); return;
            }
            case "rule" -> { if (!d.type.equals("storage")) throw new IllegalArgumentException("iot.error.settings");
                // The request's selection is forced to "output", so a rule command can only add or
                // update an output port, never the input.
                validateSettings(p, d, data); data.putString("selection", "output"); configurePort(IoTNetwork.level(p, d), d, data); }
            case "removePort" -> { if (!d.type.equals("storage")) throw new IllegalArgumentException("iot.error.settings");
                // Matches on the exact packed position in the request's "chest" field, not on the
                // canonical chest. Removing one half of a double chest therefore leaves a port
                // stored under the other half.
                ListTag ports = t.getList("outputs", Tag.TAG_COMPOUND); ports.removeIf(v -> ((CompoundTag) v).getLong("pos") == data.getLong("chest")); t.put("outputs", ports); t.putString("job", ""); t.putString("state", "idle"); }
            case "clearPorts" -> { if (!d.type.equals("storage")) throw new IllegalArgumentException("iot.error.settings");
                t.remove("input"); t.remove("outputs"); t.putString("job", ""); t.putString("state", "idle"); }
            // stopRequested is set only for a mobile device whose entity is active. Every device
            // gets nextAction 0 and job "", which halts `action`.
            case "stop" -> { if (MinerRuntime.mobile(d) && t.getBoolean("entityActive")) t.putBoolean("stopRequested", true); t.putLong("nextAction", 0); t.putString("job", ""); t.putString("state", "idle"); }
            // Storage can always resume. Other types need corners a and b and a supply point, and
            // farmers also need a chest. Otherwise iot.error.chest is thrown, after
            // stopRequested has already been cleared.
            case "resume" -> { t.remove("stopRequested"); if (d.type.equals("storage") || (t.contains("a") && t.contains("b") && t.contains("supply") && (!d.type.equals("farmer") || t.contains("chest")))) { t.putString("job", "work"); t.putString("state", "working"); } else throw new IllegalArgumentException("iot.error.chest"); }
            // stopRequested is cleared before the storage check, so a refused storage device still
            // loses the flag.
            case "home" -> { t.remove("stopRequested"); if (d.type.equals("storage")) throw new IllegalArgumentException("iot.error.settings"); t.putString("job", "home"); t.putString("state", "returning"); }
            // Stores the device's current position, packed, as home. waitHome then uses it in
            // place of the configured origin.
            case "setHome" -> { if (!local || d.type.equals("storage")) throw new IllegalArgumentException("iot.error.screwdriver"); t.putLong("home", d.position.asLong()); }
            default -> throw new IllegalArgumentException("iot.error.settings");
        }
        // Runs for each command that finishes the switch normally. It frees the device in
        // MinerRuntime and marks the device store dirty so the changed tag gets saved.
        MinerRuntime.release(d.id); DeviceStore.get(p.getServer()).setDirty();
    }

    /**
     * A farmer selecting the top of a soil block gets the block above, where a crop stands.
     * Special farm layouts keep the clicked point.
     */
    public static BlockPos selectionPoint(ServerLevel l, DeviceRecord d, CompoundTag data, BlockPos p) {
        if (d.type.equals("farmer") && FarmLayoutRuntime.special(data)) return p;
        return d.type.equals("farmer") && soil(l, p) ? p.above() : p;
    }

    /**
     * Storage devices only set up a port here. Other types set a work area, a supply point and an
     * optional chest, then are left idle until a resume.
     */
    public static void configureSelection(ServerPlayer p, DeviceRecord d, CompoundTag data) {
        validateSettings(p, d, data); var l = p.serverLevel();
        if (d.type.equals("storage")) { configurePort(l, d, data); return; }
        var a = BlockPos.of(data.getLong("a")); var b = BlockPos.of(data.getLong("b"));
        // Uses long arithmetic, so corners near the coordinate limits cannot overflow. Example: a
        // farmer from x 0 to 31 and z 0 to 31 is 32 by 32 = 1024 and passes; x 0 to 32 gives width
        // 33 and fails. Caretakers are capped at 16 by 16 with up to 8 blocks of height
        // difference. Farmer areas must be flat.
        long width = Math.abs((long)a.getX() - b.getX()) + 1, depth = Math.abs((long)a.getZ() - b.getZ()) + 1;
        if (width > (d.type.equals("farmer") ? 32 : 16) || depth > (d.type.equals("farmer") ? 32 : 16) || width * depth > 1024 || Math.abs(a.getY() - b.getY()) > (d.type.equals("farmer") ? 0 : 8)) throw new IllegalArgumentException(d.type.equals("farmer") ? "iot.error.farm_area" : "iot.error.care_area");
        // Both corners and the supply point must pass validatePoint.
        for (var q : List.of(a, b, BlockPos.of(data.getLong("supply")))) validatePoint(l, d, q);
        if (!InventoryAccess.available(l, BlockPos.of(data.getLong("supply")))) throw new IllegalArgumentException("iot.error.chest");
        // Farmers always need an accessible chest. Caretakers check one only when the request
        // holds "chest". Without one, they skip item pickup, culling and delivery.
        if (d.type.equals("farmer") || (d.type.equals("caretaker") && data.contains("chest"))) { var chest = BlockPos.of(data.getLong("chest")); validatePoint(l, d, chest); if (!InventoryAccess.available(l, chest)) throw new IllegalArgumentException("iot.error.chest"); d.machine.putLong("chest", chest.asLong()); }
        settings(d, data);
        for (String k : List.of("a", "b", "supply")) d.machine.putLong(k, data.getLong(k));
        // Resets origin to the current position, clears the scan cursor, cached target and replant
        // list, and leaves the job empty. The machine stays idle until a resume.
        d.machine.putLong("origin", d.position.asLong()); d.machine.putLong("cursor", 0); d.machine.remove("target"); d.machine.remove("replant"); d.machine.putString("job", ""); d.machine.putString("state", "idle"); MinerRuntime.release(d.id); DeviceStore.get(p.getServer()).setDirty();
    }

    /**
     * Rejects points outside build height or the world border, and points more than 128 blocks
     * away on X or Z. Example: a device at x=100 accepts x=228 but not x=229.
     */
    private static void validatePoint(ServerLevel l, DeviceRecord d, BlockPos p) { if (l.isOutsideBuildHeight(p) || !l.getWorldBorder().isWithinBounds(p) || Math.abs((long)p.getX() - d.position.getX()) > 128 || Math.abs((long)p.getZ() - d.position.getZ()) > 128) throw new IllegalArgumentException("iot.error.area"); }

    /**
     * Job checks run in a fixed order: special farm layouts first, then waitSupply and waitHome, then
     * supply.
     * Only "work" reaches the type switch.
     */
    public static void action(ServerLevel l, DeviceRecord d) {
        // Farmers with a special layout hand their whole work job to FarmLayoutRuntime and skip
        // the normal farm scan.
        if (d.type.equals("farmer") && FarmLayoutRuntime.special(d.machine) && d.machine.getString("job").equals("work")) { FarmLayoutRuntime.action(l, d); return; }
        if (d.type.equals("farmer") && d.machine.getString("job").equals("waitSupply")) { waitForSupply(l, d); return; }
        if (d.machine.getString("job").equals("waitHome")) { waitHome(l, d); return; }
        if (d.machine.getString("job").equals("supply")) { supply(l, d); return; }
        // Any other job value, such as "", "deliver" or "home", makes this method do nothing.
        if (!d.machine.getString("job").equals("work")) return;
        switch (d.type) {
            // Farming runs only on ticks where FarmLayoutRuntime.hydrate returns true.
            case "farmer" -> { if (FarmLayoutRuntime.hydrate(l, d)) farm(l, d); }
            case "caretaker" -> care(l, d);
            case "storage" -> organize(l, d);
            default -> { }
        }
    }

    /**
     * Measures from the centre of the device's current block.
     */
    public static boolean reach(ServerLevel l, DeviceRecord d, Vec3 target, double range) { return reachFrom(l, d, d.position, target, range); }


    private static boolean reachFrom(ServerLevel l, DeviceRecord d, BlockPos from, Vec3 target, double range) {
        Vec3 origin = Vec3.atCenterOf(from);
        // Compares squared distances, so no square root is taken. A range of 3 allows a squared
        // distance of up to 9.
        if (origin.distanceToSqr(target) > range * range) return false;
        Vec3 delta = target.subtract(origin);
        double largest = Math.max(Math.abs(delta.x), Math.max(Math.abs(delta.y), Math.abs(delta.z)));
        // A target inside the origin block counts as reachable only when the device is mobile and
        // its entity is active.
        if (largest <= 0.501) return MinerRuntime.mobile(d) && d.machine.getBoolean("entityActive");
        // Start the ray just outside the origin block so it does not collide with it.
        Vec3 start = origin.add(delta.scale(0.501 / largest));
        // Example: a delta of (2, 0, 1) has a largest component of 2, so the ray starts at origin
        // plus (0.501, 0, 0.2505), just past the block face. The clip uses collision shapes,
        // ignores fluids and runs as the device's fake player.
        BlockHitResult hit = l.clip(new ClipContext(start, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                MinerRuntime.actor(l, d)));
        // Reachable when nothing blocks the ray, or when the first hit lies within about 0.55
        // blocks (the square root of 0.3) of the target, such as the target's own face.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(target) < 0.3;
    }

    /**
     * Returns true only when the target is already in reach and the device manages to face it.
     * Otherwise it starts travel and returns false, and callers act only on a true result.
     */
    public static boolean approach(ServerLevel l, DeviceRecord d, BlockPos target, double range) {
        if (reach(l, d, Vec3.atCenterOf(target), range)) return MinerRuntime.face(l, d, target);
        ArrayList<BlockPos> goals = new ArrayList<>();
        // Looks for standing spots in a 5 by 5 column around the target, from one block below to
        // three above. A spot must be loaded, walkable and free of living entities.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) for (int y = -1; y <= 3; y++) {
            BlockPos p = target.offset(x, y, z);
            if (l.hasChunkAt(p) && MinerRuntime.walkable(l, d, p)
                    && l.getEntities((Entity)null, new AABB(p), entity -> entity instanceof LivingEntity).isEmpty()) goals.add(p);
        }
        // Keeps spots within max(1, range) Manhattan distance of the target, sorts them nearest to
        // the device first, and takes the first one with a clear line to the target. If there is
        // none, it travels toward the target itself.
        BlockPos goal = goals.stream().filter(p -> p.distManhattan(target) <= Math.max(1, (int)range))
                .sorted(Comparator.comparingInt(d.position::distManhattan))
                .filter(p -> reachFrom(l, d, p, Vec3.atCenterOf(target), range)).findFirst().orElse(target);
        MinerRuntime.travel(l, d, goal);
        return false;
    }

    /**
     * Returns null when the chunk is not loaded, when a non-cable access is more than one block
     * away, or when the device may not act there. Racks use their own inventory view.
     */
    public static Container chest(ServerLevel l, DeviceRecord d, BlockPos pos, boolean cable) {
        if (!l.hasChunkAt(pos) || (!cable && d.position.distManhattan(pos) > 1) || !MinerRuntime.allowed(l, d, pos)) return null;
        BlockState s = l.getBlockState(pos);
        if (s.getBlock() instanceof RackBlock) return RackRuntime.inventory(l, d, pos);
        // Without cables, the side is the direction from the container toward the device. For
        // example, a device directly above gives UP. A zero delta makes fromDelta return null,
        // which falls back to UP below.
        Direction side = Direction.fromDelta(Integer.signum(d.position.getX() - pos.getX()),
                Integer.signum(d.position.getY() - pos.getY()), Integer.signum(d.position.getZ() - pos.getZ()));
        // With cables, the first face found during the cable walk is used. A position with no
        // recorded face uses UP.
        if (cable) side = connectedFaces(l, d).getOrDefault(pos, Set.of(Direction.UP)).iterator().next();
        return InventoryAccess.container(l, d, pos, side == null ? Direction.UP : side);
    }

    /**
     * Returns how many items were accepted, up to maximum. Rack and item-handler containers do
     * their own insertion. The plain loop leaves source unchanged, so callers shrink it by the
     * result.
     */
    public static int insert(Container out, ItemStack source, int maximum) {
        if (out instanceof RackInventory rack) return rack.insert(source, maximum);
        if (out instanceof HandlerContainer wrapped) return InventoryAccess.insert(wrapped.handler, source, maximum, false);
        // Example: 20 requested, slot 0 holds 60 of the same item with a cap of 64, slot 1 is
        // empty. Slot 0 takes 4 and slot 1 takes 16, so 20 is returned.
        int left = Math.min(source.getCount(), maximum), initial = left;
        for (int slot = 0; slot < out.getContainerSize() && left > 0; slot++) {
            if (!out.canPlaceItem(slot, source)) continue;
            ItemStack existing = out.getItem(slot);
            // The cap is the smaller of the container's and the item's stack limits, so a 16-stack
            // item never fills beyond 16.
            int cap = Math.min(out.getMaxStackSize(), source.getMaxStackSize());
            if (existing.isEmpty()) {
                int n = Math.min(left, cap);
                out.setItem(slot, source.copyWithCount(n));
                left -= n;
            } else if (ItemStack.isSameItemSameComponents(existing, source)) {
                int n = Math.min(left, Math.max(0, cap - existing.getCount()));
                existing.grow(n);
                left -= n;
            }
        }
        // setChanged is called only when at least one item moved.
        if (initial != left) out.setChanged();
        return initial - left;
    }

    private static Item seed(Block block) { return CropRules.seed(block); }

    private static Block crop(Item item) { return CropRules.crop(item); }

    /**
     * The block must have a seed (not air). It then passes when the setting is "all", when it
     * matches the short names for the four vanilla crops or the block's full registry id, or when
     * CropRules accepts it for the selection.
     */
    private static boolean cropAllowed(DeviceRecord d, Block block) {
        String wanted = d.machine.getString("crop");
        return seed(block) != Items.AIR && (wanted.equals("all") || wanted.equals(
                block == Blocks.WHEAT ? "wheat" : block == Blocks.CARROTS ? "carrot" : block == Blocks.POTATOES ? "potato" :
                block == Blocks.BEETROOTS ? "beetroot" : BuiltInRegistries.BLOCK.getKey(block).toString()) || CropRules.matchesSelection(block, wanted));
    }

    /**
     * For farmers, layout supply items and seeds of allowed crops count. For other types, an item
     * counts when it is food for a species whose limit is above zero. A species limited to 0 draws
     * no food.
     */
    private static boolean supplyItem(DeviceRecord d, Item item) {
        if (d.type.equals("farmer")) return FarmLayoutRuntime.supply(d, item) || cropAllowed(d, crop(item));
        ItemStack stack = new ItemStack(item);
        CompoundTag limits = d.machine.getCompound("limits");
        return (limits.getInt("cow") > 0 && stack.is(ItemTags.COW_FOOD)) || (limits.getInt("sheep") > 0 && stack.is(ItemTags.SHEEP_FOOD))
                || (limits.getInt("pig") > 0 && stack.is(ItemTags.PIG_FOOD))
                || (limits.getInt("chicken") > 0 && stack.is(ItemTags.CHICKEN_FOOD));
    }

    /**
     * Sets only job and state. `action` picks up the "supply" job on the next call.
     */
    private static void needSupply(DeviceRecord d) {
        d.machine.putString("job", "supply");
        d.machine.putString("state", "resupplying");
    }

    /**
     * Fetches from the supply chest. It tops up matching items, makes sure the held item a layout
     * needs is present, then goes back to work or waits. It first walks to the chest and returns
     * until it is adjacent.
     */
    private static void supply(ServerLevel l, DeviceRecord d) {
        CompoundTag t = d.machine;
        // The supplyFallback marker is always cleared on entry, even when the method leaves early.
        t.remove("supplyFallback");
        if (!t.contains("supply")) { t.putString("state", "no_supply"); t.putString("job", ""); return; }
        BlockPos pos = BlockPos.of(t.getLong("supply"));
        if (d.position.distManhattan(pos) > 1) { approach(l, d, pos, 1); return; }
        Container out = chest(l, d, pos, false);
        if (out == null) { t.putString("state", "protected"); t.putString("job", ""); return; }
        SimpleContainer inv = MinerRuntime.inventory(l, d);
        // Farmers first put every carried bucket stack back into the supply chest, as far as it
        // fits, before taking anything.
        if (d.type.equals("farmer")) for (int slot = 0; slot < inv.getContainerSize(); slot++) if (inv.getItem(slot).is(Items.BUCKET)) {
            ItemStack stack = inv.getItem(slot);
            stack.shrink(insert(out, stack, stack.getCount()));
        }
        boolean moved = false;
        for (int slot = 0; slot < out.getContainerSize(); slot++) {
            ItemStack stack = out.getItem(slot);
            if (stack.isEmpty() || !supplyItem(d, stack.getItem())) continue;
            // Each matching slot tops its item up to 32 in the inventory (8 for water buckets).
            // Example: holding 20 wheat seeds gives a need of 12. A later slot of the same item
            // sees the updated count.
            int need = (stack.is(Items.WATER_BUCKET) ? 8 : 32) - inv.countItem(stack.getItem());
            if (need > 0 && InventoryAccess.move(out, slot, inv, need) > 0) moved = true;
        }
        if (moved) out.setChanged();
        // The inventory is saved even when nothing was taken, since returned buckets may have left
        // it.
        MinerRuntime.saveInventory(l, d, inv);
        String wanted = t.getString("layoutNeed");
        if (!wanted.isBlank()) {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(wanted));
            // A required layout item that is still missing sends the device to deposit and wait
            // with resume "supply", rather than back to work.
            if (inv.countItem(item) == 0) { waitAfterDeposit(l, d, "supply", "no_supply"); return; }
            t.remove("layoutNeed");
        }
        t.putString("job", "work");
        t.putString("state", moved ? "working" : "no_supply");
        // When nothing was taken, farmers deposit and wait. Other types stay on work with state
        // no_supply and a delay of 100 ticks. nextAction is measured in overworld game time.
        if (!moved && d.type.equals("farmer")) waitAfterDeposit(l, d, "supply", "no_supply");
        else if (!moved) t.putLong("nextAction", l.getServer().overworld().getGameTime() + 100);
    }

    /**
     * Leaves the wait for "work" as soon as a crop is ready or a usable supply item is carried.
     * When a layoutNeed is set, only that item counts. Otherwise it keeps going back to the supply
     * chest.
     */
    private static void waitForSupply(ServerLevel l, DeviceRecord d) {
        CompoundTag t = d.machine;
        if (readyHarvest(l, d)) { t.putString("job", "work"); t.putString("state", "working"); return; }
        SimpleContainer inv = MinerRuntime.inventory(l, d);
        for (int slot = 0; slot < inv.getContainerSize(); slot++) {
            ItemStack stack = inv.getItem(slot);
            if (!stack.isEmpty() && supplyItem(d, stack.getItem()) && (t.getString("layoutNeed").isBlank() || BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(t.getString("layoutNeed")))) {
                t.putString("job", "work"); t.putString("state", "working"); return;
            }
        }
        if (!t.contains("supply")) { t.putString("state", "no_supply"); return; }
        BlockPos supplyPos = BlockPos.of(t.getLong("supply"));
        if (d.position.distManhattan(supplyPos) > 1) approach(l, d, supplyPos, 1);
        else {
            supply(l, d);
            // If supply left the device waiting again, the next attempt is spaced 20 overworld
            // ticks later.
            if (t.getString("job").equals("waitSupply")) { t.putString("state", "no_supply"); t.putLong("nextAction", l.getServer().overworld().getGameTime() + 20); }
        }
    }

    private static boolean readyHarvest(ServerLevel level, DeviceRecord device) {
        // The hit and unexpected calls wrap the body. A throwable is reported with the device and
        // then rethrown unchanged, so the method's result and failures are the same without them.
        // The same wrapper repeats on the methods below.
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#readyHarvest(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)Z");
        try {
            CompoundTag tag = device.machine;
            if (!tag.contains("a") || !tag.contains("b")) return false;
            BlockPos a = BlockPos.of(tag.getLong("a"));
            BlockPos b = BlockPos.of(tag.getLong("b"));
            // Scans only the layer at corner a's height, since farm areas are flat, and skips
            // unloaded columns. The first allowed mature crop ends the scan with true.
            for (BlockPos p : BlockPos.betweenClosed(Math.min(a.getX(), b.getX()), a.getY(), Math.min(a.getZ(), b.getZ()), Math.max(a.getX(), b.getX()), a.getY(), Math.max(a.getZ(), b.getZ()))) {
                if (!level.hasChunkAt(p)) continue;
                BlockState s = level.getBlockState(p);
                if (cropAllowed(device, s.getBlock()) && CropRules.mature(s)) return true;
            }
            return false;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#readyHarvest(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)Z",
                    e, device);
            throw e;
        }
    }

    private static void farm(ServerLevel level, DeviceRecord device) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#farm(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)V");
        try {
            CompoundTag tag = device.machine;
            BlockPos a = BlockPos.of(tag.getLong("a"));
            BlockPos b = BlockPos.of(tag.getLong("b"));
            SimpleContainer inventory = MinerRuntime.inventory(level, device);
            // Harvested spots waiting to be re-sown with the same crop. Each entry holds a packed
            // "pos" and a crop block id.
            ListTag replant = tag.getList("replant", Tag.TAG_COMPOUND);
            BlockPos target = null;
            // Nearest empty or overgrown spot whose soil still needs clearing or tilling.
            BlockPos vacant = null;
            boolean harvest = false;
            Block nextCrop = null;
            // Shared by the harvest, replant and sowing choices. A later candidate replaces the
            // current one only if it is strictly nearer to the device by Manhattan distance.
            int distance = Integer.MAX_VALUE;
            // Walk the rectangle from a rotating start index over a bounded number of blocks,
            // so a large plot spreads its cost across ticks.
            int width = Math.abs(a.getX() - b.getX()) + 1;
            int depth = Math.abs(a.getZ() - b.getZ()) + 1;
            int total = width * depth;
            // configureSelection caps the area at 1024 blocks, so for areas set there the window
            // covers the whole plot. The rotating start then only changes scan order and the
            // tie-break among equally near spots.
            int start = (int) (tag.getLong("cursor") % Math.max(1, total));
            int window = Math.min(total, 1024);
            boolean incomplete = false;
            boolean noSeeds = false;
            java.util.HashSet<BlockPos> seedNeeds = new java.util.HashSet<>();
            for (int n = 0; n < window; n++) {
                int i = (start + n) % total;
                // Turns the index into a position, row by row. Example: i=37 with width 16 gives x
                // offset 5 and z offset 2.
                BlockPos p = new BlockPos(Math.min(a.getX(), b.getX()) + (i % width), a.getY(), Math.min(a.getZ(), b.getZ()) + (i / width));
                if (!level.hasChunkAt(p)) {
                    // An unloaded column is unknown: never act on it, but remember that the scan was incomplete.
                    incomplete = true;
                    continue;
                }
                BlockState state = level.getBlockState(p);
                // A vacant spot is air or an obstacle above soil. The spot counts if the soil is
                // not yet farmland, or if an obstacle stands on it.
                if (state.isAir() || farmObstacle(state)) {
                    if (soil(level, p.below()) && (!level.getBlockState(p.below()).is(Blocks.FARMLAND) || farmObstacle(state))
                            && (vacant == null || p.distManhattan(device.position) < vacant.distManhattan(device.position))) {
                        vacant = p;
                    }
                }
                // The strict comparison keeps the earliest-scanned crop among equally near mature
                // ones. A crop may ripen at another block than the scanned one (rice panicles).
                BlockPos ripe = CropRules.harvestPosition(level, p, state);
                if (cropAllowed(device, level.getBlockState(ripe).getBlock()) && CropRules.mature(level.getBlockState(ripe)) && p.distManhattan(device.position) < distance) {
                    target = ripe;
                    harvest = true;
                    distance = p.distManhattan(device.position);
                }
            }
            boolean selfserve = false;
            // True when any of the first 27 inventory slots holds a seed for an allowed crop.
            for (int slot = 0; slot < 27; slot++) if (cropAllowed(device, crop(inventory.getItem(slot).getItem()))) selfserve = true;
            // With nothing to harvest or replant, prepare the nearest spot: clear an obstacle, or till
            // when no seeds are carried.
            if (target == null && vacant != null && replant.isEmpty() && (!selfserve || farmObstacle(level.getBlockState(vacant)))) {
                // Reached only when nothing is ready or waiting to replant. With seeds carried,
                // only obstacles are cleared here, and bare soil is left to the sowing pass, which
                // tills when needed.
                if (approach(level, device, vacant, 3.0)) {
                    if (farmObstacle(level.getBlockState(vacant))) clearFarmObstacle(level, device, vacant);
                    else till(level, device, vacant.below());
                }
                return;
            }
            // Any pending replant entry with its seed in hand overrides a harvest target, because
            // the first valid entry always beats the starting distance.
            if (target == null || !replant.isEmpty()) {
                int replantDistance = Integer.MAX_VALUE;
                for (net.minecraft.nbt.Tag entry : replant) {
                    CompoundTag item = (CompoundTag) entry;
                    BlockPos p = BlockPos.of(item.getLong("pos"));
                    Block crop = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(item.getString("crop")));
                    // An entry qualifies when its column is loaded, the spot is empty or
                    // overgrown, soil lies below and the crop is still allowed. Entries that fail
                    // stay in the list; only planting removes them.
                    if (level.hasChunkAt(p) && (level.getBlockState(p).isAir() || farmObstacle(level.getBlockState(p))) && soil(level, p.below()) && cropAllowed(device, crop)) {
                        if (inventory.countItem(seed(crop)) == 0) {
                            // Hold this harvested spot for its own seed so the sowing pass below
                            // does not plant a different crop there.
                            seedNeeds.add(p);
                            noSeeds = true;
                            continue;
                        }
                        if (p.distManhattan(device.position) < replantDistance) {
                            replantDistance = p.distManhattan(device.position);
                            target = p;
                            harvest = false;
                            nextCrop = crop;
                            distance = p.distManhattan(device.position);
                        }
                    }
                }
                // Sow any empty soil with a carried seed.
                if (target == null)
                for (int n = 0; n < window; n++) {
                    int i = (start + n) % total;
                    BlockPos p = new BlockPos(Math.min(a.getX(), b.getX()) + (i % width), a.getY(), Math.min(a.getZ(), b.getZ()) + (i / width));
                    if (level.hasChunkAt(p) && level.getBlockState(p).isAir() && soil(level, p.below())) {
                        // The machine's own position is only sown while its entity is active.
                        if (p.equals(device.position) && !device.machine.getBoolean("entityActive")) continue;
                        // Spots waiting for their own seed are skipped.
                        if (seedNeeds.contains(p)) continue;
                        boolean selfsupplied = false;
                        // Checks the inventory again for each empty soil spot. The result is the
                        // same for every spot and only sets noSeeds when no allowed seed is
                        // carried.
                        for (int examine = 0; examine < 27; examine++) if (cropAllowed(device, crop(inventory.getItem(examine).getItem()))) selfsupplied = true;
                        if (!selfsupplied) noSeeds = true;
                        for (int slot = 0; slot < 27; slot++) {
                            Block c = crop(inventory.getItem(slot).getItem());
                            // Takes the first slot holding an allowed seed, so the crop sown
                            // depends on inventory slot order, not on the crop setting.
                            if (cropAllowed(device, c) && p.distManhattan(device.position) < distance) {
                                target = p;
                                nextCrop = c;
                                distance = p.distManhattan(device.position);
                                break;
                            }
                        }
                    }
                }
            }
            // Keep the previously chosen target while it is still valid.
            if (tag.contains("target") && (replant.isEmpty() || nextCrop == null)) {
                // Runs unless a replant spot was just chosen. A still-valid cached target replaces
                // whatever the scan found, even a nearer harvest, so the machine keeps going to
                // the same spot.
                BlockPos cached = BlockPos.of(tag.getLong("target"));
                if (level.hasChunkAt(cached)) {
                    BlockState state = level.getBlockState(cached);
                    if (tag.getBoolean("targetHarvest") && cropAllowed(device, state.getBlock()) && CropRules.mature(state)) {
                        target = cached;
                        harvest = true;
                        nextCrop = null;
                    } else if (!tag.getBoolean("targetHarvest") && state.isAir() && soil(level, cached.below())) {
                        Block crop = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("targetCrop")));
                        // A cached sowing target is kept only while its crop is allowed and its
                        // seed is still carried.
                        if (cropAllowed(device, crop) && inventory.countItem(seed(crop)) > 0) {
                            target = cached;
                            harvest = false;
                            nextCrop = crop;
                        }
                    }
                }
            }
            if (target != null) {
                tag.putLong("target", target.asLong());
                tag.putBoolean("targetHarvest", harvest);
                // Records the crop to plant or being harvested. For harvests it is the block now
                // at the target; for sowing it is the chosen crop.
                tag.putString("targetCrop", BuiltInRegistries.BLOCK.getKey(harvest ? level.getBlockState(target).getBlock() : nextCrop).toString());
            } else tag.remove("target");
            // Advances the cursor by the window, so the next scan starts where this one ended.
            // Example: 100 blocks with start 90 gives a new cursor of 90 again, since the window
            // covers all 100.
            tag.putLong("cursor", (start + window) % Math.max(1, total));
            if (target == null) {
                // With no target, missing seeds come first and send the device to resupply.
                if (noSeeds) {
                    needSupply(device);
                    return;
                }
                if (hasProduce(device, inventory)) {
                    // After a complete scan, spare produce is deposited and the device waits for
                    // growth. After a partial scan it only delivers and then resumes work, so
                    // unloaded columns are tried again soon.
                    if (!incomplete) waitAfterDeposit(level, device, "work", "waiting_growth");
                    else {
                        tag.putString("job", "deliver");
                        tag.putString("resume", "work");
                    }
                } else if (!incomplete) waitAfterDeposit(level, device, "work", "waiting_growth");
                else {
                    // Nothing to do, but some columns were unloaded: search again after 40
                    // overworld ticks instead of waiting at home.
                    tag.putString("state", "searching");
                    tag.putLong("nextAction", level.getServer().overworld().getGameTime() + 40L);
                }
                return;
            }
            // Nothing is done until the target is within 3 blocks and faced; approach has already
            // started travel otherwise.
            if (!approach(level, device, target, 3.0)) return;
            if (harvest) {
                BlockState state = level.getBlockState(target);
                FakePlayer player = MinerRuntime.actor(level, device);
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                if (!MinerRuntime.allowed(level, device, target)) {
                    tag.putString("state", "protected");
                    tag.putString("job", "");
                    return;
                }
                // If the block changed since it was read at the start of the harvest, this tick is
                // dropped and the target stays cached.
                if (!level.getBlockState(target).equals(state)) return;
                List<ItemStack> drops = Block.getDrops(state, level, target, null, player, ItemStack.EMPTY);
                // Tests the drops against a copy of the first 27 slots. If any drop would not fit,
                // the device goes to deliver before breaking anything.
                SimpleContainer trial = new SimpleContainer(27);
                for (int slot = 0; slot < 27; slot++) trial.setItem(slot, inventory.getItem(slot).copy());
                for (ItemStack item : drops) {
                    if (!trial.addItem(item.copy()).isEmpty()) {
                        // The drops would not fit: deliver first, then resume work.
                        tag.putString("job", "deliver");
                        tag.putString("resume", "work");
                        return;
                    }
                }
                // A rule with harvest_action "interact" picks the crop with an empty-hand click, which
                // leaves the plant standing, and gathers what the click dropped.
                if (CropRules.interactHarvest(state)) {
                    BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(target), Direction.UP, target, false);
                    PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, target, hit);
                    if (NeoForge.EVENT_BUS.post(event).isCanceled() || event.getUseBlock() == TriState.FALSE) { tag.putString("state", "protected"); tag.putString("job", ""); return; }
                    // A click that does not consume the action leaves the target cached for a
                    // retry.
                    if (!state.useWithoutItem(level, player, hit).consumesAction()) return;
                    // Collects every live item entity within one block of the target, so loose
                    // items lying nearby are picked up along with the click's drops.
                    for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(target).inflate(1), ItemEntity::isAlive)) {
                        ItemStack left = inventory.addItem(item.getItem().copy());
                        if (left.isEmpty()) item.discard(); else item.setItem(left);
                    }
                    MinerRuntime.saveInventory(level, device, inventory);
                    tag.remove("target"); tag.putLong("harvested", tag.getLong("harvested") + 1L); tag.putString("state", "harvesting");
                    return;
                }
                MachineDrops.Result broken = MachineDrops.breakBlock(player, target);
                if (!broken.broken()) {
                    tag.putString("state", "protected");
                    tag.putString("job", "");
                    return;
                }
                for (ItemStack item : broken.drops()) {
                    ItemStack left = inventory.addItem(item.copy());
                    // Drops that do not fit are popped back into the world at the harvested block.
                    if (!left.isEmpty()) Block.popResource(level, target, left);
                }
                MinerRuntime.saveInventory(level, device, inventory);
                // The replant list is capped at 4096 entries. Past that, a harvested spot is not
                // reserved and may be sown with any carried seed. A crop that keeps its root is not
                // replanted.
                if (replant.size() < 4096 && CropRules.replant(state)) {
                    CompoundTag item = new CompoundTag();
                    item.putLong("pos", target.asLong());
                    item.putString("crop", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
                    replant.add(item);
                    tag.put("replant", replant);
                }
                tag.remove("target");
                tag.putLong("harvested", tag.getLong("harvested") + 1L);
                tag.putString("state", "harvesting");
                return;
            }
            if (farmObstacle(level.getBlockState(target))) {
                clearFarmObstacle(level, device, target);
                return;
            }
            // The crop's planting state decides whether the spot needs tilling. till acts on the
            // soil block, one below the crop spot.
            BlockState planting = CropRules.planting(nextCrop);
            if (!planting.canSurvive(level, target)) {
                till(level, device, target.below());
                // Plant in the same tick only if tilling left the job running and made the spot fit.
                if (!tag.getString("job").equals("work") || !planting.canSurvive(level, target)) return;
            }
            // If the spot still cannot hold the crop, or the device is no longer allowed there, it
            // returns without marking the state protected.
            if (!planting.canSurvive(level, target)) return;
            if (!MinerRuntime.allowed(level, device, target)) return;
            FakePlayer player = MinerRuntime.actor(level, device);
            // The fake player holds exactly one seed, so the right-click event sees the item being
            // planted, aimed at the top face of the soil.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(seed(nextCrop)));
            PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, target.below(), new BlockHitResult(Vec3.atCenterOf(target.below()), Direction.UP, target.below(), false));
            if (NeoForge.EVENT_BUS.post(event).isCanceled() || event.getUseItem() == TriState.FALSE) {
                tag.putString("state", "protected");
                tag.putString("job", "");
                return;
            }
            // Checks the spot again after the event, because handlers may have changed the world.
            if (!level.getBlockState(target).isAir() || !planting.canSurvive(level, target)) return;
            // The crop's own placement state, as the seed would place it; null when it refuses.
            BlockState placed = CropRules.placement(nextCrop, new BlockPlaceContext(player, InteractionHand.MAIN_HAND, player.getMainHandItem(), event.getHitVec()));
            // A null placement state means the crop refused this spot; no seed is used up.
            if (placed == null) return;
            // The snapshot lets a cancelled place event restore the old block, so a refused
            // placement leaves the world unchanged.
            BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, target);
            if (!level.setBlock(target, placed, Block.UPDATE_ALL)) return;
            if (EventHooks.onBlockPlace(player, snapshot, Direction.UP)) {
                snapshot.restore();
                tag.putString("state", "protected");
                tag.putString("job", "");
                return;
            }
            // One seed is removed only after the block was placed and not cancelled.
            inventory.removeItemType(seed(nextCrop), 1);
            MinerRuntime.saveInventory(level, device, inventory);
            BlockPos planted = target;
            // Removes every replant entry for the planted spot, including duplicates.
            replant.removeIf(t -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#lambda$farm$4(Lnet/minecraft/core/BlockPos;Lnet/minecraft/nbt/Tag;)Z");
                try {
                    return BlockPos.of(((CompoundTag) t).getLong("pos")).equals(planted);
                } catch (Throwable e1) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#lambda$farm$4(Lnet/minecraft/core/BlockPos;Lnet/minecraft/nbt/Tag;)Z",
                            e1, null);
                    throw e1;
                }
            });
            tag.put("replant", replant);
            tag.remove("target");
            tag.putString("state", "planting");
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#farm(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)V",
                    e, device);
            throw e;
        }
    }

    public static boolean farmObstacle(BlockState state) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#farmObstacle(Lnet/minecraft/world/level/block/state/BlockState;)Z");
        try {
            // Blocks.SNOW is the thin snow layer. Any block in the flowers tag also counts as an
            // obstacle.
            return state.is(Blocks.SNOW) || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS) || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN) || state.is(Blocks.DEAD_BUSH) || state.is(BlockTags.FLOWERS);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#farmObstacle(Lnet/minecraft/world/level/block/state/BlockState;)Z",
                    e, null);
            throw e;
        }
    }

    /**
     * Breaks an obstacle by hand as the device's fake player and keeps the drops. A spot the
     * device may not use is left silently, while a refused break sets state "protected" and stops
     * the job.
     */
    private static void clearFarmObstacle(ServerLevel level, DeviceRecord device, BlockPos spot) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#clearFarmObstacle(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/core/BlockPos;)V");
        try {
            BlockState state = level.getBlockState(spot);
            if (!farmObstacle(state)) return;
            FakePlayer player = MinerRuntime.actor(level, device);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            if (!MinerRuntime.allowed(level, device, spot)) return;
            MachineDrops.Result broken = MachineDrops.breakBlock(player, spot);
            if (!broken.broken()) {
                device.machine.putString("state", "protected");
                device.machine.putString("job", "");
                return;
            }
            List<ItemStack> drops = broken.drops();
            SimpleContainer inventory = MinerRuntime.inventory(level, device);
            for (ItemStack item : drops) {
                ItemStack left = inventory.addItem(item.copy());
                // Drops that do not fit are popped at the cleared spot, so nothing is lost.
                if (!left.isEmpty()) Block.popResource(level, spot, left);
            }
            MinerRuntime.saveInventory(level, device, inventory);
            device.machine.putString("state", "tilling");
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#clearFarmObstacle(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/core/BlockPos;)V",
                    e, device);
            throw e;
        }
    }

    private static boolean soil(ServerLevel level, BlockPos position) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#soil(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)Z");
        try {
            BlockState state = level.getBlockState(position);
            // Soil is decided by the block tag mobilenetworksiot:farmer_soils, so data packs can
            // change which blocks a farmer tills and sows on.
            return state.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "farmer_soils")));
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#soil(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)Z",
                    e, null);
            throw e;
        }
    }

    /**
     * position is the soil block itself, and the block above must be air. The fake player holds a
     * diamond hoe for both the right-click event and the tool lookup.
     */
    private static void till(ServerLevel level, DeviceRecord device, BlockPos position) {
        BlockState original = level.getBlockState(position);
        if (!soil(level, position) || !level.getBlockState(position.above()).isAir()) return;
        FakePlayer actor = MinerRuntime.actor(level, device);
        actor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_HOE));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(position).add(0,0.5,0), Direction.UP, position, false);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(actor, InteractionHand.MAIN_HAND, position, hit);
        // A missing permission, a cancelled event or a denied item or block use all set state
        // "protected" and clear the job.
        if (!MinerRuntime.allowed(level, device, position) || NeoForge.EVENT_BUS.post(event).isCanceled() || event.getUseItem() == TriState.FALSE || event.getUseBlock() == TriState.FALSE) {
            device.machine.putString("state","protected");
            device.machine.putString("job","");
            return;
        }
        UseOnContext context = new UseOnContext(actor, InteractionHand.MAIN_HAND, hit);
        // Passing false for simulate asks for the real tilled state. A null result means this soil
        // cannot be tilled, and the method returns quietly.
        BlockState tilled = original.getToolModifiedState(context, ItemAbilities.HOE_TILL, false);
        // Checks again that the soil and the air above are unchanged since the start, because
        // event handlers may have changed them.
        if (tilled == null || !level.getBlockState(position).equals(original) || !level.getBlockState(position.above()).isAir()) return;
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, position);
        if (!level.setBlock(position, tilled, Block.UPDATE_ALL)) return;
        if (EventHooks.onBlockPlace(actor, snapshot, Direction.UP)) {
            snapshot.restore();
            device.machine.putString("state","protected");
            device.machine.putString("job","");
            return;
        }
        level.playSound(null, position, SoundEvents.HOE_TILL, SoundSource.BLOCKS, 1, 1);
        device.machine.putString("state","tilling");
        // The "tilled" counter goes up only after a successful, uncancelled placement.
        device.machine.putLong("tilled", device.machine.getLong("tilled") + 1);
    }
    private static boolean hasProduce(DeviceRecord device, SimpleContainer inv) {
        // Produce means any item that is not a supply item, or a supply item whose total count is
        // over 32. Example: 40 seeds counts as produce, 32 seeds does not.
        for(int i=0;i<27;i++){ ItemStack stack=inv.getItem(i); if(!stack.isEmpty() && (!supplyItem(device, stack.getItem()) || inv.countItem(stack.getItem())>32)) return true; }
        return false;
    }
    /**
     * Unloads at the device's "chest", walking there first until adjacent. In a normal delivery
     * each supply item keeps 32 in the inventory. Example: two slots of 30 seeds (60 in all): the
     * first slot deposits 28, and the second then sees 32 and deposits none.
     */
    public static void delivery(ServerLevel level, DeviceRecord device) {
        var m=device.machine; SimpleContainer inv=MinerRuntime.inventory(level, device);
        // A farmer with nothing carried has nothing to unload and finishes at once.
        if(device.type.equals("farmer")&&inv.isEmpty()){finishDelivery(device);return;}
        BlockPos pos=BlockPos.of(m.getLong("chest")); if(device.position.distManhattan(pos)>1){approach(level, device,pos,1.0);return;}
        Container out=chest(level, device,pos,false); if(out==null){m.putString("state","protected");m.putString("job","");return;}
        // supply items keep 32 in the inventory unless everything is to be deposited
        for(int i=0;i<27;i++){ItemStack s=inv.getItem(i);int keep=m.getBoolean("depositAllInventory")?0:(supplyItem(device, s.getItem())?32:0);int d=insert(out,s,Math.max(0,inv.countItem(s.getItem())-keep));s.shrink(d);}
        // Saved once after the whole loop, so a failure part way through does not write a partial
        // inventory.
        MinerRuntime.saveInventory(level, device, inv);
        // Done when the inventory is empty (deposit-all) or has no produce left (normal delivery).
        // Otherwise the state becomes "chest_full" and the next call tries again.
        if(m.getBoolean("depositAllInventory")?inv.isEmpty():!hasProduce(device, inv))finishDelivery(device);else m.putString("state","chest_full");
    }
    /**
     * A normal delivery always returns to job "work". A deposit-all delivery goes on to the wait
     * set up by waitAfterDeposit. The flag is cleared in both cases.
     */
    private static void finishDelivery(DeviceRecord device) {
        var m = device.machine;
        if (m.getBoolean("depositAllInventory")) beginWait(device);
        else {
            m.putString("job", "work");
            m.putString("state", "working");
        }
        m.remove("depositAllInventory");
    }
    private static void beginWait(DeviceRecord device) {
        var m = device.machine;
        // Only a farmer whose wait resumes "supply" waits in place as waitSupply. Every other
        // device first returns home.
        boolean harvest = device.type.equals("farmer") && m.getString("waitResume").equals("supply");
        m.putString("job", harvest ? "waitSupply" : "waitHome");
        m.putString("state", harvest ? "no_supply" : "returning");
    }
    /**
     * Goes home (the configured origin when no home is set), then resumes waitResume with
     * waitState after a pause of 100 ticks.
     */
    private static void waitHome(ServerLevel level, DeviceRecord device) {
        // Travels home until its position matches exactly. The job and state saved by
        // waitAfterDeposit are restored only after arrival, with the next action 100 overworld
        // ticks later.
        var m = device.machine; BlockPos home = BlockPos.of(m.getLong(m.contains("home") ? "home" : "origin"));
        if (!device.position.equals(home)) { MinerRuntime.travel(level, device, home); return; }
        m.putString("job", m.getString("waitResume")); m.putString("state", m.getString("waitState"));
        m.putLong("nextAction", level.getServer().overworld().getGameTime() + 100);
    }
    /**
     * Saves the job and state to resume after the wait. An empty inventory starts the wait at
     * once. Without a chest the state becomes "no_chest" and the job is not changed. Otherwise
     * everything is deposited first.
     */
    private static void waitAfterDeposit(ServerLevel level, DeviceRecord device, String resume, String state) {
        device.machine.putString("waitResume", resume);
        device.machine.putString("waitState", state);
        if (MinerRuntime.inventory(level, device).isEmpty()) {
            device.machine.remove("depositAllInventory");
            beginWait(device);
        } else if (!device.machine.contains("chest")) {
            device.machine.putString("state", "no_chest");
        } else {
            device.machine.putBoolean("depositAllInventory", true);
            device.machine.putString("job", "deliver");
            device.machine.putString("state", "delivering");
        }
    }
    private static String species(Animal a){
        // Any other animal gets "", and animals() filters those out.
        return a.getType()==EntityType.COW?"cow":a.getType()==EntityType.SHEEP?"sheep":a.getType()==EntityType.PIG?"pig":a.getType()==EntityType.CHICKEN?"chicken":"";
    }
    /**
     * Covers every block in the corners' range and reaches 3 blocks above the higher corner.
     * Example: corners (0,64,0) and (3,64,5) give x 0 to 4, y 64 to 67, z 0 to 6.
     */
    public static AABB area(DeviceRecord device){BlockPos a=BlockPos.of(device.machine.getLong("a")),b=BlockPos.of(device.machine.getLong("b"));return new AABB(Math.min(a.getX(),b.getX()),Math.min(a.getY(),b.getY()),Math.min(a.getZ(),b.getZ()),Math.max(a.getX(),b.getX())+1,Math.max(a.getY(),b.getY())+3,Math.max(a.getZ(),b.getZ())+1);}
    private static List<Animal> animals(ServerLevel level, DeviceRecord device){return level.getEntitiesOfClass(Animal.class,area(device),a->!species(a).isEmpty()&&a.isAlive());}
    // "fed" counts how many of the pair were fed: none yet waits until "expires", otherwise the fed ones must still be in love
    private static boolean pairActive(ServerLevel level, CompoundTag pair){Entity f=level.getEntity(pair.getUUID("first")),s=level.getEntity(pair.getUUID("second")); if(!(f instanceof Animal a)||!(s instanceof Animal b)||!a.isAlive()||!b.isAlive()||a.getAge()!=0||b.getAge()!=0)return false; int fed=pair.getInt("fed"); return fed==0?pair.getLong("expires")>=level.getGameTime(): fed==1?a.isInLove(): a.isInLove()||b.isInLove();}

	private static void care(final ServerLevel l, final DeviceRecord d) {
		final var machine = d.machine;
		final var a = BlockPos.of(machine.getLong("a"));
		final var b = BlockPos.of(machine.getLong("b"));
		// Shifting by 4 gives chunk coordinates. If entities are not loaded in any chunk the area
		// touches, counts would be wrong, so the call only sets "searching" and stops.
		for (int x = Math.min(a.getX(), b.getX()) >> 4; x <= Math.max(a.getX(), b.getX()) >> 4; x++)
			for (int z = Math.min(a.getZ(), b.getZ()) >> 4; z <= Math.max(a.getZ(), b.getZ()) >> 4; z++)
				if (!l.areEntitiesLoaded(ChunkPos.asLong(x, z))) {
					machine.putString("state", "searching");
					return;
				}
		final var animals = animals(l, d);
		// Only a caretaker with a chest picks up loose items, culls surplus animals and delivers
		// produce. Without one it goes straight to breeding.
		if (d.machine.contains("chest")) {
			// Takes the live item entity nearest the device within the area grown by one block,
			// then goes to collect it.
			final var looseItem = l
					.getEntitiesOfClass(ItemEntity.class, area(d).inflate(1D),
							i -> i.isAlive() && !i.getItem().isEmpty())
					.stream()
					.min(Comparator.comparingDouble(i -> i.distanceToSqr(Vec3.atCenterOf(d.position))))
					.orElse(null);
			if (looseItem != null) {
				if (!approach(l, d, looseItem.blockPosition(), 1.5))
					return;
				final var inv = MinerRuntime.inventory(l, d);
				final var remainder = inv.addItem(looseItem.getItem().copy());
				if (remainder.isEmpty())
					looseItem.discard();
				else
					looseItem.setItem(remainder);
				MinerRuntime.saveInventory(l, d, inv);
				// Anything that does not fit sends the caretaker to deliver, then back to work.
				if (!remainder.isEmpty()) {
					machine.putString("job", "deliver");
					machine.putString("resume", "work");
					machine.putString("state", "delivering");
				}
				return;
			}
			// Cull the nearest adult of any species above its configured limit
			for (final var species : SPECIES) {
				final long population = animals.stream().filter(e -> species(e).equals(species)).count();
				// Culling starts only when the population is strictly above the limit. Example:
				// limit 10 and 12 cows culls one adult per call until 10 remain.
				if (population <= machine.getCompound("limits").getInt(species))
					continue;
				final var adult = animals.stream()
						.filter(e -> species(e).equals(species) && !e.isBaby())
						.min(Comparator
								.comparingDouble(e -> e.distanceToSqr(Vec3.atCenterOf(d.position))))
						.orElse(null);
				if (adult == null)
					continue;
				if (!approach(l, d, adult.blockPosition(), 2.5))
					return;
				final var actor = MinerRuntime.actor(l, d);
				actor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
				if (MinerRuntime.allowed(l, d, adult.blockPosition())
						&& CommonHooks.onPlayerAttackTarget(actor, adult)) {
					// A strike of 1000 damage made as a player attack, after the attack hook
					// allowed it. A refused or disallowed attack only sets state "protected" and
					// leaves the job running.
					adult.hurt(l.damageSources().playerAttack(actor), 1_000F);
					machine.putString("state", "ranching");
				} else
					machine.putString("state", "protected");
				return;
			}
			final var inv = MinerRuntime.inventory(l, d);
			// Any produce left after collecting and culling is delivered before breeding starts.
			if (hasProduce(d, inv)) {
				machine.putString("job", "deliver");
				machine.putString("resume", "work");
				machine.putString("state", "delivering");
				return;
			}
		}
		final var pairs = machine.getList("pairs", Tag.TAG_COMPOUND);
		// Pairs that are no longer active are removed on each call before the next pair is chosen.
		pairs.removeIf(tag -> !pairActive(l, (CompoundTag) tag));
		machine.put("pairs", pairs);
		final var inv = MinerRuntime.inventory(l, d);
		boolean needsFood = false;
		// Keeps working on the first pair that has not had both animals fed.
		CompoundTag pair = pairs.stream().map(tag -> (CompoundTag) tag)
				.filter(existing -> existing.getInt("fed") < 2).findFirst()
				.orElse(null);
		if (pair == null) {
			// Animals already paired by any caretaker in this dimension, and pairs heading into this area
			final var reserved = new HashSet<UUID>();
			final var inbound = new HashMap<String, Integer>();
			for (final var other : DeviceStore.get(l.getServer()).all())
				if (other.type.equals("caretaker") && other.dimension.equals(d.dimension))
					for (final var activeTag : other.machine.getList("pairs", Tag.TAG_COMPOUND)) {
						final var active = (CompoundTag) activeTag;
						if (!pairActive(l, active))
							continue;
						reserved.add(active.getUUID("first"));
						reserved.add(active.getUUID("second"));
						final var first = l.getEntity(active.getUUID("first"));
						// Pairs whose first animal is inside this area count toward that species'
						// expected births.
						if (first != null && area(d).contains(first.position()))
							inbound.merge(active.getString("species"), 1, Integer::sum);
					}
			for (final var species : SPECIES) {
				final long population = animals.stream().filter(e -> species(e).equals(species)).count();
				final int limit = machine.getCompound("limits").getInt(species);
				// Skips species with a zero limit or already over it. With births expected to
				// reach the limit, breeding stops unless a chest allows culling and no pair is
				// already underway. Example: limit 10, 10 animals, a chest and no pairs inbound:
				// breeding goes on.
				if (limit == 0 || population > limit
						|| population + inbound.getOrDefault(species, 0) >= limit
								&& (!machine.contains("chest") || inbound.getOrDefault(species, 0) > 0))
					continue;
				// Picks the two nearest adults that are not in love, not on cooldown and not held
				// by any pair.
				final var mates = animals.stream()
						.filter(e -> species(e).equals(species) && e.getAge() == 0 && !e.isInLove()
								&& !reserved.contains(e.getUUID()))
						.sorted(Comparator
								.comparingDouble(e -> e.distanceToSqr(Vec3.atCenterOf(d.position))))
						.limit(2).toList();
				if (mates.size() != 2)
					continue;
				// Both animals are fed from one stack, so it needs at least two items
				boolean food = false;
				// countItem adds up every slot, so two single items of the same food in different
				// slots also pass.
				for (int slot = 0; slot < 27 && !food; slot++)
					food = mates.getFirst().isFood(inv.getItem(slot))
							&& inv.countItem(inv.getItem(slot).getItem()) >= 2;
				if (!food) {
					needsFood = true;
					continue;
				}
				pair = new CompoundTag();
				pair.putUUID("first", mates.get(0).getUUID());
				pair.putUUID("second", mates.get(1).getUUID());
				pair.putString("species", species);
				// The first feeding must happen within 800 game ticks of this level, and each
				// feeding sets a new 800-tick window.
				pair.putLong("expires", l.getGameTime() + 800L);
				pairs.add(pair);
				machine.put("pairs", pairs);
				break;
			}
		}
		// If food was missing for some species, the caretaker resupplies. Otherwise it reports
		// population_ok and checks again after 40 overworld ticks.
		if (pair == null) {
			if (needsFood)
				needSupply(d);
			else {
				machine.putString("state", "population_ok");
				machine.putLong("nextAction",
						l.getServer().overworld().getGameTime() + 40L);
			}
			return;
		}
		final var entity = l
				.getEntity(pair.getUUID(pair.getInt("fed") == 0 ? "first" : "second"));
		// An animal that is gone, has left the area, is not an adult or is already in love ends
		// the whole pair.
		if (!(entity instanceof Animal animal) || !area(d)
				.contains(animal.position()) || animal.getAge() != 0 || animal.isInLove()) {
			pairs.remove(pair);
			return;
		}
		if (!approach(l, d, animal.blockPosition(), 2.5))
			return;
		int slot = -1;
		// Uses the first slot whose item this animal eats. This can be a different food from the
		// one counted when the pair was formed.
		for (int s = 0; s < 27 && slot < 0; s++)
			if (animal.isFood(inv.getItem(s)))
				slot = s;
		if (slot < 0) {
			needSupply(d);
			return;
		}
		final var actor = MinerRuntime.actor(l, d);
		if (!MinerRuntime.allowed(l, d, animal.blockPosition())) {
			machine.putString("state", "protected");
			machine.putString("job", "");
			return;
		}
		// The fake player holds a copy of the stack, so the real inventory changes only through
		// the removeItem below.
		actor.setItemInHand(InteractionHand.MAIN_HAND, inv.getItem(slot).copy());
		final var permission = new PlayerInteractEvent.EntityInteract(actor,
				InteractionHand.MAIN_HAND, animal);
		if (NeoForge.EVENT_BUS.post(permission).isCanceled()) {
			machine.putString("state", "protected");
			machine.putString("job", "");
			return;
		}
		// The amount used is read from how much the held copy shrank. The pair advances only when
		// the interaction consumed items and reported success.
		final int before = actor.getMainHandItem().getCount();
		final var result = animal.interact(actor, InteractionHand.MAIN_HAND);
		final int used = before - actor.getMainHandItem().getCount();
		if (used > 0 && result.consumesAction()) {
			inv.removeItem(slot, used);
			MinerRuntime.saveInventory(l, d, inv);
			pair.putInt("fed", pair.getInt("fed") + 1);
			pair.putLong("expires", l.getGameTime() + 800L);
			machine.putLong("fedCount", machine.getLong("fedCount") + 1L);
			machine.putString("state", "feeding");
		}
	}

	public static Set<BlockPos> connected(final ServerLevel l, final DeviceRecord d) {
		// Only the positions found by connectedFaces, in discovery order.
		return connectedFaces(l, d).keySet();
	}

    // Walks cables from the device (up to 256 visited blocks, 32 blocks Manhattan distance)
    // and records which faces of each reachable rack or inventory touch the network.
    public static Map<BlockPos, java.util.Set<Direction>> connectedFaces(ServerLevel l, DeviceRecord d) {
        // Returns an empty map unless the device's block is a storage or connector block whose
        // block entity belongs to this device id.
        if (!l.hasChunkAt(d.position)
                || !(l.getBlockState(d.position).is(IoTAddon.STORAGE.get()) || l.getBlockState(d.position).is(IoTAddon.CONNECTOR.get()))
                || !(l.getBlockEntity(d.position) instanceof MinerBlockEntity be) || !Objects.equals(be.deviceId, d.id)) return Map.of();
        Map<BlockPos, java.util.Set<Direction>> found = new LinkedHashMap<>();
        java.util.Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(d.position); seen.add(d.position);
        // The size limit is checked only before taking the next block, so one step can push the
        // seen count a few past 256.
        while (!queue.isEmpty() && seen.size() <= 256) {
            BlockPos p = queue.removeFirst();
            for (Direction dir : Direction.values()) {
                BlockPos q = p.relative(dir);
                if (seen.contains(q) || q.distManhattan(d.position) > 32 || !l.hasChunkAt(q)) continue;
                BlockState s = l.getBlockState(q);
                // Racks are keyed by their root block, so every part of a multi-block rack adds
                // its touching faces to one entry. Each face is stored as seen from the inventory,
                // pointing back at the cable.
                if (s.getBlock() instanceof RackBlock) found.computeIfAbsent(RackBlock.root(q, s), ignored -> java.util.EnumSet.noneOf(Direction.class)).add(dir.getOpposite());
                else if (s.is(IoTAddon.CABLE.get())) { seen.add(q.immutable()); queue.addLast(q.immutable()); }
                else if (!(l.getBlockEntity(q) instanceof MinerBlockEntity) && InventoryAccess.available(l, q))
                    found.computeIfAbsent(q.immutable(), pos -> java.util.EnumSet.noneOf(Direction.class)).add(dir.getOpposite());
            }
        }
        return found;
    }

    // Racks resolve to their root block; double chests resolve to the half with the lower packed position.
    public static BlockPos canonical(ServerLevel l, BlockPos p) {
        // Example: double-chest halves packed as 100 and 101 both give 100, so either half names
        // the same chest in port checks and terminal dedupe.
        BlockState s = l.getBlockState(p);
        if (s.getBlock() instanceof RackBlock) return RackBlock.root(p, s);
        if (s.getBlock() instanceof ChestBlock && s.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = p.relative(ChestBlock.getConnectedDirection(s));
            if (other.asLong() < p.asLong()) return other;
        }
        return p;
    }

    private static void configurePort(ServerLevel l, DeviceRecord d, CompoundTag data) {
        // The target must be reachable over cables and openable through them. Otherwise the
        // request fails before any port is changed.
        BlockPos pos = BlockPos.of(data.getLong("chest"));
        if (!connected(l, d).contains(pos)) throw new IllegalArgumentException("iot.error.cable");
        if (chest(l, d, pos, true) == null) throw new IllegalArgumentException("iot.error.storage_access");
        ListTag ports = d.machine.getList("outputs", Tag.TAG_COMPOUND);
        BlockPos key = canonical(l, pos);
        if (data.getString("selection").equals("input")) {
            // A chest already used as an output cannot become the input. A new input replaces the
            // old one.
            for (Tag v : ports) if (canonical(l, BlockPos.of(((CompoundTag) v).getLong("pos"))).equals(key)) throw new IllegalArgumentException("iot.error.same_chest");
            d.machine.putLong("input", pos.asLong());
        } else {
            if (d.machine.contains("input") && canonical(l, BlockPos.of(d.machine.getLong("input"))).equals(key)) throw new IllegalArgumentException("iot.error.same_chest");
            CompoundTag record = null;
            // Outputs are matched by canonical chest. Picking the other half of a double chest
            // updates the same record with the new position and filter.
            for (Tag v : ports) if (canonical(l, BlockPos.of(((CompoundTag) v).getLong("pos"))).equals(key)) record = (CompoundTag) v;
            if (record == null) {
                // At most 8 output ports. Updating an existing one does not count against the
                // limit.
                if (ports.size() >= 8) throw new IllegalArgumentException("iot.error.ports");
                record = new CompoundTag(); ports.add(record);
            }
            record.putLong("pos", pos.asLong());
            record.put("filter", data.getList("filter", Tag.TAG_STRING).copy());
            d.machine.put("outputs", ports);
        }
        // Any port change also applies name settings and leaves the device idle until a resume.
        settings(d, data); d.machine.putString("job", ""); d.machine.putString("state", "idle"); DeviceStore.get(l.getServer()).setDirty();
    }

    private static void organize(ServerLevel l, DeviceRecord d) {
        // Sorting needs an input and at least one output. The walk is repeated on each call, so
        // broken cables are noticed at once.
        CompoundTag t = d.machine; if (!t.contains("input") || t.getList("outputs", Tag.TAG_COMPOUND).isEmpty()) { t.putString("state", "storage_idle"); return; }
        java.util.Set<BlockPos> graph = connected(l, d); BlockPos inputPos = BlockPos.of(t.getLong("input")); if (!graph.contains(inputPos)) { t.putString("state", "cable_broken"); return; }
        Container input = chest(l, d, inputPos, true); if (input == null) { t.putString("state", "protected"); return; }
        ListTag ports = t.getList("outputs", Tag.TAG_COMPOUND); boolean blocked = false, unmatched = false;
        // Each call moves at most one batch of up to 64 items from the first input slot that can
        // go anywhere, then returns. A full input takes many ticks to empty.
        for (int slot = 0; slot < input.getContainerSize(); slot++) {
            ItemStack stack = input.getItem(slot); if (stack.isEmpty()) continue; boolean matches = false;
            // Ports with a filter are tried before catch-all ports.
            for (CompoundTag rule : ports.stream().map(v -> (CompoundTag)v).sorted(Comparator.comparingInt(v -> v.getList("filter", Tag.TAG_STRING).isEmpty() ? 1 : 0)).toList()) {
                // Filtered ports come before catch-all ones, and the stable sort keeps the list
                // order inside each group. An empty filter matches everything.
                ListTag filter = rule.getList("filter", Tag.TAG_STRING); String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(); if (!filter.isEmpty() && filter.stream().noneMatch(v -> v.getAsString().equals(id))) continue; matches = true;
                BlockPos dest = BlockPos.of(rule.getLong("pos"));
                // A port that is no longer connected, or resolves to the input's own chest, counts
                // as blocked and the next port is tried.
                if (!graph.contains(dest) || canonical(l, dest).equals(canonical(l, inputPos))) { blocked = true; continue; }
                Container out = chest(l, d, dest, true); if (out == null) { blocked = true; continue; }
                // The slot is read again after the port's container is opened, and the filter is
                // checked against what is there now.
                stack = input.getItem(slot);
                if (stack.isEmpty()) break;
                String currentId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                if (!filter.isEmpty() && filter.stream().noneMatch(v -> v.getAsString().equals(currentId))) continue;
                int n = InventoryAccess.move(input, slot, out, 64);
                // Any move ends this call with state "organizing" and adds to the "moved" counter.
                // A zero move marks the port as blocked.
                if (n > 0) { input.setChanged(); t.putLong("moved", t.getLong("moved") + n); t.putString("state", "organizing"); return; } blocked = true;
            }
            if (!matches) unmatched = true;
        }
        // Blocked ports take priority in the report ("storage_wait"), then items no port accepts
        // ("unmatched"), otherwise "storage_idle".
        t.putString("state", blocked ? "storage_wait" : unmatched ? "unmatched" : "storage_idle");
    }

    public static void describe(ServerLevel l, DeviceRecord d, CompoundTag reply) {
        if (d.type.equals("caretaker") && d.machine.contains("a")) {
            CompoundTag counts = new CompoundTag();
            // Counts live animals of the four species in the area, keyed by species name.
            for (var a : animals(l,d)) counts.putInt(species(a), counts.getInt(species(a))+1);
            reply.put("counts", counts);
        }
        if (d.type.equals("storage")) {
            reply.putInt("connectedChests", connected(l, d).size());
        }
    }

    /**
     * The hub always comes first. Enabled connectors owned by the player and linked to this hub
     * follow, once their chunks are woken and remoteGateway accepts them.
     */
    public static List<Endpoint> storageEndpoints(ServerPlayer p, DeviceRecord hub) {
        DeviceChunkLoader.wake(IoTNetwork.level(p, hub), hub);
        ArrayList<DeviceRecord> gateways = new ArrayList<>(); gateways.add(hub);
        for (DeviceRecord d : DeviceStore.get(p.getServer()).owned(p.getUUID()))
            if (d.type.equals("connector") && d.enabled && d.machine.hasUUID("hub") && d.machine.getUUID("hub").equals(hub.id) && wakeGateway(p, d) && remoteGateway(p, hub, d)) gateways.add(d);
        ArrayList<Endpoint> result = new ArrayList<>(); HashSet<String> unique = new HashSet<>();
        for (DeviceRecord gateway : gateways) {
            // A gateway whose level cannot be resolved for this player is skipped.
            ServerLevel l = IoTNetwork.level(p, gateway); if (l == null) continue;
            // Positions are visited in packed-long order so the endpoint list is stable.
            // Duplicates are removed by dimension and canonical position, so a chest reached by
            // two gateways is used once.
            for (BlockPos pos : connected(l, gateway).stream().sorted(Comparator.comparingLong(BlockPos::asLong)).toList()) {
                // Ender chests share one inventory per owner, so they count once across all gateways.
                if (unique.add(l.getBlockEntity(pos) instanceof EnderChestBlockEntity ? "ender:" + hub.owner : l.dimension().location() + ":" + canonical(l, pos).asLong()))
                    result.add(new Endpoint(l, gateway, pos));
            }
        }
        return result;
    }

    /**
     * Always returns true so it can sit inside the filter's && chain. The connector's chunk is
     * woken before remoteGateway checks it.
     */
    private static boolean wakeGateway(ServerPlayer p, DeviceRecord d) {
        DeviceChunkLoader.wake(IoTNetwork.level(p, d), d);
        return true;
    }

    /**
     * Owner, enabled flags and the hub link are checked first. Then both devices must be installed
     * on the network, the player's phone must be online, and both positions must have signal on
     * the player's inherited network.
     */
    public static boolean remoteGateway(ServerPlayer p, DeviceRecord hub, DeviceRecord connector) {
        if (!connector.type.equals("connector") || !connector.owner.equals(hub.owner) || !hub.owner.equals(p.getUUID())
                || !connector.enabled || !hub.enabled || !connector.machine.hasUUID("hub") || !connector.machine.getUUID("hub").equals(hub.id)) return false;
        ServerLevel h = IoTNetwork.level(p, hub), c = IoTNetwork.level(p, connector); String network = MobileNetworkBridge.inheritedNetwork(p);
        return IoTNetwork.installed(h, hub) && IoTNetwork.installed(c, connector) && MobileNetworkBridge.phoneOnline(p)
                && MobileNetworkBridge.signal(p, h, hub.position, network).connected()
                && MobileNetworkBridge.signal(p, c, connector.position, network).connected();
    }

    public static Container endpointChest(ServerPlayer p,DeviceRecord h,Endpoint e){
        // The hub's own endpoints skip the remote gateway check. Endpoints of other gateways must
        // pass it both before and after the container is opened, and the position must still be
        // connected.
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#endpointChest(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Ldev/peltatec/mobilenetworksiot/automation/AutomationRuntime$Endpoint;)Lnet/minecraft/world/Container;");
        // Connection and gateway access are checked again after resolving the container.
        try{ServerLevel l=e.level;DeviceRecord g=e.gateway;BlockPos pos=e.pos;if(!g.id.equals(h.id)&&!remoteGateway(p,h,g))return null;if(!connected(l,g).contains(pos))return null;Container c=chest(l,g,pos,true);return c!=null&&connected(l,g).contains(pos)&&(g.id.equals(h.id)||remoteGateway(p,h,g))?c:null;
        }catch(Throwable thrown){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#endpointChest(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Ldev/peltatec/mobilenetworksiot/automation/AutomationRuntime$Endpoint;)Lnet/minecraft/world/Container;",thrown,h);throw thrown;}
    }
    public static int depositStack(ServerPlayer p,DeviceRecord h,ItemStack s,int requested){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#depositStack(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/world/item/ItemStack;I)I");
        // Shrinks s by what each endpoint accepts and stops once the limit is reached or s is
        // empty. If the player's open storage menu changes or stops being valid, the remaining
        // endpoints are skipped. Returns the total moved.
        try{if(!h.owner.equals(p.getUUID())||!h.type.equals("storage"))throw new IllegalArgumentException("iot.error.owner");int moved=0,limit=Math.min(s.getCount(),requested);AbstractContainerMenu active=p.containerMenu;for(Endpoint e:storageEndpoints(p,h)){Container c=endpointChest(p,h,e);if(c==null||active instanceof StorageMenu menu&&(p.containerMenu!=active||!menu.stillValid(p)))continue;int n=insert(c,s,limit-moved);s.shrink(n);moved+=n;if(moved>=limit||s.isEmpty())break;}return moved;
        }catch(Throwable thrown){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#depositStack(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/world/item/ItemStack;I)I",thrown,h);throw thrown;}
    }
    public static ItemStack takeMatching(ServerPlayer p,DeviceRecord h,Predicate<ItemStack> filter,int amount){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#takeMatching(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Ljava/util/function/Predicate;I)Lnet/minecraft/world/item/ItemStack;");
        // Works only while this hub's storage menu is open and valid. It returns the first
        // single-slot take, of at most amount items, that still matches after removal. A take that
        // does not match is refunded to its slot.
        try{for(Endpoint e:storageEndpoints(p,h)){Container c=endpointChest(p,h,e);if(c==null||!(p.containerMenu instanceof StorageMenu menu)||!menu.hub.equals(h.id)||!menu.stillValid(p))continue;for(int i=0;i<c.getContainerSize();i++){ItemStack peek=InventoryAccess.extractable(c,i,amount);if(!peek.isEmpty()&&filter.test(peek)){ItemStack taken=c.removeItem(i,Math.min(amount,peek.getCount()));if(!taken.isEmpty()&&filter.test(taken)){c.setChanged();return taken;}InventoryAccess.refund(c,i,taken);}}}return ItemStack.EMPTY;
        }catch(Throwable thrown){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#takeMatching(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Ljava/util/function/Predicate;I)Lnet/minecraft/world/item/ItemStack;",thrown,h);throw thrown;}
    }
    public static boolean matchingAvailable(ServerPlayer p,DeviceRecord h,Predicate<ItemStack> filter){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#matchingAvailable(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Ljava/util/function/Predicate;)Z");
        // A read-only check for one extractable matching item. Unlike takeMatching, it does not
        // require an open storage menu.
        try{for(Endpoint e:storageEndpoints(p,h)){Container c=endpointChest(p,h,e);if(c==null)continue;for(int i=0;i<c.getContainerSize();i++){ItemStack peek=InventoryAccess.extractable(c,i,1);if(!peek.isEmpty()&&filter.test(peek))return true;}}return false;
        }catch(Throwable thrown){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#matchingAvailable(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Ljava/util/function/Predicate;)Z",thrown,h);throw thrown;}
    }
    public static void cursorClick(ServerPlayer p,DeviceRecord h,CompoundTag m){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#cursorClick(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;)V");
        // Button 0 is a left click and 1 a right click. An empty cursor takes a variant: the total
        // is counted first, then a left click takes up to a full stack and a right click half,
        // rounded up. Example: 7 stored, right click takes 4; 100 of a 64-stack item, left click
        // takes 64. Shift sends items to the main inventory; otherwise the cursor holds the
        // running total. A carried stack is deposited whole, or one item for a right click.
        try{if(!(p.containerMenu instanceof StorageMenu menu)||!menu.hub.equals(h.id)||menu.containerId!=m.getInt("menu")||!menu.stillValid(p))throw new IllegalArgumentException("iot.error.signal");int button=m.getInt("button");if(button!=0&&button!=1)return;ItemStack carried=menu.getCarried();if(carried.isEmpty()){IoTNetwork.level(p,h);ItemStack variant=menu.variant(m.getString("entry"));if(variant.isEmpty())return;long total=0;for(Endpoint e:storageEndpoints(p,h)){Container c=endpointChest(p,h,e);if(c==null)continue;if(p.containerMenu!=menu||!menu.stillValid(p))continue;if(c instanceof RackInventory r){total+=r.count(variant);continue;}for(int i=0;i<c.getContainerSize();i++)if(ItemStack.isSameItemSameComponents(c.getItem(i),variant))total+=c.getItem(i).getCount();}int maximum=(int)Math.min(variant.getMaxStackSize(),button==1?(total+1)/2:total),taken=0;for(Endpoint e:storageEndpoints(p,h)){Container c=endpointChest(p,h,e);if(c==null)continue;if(p.containerMenu!=menu||!menu.stillValid(p))continue;for(int i=0;i<c.getContainerSize()&&taken<maximum;i++){ItemStack st=c.getItem(i);if(!ItemStack.isSameItemSameComponents(st,variant))continue;int n;if(m.getBoolean("shift"))n=InventoryAccess.move(c,i,mainInventory(p.getInventory()),maximum-taken);else n=c.removeItem(i,Math.min(maximum-taken,InventoryAccess.extractable(c,i,maximum-taken).getCount())).getCount();if(n>0){c.setChanged();taken+=n;if(!m.getBoolean("shift"))menu.setCarried(variant.copyWithCount(taken));}}if(taken>=maximum)break;}}else depositStack(p,h,carried,button==1?1:carried.getCount());menu.broadcastChanges();p.getInventory().setChanged();
        }catch(Throwable thrown){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#cursorClick(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;)V",thrown,h);throw thrown;}
    }
    public static boolean matchesSearch(ItemStack s,String q){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#matchesSearch(Lnet/minecraft/world/item/ItemStack;Ljava/lang/String;)Z");
        // Searches without any client-side name matches.
        try{return matchesSearch(s,q,Set.of());
        }catch(Throwable thrown){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#matchesSearch(Lnet/minecraft/world/item/ItemStack;Ljava/lang/String;)Z",thrown,null);throw thrown;}
    }
    private static boolean matchesSearch(ItemStack s,String q,Set<String> localized){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#matchesSearch(Lnet/minecraft/world/item/ItemStack;Ljava/lang/String;Ljava/util/Set;)Z");
        // The query is lowercased and split on whitespace, and every token must match. "@x"
        // matches the namespace or the mod's display name, "#x" matches any tag id, and other
        // tokens match the id, the hover name or an id in localized. An empty query matches
        // everything.
        try{ResourceLocation id=BuiltInRegistries.ITEM.getKey(s.getItem());for(String tok:q.toLowerCase(Locale.ROOT).trim().split("\\s+")){if(tok.isEmpty())continue;if(tok.startsWith("@")){String f=tok.substring(1);String name=ModList.get().getModContainerById(id.getNamespace()).map(c->{IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#lambda$matchesSearch$23(Lnet/neoforged/fml/ModContainer;)Ljava/lang/String;");try{return c.getModInfo().getDisplayName();}catch(Throwable thrown){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#lambda$matchesSearch$23(Lnet/neoforged/fml/ModContainer;)Ljava/lang/String;",thrown,null);throw thrown;}}).orElse(id.getNamespace());if(!id.getNamespace().contains(f)&&!name.toLowerCase(Locale.ROOT).contains(f))return false;}else if(tok.startsWith("#")){String f=tok.substring(1);if(s.getTags().noneMatch(t->{IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#lambda$matchesSearch$24(Ljava/lang/String;Lnet/minecraft/tags/TagKey;)Z");try{return t.location().toString().toLowerCase(Locale.ROOT).contains(f);}catch(Throwable thrown){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#lambda$matchesSearch$24(Ljava/lang/String;Lnet/minecraft/tags/TagKey;)Z",thrown,null);throw thrown;}}))return false;}else if(!(id.toString().contains(tok)||s.getHoverName().getString().toLowerCase(Locale.ROOT).contains(tok)||localized.contains(id.toString())))return false;}return true;
        }catch(Throwable thrown){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#matchesSearch(Lnet/minecraft/world/item/ItemStack;Ljava/lang/String;Ljava/util/Set;)Z",thrown,null);throw thrown;}
    }
    public static void transfer(ServerPlayer p,DeviceRecord h,CompoundTag m,boolean deposit){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#transfer(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;Z)V");
        // The amount is clamped to 1 through 2304 (256 times 9). A deposit takes from one of the
        // 36 main slots, and refuses the selected slot while it holds the phone or screwdriver. A
        // withdrawal parses the requested variant. From racks it first inserts into the player's
        // inventory and then extracts exactly what fit; from other containers it moves slot by
        // slot. Menus are refreshed only when something moved.
        try{if(!h.owner.equals(p.getUUID())||!h.type.equals("storage"))throw new IllegalArgumentException("iot.error.owner");ServerLevel level=IoTNetwork.level(p,h);if(level==null)throw new IllegalArgumentException("iot.error.dimension");int maximum=Math.max(1,Math.min(256*9,m.getInt("amount")));Inventory personal=p.getInventory();int moved=0;if(deposit){int slot=m.getInt("slot");if(slot<0||slot>=36)throw new IllegalArgumentException("iot.error.settings");if(slot==personal.selected&&(personal.getItem(slot).is(MobileNetworks.MOBILE_PHONE.get())||personal.getItem(slot).is(MobileNetworks.SCREWDRIVER.get())))throw new IllegalArgumentException("iot.error.terminal_tool");for(Endpoint e:storageEndpoints(p,h)){Container c=endpointChest(p,h,e);if(c==null)continue;ItemStack st=personal.getItem(slot);if(st.isEmpty()||moved>=maximum)break;int n=insert(c,st,maximum-moved);st.shrink(n);moved+=n;}}else{ItemStack variant=ItemStack.parseOptional(level.registryAccess(),m.getCompound("stack"));if(variant.isEmpty())throw new IllegalArgumentException("iot.error.settings");for(Endpoint e:storageEndpoints(p,h)){Container c=endpointChest(p,h,e);if(c==null)continue;if(c instanceof RackInventory r){while(moved<maximum&&r.count(variant)>0){int n=insertMainInventory(personal,variant.copyWithCount((int)Math.min(variant.getMaxStackSize(),r.count(variant))),maximum-moved);if(n==0)break;r.extract(variant,n);moved+=n;}continue;}for(int i=0;i<c.getContainerSize()&&moved<maximum;i++){while(moved<maximum&&ItemStack.isSameItemSameComponents(c.getItem(i),variant)){int n=InventoryAccess.move(c,i,mainInventory(personal),maximum-moved);if(n<=0)break;c.setChanged();moved+=n;}}}}if(moved>0){personal.setChanged();p.containerMenu.broadcastChanges();p.inventoryMenu.broadcastChanges();}
        }catch(Throwable thrown){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#transfer(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;Z)V",thrown,h);throw thrown;}
    }
    private static Container mainInventory(Inventory inventory){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#mainInventory(Lnet/minecraft/world/entity/player/Inventory;)Lnet/minecraft/world/Container;");
        // Exposes only player slots 0 to 35, the hotbar and main grid, so armour and offhand slots
        // never receive withdrawn items.
        try{return new HandlerContainer(new RangedWrapper(new InvWrapper(inventory),0,36),null,BlockPos.ZERO);
        }catch(Throwable thrown){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#mainInventory(Lnet/minecraft/world/entity/player/Inventory;)Lnet/minecraft/world/Container;",thrown,null);throw thrown;}
    }
    private static int insertMainInventory(Inventory inventory,ItemStack stack,int maximum){
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#insertMainInventory(Lnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/item/ItemStack;I)I");
        // Inserts into a copy of the 36 main slots, and writes all of them back only when
        // something was accepted, so a failed insert leaves the player's inventory untouched.
        try{SimpleContainer main=new SimpleContainer(36);for(int i=0;i<36;i++)main.setItem(i,inventory.getItem(i).copy());int accepted=insert(main,stack,maximum);if(accepted>0)for(int i=0;i<36;i++)inventory.setItem(i,main.getItem(i));return accepted;
        }catch(Throwable thrown){IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime#insertMainInventory(Lnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/item/ItemStack;I)I",thrown,null);throw thrown;}
    }

    /**
     * Builds one page of the terminal's stock list. Counts are summed for each item and component
     * variant across all reachable endpoints. Known craftable outputs are added with count 0 when
     * not stored. The list is filtered by the search, sorted, and cut to the requested page.
     */
    public static void stock(ServerPlayer player, DeviceRecord d, CompoundTag reply, CompoundTag request) {
        var l = IoTNetwork.level(player, d);
        HashMap<StockKey, StockEntry> totals = new HashMap<>();
        for(var entry:storageEndpoints(player,d)) {
            var inv=endpointChest(player,d,entry);
            if(inv==null) continue;
            List<DriveData.Entry> source=new ArrayList<>();
            if(inv instanceof RackInventory rack) source.addAll(rack.entries());
            else for(int i=0;i<inv.getContainerSize();i++) if(!(inv.getItem(i)).isEmpty()) source.add(new DriveData.Entry(inv.getItem(i),inv.getItem(i).getCount()));
            for(var item:source) {
                var sample=item.stack().copyWithCount(1);
                StockKey key=new StockKey(sample.getItem(),sample.getComponents());
                // Counts are kept as longs, so totals across many large racks cannot overflow an
                // int.
                var existing=totals.get(key);totals.put(key,new StockEntry(sample,item.count()+(existing==null?0:existing.count)));
            }
        }
        Set<StockKey> craftable=new HashSet<>();
        for(ItemStack output:Autocrafting.knownOutputs(player,d)){StockKey key=new StockKey(output.getItem(),output.getComponents());craftable.add(key);totals.putIfAbsent(key,new StockEntry(output.copyWithCount(1),0));}
        // A query longer than 64 characters is treated as empty, and the empty query is echoed
        // back.
        String query=request.getString("query");if(query.length()>64)query="";
        String q=query;
        // The sort choice is saved on the player only for a known value and while this hub's menu
        // is open and valid. The comparator below reads the request either way.
        String requestedSort=request.getString("sort");if(Set.of("id", "quantity", "alphabetical").contains(requestedSort)&&player.containerMenu instanceof StorageMenu menu&&menu.hub.equals(d.id)&&menu.stillValid(player)) player.getPersistentData().putString("iotStorageSort", requestedSort);
        // Client-supplied name matches are capped at 512 entries.
        HashSet<String> nameMatches=new HashSet<>();for(var match:request.getList("nameMatches",Tag.TAG_STRING)) if(nameMatches.size()<512)nameMatches.add(match.getAsString());
        Comparator<StockEntry> comparator = switch(request.getString("sort")) {
            case "quantity" -> Comparator.<StockEntry>comparingLong(v->v.count).reversed();
            case "alphabetical" -> Comparator.<StockEntry,String>comparing(v->v.stack.getHoverName().getString(),String.CASE_INSENSITIVE_ORDER);
            default -> Comparator.<StockEntry,String>comparing(v->BuiltInRegistries.ITEM.getKey(v.stack.getItem()).toString());
        };
        // Ties are broken by item id, then hover name, then the saved stack data. Variants of one
        // item that differ only in components still get a fixed order.
        var entries=totals.values().stream().filter(v->matchesSearch(v.stack,q,nameMatches)).sorted(comparator.thenComparing(v->BuiltInRegistries.ITEM.getKey(v.stack.getItem()).toString()).thenComparing(v->v.stack.getHoverName().getString()).thenComparing(v->v.stack.save(l.registryAccess()).toString())).toList();
        // Any page size other than 140 or 27 becomes 54.
        int limit=request.getInt("limit")==140?140:request.getInt("limit")==27?27:54;
        // A 140-entry page moves in rows of 20 and stops when the last seven rows are shown.
        // Example: 250 entries make 13 rows, so the largest offset is (13-7)*20 = 120. Other page
        // sizes can start at any entry up to the last one.
        int offsetLimit=limit==140?Math.max(0,(entries.size()+19)/20-7)*20:Math.max(0,entries.size()-1);
        // The raw requested offset is kept for the reply. The clamped offset is rounded down to a
        // multiple of 20 on 140-entry pages.
        int requestedOffset=request.getInt("offset"),offset=Math.max(0,Math.min(requestedOffset,offsetLimit));if(limit==140)offset=offset/20*20;
        ListTag list=new ListTag();
        for(var entry:entries.stream().skip(offset).limit(limit).toList()) {
            CompoundTag tag=new CompoundTag();tag.putString("id",BuiltInRegistries.ITEM.getKey(entry.stack.getItem()).toString());
            var stackTag=entry.stack.save(l.registryAccess());
            // A stack whose saved data is over 4096 bytes is sent as the plain item with a custom
            // name, cut to the first 128 characters of its hover name.
            if(oversizedStockPreview(stackTag)){ItemStack safe=new ItemStack(entry.stack.getItem());safe.set(DataComponents.CUSTOM_NAME,Component.literal(entry.stack.getHoverName().getString().substring(0,Math.min(128,entry.stack.getHoverName().getString().length()))));stackTag=safe.save(l.registryAccess());}
            tag.put("stack",stackTag);tag.putLong("count",entry.count);tag.putBoolean("craftable",craftable.contains(new StockKey(entry.stack.getItem(),entry.stack.getComponents())));
            // Only this hub's open menu issues entry tokens. cursorClick later turns a token back
            // into a variant.
            if(player.containerMenu instanceof StorageMenu menu && menu.hub.equals(d.id)) tag.putString("entry", menu.rememberVariant(entry.stack));
            list.add(tag);
        }
        reply.put("stock",list);reply.putInt("stockTotal",entries.size());reply.putInt("stockOffset",offset);reply.putInt("stockRequestedOffset",requestedOffset);reply.putString("stockQuery",query);reply.putString("stockSort",request.getString("sort"));
    }


    /**
     * A tag that is not a compound, or one that fails to write, also counts as oversized, so only
     * stacks that measured small are sent whole.
     */
    private static boolean oversizedStockPreview(Tag tag){if(!(tag instanceof CompoundTag compound))return true;try{var output=new ByteArrayOutputStream();NbtIo.write(compound,new DataOutputStream(output));return output.size()>4096;}catch(IOException ignored){return true;}}

    // Identifies an item variant: the item together with its full component map.
    @DiagnosticsInstrumented
    private record StockKey(Item item, DataComponentMap components) {}

    /**
     * One aggregated stock line: a one-item sample of the variant and its total count.
     */
    @DiagnosticsInstrumented
    private record StockEntry(ItemStack stack, long count) {
        /**
         * Stores the given stack object itself; callers pass one-item copies.
         */
        private StockEntry(ItemStack stack, long count) {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#<init>(Lnet/minecraft/world/item/ItemStack;J)V");
            try {
                this.stack = stack;
                this.count = count;
                return;
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#<init>(Lnet/minecraft/world/item/ItemStack;J)V", e, null);
                throw e;
            }
        }

        /**
         * toString, hashCode and equals go to call sites linked over both components.
         */
        @Override
        public final String toString() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#toString()Ljava/lang/String;");
            try {
                return toStringSite(this);
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#toString()Ljava/lang/String;", e, null);
                throw e;
            }
        }

        @Override
        public final int hashCode() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#hashCode()I");
            try {
                return hashCodeSite(this);
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#hashCode()I", e, null);
                throw e;
            }
        }

        @Override
        public final boolean equals(Object other) {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#equals(Ljava/lang/Object;)Z");
            try {
                return equalsSite(this, other);
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#equals(Ljava/lang/Object;)Z", e, null);
                throw e;
            }
        }

        public ItemStack stack() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#stack()Lnet/minecraft/world/item/ItemStack;");
            try {
                return stack;
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#stack()Lnet/minecraft/world/item/ItemStack;", e, null);
                throw e;
            }
        }

        public long count() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#count()J");
            try {
                return count;
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#count()J", e, null);
                throw e;
            }
        }

        // Links ObjectMethods.bootstrap once per cell, the way a record's generated methods do.
        private static String toStringSite(StockEntry entry) {
            // StockEntry uses cells 6 to 11 and Endpoint uses cells 12 to 18 of the shared array,
            // so the two records never overwrite each other's handles.
            LinkCell linked = LinkCell.cells.get(6);
            if (linked == null) {
                try {
                    // The bootstrap gets the method name, exact type, record class, component
                    // names and field getters. A linkage error is stored in the cell, so every
                    // later call throws the same error.
                    linked = LinkCell.keep(6, LinkCell.site(objectMethodsBootstrap(), MethodHandles.lookup(), "toString", toStringType(), StockEntry.class, "stack;count", stackGetter(), countGetter()), null);
                } catch (LinkageError error) {
                    linked = LinkCell.keep(6, null, error);
                }
            }
            try {
                // invokeExact needs the call's exact type, (StockEntry)String, which is why the
                // result is cast to String right at the call.
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(entry);
            } catch (Throwable thrown) {
                throw LinkCell.pass(thrown);
            }
        }

        /**
         * Looks up ObjectMethods.bootstrap once. A reflective failure is turned into the matching
         * LinkageError and stored.
         */
        private static MethodHandle objectMethodsBootstrap() {
            LinkCell linked = LinkCell.cells.get(7);
            if (linked == null) {
                try {
                    linked = LinkCell.keep(7, MethodHandles.lookup().findStatic(ObjectMethods.class, "bootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = LinkCell.keep(7, null, LinkCell.failure(error));
                } catch (LinkageError error) {
                    linked = LinkCell.keep(7, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            // Matches ObjectMethods.bootstrap's parameters: lookup, method name, type, record
            // class, component names and the getter handles.
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, TypeDescriptor.class, Class.class, String.class, MethodHandle[].class};
            return MethodType.methodType(Object.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {StockEntry.class};
            return MethodType.methodType(String.class, parameters);
        }

        /**
         * A handle that reads the stack field directly; the bootstrap uses it to compare, hash and
         * print.
         */
        private static MethodHandle stackGetter() {
            LinkCell linked = LinkCell.cells.get(8);
            if (linked == null) {
                try {
                    linked = LinkCell.keep(8, MethodHandles.lookup().findGetter(StockEntry.class, "stack", ItemStack.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = LinkCell.keep(8, null, LinkCell.failure(error));
                } catch (LinkageError error) {
                    linked = LinkCell.keep(8, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodHandle countGetter() {
            LinkCell linked = LinkCell.cells.get(9);
            if (linked == null) {
                try {
                    linked = LinkCell.keep(9, MethodHandles.lookup().findGetter(StockEntry.class, "count", long.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = LinkCell.keep(9, null, LinkCell.failure(error));
                } catch (LinkageError error) {
                    linked = LinkCell.keep(9, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        /**
         * hashCode uses the same components in the same order as toString and equals.
         */
        private static int hashCodeSite(StockEntry entry) {
            LinkCell linked = LinkCell.cells.get(10);
            if (linked == null) {
                try {
                    linked = LinkCell.keep(10, LinkCell.site(objectMethodsBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), StockEntry.class, "stack;count", stackGetter(), countGetter()), null);
                } catch (LinkageError error) {
                    linked = LinkCell.keep(10, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(entry);
            } catch (Throwable thrown) {
                throw LinkCell.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {StockEntry.class};
            return MethodType.methodType(int.class, parameters);
        }

        /**
         * equals takes Object as its second argument, so the site is linked with (StockEntry,
         * Object)boolean.
         */
        private static boolean equalsSite(StockEntry entry, Object other) {
            LinkCell linked = LinkCell.cells.get(11);
            if (linked == null) {
                try {
                    linked = LinkCell.keep(11, LinkCell.site(objectMethodsBootstrap(), MethodHandles.lookup(), "equals", equalsType(), StockEntry.class, "stack;count", stackGetter(), countGetter()), null);
                } catch (LinkageError error) {
                    linked = LinkCell.keep(11, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(entry, other);
            } catch (Throwable thrown) {
                throw LinkCell.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {StockEntry.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    /**
     * One storage location: the level it is in, the gateway device that reaches it by cable, and
     * its position. Equality covers all three components.
     */
    @DiagnosticsInstrumented
    public record Endpoint(ServerLevel level, DeviceRecord gateway, BlockPos pos) {
        /**
         * Stores the arguments as given. The gateway device is passed to diagnostics if the
         * constructor fails.
         */
        public Endpoint(ServerLevel level, DeviceRecord gateway, BlockPos pos) {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#<init>(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/core/BlockPos;)V");
            try {
                this.level = level;
                this.gateway = gateway;
                this.pos = pos;
                return;
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#<init>(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/core/BlockPos;)V", e, gateway);
                throw e;
            }
        }

        @Override
        public final String toString() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#toString()Ljava/lang/String;");
            try {
                return toStringSite(this);
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#toString()Ljava/lang/String;", e, null);
                throw e;
            }
        }

        @Override
        public final int hashCode() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#hashCode()I");
            try {
                return hashCodeSite(this);
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#hashCode()I", e, null);
                throw e;
            }
        }

        @Override
        public final boolean equals(Object other) {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#equals(Ljava/lang/Object;)Z");
            try {
                return equalsSite(this, other);
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#equals(Ljava/lang/Object;)Z", e, null);
                throw e;
            }
        }

        public ServerLevel level() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#level()Lnet/minecraft/server/level/ServerLevel;");
            try {
                return level;
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#level()Lnet/minecraft/server/level/ServerLevel;", e, null);
                throw e;
            }
        }

        public DeviceRecord gateway() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#gateway()Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;");
            try {
                return gateway;
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#gateway()Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;", e, null);
                throw e;
            }
        }

        public BlockPos pos() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#pos()Lnet/minecraft/core/BlockPos;");
            try {
                return pos;
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#pos()Lnet/minecraft/core/BlockPos;", e, null);
                throw e;
            }
        }

        // Links ObjectMethods.bootstrap once per cell, the way a record's generated methods do.
        private static String toStringSite(Endpoint endpoint) {
            // Same scheme as StockEntry, but linked over the three components level, gateway and
            // pos.
            LinkCell linked = LinkCell.cells.get(12);
            if (linked == null) {
                try {
                    linked = LinkCell.keep(12, LinkCell.site(objectMethodsBootstrap(), MethodHandles.lookup(), "toString", toStringType(), Endpoint.class, "level;gateway;pos", levelGetter(), gatewayGetter(), posGetter()), null);
                } catch (LinkageError error) {
                    linked = LinkCell.keep(12, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(endpoint);
            } catch (Throwable thrown) {
                throw LinkCell.pass(thrown);
            }
        }

        /**
         * Kept in its own cell, separate from StockEntry's bootstrap handle.
         */
        private static MethodHandle objectMethodsBootstrap() {
            LinkCell linked = LinkCell.cells.get(13);
            if (linked == null) {
                try {
                    linked = LinkCell.keep(13, MethodHandles.lookup().findStatic(ObjectMethods.class, "bootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = LinkCell.keep(13, null, LinkCell.failure(error));
                } catch (LinkageError error) {
                    linked = LinkCell.keep(13, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, TypeDescriptor.class, Class.class, String.class, MethodHandle[].class};
            return MethodType.methodType(Object.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {Endpoint.class};
            return MethodType.methodType(String.class, parameters);
        }

        /**
         * Field getter for level, the first of the three components passed to each bootstrap.
         */
        private static MethodHandle levelGetter() {
            LinkCell linked = LinkCell.cells.get(14);
            if (linked == null) {
                try {
                    linked = LinkCell.keep(14, MethodHandles.lookup().findGetter(Endpoint.class, "level", ServerLevel.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = LinkCell.keep(14, null, LinkCell.failure(error));
                } catch (LinkageError error) {
                    linked = LinkCell.keep(14, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodHandle gatewayGetter() {
            LinkCell linked = LinkCell.cells.get(15);
            if (linked == null) {
                try {
                    linked = LinkCell.keep(15, MethodHandles.lookup().findGetter(Endpoint.class, "gateway", DeviceRecord.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = LinkCell.keep(15, null, LinkCell.failure(error));
                } catch (LinkageError error) {
                    linked = LinkCell.keep(15, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodHandle posGetter() {
            LinkCell linked = LinkCell.cells.get(16);
            if (linked == null) {
                try {
                    linked = LinkCell.keep(16, MethodHandles.lookup().findGetter(Endpoint.class, "pos", BlockPos.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = LinkCell.keep(16, null, LinkCell.failure(error));
                } catch (LinkageError error) {
                    linked = LinkCell.keep(16, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static int hashCodeSite(Endpoint endpoint) {
            LinkCell linked = LinkCell.cells.get(17);
            if (linked == null) {
                try {
                    linked = LinkCell.keep(17, LinkCell.site(objectMethodsBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), Endpoint.class, "level;gateway;pos", levelGetter(), gatewayGetter(), posGetter()), null);
                } catch (LinkageError error) {
                    linked = LinkCell.keep(17, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(endpoint);
            } catch (Throwable thrown) {
                throw LinkCell.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {Endpoint.class};
            return MethodType.methodType(int.class, parameters);
        }

        /**
         * Equality compares the level, the gateway device and the position with each component's
         * own equality.
         */
        private static boolean equalsSite(Endpoint endpoint, Object other) {
            LinkCell linked = LinkCell.cells.get(18);
            if (linked == null) {
                try {
                    linked = LinkCell.keep(18, LinkCell.site(objectMethodsBootstrap(), MethodHandles.lookup(), "equals", equalsType(), Endpoint.class, "level;gateway;pos", levelGetter(), gatewayGetter(), posGetter()), null);
                } catch (LinkageError error) {
                    linked = LinkCell.keep(18, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(endpoint, other);
            } catch (Throwable thrown) {
                throw LinkCell.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {Endpoint.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    // Lazily linked call sites and handles, one cell each; the first stored value or linkage error wins.
    private static final class LinkCell {
        /**
         * One shared array of 19 slots. Each index holds a handle, a call site or a linkage error
         * once linked.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot. When two threads link at once, both end up using
         * whichever cell was stored first.
         */
        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every use, so a failed link keeps failing the same way
         * instead of being retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments[0] is the lookup, arguments[1] the name and arguments[2] the expected method
         * type. The result must be a CallSite whose target has exactly that type. Errors pass
         * through, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError. Example:
         * NoSuchFieldException becomes NoSuchFieldError and IllegalAccessException becomes
         * IllegalAccessError. The exception's own LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError linkage) return linkage;
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable, checked or not, without wrapping, through an unchecked generic
         * cast. The RuntimeException return type lets callers write "throw pass(...)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
