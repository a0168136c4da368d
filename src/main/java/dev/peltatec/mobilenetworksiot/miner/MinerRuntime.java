/*
 * Runs the server-side work loop for the miner family of devices kept in DeviceStore, and handles
 * the commands players send to them. Each tick it selects the devices that should run and holds
 * region tickets on their chunks. It then makes sure each one exists as a bound block or, for
 * mobile kinds, as an AutomationEntity, and calls action at most once every 6 game ticks. Several
 * static maps hold runtime state keyed by device id: LOADED for chunk tickets, PATHS and GOALS for
 * cached routes, and MOVING with the moving flag marking changes this class makes to the machine's
 * own block. Mining asks MinerPlan or CountedMiningPlan for a target and turns a quarter at a time
 * before acting. It breaks blocks as the owner's fake player and keeps the drops in a 27-slot
 * inventory stored as NBT. A full inventory switches the job to deliver, and the saved resume job
 * is restored once the chest has taken everything.
 */
package dev.peltatec.mobilenetworksiot.miner;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.automation.AutomationRuntime;
import dev.peltatec.mobilenetworksiot.automation.FarmLayoutRuntime;
import dev.peltatec.mobilenetworksiot.automation.ForesterRuntime;
import dev.peltatec.mobilenetworksiot.automation.InventoryAccess;
import dev.peltatec.mobilenetworksiot.automation.ItemPortRuntime;
import dev.peltatec.mobilenetworksiot.device.DeviceKinds;
import dev.peltatec.mobilenetworksiot.device.DeviceNames;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.integration.IoTConfig;
import dev.peltatec.mobilenetworksiot.integration.MachineDrops;
import dev.peltatec.mobilenetworksiot.integration.PhoneNotifications;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.entity.SculkCatalystBlockEntity;
import net.minecraft.world.level.block.entity.SculkSensorBlockEntity;
import net.minecraft.world.level.block.entity.SculkShriekerBlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.EventHooks;

public final class MinerRuntime {
    /**
     * Tickets are keyed by the device UUID and ordered by its string form, so each device's
     * tickets can be removed without touching another device's.
     */
    private static final TicketType<UUID> TICKET = TicketType.create("mobilenetworksiot_miner", Comparator.comparing(UUID::toString), 40);
    /**
     * Stores the exact level, radius and forceTicks used when the tickets were added, because a
     * ticket is only removed by a call with the same arguments.
     */
    private record Loaded(ServerLevel level, Set<ChunkPos> chunks, int radius, boolean forceTicks) {}
    /**
     * Chunk tickets each device currently holds; load replaces the entry and release removes it.
     */
    private static final Map<UUID, Loaded> LOADED = new HashMap<>();
    /**
     * Cached route per device, consumed one step per move; dropping the entry forces travel to
     * search again.
     */
    private static final Map<UUID, ArrayDeque<BlockPos>> PATHS = new HashMap<>();
    /**
     * Goal the cached route was built for; travel compares against it to detect a new destination.
     */
    private static final Map<UUID, BlockPos> GOALS = new HashMap<>();
    /**
     * Global flag raised only around setBlock calls that replace a machine's own block while it
     * activates, parks or steps.
     */
    public static boolean moving;
    /**
     * Per-device count of open MoveScopes, so nested scopes for one id stay marked until the
     * outermost closes.
     */
    private static final Map<UUID, Integer> MOVING = new HashMap<>();
    /**
     * Narrows close() to throw no checked exception, so try-with-resources on a scope needs no
     * catch.
     */
    public interface MoveScope extends AutoCloseable { @Override void close(); }

    private MinerRuntime() {}

    /**
     * True while the global flag is raised or any scope for this id is open.
     */
    public static boolean moving(UUID id) {
        return moving || MOVING.containsKey(id);
    }

    /**
     * Increments the count for the id; closing decrements it and removes the entry when it would
     * reach zero. With two nested scopes the count goes 1, 2, then 1, then the key disappears, so
     * moving(id) turns false only after the outer close.
     */
    public static MoveScope moveScope(UUID id) {
        MOVING.merge(id, 1, Integer::sum);
        return () -> MOVING.computeIfPresent(id, (k, n) -> n > 1 ? n - 1 : null);
    }

    /**
     * Cost is plain Manhattan distance from the machine's current position: from (0,64,0) to
     * (3,64,-2) it is 3+0+2 = 5.
     */
    public static int miningMovementCost(ServerLevel l, DeviceRecord d, BlockPos p) {
        return d.position.distManhattan(p);
    }

    /**
     * Nothing happens unless a chest is configured and the stored inventory holds at least one
     * item.
     */
    public static void depositNow(ServerLevel l, DeviceRecord d) {
        CompoundTag t = d.machine;
        // Only a miner at work is sent: an idle one has no job to resume, and a delivery is already under way.
        // A fast miner, its own chest, is never sent.
        if (l == null || !t.contains("chest") || d.type.equals("fast_miner") || Set.of("", "deliver").contains(t.getString("job")) || inventory(l, d).isEmpty()) return;
        // The current job is saved as resume so deliver can restore it once the chest has taken
        // everything; clearing the path makes travel route toward the chest instead.
        t.putString("resume", t.getString("job")); t.putString("job", "deliver");
        t.putString("state", "delivering"); PATHS.remove(d.id);
    }

    /**
     * Called once per server tick. Each device's level is resolved from its dimension string, and
     * devices whose level is absent are skipped without touching their tickets.
     */
    public static void tick(MinecraftServer server) {
        var store = DeviceStore.get(server);
        for (DeviceRecord d : store.all()) {
            // Other device types, such as miner_central, are not run here.
            if (Set.of("miner", "fast_miner", "farmer", "caretaker", "forester", "storage", "connector", "exporter", "importer")
                    .contains(d.type)) {
                ServerLevel l = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                        ResourceLocation.parse(d.dimension)));
                if (l == null) continue;
                var t = d.machine;
                // && binds tighter than ||, so a pending stop request keeps a device active even
                // when disabled, letting it finish parking; otherwise it must be enabled and have
                // a job or a live entity.
                boolean active = t.getBoolean("stopRequested") || d.enabled && (!t.getString("job").isEmpty()
                        || t.getBoolean("entityActive"));
                if (!active) {
                    // Inactive devices give up their chunk tickets and cached routes at once.
                    release(d.id);
                    continue;
                }
                // Tickets are requested before the chunk check, so an unloaded device asks for its
                // chunks and is retried on a later tick once they load.
                load(l, d);
                if (!l.hasChunkAt(d.position)) continue;
                // A mobile machine with a job that is still in block form converts to an entity
                // first; if that fails, the device waits until the next tick.
                if (mobile(d) && !t.getString("job").isEmpty() && !t.getBoolean("entityActive")
                        && !activate(l, d)) continue;
                if (t.getBoolean("entityActive")) {
                    // If the entity cannot be found or respawned yet, the device skips this tick
                    // rather than acting without a body.
                    if (!ensureEntity(l, d)) continue;
                    // A stop request replaces normal work with parking; a failure is logged and
                    // marked as error, while entityActive stays set so parking is tried again.
                    if (t.getBoolean("stopRequested")) {
                        try {
                            park(l, d);
                        } catch (RuntimeException exception) {
                            t.putString("state", "error");
                            LogUtils.getLogger().error("Automation {} could not park safely", d.id, exception);
                        }
                        store.setDirty();
                        continue;
                    }
                } else if (!(l.getBlockEntity(d.position) instanceof MinerBlockEntity block)
                        || !d.id.equals(block.deviceId)) {
                    release(d.id);
                    t.putString("job", "");
                    t.putString("state", "missing");
                    store.setDirty();
                    continue;
                }
                // The overworld clock is used for devices in every dimension, so nextAction values
                // compare on a single timeline.
                long now = server.overworld().getGameTime();
                if (now < t.getLong("nextAction")) continue;
                // The 6-tick delay is written before action runs, so action can overwrite it:
                // scanning sets +1 and a blocked route sets +20.
                t.putLong("nextAction", now + 6);
                try {
                    action(l, d);
                } catch (RuntimeException exception) {
                    t.putString("job", "");
                    t.putString("state", "error");
                    LogUtils.getLogger().error("Miner {} stopped safely", d.id, exception);
                }
                store.setDirty();
            }
        }
        // Tickets belonging to ids no longer in the store, for example removed devices, are
        // released after the loop.
        Set<UUID> ids = store.all().stream().map(d -> d.id).collect(Collectors.toSet());
        for (UUID id : new ArrayList<>(LOADED.keySet())) if (!ids.contains(id)) release(id);
    }

    /**
     * Farmer and caretaker are the only kinds that leave their block and walk as an entity.
     */
    public static boolean mobile(DeviceRecord d) {
        return d.type.equals("farmer") || d.type.equals("caretaker");
    }

    /**
     * An active entity keeps its facing as a 3D data value in entityFacing; a block-form machine
     * reads its FACING property.
     */
    public static Direction facing(ServerLevel l, DeviceRecord d) {
        return d.machine.getBoolean("entityActive")
                ? Direction.from3DDataValue(d.machine.getInt("entityFacing"))
                : l.getBlockState(d.position).getValue(MinerBlock.FACING);
    }

    /**
     * Only a mobile machine whose block at its position is bound to its id can activate. The
     * facing is copied and entityActive set before spawning, because ensureEntity reads
     * entityFacing; a failed spawn clears the flag again. The block is replaced with its own
     * fluid's legacy block, water if waterlogged and otherwise air, only after the entity exists,
     * so a failure leaves the block in place.
     */
    public static boolean activate(ServerLevel l, DeviceRecord d) {
        if (!mobile(d)) return false;
        if (d.machine.getBoolean("entityActive")) return ensureEntity(l, d);
        if (!(l.getBlockEntity(d.position) instanceof MinerBlockEntity block)
                || !d.id.equals(block.deviceId)) return false;
        BlockState state = l.getBlockState(d.position);
        d.machine.putInt("entityFacing", state.getValue(MinerBlock.FACING).get3DDataValue());
        d.machine.putBoolean("entityActive", true);
        if (!ensureEntity(l, d, false)) {
            d.machine.remove("entityActive");
            return false;
        }
        moving = true;
        try {
            l.setBlock(d.position, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        } finally {
            moving = false;
        }
        DeviceStore.get(l.getServer()).setDirty();
        return true;
    }

    /**
     * Spawning on recovery waits until the device chunk's entities are loaded.
     */
    private static boolean ensureEntity(ServerLevel l, DeviceRecord d) {
        return ensureEntity(l, d, true);
    }

    /**
     * An entity with the device UUID that is not an AutomationEntity blocks spawning, so two
     * entities never share that UUID. While recovering, a chunk whose entities are not yet loaded
     * is skipped: find cannot see a saved entity there, and spawning would create a second one.
     */
    private static boolean ensureEntity(ServerLevel l, DeviceRecord d, boolean recovering) {
        if (AutomationEntity.find(l, d.id) != null) return true;
        if (l.getEntity(d.id) != null) return false;
        if (recovering && !l.areEntitiesLoaded(new ChunkPos(d.position).toLong())) return false;
        AutomationEntity e = IoTAddon.AUTOMATION_ENTITY.get().create(l);
        if (e == null) return false;
        e.setUUID(d.id);
        e.kind(d.type);
        // The entity stands centred on the block with yaw taken from the stored facing, so it
        // matches the block it replaced.
        e.moveTo(d.position.getX() + .5, d.position.getY(), d.position.getZ() + .5,
                Direction.from3DDataValue(d.machine.getInt("entityFacing")).toYRot(), 0);
        return l.addFreshEntity(e);
    }

    /**
     * Puts a mobile machine back into block form, on the same 6-tick throttle as actions. It parks
     * where it stands if that spot is air, free of living entities and outside spawn protection;
     * otherwise it walks toward the nearest such spot.
     */
    private static void park(ServerLevel l, DeviceRecord d) {
        long now = l.getServer().overworld().getGameTime();
        if (now < d.machine.getLong("nextAction")) return;
        d.machine.putLong("nextAction", now + 6);
        if (l.getBlockState(d.position).isAir() && !occupied(l, d.position)
                && allowed(l, d, d.position)) {
            // Only farmer and caretaker reach here, since only mobile machines have entityActive
            // set; any type other than farmer becomes a caretaker block.
            MinerBlock block = d.type.equals("farmer") ? IoTAddon.FARMER.get() : IoTAddon.CARETAKER.get();
            // The snapshot is taken before setBlock so the place event sees what was there before.
            BlockSnapshot snapshot = BlockSnapshot.create(l.dimension(), l, d.position);
            BlockState state = block.defaultBlockState().setValue(MinerBlock.FACING, facing(l, d));
            moving = true;
            try {
                if (!l.setBlock(d.position, state, Block.UPDATE_ALL)) return;
                // A cancelled place event is undone by removing the new block, and the entity
                // stays active.
                if (EventHooks.onBlockPlace(actor(l, d), snapshot, Direction.UP)) {
                    l.removeBlock(d.position, false);
                    d.machine.putString("state", "protected");
                    return;
                }
                // The placed block must hold a MinerBlockEntity in exactly the intended state;
                // otherwise parking is reported as blocked and the entity stays active.
                if (!(l.getBlockEntity(d.position) instanceof MinerBlockEntity placed)
                        || !l.getBlockState(d.position).equals(state)) {
                    d.machine.putString("state", "blocked");
                    return;
                }
                // The block entity is bound to the device id before the entity is discarded, so
                // the device always has a body.
                placed.deviceId = d.id;
                placed.setChanged();
                l.sendBlockUpdated(d.position, state, state, Block.UPDATE_ALL);
                if (AutomationEntity.find(l, d.id) instanceof AutomationEntity entity) {
                    entity.discard();
                }
                // Clearing entityActive and stopRequested ends the active condition in tick;
                // release then drops the tickets at once.
                d.machine.remove("entityActive");
                d.machine.remove("stopRequested");
                d.machine.putString("job", "");
                d.machine.putString("state", "idle");
                release(d.id);
            } finally {
                moving = false;
            }
            return;
        }
        // Searches the 65 by 65 square (4225 positions) centred on the machine at its own height
        // and picks the candidate with the smallest Manhattan distance.
        BlockPos goal = BlockPos.betweenClosedStream(d.position.offset(-32, 0, -32),
                        d.position.offset(32, 0, 32))
                .filter(p -> l.hasChunkAt(p) && l.getBlockState(p).isAir()
                        && !occupied(l, p) && walkable(l, d, p)
                        && allowed(l, d, p))
                .map(BlockPos::immutable)
                .min(Comparator.comparingInt(d.position::distManhattan)).orElse(null);
        if (goal != null) travel(l, d, goal);
        else d.machine.putString("state", "blocked");
    }

    /**
     * Checks for any living entity inside the unit box of the position.
     */
    private static boolean occupied(ServerLevel l, BlockPos p) {
        return !l.getEntities((Entity) null, new AABB(p), e -> e instanceof LivingEntity).isEmpty();
    }

    /**
     * Mobile machines never change height: a step must stay at their current Y, inside the world
     * border, in a loaded chunk and within the farm area. The block must be an empty passage, or,
     * for a farmer, a crop, a farm obstacle or a breakable farmPassage block. The space above must
     * have no collision shape or be breakable by a farmer, and the block below must give footing
     * through a collision shape or a fluid.
     */
    public static boolean walkable(ServerLevel l, DeviceRecord d, BlockPos p) {
        if (l.isOutsideBuildHeight(p) || !l.getWorldBorder().isWithinBounds(p)
                || !l.hasChunkAt(p) || p.getY() != d.position.getY()
                || !farmPathArea(d, p)) return false;
        BlockState state = l.getBlockState(p);
        return (emptyPassage(state) || d.type.equals("farmer") && (state.getBlock() instanceof
                CropBlock || AutomationRuntime.farmObstacle(state)
                || farmPassage(l, p)))
                && (l.getBlockState(p.above()).getCollisionShape(l, p.above()).isEmpty()
                || d.type.equals("farmer") && farmPassage(l, p.above()))
                && (!l.getBlockState(p.below()).getCollisionShape(l, p.below()).isEmpty()
                || !l.getFluidState(p.below()).isEmpty());
    }

    /**
     * Natural terrain a farmer may dig through: no block entity, a non-negative destroy speed
     * (negative means unbreakable), and dirt, logs, leaves, overworld stone, sand, gravel, snow or
     * a farm obstacle.
     */
    private static boolean farmPassage(ServerLevel l, BlockPos p) {
        BlockState s = l.getBlockState(p);
        return l.getBlockEntity(p) == null && s.getDestroySpeed(l, p) >= 0
                && (s.is(BlockTags.DIRT) || s.is(BlockTags.LOGS)
                || s.is(BlockTags.LEAVES) || s.is(BlockTags.BASE_STONE_OVERWORLD)
                || s.is(Blocks.SAND) || s.is(Blocks.GRAVEL)
                || s.is(Blocks.SNOW_BLOCK) || AutomationRuntime.farmObstacle(s));
    }

    /**
     * Limits farmers to their a/b rectangle (X and Z inclusive, Y ignored) during field work.
     * There is no limit for other types, when no area or a special layout is set, or during home,
     * supply, deliver and waitHome.
     */
    private static boolean farmPathArea(DeviceRecord d, BlockPos p) {
        if (!d.type.equals("farmer") || !d.machine.contains("a")
                || FarmLayoutRuntime.special(d.machine)
                || Set.of("home", "supply", "deliver", "waitHome")
                .contains(d.machine.getString("job"))) return true;
        BlockPos a = BlockPos.of(d.machine.getLong("a"));
        BlockPos b = BlockPos.of(d.machine.getLong("b"));
        // A farmer outside its rectangle may go anywhere, so it can walk back in. Once inside,
        // with a=(0,_,0) and b=(9,_,9), a step to (10,_,5) is refused.
        if (d.position.getX() < Math.min(a.getX(), b.getX())
                || d.position.getX() > Math.max(a.getX(), b.getX())
                || d.position.getZ() < Math.min(a.getZ(), b.getZ())
                || d.position.getZ() > Math.max(a.getZ(), b.getZ())) return true;
        return p.getX() >= Math.min(a.getX(), b.getX())
                && p.getX() <= Math.max(a.getX(), b.getX())
                && p.getZ() >= Math.min(a.getZ(), b.getZ())
                && p.getZ() <= Math.max(a.getZ(), b.getZ());
    }

    /**
     * Returns the chunk holding p plus the three neighbours toward the nearer half in X and Z, a 2
     * by 2 block. x=20 gives chunk 1 at offset 4, so chunks 0 and 1; x=-3 gives chunk -1 at offset
     * 13, so chunks -1 and 0.
     */
    private static Set<ChunkPos> chunks(BlockPos p) {
        int cx = p.getX() >> 4, cz = p.getZ() >> 4;
        int dx = (p.getX() & 15) < 8 ? -1 : 1, dz = (p.getZ() & 15) < 8 ? -1 : 1;
        return Set.of(new ChunkPos(cx, cz), new ChunkPos(cx + dx, cz), new ChunkPos(cx, cz + dz),
                new ChunkPos(cx + dx, cz + dz));
    }

    /**
     * Builds the wanted chunk set, removes tickets that are no longer wanted or belong to another
     * level, then adds tickets for every wanted chunk and records them in LOADED.
     */
    private static void load(ServerLevel l, DeviceRecord d) {
        Set<ChunkPos> wanted = new HashSet<>(chunks(d.position));
        // Devices that DeviceKinds.miner rejects, other than the item-port and storage types, also
        // load every chunk of their a/b rectangle, except while going home.
        if (!DeviceKinds.miner(d)
                && !Set.of("storage", "connector", "exporter", "importer")
                .contains(d.type)
                && !d.machine.getString("job").equals("home")
                && d.machine.contains("a")) {
            BlockPos a = BlockPos.of(d.machine.getLong("a")), b = BlockPos.of(d.machine.getLong("b"));
            for (int x = Math.min(a.getX(), b.getX()) >> 4; x <= Math.max(a.getX(), b.getX()) >> 4; x++)
                for (int z = Math.min(a.getZ(), b.getZ()) >> 4; z <= Math.max(a.getZ(), b.getZ()) >> 4; z++) wanted.add(new ChunkPos(x, z));
        }
        // Tickets for miners cover only the chunk itself, while other kinds spread 2 chunks around
        // each one; only the mobile kinds force ticking.
        int radius = DeviceKinds.miner(d) ? 0 : 2;
        boolean forceTicks = d.type.equals("farmer") || d.type.equals("caretaker");
        Loaded old = LOADED.get(d.id);
        if (old != null) for (ChunkPos c : old.chunks)
            if (old.level != l || !wanted.contains(c)) old.level.getChunkSource()
                    .removeRegionTicket(TICKET, c, old.radius, d.id, old.forceTicks);
        for (ChunkPos c : wanted) l.getChunkSource().addRegionTicket(TICKET, c, radius, d.id, forceTicks);
        LOADED.put(d.id, new Loaded(l, wanted, radius, forceTicks));
    }

    /**
     * Unknown ids are harmless: there is nothing to remove and the map removals do nothing.
     */
    public static void release(UUID id) {
        Loaded old = LOADED.remove(id);
        if (old != null) for (ChunkPos c : old.chunks)
            old.level.getChunkSource().removeRegionTicket(TICKET, c, old.radius, id, old.forceTicks);
        PATHS.remove(id); GOALS.remove(id);
    }

    /**
     * Drops every held ticket and cached route, then clears AutomationEntity's references.
     */
    public static void clear() {
        for (UUID id : new ArrayList<>(LOADED.keySet())) release(id);
        AutomationEntity.clearReferences();
    }

    /**
     * Each call decodes a fresh 27-slot container from the items list, so changes only reach the
     * device after saveInventory writes them back.
     */
    public static SimpleContainer inventory(ServerLevel l, DeviceRecord d) {
        SimpleContainer c = new SimpleContainer(27);
        c.fromTag(d.machine.getList("items", Tag.TAG_COMPOUND), l.registryAccess());
        return c;
    }

    public static void saveInventory(ServerLevel l, DeviceRecord d, SimpleContainer c) {
        d.machine.put("items", c.createTag(l.registryAccess()));
    }

    /**
     * Tears down a device: a central first stops its members, the stored inventory is dropped at
     * its position, any entity is discarded, tickets are released and the record removed. With no
     * record, only the entity and tickets are cleaned up.
     */
    public static void destroy(ServerLevel l, UUID id) {
        DeviceStore store = DeviceStore.get(l.getServer());
        DeviceRecord d = store.find(id);
        if (d != null && d.type.equals("miner_central")) {
            MinerCentral.stopMembers(l.getServer(), d);
        }
        if (d != null) {
            Containers.dropContents(l, d.position, inventory(l, d));
        }
        if (AutomationEntity.find(l, id) instanceof AutomationEntity entity) {
            entity.discard();
        }
        release(id);
        store.remove(id);
    }

    /**
     * Mode off accepts everything and yes keeps only listed items; any other value, including no
     * or an empty mode, keeps unlisted ones. With no mode and an empty list, every item passes.
     */
    public static boolean accepts(CompoundTag t, ItemStack stack) {
        String mode = t.getString("filterMode");
        if (mode.equals("off")) return true;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        boolean listed = t.getList("filter", Tag.TAG_STRING)
                .stream().anyMatch(v -> v.getAsString().equals(id));
        return mode.equals("yes") ? listed : !listed;
    }

    /**
     * The fake player carries the owner's profile and stands at the machine's centre, so breaking,
     * spawn protection and place events are judged as the owner's actions there.
     */
    public static FakePlayer actor(ServerLevel l, DeviceRecord d) {
        FakePlayer p = FakePlayerFactory.get(l,
                new GameProfile(d.owner, d.ownerName));
        p.setPos(d.position.getX() + .5, d.position.getY(), d.position.getZ() + .5);
        return p;
    }

    /**
     * Air, bubble columns and liquid blocks count as space a machine can enter without breaking
     * anything.
     */
    private static boolean emptyPassage(BlockState state) {
        return state.isAir() || state.is(Blocks.BUBBLE_COLUMN)
                || state.getBlock() instanceof LiquidBlock;
    }

    /**
     * Positions outside build height, outside the border, in unloaded chunks or below Y -59 are
     * never entered; empty space and liquids are; any other block only if it is minable work.
     */
    private static boolean traversable(ServerLevel l, BlockPos pos) {
        if (l.isOutsideBuildHeight(pos)
                || !l.getWorldBorder().isWithinBounds(pos)
                || !l.hasChunkAt(pos)) return false;
        BlockState s = l.getBlockState(pos);
        if (pos.getY() < -59) return false;
        if (s.getBlock() instanceof LiquidBlock) return true;
        if (emptyPassage(s)) return true;
        return workBlock(l, pos, s);
    }

    /**
     * Breakable blocks at Y -59 or above with no block entity count, as do those whose block
     * entity is one of the listed kinds; any other block entity, such as a chest's, makes the
     * block off-limits.
     */
    public static boolean workBlock(ServerLevel l, BlockPos pos, BlockState s) {
        if (pos.getY() < -59 || emptyPassage(s) || s.getDestroySpeed(l, pos) < 0) return false;
        BlockEntity be = s.hasBlockEntity() ? l.getBlockEntity(pos) : null;
        return !s.hasBlockEntity()
                || be instanceof SpawnerBlockEntity
                || be instanceof BeehiveBlockEntity
                || be instanceof SculkSensorBlockEntity
                || be instanceof SculkShriekerBlockEntity
                || be instanceof SculkCatalystBlockEntity
                || be instanceof BrushableBlockEntity
                || be instanceof BellBlockEntity
                || be instanceof SkullBlockEntity
                || be instanceof TrialSpawnerBlockEntity
                || be instanceof VaultBlockEntity;
    }

    /**
     * Restricts targets only while the job is work. In tunnel mode a block counts when it lies 1
     * to length steps ahead of the origin, at most one step to either side, and at the origin's
     * height or one above: a tunnel 3 wide and 2 high.
     */
    private static boolean workArea(DeviceRecord d, BlockPos p) {
        CompoundTag t = d.machine;
        if (!t.getString("job").equals("work"))
            return true;
        String mode = t.getString("mode");
        if (mode.equals("tunnel")) {
            BlockPos origin = BlockPos.of(t.getLong("origin"));
            Direction forward = Direction.from3DDataValue(t.getInt("direction"));
            // The clockwise neighbour gives the sideways axis: facing east (+X), side is south
            // (+Z). With origin (0,64,0), p=(5,65,-1) has along 5 and across -1, so it lies inside
            // if length is at least 5.
            Direction side = forward.getClockWise();
            int dx = p.getX() - origin.getX(), dz = p.getZ() - origin.getZ();
            int along = dx * forward.getStepX() + dz * forward.getStepZ();
            int across = dx * side.getStepX() + dz * side.getStepZ();
            return along >= 1 && along <= t.getInt("length") && Math.abs(across) <= 1
                    && p.getY() >= origin.getY() && p.getY() <= origin.getY() + 1;
        }
        BlockPos a = BlockPos.of(t.getLong("a")), b = BlockPos.of(t.getLong("b"));
        // Flatten clears the ten layers above the chosen layer; mine uses the a/b box's own height
        // range.
        int low = mode.equals("flatten") ? t.getInt("layer") + 1
                : Math.min(a.getY(), b.getY());
        int high = mode.equals("flatten") ? t.getInt("layer") + 10
                : Math.max(a.getY(), b.getY());
        return p.getX() >= Math.min(a.getX(), b.getX())
                && p.getX() <= Math.max(a.getX(), b.getX())
                && p.getZ() >= Math.min(a.getZ(), b.getZ())
                && p.getZ() <= Math.max(a.getZ(), b.getZ())
                && p.getY() >= low && p.getY() <= high;
    }

    /**
     * The tool is set in the fake player's hand and passed to getDrops, so it decides what the
     * block yields: a sword for cobweb, shears for leaves and the listed plants, otherwise the
     * first matching mineable tag in the order shovel, axe, hoe, with a pickaxe as the default.
     */
    private static ItemStack tool(BlockState s) {
        if (s.is(Blocks.COBWEB)) return new ItemStack(Items.NETHERITE_SWORD);
        if (s.is(BlockTags.LEAVES) || s.is(Blocks.VINE) || s.is(Blocks.GLOW_LICHEN)
                || s.is(Blocks.DEAD_BUSH) || s.is(Blocks.SHORT_GRASS)
                || s.is(Blocks.TALL_GRASS) || s.is(Blocks.FERN)
                || s.is(Blocks.LARGE_FERN) || s.is(Blocks.SEAGRASS)
                || s.is(Blocks.TALL_SEAGRASS) || s.is(Blocks.NETHER_SPROUTS)) {
            return new ItemStack(Items.SHEARS);
        }
        return new ItemStack(s.is(BlockTags.MINEABLE_WITH_SHOVEL) ? Items.NETHERITE_SHOVEL
                : s.is(BlockTags.MINEABLE_WITH_AXE) ? Items.NETHERITE_AXE
                : s.is(BlockTags.MINEABLE_WITH_HOE) ? Items.NETHERITE_HOE
                : Items.NETHERITE_PICKAXE);
    }

    /**
     * Checked as the owner's fake player, so an operator owner may pass where others are refused.
     */
    public static boolean allowed(ServerLevel l, DeviceRecord d, BlockPos pos) {
        return !l.getServer().isUnderSpawnProtection(l, pos, actor(l, d));
    }

    /**
     * Breaks one block for the device. With passage true it clears a block in the way and skips
     * the work-area and inventory-fit checks. Returns true when the block was broken or the space
     * was already empty.
     */
    private static boolean mine(ServerLevel l, DeviceRecord d, BlockPos pos, boolean passage) {
        // An illegal target stops the whole job, not just this block.
        if (!traversable(l, pos) || !allowed(l, d, pos) || (!passage && !workArea(d, pos))) {
            d.machine.putString("state", "blocked");
            d.machine.putString("job", "");
            return false;
        }
        BlockState s = l.getBlockState(pos);
        if (emptyPassage(s)) return true;
        FakePlayer p = actor(l, d);
        ItemStack tool = tool(s);
        p.setItemInHand(InteractionHand.MAIN_HAND, tool);
        // If the block changed after the tool was set, nothing happens and the caller retries on a
        // later action.
        if (!l.getBlockState(pos).equals(s)) return false;
        List<ItemStack> drops = Block.getDrops(s, l, pos, l.getBlockEntity(pos), p, tool).stream()
                .filter(v -> !DeviceKinds.miner(d) || accepts(d.machine, v)).toList();
        // The predicted drops are tried on a copy, so a failed fit leaves the real inventory
        // untouched.
        SimpleContainer inv = inventory(l, d), trial = new SimpleContainer(27);
        for (int i = 0; i < 27; i++) trial.setItem(i, inv.getItem(i).copy());
        boolean fits = true;
        for (ItemStack stack : drops) if (!trial.addItem(stack.copy()).isEmpty()) fits = false;
        // During work, drops that would not fit send the miner to deliver first and resume work
        // afterwards; during passage mining, the overflow is dropped on the ground instead.
        if (!fits && !passage) {
            d.machine.putString("job", "deliver");
            d.machine.putString("resume", "work");
            d.machine.putString("state", "delivering");
            PATHS.remove(d.id);
            return false;
        }
        // The real break may yield different drops than predicted, so these are filtered again and
        // any remainder pops into the world at the block.
        MachineDrops.Result broken = MachineDrops.breakBlock(p, pos);
        if (!broken.broken()) {
            d.machine.putString("state", "protected");
            d.machine.putString("job", "");
            return false;
        }
        for (ItemStack stack : broken.drops()) {
            if (DeviceKinds.miner(d) && !accepts(d.machine, stack)) continue;
            ItemStack remainder = inv.addItem(stack.copy());
            if (!remainder.isEmpty()) Block.popResource(l, pos, remainder);
        }
        saveInventory(l, d, inv);
        d.machine.putLong("mined", d.machine.getLong("mined") + 1);
        d.machine.putString("state", "mining");
        return true;
    }

    /**
     * Spends energy, then dispatches by type and job. Working miner, fast_miner, farmer and
     * caretaker devices pay the configured cost per action; too little energy sets no_energy
     * without spending. With 50 stored and a cost of 20, 30 remains.
     */
    private static void action(ServerLevel l, DeviceRecord d) {
        CompoundTag t = d.machine;
        String job = t.getString("job");
        if (!job.isEmpty() && Set.of("miner", "fast_miner", "farmer", "caretaker").contains(d.type)) {
            int cost = IoTConfig.MACHINE_ENERGY.get();
            if (t.getInt("energy") < cost) {
                t.putString("state", "no_energy");
                return;
            }
            if (cost > 0) t.putInt("energy", t.getInt("energy") - cost);
        }
        if (ItemPortRuntime.isPort(d)) { ItemPortRuntime.action(l, d); return; }
        if (d.type.equals("forester")) { ForesterRuntime.action(l, d); return; }
        if (d.type.equals("connector")) { t.putString("state", "relaying"); return; }
        if (d.type.equals("storage")) {
            // Storage devices drop their input and outputs entries on each action.
            t.remove("input"); t.remove("outputs");
            t.putString("state", "storage_idle");
            return;
        }
        if (job.equals("home")) {
            travel(l, d, BlockPos.of(t.getLong("home")));
            // Arrival is checked after each travel step, so the job ends on the action that
            // reaches home.
            if (d.position.equals(BlockPos.of(t.getLong("home")))) {
                t.putString("job", ""); t.putString("state", "home");
            }
            return;
        }
        if (job.equals("deliver")) {
            if (d.type.equals("farmer")) AutomationRuntime.delivery(l, d);
            else deliver(l, d);
            return;
        }
        if (!DeviceKinds.miner(d)) { AutomationRuntime.action(l, d); return; }
        if (!job.equals("work")) return;
        SimpleContainer inv = inventory(l, d);
        boolean full = true;
        // The inventory counts as full only when every slot is non-empty and at its maximum stack
        // size.
        for (int i = 0; i < 27; i++) if (inv.getItem(i).isEmpty()
                || inv.getItem(i).getCount() < inv.getItem(i).getMaxStackSize()) full = false;
        if (full) {
            t.putString("resume", "work"); t.putString("job", "deliver");
            t.putString("state", "delivering"); PATHS.remove(d.id); return;
        }
        BlockPos target = realTarget(l, d);
        if (target == null) {
            if (!t.getString("job").equals("work")) return;
            // No target right now but the plan is not done: state is scanning and the next try
            // comes one tick later instead of six.
            boolean pending = t.getBoolean("sectorPlan") ? !t.getBoolean("workExhausted") : MinerPlan.target(t) != null;
            if (pending) {
                t.putString("state", "scanning");
                t.putLong("nextAction", l.getServer().overworld().getGameTime() + 1);
                return;
            }
            // With nothing left to mine, an empty miner finishes at once; otherwise it delivers
            // with no resume job, and deliver finishes it after unloading.
            t.putString("resume", "");
            if (inv.isEmpty()) finish(d);
            else { t.putString("job", "deliver"); t.putString("state", "delivering"); }
            PATHS.remove(d.id);
            return;
        }
        // Within Manhattan distance 1 the miner works in place, turning first if it does not face
        // the target yet.
        if (d.position.distManhattan(target) <= 1) {
            if (!face(l, d, target)) return;
            if (mine(l, d, target, false)) {
                // The plain cursor moves only when the mined block was the cursor's own entry;
                // blocks picked further ahead leave it for the skip loop in realTarget.
                if (t.getBoolean("sectorPlan")) CountedMiningPlan.advance(d);
                else if (t.getLong("targetIndex") == t.getLong("cursor"))
                    t.putLong("cursor", t.getLong("cursor") + 1);
                t.remove("target");
            } else if (t.getString("job").equals("work")) t.putString("job", "");
            return;
        }
        travel(l, d, target);
    }

    /**
     * Chooses the next block to mine. A cached target is reused unless it is the machine's own
     * position or is loaded and already empty.
     */
    private static BlockPos realTarget(ServerLevel l, DeviceRecord d) {
        CompoundTag t = d.machine;
        if (t.getBoolean("sectorPlan")) return CountedMiningPlan.get(l.getServer()).target(l, d);
        if (t.contains("target")) {
            BlockPos p = BlockPos.of(t.getLong("target"));
            if (p.equals(d.position) || l.hasChunkAt(p) && emptyPassage(l.getBlockState(p))) {
                t.remove("target"); PATHS.remove(d.id);
            } else return p;
        }
        int budget;
        // Advances the cursor past up to 4096 entries that are the machine's position or already
        // empty. If the budget runs out, null is returned for this action and the saved cursor
        // carries on next time.
        for (budget = 4096; budget > 0; budget--) {
            BlockPos p = MinerPlan.target(t);
            if (p == null) return null;
            if (p.equals(d.position) || l.hasChunkAt(p) && emptyPassage(l.getBlockState(p)))
                t.putLong("cursor", t.getLong("cursor") + 1);
            else break;
        }
        if (budget == 0) return null;
        BlockPos solid = null, frontier = null;
        long solidIndex = 0, frontierIndex = 0, start = t.getLong("cursor");
        boolean nearest = t.getString("mode").equals("mine");
        // Scans the remaining budget from the cursor: if 96 entries were skipped, 4000 are
        // scanned. Loaded solid blocks win, the nearest kept; unloaded entries only serve as a
        // fallback frontier, the nearest one, which travel's ticket loading will bring in.
        for (long i = start; i < start + budget; i++) {
            BlockPos p = MinerPlan.target(t, i);
            if (p == null) break;
            if (p.equals(d.position)) continue;
            if (!l.hasChunkAt(p)) {
                if (frontier == null || p.distManhattan(d.position) < frontier.distManhattan(d.position)) {
                    frontier = p; frontierIndex = i;
                }
            } else if (!emptyPassage(l.getBlockState(p))) {
                if (solid == null || p.distManhattan(d.position) < solid.distManhattan(d.position)) {
                    solid = p; solidIndex = i;
                }
                // Outside mine mode the first solid block in plan order is taken; mine mode keeps
                // looking for the nearest, stopping early at one directly adjacent.
                if (!nearest || p.distManhattan(d.position) == 1) break;
            }
        }
        BlockPos result = solid != null ? solid : frontier;
        if (result != null) {
            t.putLong("target", result.asLong());
            // The plan index is stored so action can tell whether the cursor itself was mined.
            t.putLong("targetIndex", solid != null ? solidIndex : frontierIndex);
        }
        return result;
    }

    /**
     * Only horizontal offsets matter, and the larger one picks the direction, with ties going to
     * X: dx=2, dz=-2 faces east. Returns true only when already facing that way; otherwise it
     * turns one quarter and returns false, so the caller waits for a later action.
     */
    public static boolean face(ServerLevel l, DeviceRecord d, BlockPos target) {
        int dx = target.getX() - d.position.getX(), dz = target.getZ() - d.position.getZ();
        if (dx == 0 && dz == 0) return true;
        Direction desired = Math.abs(dx) >= Math.abs(dz) ? dx > 0 ? Direction.EAST : Direction.WEST
                : dz > 0 ? Direction.SOUTH : Direction.NORTH;
        BlockState state = l.getBlockState(d.position);
        Direction old = facing(l, d);
        if (old == desired) return true;
        if (d.machine.getBoolean("entityActive")) {
            Direction turn = MinerMotion.quarterTurn(old, desired);
            d.machine.putInt("entityFacing", turn.get3DDataValue());
            if (AutomationEntity.find(l, d.id) instanceof AutomationEntity entity) entity.setYRot(turn.toYRot());
        } else l.setBlock(d.position, state.setValue(MinerBlock.FACING,
                MinerMotion.quarterTurn(old, desired)), Block.UPDATE_ALL);
        // Only the block form animates the turn, using the facing it had before.
        if (!d.machine.getBoolean("entityActive") && l.getBlockEntity(d.position) instanceof MinerBlockEntity block) block.animate(d.position, old);
        d.machine.putString("state", "turning");
        return false;
    }

    /**
     * Unloads the inventory into the configured chest, walking there first. Without a chest, the
     * job is dropped.
     */
    private static void deliver(ServerLevel l, DeviceRecord d) {
        CompoundTag t = d.machine;
        if (!t.contains("chest")) {
            t.putString("state", "no_chest");
            t.putString("job", "");
            return;
        }
        // A fast miner is its own chest: its delivery ends at itself, the items kept in its inventory.
        if (d.type.equals("fast_miner")) {
            // With no resume job the work is over and finish runs; otherwise work stops with
            // chest_full.
            if (t.getString("resume").isEmpty()) finish(d); else { t.putString("job", ""); t.putString("state", "chest_full"); }
            return;
        }
        BlockPos pos = BlockPos.of(t.getLong("chest"));
        // The miner walks to the neighbour of the chest nearest to itself. Unloaded neighbours are
        // accepted untested; if none qualifies, it heads for the space above the chest.
        if (d.position.distManhattan(pos) > 1) {
            BlockPos goal = Arrays.stream(Direction.values()).map(pos::relative)
                    .filter(v -> !v.equals(d.position) && !l.isOutsideBuildHeight(v)
                            && (!l.hasChunkAt(v) || traversable(l, v) && allowed(l, d, v)))
                    .min(Comparator.comparingInt(d.position::distManhattan)).orElse(pos.above());
            travel(l, d, goal);
            return;
        }
        Container out = AutomationRuntime.chest(l, d, pos, false);
        // A chest that cannot be reached leaves the job as deliver, so the next action tries
        // again.
        if (out == null) { t.putString("state", "chest_blocked"); return; }
        SimpleContainer inv = inventory(l, d);
        for (int i = 0; i < 27; i++) {
            ItemStack stack = inv.getItem(i);
            // Each slot gives up as much as the chest accepts; whatever is left stays for a later
            // attempt.
            int moved = AutomationRuntime.insert(out, stack, stack.getCount());
            stack.shrink(moved);
        }
        out.setChanged();
        saveInventory(l, d, inv);
        // An empty inventory restores the saved job, or finishes when none was saved; otherwise
        // the job stays deliver and retries while the state shows chest_full.
        if (inv.isEmpty()) {
            t.putString("job", t.getString("resume"));
            t.putString("state", t.getString("resume").isEmpty() ? "complete" : "working");
            if (t.getString("resume").isEmpty()) finish(d);
            PATHS.remove(d.id);
        } else t.putString("state", "chest_full");
    }

    /**
     * Sends the completion message once per configuration, since configure resets
     * completionNotified; non-miners are never notified.
     */
    private static void notifyComplete(DeviceRecord d) {
        if (!DeviceKinds.miner(d) || d.machine.getBoolean("completionNotified")) return;
        PhoneNotifications.enqueue(d, d.name + " concluiu o trabalho de mineracao.");
        d.machine.putBoolean("completionNotified", true);
    }

    /**
     * A miner linked to a central with a home goes home; any other ends with state complete and no
     * job.
     */
    public static void finish(DeviceRecord d) {
        notifyComplete(d);
        boolean home = d.machine.hasUUID("central") && d.machine.contains("home");
        d.machine.putString("job", home ? "home" : "");
        d.machine.putString("state", home ? "returning" : "complete");
    }

    /**
     * Throws with an error key, as the other checks here do.
     */
    public static void validatePosition(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) throw new IllegalArgumentException("iot.error.build_height");
        if (!level.getWorldBorder().isWithinBounds(pos))
            throw new IllegalArgumentException("iot.error.world_border");
    }

    /**
     * cost is the path cost from the start; score adds the Manhattan distance to the goal and
     * orders the queue.
     */
    private record Node(BlockPos pos, int cost, int score) {}

    /**
     * A* search over the six neighbours, limited to 1024 polled nodes and to Manhattan distance 24
     * from the start. The node closest to the goal is tracked, so an unreachable or distant goal
     * still yields a partial route toward it.
     */
    private static ArrayDeque<BlockPos> route(ServerLevel l, DeviceRecord d, BlockPos goal) {
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingInt(Node::score));
        HashMap<BlockPos, Integer> costs = new HashMap<>();
        HashMap<BlockPos, BlockPos> previous = new HashMap<>();
        BlockPos start = d.position, best = start;
        int bestDistance = start.distManhattan(goal);
        open.add(new Node(start, 0, bestDistance)); costs.put(start, 0);
        for (int visits = 0; !open.isEmpty() && visits < 1024; visits++) {
            Node n = open.poll();
            // Queue entries made stale by a cheaper later entry for the same position are skipped.
            if (n.cost != costs.get(n.pos)) continue;
            int distance = n.pos.distManhattan(goal);
            if (distance < bestDistance) { best = n.pos; bestDistance = distance; }
            if (distance == 0) { best = n.pos; break; }
            for (Direction face : Direction.values()) {
                BlockPos p = n.pos.relative(face);
                // Mobile machines need walkable positions and others traversable ones; spawn
                // protection and living entities block any step. Block-form machines that
                // DeviceKinds.miner rejects may only pass through empty space.
                if (p.distManhattan(start) > 24 || (mobile(d) ? !walkable(l, d, p)
                        : !traversable(l, p)) || !allowed(l, d, p)
                        || !l.getEntities((Entity) null, new AABB(p), e -> e instanceof LivingEntity).isEmpty()
                        || (!mobile(d) && !emptyPassage(l.getBlockState(p)) && !DeviceKinds.miner(d))) continue;
                // Entering empty space or a crop costs 1 and a block that must be mined costs 3,
                // so a detour of up to two extra air steps beats digging.
                int cost = n.cost + (emptyPassage(l.getBlockState(p))
                        || l.getBlockState(p).getBlock() instanceof CropBlock ? 1 : 3);
                if (cost < costs.getOrDefault(p, Integer.MAX_VALUE)) {
                    costs.put(p, cost); previous.put(p, n.pos);
                    open.add(new Node(p, cost, cost + p.distManhattan(goal)));
                }
            }
        }
        ArrayDeque<BlockPos> path = new ArrayDeque<>();
        // Following previous links back to the start builds the path without the start itself; it
        // is empty when the start was the closest point found.
        for (BlockPos p = best; !p.equals(start); p = previous.get(p)) path.addFirst(p);
        return path;
    }

    /**
     * Moves the device one step toward goal per call, reusing the cached route while the goal is
     * unchanged. Each step is checked again against the current world, because the route may be
     * stale.
     */
    public static void travel(ServerLevel l, DeviceRecord d, BlockPos goal) {
        if (mobile(d) && !d.machine.getBoolean("entityActive") && !activate(l, d)) return;
        if (d.position.equals(goal)) return;
        ArrayDeque<BlockPos> path = PATHS.get(d.id);
        if (!goal.equals(GOALS.get(d.id)) || path == null || path.isEmpty()) {
            path = route(l, d, goal); PATHS.put(d.id, path); GOALS.put(d.id, goal);
        }
        // With no route at all the device reports blocked and waits 20 ticks before trying again.
        if (path.isEmpty()) {
            d.machine.putString("state", "blocked"); PATHS.remove(d.id); GOALS.remove(d.id);
            d.machine.putLong("nextAction", l.getServer().overworld().getGameTime() + 20);
            return;
        }
        BlockPos next = path.peekFirst();
        if (!MinerMotion.adjacent(d.position, next)) {
            PATHS.remove(d.id); d.machine.putString("state", "blocked"); return;
        }
        // An unloaded next step requests tickets and waits for a later action.
        if (!l.hasChunkAt(next)) { load(l, d); return; }
        if (mobile(d) ? !walkable(l, d, next) : !traversable(l, next)) {
            PATHS.remove(d.id); d.machine.putString("state", "blocked"); return;
        }
        if (!DeviceKinds.miner(d) && !mobile(d) && !emptyPassage(l.getBlockState(next))) {
            PATHS.remove(d.id); d.machine.putString("state", "blocked"); return;
        }
        // A farmer clears solid headroom above the next step first, then a diggable block at the
        // step itself, but never a farm obstacle, and only once it faces that way.
        if (d.type.equals("farmer")) {
            BlockPos obstruction = !l.getBlockState(next.above()).getCollisionShape(l, next.above()).isEmpty()
                    ? next.above() : farmPassage(l, next)
                    && !AutomationRuntime.farmObstacle(l.getBlockState(next)) ? next : null;
            if (obstruction != null) {
                if (face(l, d, next)) mine(l, d, obstruction, true);
                return;
            }
        }
        // A block-form machine digs the next block as passage mining and steps into the gap on a
        // later action.
        if (!mobile(d) && !emptyPassage(l.getBlockState(next))) { if (face(l, d, next)) mine(l, d, next, true); return; }
        // A living entity in the way drops both route and goal, forcing a fresh search next time.
        if (!l.getEntities((Entity) null, new AABB(next), e -> e instanceof LivingEntity).isEmpty()) {
            PATHS.remove(d.id); GOALS.remove(d.id); d.machine.putString("state", "occupied"); return;
        }
        if (!face(l, d, next)) return;
        // A mobile machine moves by repositioning its entity, updating the stored position and
        // tickets, without touching blocks.
        if (mobile(d)) {
            if (!d.machine.getBoolean("entityActive") && !activate(l, d)) return;
            if (!(AutomationEntity.find(l, d.id) instanceof AutomationEntity entity)) return;
            entity.setPos(next.getX() + .5, next.getY(), next.getZ() + .5);
            d.position = next.immutable(); path.removeFirst();
            d.machine.putString("state", "moving"); load(l, d);
            DeviceStore.get(l.getServer()).setDirty();
            return;
        }
        FakePlayer actor = actor(l, d);
        BlockSnapshot snapshot = BlockSnapshot.create(l.dimension(), l, next);
        if (!allowed(l, d, next)) { d.machine.putString("state", "protected"); d.machine.putString("job", ""); return; }
        BlockState previousState = l.getBlockState(d.position), destination = l.getBlockState(next);
        BlockState previousWater = d.machine.contains("displacedWater")
                ? NbtUtils.readBlockState(l.holderLookup(Registries.BLOCK),
                d.machine.getCompound("displacedWater"))
                : previousState.getFluidState().createLegacyBlock();
        // The machine's own block is copied forward, waterlogged exactly when the destination
        // holds water.
        BlockState state = previousState.setValue(MinerBlock.WATERLOGGED, destination.getFluidState().is(FluidTags.WATER));
        BlockPos old = d.position; moving = true;
        try {
            // A refused placement drops the route and leaves the old block where it was.
            if (!l.setBlock(next, state, Block.UPDATE_ALL)) { PATHS.remove(d.id); return; }
            // A cancelled place event or a missing block entity puts the destination block back,
            // so the machine stays at its old position.
            if (EventHooks.onBlockPlace(actor, snapshot, Direction.UP)) {
                l.setBlock(next, destination, Block.UPDATE_ALL);
                d.machine.putString("state", "protected");
                d.machine.putString("job", "");
                return;
            }
            if (!(l.getBlockEntity(next) instanceof MinerBlockEntity block)) { l.setBlock(next, destination, Block.UPDATE_ALL); return; }
            block.deviceId = d.id;
            block.animate(old, state.getValue(MinerBlock.FACING));
            // The old position gets back the fluid displaced on the previous step, or else the
            // fluid of the machine's own state. Moving out of water into air restores the water
            // and clears displacedWater.
            l.setBlock(old, previousWater, Block.UPDATE_ALL);
            if (!destination.getFluidState().isEmpty()) d.machine.put("displacedWater",
                    NbtUtils.writeBlockState(destination));
            else d.machine.remove("displacedWater");
            d.position = next.immutable(); path.removeFirst(); d.machine.putString("state", "moving");
        } finally { moving = false; }
        load(l, d);
    }

    /**
     * Returns normalised item ids with at most 54 entries; the 55th entry, an unparsable id, an
     * unknown item or air throws. An entry stone is stored as minecraft:stone.
     */
    static ListTag validateFilter(CompoundTag data) {
        ListTag items = new ListTag();
        for (Tag item : data.getList("filter", Tag.TAG_STRING)) {
            if (items.size() >= 54) throw new IllegalArgumentException("iot.error.filter");
            ResourceLocation id = ResourceLocation.tryParse(item.getAsString());
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)
                    || BuiltInRegistries.ITEM.get(id) == Items.AIR) {
                throw new IllegalArgumentException("iot.error.filter");
            }
            items.add(StringTag.valueOf(id.toString()));
        }
        return items;
    }

    /**
     * Applies one player command to a device. Every check throws before anything is written, so a
     * rejected command changes nothing; an accepted one clears the cached route and goal and marks
     * the store dirty.
     */
    public static void command(ServerPlayer p, DeviceRecord d, CompoundTag data, boolean local) {
        ServerLevel l = p.getServer().getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(d.dimension)));
        if (l == null) throw new IllegalArgumentException("iot.error.dimension");
        CompoundTag t = d.machine;
        switch (data.getString("command")) {
            case "select" -> MinerSelection.begin(p, d, data);
            case "home" -> {
                if (!t.contains("home")) throw new IllegalArgumentException("iot.error.settings");
                t.putString("job", "home"); t.putString("state", "returning");
            }
            // Setting home requires local access; remote commands are refused with the screwdriver
            // error key.
            case "setHome" -> { if (!local) throw new IllegalArgumentException("iot.error.screwdriver"); t.putLong("home", d.position.asLong()); }
            case "stop" -> { t.putString("job", ""); t.putString("state", "idle"); }
            case "depositNow" -> depositNow(l, d);
            case "resume" -> {
                // Only a configured miner, one with a chest and origin, can resume, and not while
                // its central is analysing.
                if (!t.contains("chest") || !t.contains("origin")) throw new IllegalArgumentException("iot.error.chest");
                if (t.hasUUID("central")) {
                    var central = DeviceStore.get(p.getServer()).find(t.getUUID("central"));
                    if (central != null && central.machine.getString("job").equals("analyze")) {
                        throw new IllegalArgumentException("iot.error.central_busy");
                    }
                }
                // A sector plan whose central no longer holds a plan falls back to the miner's own
                // plan from its first entry.
                if (t.getBoolean("sectorPlan")
                        && !CountedMiningPlan.get(p.getServer()).exists(t.getUUID("central"))) {
                    t.remove("sectorPlan");
                    t.remove("central"); t.putLong("cursor", 0);
                    t.remove("target");
                }
                t.putString("job", "work"); t.putString("state", "working");
            }
            case "filter" -> {
                String filter = data.getString("filterMode");
                if (!Set.of("off", "yes", "no").contains(filter)) throw new IllegalArgumentException("iot.error.filter");
                ListTag items = validateFilter(data);
                t.putString("filterMode", filter); t.put("filter", items);
            }
            case "configure" -> {
                String name = DeviceNames.clean(data.getString("name"));
                var store = DeviceStore.get(p.getServer());
                if (!store.available(d.owner, name, d.id)) throw new IllegalArgumentException("iot.error.duplicate");
                String mode = data.getString("mode"), filter = data.getString("filterMode");
                if (!Set.of("tunnel", "flatten", "mine").contains(mode) || !Set.of("off", "yes", "no").contains(filter))
                    throw new IllegalArgumentException("iot.error.settings");
                BlockPos a = BlockPos.of(data.getLong("a")), b = BlockPos.of(data.getLong("b")),
                        chest = BlockPos.of(data.getLong("chest"));
                int y = data.getInt("layer"), length = data.getInt("length");
                // Layers below Y -59 are refused, matching the floor that traversable and
                // workBlock enforce.
                if (y < -59 || mode.equals("mine") && Math.min(a.getY(), b.getY()) < -59
                        || mode.equals("tunnel") && d.position.getY() < -59) throw new IllegalArgumentException("iot.error.bedrock_layer");
                int direction = data.contains("direction") ? data.getInt("direction")
                        : l.getBlockState(d.position).getValue(MinerBlock.FACING).get3DDataValue();
                // Data values 2 to 5 are the four horizontal directions; both checks must pass.
                if (!Direction.from3DDataValue(direction).getAxis().isHorizontal() || direction < 2 || direction > 5)
                    throw new IllegalArgumentException("iot.error.settings");
                if (!data.contains("chest")) throw new IllegalArgumentException("iot.error.chest");
                for (BlockPos q : List.of(a, b, chest)) validatePosition(l, q);
                // Flatten clears up to layer+10, so that whole range must lie within build height.
                if (mode.equals("flatten") && (y < l.getMinBuildHeight() || y + 10 >= l.getMaxBuildHeight()))
                    throw new IllegalArgumentException("iot.error.build_height");
                if (length < 1 || length > 30_000_000) throw new IllegalArgumentException("iot.error.tunnel_length");
                // The chest's chunk is loaded first so InventoryAccess can inspect the block.
                l.getChunkAt(chest);
                if (!InventoryAccess.available(l, chest)) throw new IllegalArgumentException("iot.error.chest");
                ListTag filterItems = validateFilter(data);
                // Configuring detaches the miner from any central plan and starts its own plan at
                // cursor 0 from the current position, idle until resumed.
                t.remove("sectorPlan"); t.remove("central"); t.remove("plannedWork");
                d.name = name; t.putString("mode", mode); t.putString("filterMode", filter);
                t.put("filter", filterItems); t.putLong("a", a.asLong());
                t.putLong("b", b.asLong()); t.putLong("chest", chest.asLong());
                t.putInt("layer", y); t.putInt("length", length);
                t.putLong("origin", d.position.asLong()); t.putInt("direction", direction);
                t.putBoolean("completionNotified", false);
                t.putLong("cursor", 0); t.remove("target"); t.putString("job", "");
                t.putString("state", "idle");
            }
            default -> throw new IllegalArgumentException("iot.error.settings");
        }
        PATHS.remove(d.id); GOALS.remove(d.id);
        DeviceStore.get(p.getServer()).setDirty();
    }
}
