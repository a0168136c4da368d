/*
 * Runs the drone-type devices (drone, rescuer, body_guard, sentinel) as live entities on the
 * server. activate swaps a placed cabinet block for a DroneEntity that shares the device's UUID,
 * and park swaps it back. Each server tick, tick holds a chunk ticket around every active device,
 * steps it by type, then copies the entity's position back into its DeviceRecord. A plain drone
 * follows remote camera input through a fake player, a body guard orbits and shoots for its owner,
 * and a rescuer plans block routes and may dig through obstacles; sentinels are handed to
 * SentinelRuntime. Lasting state lives in device.machine tags such as entityActive, job, state,
 * home and rescueTarget, while routes, inputs and caches sit in static maps keyed by device id
 * that destroyReferences and clear drop.
 */
package dev.peltatec.mobilenetworksiot.drone;

import com.mojang.authlib.GameProfile;
import com.nathan.mobilenetworks.MobileNetworkData;
import com.nathan.mobilenetworks.ModNetwork;
import com.nathan.mobilenetworks.SignalTier;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.automation.SentinelRuntime;
import dev.peltatec.mobilenetworksiot.device.DeviceChunkLoader;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.integration.EntityProtection;
import dev.peltatec.mobilenetworksiot.integration.MachineDrops;
import dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.network.CameraSessions;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Has only static members, so one set of maps is shared by every device on the server; nothing
 * here holds per-instance state.
 */
@DiagnosticsInstrumented
public final class DroneRuntime {
    /**
     * Latest flight input per drone from input(); fly() ignores and removes it once it is more
     * than 5 overworld ticks old.
     */
    private static final Map<UUID, Flight> inputs = new HashMap<>();
    /**
     * One FakePlayer per drone, created on the first flight step and reused so vanilla player
     * flight physics can be borrowed each tick.
     */
    private static final Map<UUID, FakePlayer> pilots = new HashMap<>();
    /**
     * Block-by-block guard route from followFlying, consumed from the front as each node is
     * reached.
     */
    private static final Map<UUID, ArrayDeque<BlockPos>> routes = new HashMap<>();
    /**
     * Rescuer waypoints; when the id is also in rescueDigging, the route was planned through
     * breakable blocks, so blockers met on it are mined instead of forcing a replan.
     */
    private static final Map<UUID, ArrayDeque<Vec3>> rescueRoutes = new HashMap<>();
    private static final Set<UUID> rescueDigging = new HashSet<>();
    /**
     * Target block each route was planned for, shared by the guard and rescue logic; a different
     * target makes both discard their route.
     */
    private static final Map<UUID, BlockPos> goals = new HashMap<>();
    /**
     * Chunk ticket type keyed by device UUID and ordered by its string form; 40 is the lifetime
     * argument of TicketType.create.
     */
    private static final TicketType<UUID> TICKET = TicketType.create("iot_drone", Comparator.comparing(UUID::toString), 40);
    /**
     * Chunk currently ticketed for each device, kept so the old ticket can be released when the
     * device moves to another chunk.
     */
    private static final Map<UUID, ChunkPos> tickets = new HashMap<>();
    /**
     * Cached firing position per body guard, reused for up to 10 ticks while enemy, owner block
     * and target block stay the same.
     */
    private static final Map<UUID, GuardGoal> guardGoals = new HashMap<>();
    /**
     * Cached follow spot per body guard, reused for up to 20 ticks while the owner stays on the
     * same block and the spot stays free.
     */
    private static final Map<UUID, FollowGoal> followGoals = new HashMap<>();

    public DroneRuntime() {
    }

    /**
     * Selects the four device types this class manages; tick, collect and disconnect skip every
     * other type.
     */
    public static boolean type(String type) {
        return Set.of("drone", "rescuer", "body_guard", "sentinel").contains(type);
    }

    /**
     * Returns the existing entity if one is loaded, otherwise spawns a new one when the device is
     * already flagged active or when the block entity at its position is a cabinet linked to this
     * device id. If the flag is set but the chunk's entities are not loaded yet, it returns null
     * instead of spawning, because the saved entity may still load and a fresh spawn would
     * duplicate the UUID. Any failure returns null and leaves the cabinet in place.
     */
    public static DroneEntity activate(ServerLevel level, DeviceRecord device) {
        if (level.getEntity(device.id) instanceof DroneEntity drone) {
            return drone;
        } else if (device.machine.getBoolean("entityActive") && !level.areEntitiesLoaded(new ChunkPos(device.position).toLong())) {
            return null;
        } else if (device.machine.getBoolean("entityActive") || level.getBlockEntity(device.position) instanceof MinerBlockEntity miner && device.id.equals(miner.deviceId)) {
            var drone = IoTAddon.DRONE_ENTITY.get().create(level);
            if (drone == null) {
                return null;
            } else {
                // The entity UUID equals the device id, which is how every later
                // level.getEntity(device.id) finds it.
                drone.setUUID(device.id);
                drone.kind(device.type);
                // Saved flightX/Y/Z restore the exact position after a reload; without them the
                // drone appears at the bottom centre of its cabinet block.
                drone.moveTo(
                        device.machine.contains("flightX") ? device.machine.getDouble("flightX") : device.position.getX() + .5D,
                        device.machine.contains("flightY") ? device.machine.getDouble("flightY") : device.position.getY(),
                        device.machine.contains("flightZ") ? device.machine.getDouble("flightZ") : device.position.getZ() + .5D,
                        device.yaw,
                        device.pitch);
                // The cabinet is only removed after the entity is accepted, so a rejected spawn
                // leaves the block and its link intact.
                if (!level.addFreshEntity(drone)) {
                    return null;
                } else {
                    // Only the first spawn from a cabinet replaces the block, using the fluid
                    // state's legacy block so a waterlogged cabinet leaves its water behind;
                    // respawns of an already active device skip this.
                    if (!device.machine.getBoolean("entityActive")) {
                        try (var ignored = MinerRuntime.moveScope(device.id)) {
                            level.setBlock(
                                    device.position,
                                    level.getFluidState(device.position).createLegacyBlock(), Block.UPDATE_ALL);
                        }
                    }
                    // Persisted flag: later ticks and restarts spawn from the saved flight
                    // coordinates rather than looking for the cabinet.
                    device.machine.putBoolean("entityActive", true);
                    DeviceStore.get(level.getServer()).setDirty();
                    return drone;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Only the owner may command a device; sentinels are handed entirely to SentinelRuntime. Other
     * devices dispatch on the "command" string, with failures reported as IllegalArgumentException
     * carrying a message key. Branches that fall through reach the final setDirty; collect and an
     * already running rescue return before it.
     */
    public static void command(ServerPlayer player, DeviceRecord device, CompoundTag data, boolean physical) {
        if (!device.owner.equals(player.getUUID())) {
            throw new IllegalArgumentException("iot.error.owner");
        } else {
            var level = IoTNetwork.level(player, device);
            if (device.type.equals("sentinel")) {
                SentinelRuntime.command(player, device, data, physical);
                return;
            }
            switch (data.getString("command")) {
                // Remote control is for plain drones only and needs the player's phone online plus
                // a connected signal from the player to the drone's position on the inherited
                // network; the entity must exist before the camera session opens.
                case "control" -> {
                    if (!device.type.equals("drone") || !MobileNetworkBridge.phoneOnline(player) || !MobileNetworkBridge.signal(
                            player, level, device.position, MobileNetworkBridge.inheritedNetwork(player)).connected()) {
                        throw new IllegalArgumentException("iot.error.signal");
                    } else if (activate(level, device) == null) {
                        throw new IllegalArgumentException("iot.error.unloaded");
                    } else {
                        CameraSessions.open(player, device, data.getInt("viewDistance"));
                    }
                }
                // Clears the job and any held flight input, then attempts to park; park quietly
                // does nothing when the drone carries a passenger or its cabinet spot is occupied.
                case "stop" -> {
                    device.machine.putString("job", "");
                    inputs.remove(device.id);
                    park(level, device);
                }
                // A resumed body guard goes back to its "guard" job; the other types resume with
                // an empty job.
                case "resume" -> {
                    if (activate(level, device) == null) {
                        throw new IllegalArgumentException("iot.error.unloaded");
                    }
                    device.machine.putString("job", device.type.equals("body_guard") ? "guard" : "");
                }
                // Home is the device's current block, which tick keeps in step with a flying
                // drone, so setting it mid-flight records the drone's present position.
                case "setHome" -> {
                    if (!physical) {
                        throw new IllegalArgumentException("iot.error.screwdriver");
                    }
                    device.machine.putLong("home", device.position.asLong());
                }
                // Returns before the shared setDirty; collect removes the device record itself.
                case "collect" -> {
                    collect(player, device, physical);
                    return;
                }
                // Needs a rescuer, the player in the same dimension as the device, and emergency
                // access. A request while a mission is already running is ignored. The target is
                // the player's block, and a player already riding goes straight to returnHome.
                // Clearing routes, goals and counters forces a fresh plan on the next action.
                case "rescue" -> {
                    if (!device.type.equals("rescuer") || player.serverLevel() != level || !emergency(player)) {
                        throw new IllegalArgumentException("iot.error.signal");
                    }
                    var drone = activate(level, device);
                    if (drone == null) {
                        throw new IllegalArgumentException("iot.error.unloaded");
                    } else if (rescueMission(device)) {
                        return;
                    }
                    device.machine.putLong("rescueTarget", player.blockPosition().asLong());
                    device.machine.putString("job", drone.hasPassenger(player) ? "returnHome" : "rescue");
                    device.machine.putString("state", "rescuing");
                    routes.remove(device.id);
                    rescueRoutes.remove(device.id);
                    goals.remove(device.id);
                    device.machine.remove("routeRetry");
                    device.machine.remove("rescueStalled");
                    device.machine.remove("rescueReportedDone");
                }
                default -> throw new IllegalArgumentException("iot.error.settings");
            }
            DeviceStore.get(player.getServer()).setDirty();
        }
    }

    /**
     * True while a rescuer is in any of the three mission phases; tick uses this to keep a rescue
     * running even when the device is disabled.
     */
    public static boolean rescueMission(DeviceRecord device) {
        return device.type.equals("rescuer") && Set.of("rescue", "waiting_rider", "returnHome").contains(device.machine.getString("job"));
    }

    /**
     * Checks in order: managed type, owner, physical access with configure rights, no passenger,
     * MinerRuntime permission, and, when parked as a block, a BreakEvent that nobody cancels. It
     * then removes the entity or block, drops transient state and the record, and hands the player
     * the device item plus a copy of each stored stack.
     */
    public static void collect(ServerPlayer player, DeviceRecord device, boolean physical) {
        if (!type(device.type)) {
            throw new IllegalArgumentException("iot.error.settings");
        } else {
            var level = IoTNetwork.level(player, device);
            if (!device.owner.equals(player.getUUID())) {
                throw new IllegalArgumentException("iot.error.owner");
            } else if (!physical || !IoTNetwork.canConfigure(player, device, level)) {
                throw new IllegalArgumentException("iot.error.screwdriver");
            } else {
                var drone = level.getEntity(device.id);
                if (drone != null && drone.isVehicle()) {
                    throw new IllegalArgumentException("iot.error.drone_occupied");
                } else if (!MinerRuntime.allowed(level, device, device.position)) {
                    throw new IllegalArgumentException("iot.error.protected");
                } else if (drone == null && NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, device.position,
                        level.getBlockState(device.position), player)).isCanceled()) {
                    throw new IllegalArgumentException("iot.error.protected");
                }
                // Fetched before anything is removed; its stacks are copied out after the record
                // is gone.
                var inventory = MinerRuntime.inventory(level, device);
                var item = new ItemStack(device.type.equals("rescuer") ? IoTAddon.RESCUER_ITEM.get()
                        : device.type.equals("body_guard") ? IoTAddon.BODY_GUARD_ITEM.get()
                        : device.type.equals("sentinel") ? IoTAddon.SENTINEL_ITEM.get() : IoTAddon.DRONE_ITEM.get());
                CameraSessions.close(player, "");
                MovingLight.remove(level, device);
                if (drone != null) {
                    drone.discard();
                } else {
                    try (var travel = MinerRuntime.moveScope(device.id)) {
                        level.removeBlock(device.position, false);
                    }
                }
                destroyReferences(level, device.id);
                DeviceStore.get(player.getServer()).remove(device.id);
                // addItem shrinks the stack by whatever fit, so any remainder is dropped at the
                // player.
                player.addItem(item);
                if (!item.isEmpty()) {
                    player.drop(item, false);
                }
                for (var index = 0; index < inventory.getContainerSize(); index++) {
                    var stack = inventory.getItem(index).copy();
                    if (stack.isEmpty()) {
                        continue;
                    }
                    player.addItem(stack);
                    if (!stack.isEmpty()) {
                        player.drop(stack, false);
                    }
                }
                player.containerMenu.broadcastChanges();
            }
        }
    }

    /**
     * Requires a phone, plus one of: phone online, an emergency service, or a selected signal
     * whose tier is EMERGENCY_ONLY.
     */
    public static boolean emergency(ServerPlayer player) {
        var data = MobileNetworkData.get(player.serverLevel());
        return ModNetwork.hasPhone(player) && (MobileNetworkBridge.phoneOnline(player)
                || data.hasEmergencyService(player)
                || data.selectedSignal(player).filter(result -> result.tier() == SignalTier.EMERGENCY_ONLY).isPresent());
    }

    /**
     * Parks only when the entity exists, carries no passenger, and the device's block is air; a
     * light block is also accepted for plain drones. The cabinet is placed first and a place event
     * fired with the device actor. If the event is cancelled the snapshot restores the old block
     * and the drone keeps flying; otherwise the block entity is linked, the active flag cleared
     * and the entity discarded.
     */
    public static void park(ServerLevel level, DeviceRecord device) {
        if (level.getEntity(device.id) instanceof DroneEntity drone
                && !drone.isVehicle() && (level.getBlockState(device.position).isAir()
                || device.type.equals("drone") && level.getBlockState(device.position).is(Blocks.LIGHT))) {
            if (!MinerRuntime.allowed(level, device, device.position)) {
                return;
            }
            MovingLight.remove(level, device);
            var cabinet = device.type.equals("rescuer") ? IoTAddon.RESCUER.get()
                    : device.type.equals("sentinel") ? IoTAddon.SENTINEL.get()
                    : device.type.equals("body_guard") ? IoTAddon.BODY_GUARD.get() : IoTAddon.DRONE.get();
            // Taken before setBlock so a cancelled place event can put the previous block back.
            var snapshot = BlockSnapshot.create(level.dimension(), level, device.position);
            try (var travel = MinerRuntime.moveScope(device.id)) {
                level.setBlock(device.position, cabinet.defaultBlockState(), Block.UPDATE_ALL);
                if (EventHooks.onBlockPlace(MinerRuntime.actor(level, device), snapshot, Direction.UP)) {
                    snapshot.restore();
                    return;
                } else if (level.getBlockEntity(device.position) instanceof MinerBlockEntity miner) {
                    miner.deviceId = device.id;
                    miner.setChanged();
                    device.machine.remove("entityActive");
                    drone.discard();
                    destroyReferences(level, device.id);
                    DeviceStore.get(level.getServer()).setDirty();
                }
            }
        }
    }

    /**
     * Releases the chunk ticket and removes this id from the per-device maps it names; the
     * persistent machine tags are left alone.
     */
    public static void destroyReferences(ServerLevel level, UUID id) {
        var ticket = tickets.remove(id);
        if (ticket != null) {
            // Removal must name the same type, chunk, distance 2 and UUID as the addRegionTicket
            // call in tick to match that ticket.
            level.getChunkSource().removeRegionTicket(TICKET, ticket, 2, id, true);
        }
        inputs.remove(id);
        pilots.remove(id);
        routes.remove(id);
        rescueRoutes.remove(id);
        rescueDigging.remove(id);
        goals.remove(id);
        guardGoals.remove(id);
    }

    /**
     * When an owner disconnects, each of their drone-type devices loses its moving light and
     * transient state; devices in a dimension the server does not have are skipped.
     */
    public static void disconnect(MinecraftServer server, UUID owner) {
        for (var device : DeviceStore.get(server).owned(owner)) {
            if (!type(device.type)) {
                continue;
            }
            var level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(device.dimension)));
            if (level != null) {
                MovingLight.remove(level, device);
                destroyReferences(level, device.id);
            }
        }
        DeviceStore.get(server).setDirty();
    }

    /**
     * Ignored unless the device exists, is a plain drone, is owned by the sender and has an active
     * camera session. A single non-finite float discards the whole packet. Forward and sideways
     * are clamped to [-1, 1], vertical to -1..1 and pitch to ±90, while yaw is kept as sent. The
     * overworld game time stamp lets fly() detect stale input.
     */
    public static void input(ServerPlayer player, UUID id, CompoundTag data) {
        var device = DeviceStore.get(player.getServer()).find(id);
        if (device == null || !device.type.equals("drone") || !device.owner.equals(player.getUUID()) || !CameraSessions.isViewing(id)) {
            return;
        }
        var yaw = data.getFloat("yaw");
        var pitch = data.getFloat("pitch");
        var forward = data.getFloat("forward");
        var sideways = data.getFloat("sideways");
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch) || !Float.isFinite(forward) || !Float.isFinite(sideways)) {
            return;
        }
        inputs.put(id, new Flight(
                Math.clamp(forward, -1F, 1F),
                Math.clamp(sideways, -1F, 1F),
                Math.clamp(data.getInt("vertical"), -1, 1),
                data.getBoolean("sprint"),
                yaw,
                Math.clamp(pitch, -90F, 90F),
                player.getServer().overworld().getGameTime()));
    }

    /**
     * For each spawned device of a managed type that DeviceChunkLoader says is operating, keeps a
     * radius-2 ticket on its chunk, makes sure the entity exists, and steps it when eligible.
     * Ineligible devices lose their ticket instead.
     */
    public static void tick(MinecraftServer server) {
        var store = DeviceStore.get(server);
        for (var device : store.all()) {
            if (!type(device.type) || !device.machine.getBoolean("entityActive") || !DeviceChunkLoader.operating(server, device)) {
                continue;
            }
            var level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(device.dimension)));
            if (level == null) {
                continue;
            }
            var chunk = new ChunkPos(device.position);
            // put returns the previously ticketed chunk; the old ticket is released only when the
            // device has crossed into a different chunk, and the current one is added again every
            // tick.
            var previous = tickets.put(device.id, chunk);
            if (previous != null && !previous.equals(chunk)) {
                level.getChunkSource().removeRegionTicket(TICKET, previous, 2, device.id, true);
            }
            level.getChunkSource().addRegionTicket(TICKET, chunk, 2, device.id, true);
            var drone = activate(level, device);
            if (drone == null) {
                continue;
            }
            var owner = server.getPlayerList().getPlayer(device.owner);
            var autonomousRescue = rescueMission(device) && device.machine.contains("rescueTarget");
            // An autonomous rescue always runs. Otherwise the device must be enabled, the owner
            // must be online unless it is a sentinel, alive if online, and in this level unless
            // the device is a drone or sentinel. Example: a body guard in the overworld whose
            // owner is in the Nether fails the last test, so it takes the else branch and loses
            // its ticket.
            if ((device.enabled || autonomousRescue)
                    && (autonomousRescue || (device.type.equals("sentinel") || owner != null)
                    && (owner == null || owner.isAlive())
                    && (owner == null || owner.serverLevel() == level || device.type.equals("drone") || device.type.equals("sentinel")))) {
                if (device.type.equals("sentinel")) {
                    SentinelRuntime.step(level, device, drone);
                } else if (device.type.equals("drone")) {
                    fly(level, device, drone, owner);
                } else if (device.type.equals("body_guard") && device.machine.getString("job").equals("guard")) {
                    guardStep(level, device, drone, owner);
                } else if (device.type.equals("rescuer")) {
                    rescueStep(level, device, drone, owner);
                }
                // Syncing the record from the entity keeps park, describeRescue and a later
                // activate working from the drone's current spot.
                device.position = drone.blockPosition();
                device.yaw = drone.getYRot();
                device.pitch = drone.getXRot();
                device.machine.putDouble("flightX", drone.getX());
                device.machine.putDouble("flightY", drone.getY());
                device.machine.putDouble("flightZ", drone.getZ());
                if (device.type.equals("drone")) {
                    MovingLight.update(level, device);
                }
                // Sends rescue status every 20 ticks while a mission runs, plus one last report on
                // the tick it ends (the rescuer is not stepped after); rescueReportedDone suppresses
                // further reports.
                if (device.type.equals("rescuer") && owner != null && device.machine.contains("rescueTarget")
                        && (rescueMission(device) ? level.getGameTime() % 20L == 0L
                        : !device.machine.getBoolean("rescueReportedDone"))) {
                    // The report always goes to the owner, who must be online; with the owner
                    // offline no report is sent and rescueReportedDone stays unset.
                    var message = IoTNetwork.message("rescueStatus");
                    message.putUUID("id", device.id);
                    describeRescue(level, device, message);
                    IoTNetwork.send(owner, message);
                    if (!rescueMission(device)) {
                        device.machine.putBoolean("rescueReportedDone", true);
                    }
                }
                // Marked dirty on every stepped tick because the position and flight tags were
                // just rewritten.
                store.setDirty();
            } else {
                // Dropping the tickets entry lets the next eligible tick add a fresh ticket; the
                // entity itself is left where it is.
                level.getChunkSource().removeRegionTicket(TICKET, chunk, 2, device.id, true);
                tickets.remove(device.id);
                if (device.type.equals("drone")) {
                    MovingLight.remove(level, device);
                }
            }
        }
    }

    /**
     * Does nothing without a rescue target. Position comes from the live entity when the level and
     * entity are available, otherwise from the saved flight coordinates or the block centre. The
     * destination is home when the job is returnHome or blank, and the raw target block otherwise;
     * distance is measured to that block's bottom centre.
     */
    public static void describeRescue(ServerLevel level, DeviceRecord device, CompoundTag message) {
        if (!device.machine.contains("rescueTarget")) {
            return;
        }
        var data = new CompoundTag();
        data.putLong("target", device.machine.getLong("rescueTarget"));
        var drone = level == null ? null : level.getEntity(device.id);
        var position = drone == null ? new Vec3(
                device.machine.contains("flightX") ? device.machine.getDouble("flightX") : device.position.getX() + .5D,
                device.machine.contains("flightY") ? device.machine.getDouble("flightY") : device.position.getY(),
                device.machine.contains("flightZ") ? device.machine.getDouble("flightZ") : device.position.getZ() + .5D)
                : drone.position();
        data.putDouble("x", position.x);
        data.putDouble("y", position.y);
        data.putDouble("z", position.z);
        var destination = BlockPos.of(device.machine.getString("job").equals("returnHome")
                || device.machine.getString("job").isBlank()
                ? device.machine.getLong("home") : data.getLong("target"));
        data.putLong("destination", destination.asLong());
        data.putDouble("distance", position.distanceTo(Vec3.atBottomCenterOf(destination)));
        data.putString("job", device.machine.getString("job"));
        data.putString("state", device.machine.getString("state"));
        message.put("rescue", data);
    }

    /**
     * tick only reaches this for a drone whose owner is online, so owner is non-null. The drone
     * halts and its input is dropped when there is no input, the input is more than 5 ticks old,
     * the camera is closed, the phone is offline or the signal to the drone's block is lost.
     * Letting go of the controls therefore stops it within 5 ticks.
     */
    private static void fly(ServerLevel level, DeviceRecord device, DroneEntity drone, ServerPlayer owner) {
        var input = inputs.get(device.id);
        if (input == null || owner.getServer().overworld().getGameTime() - input.time > 5
                || !CameraSessions.isViewing(device.id) || !MobileNetworkBridge.phoneOnline(owner)
                || !MobileNetworkBridge.signal(owner, level, device.position, MobileNetworkBridge.inheritedNetwork(owner)).connected()) {
            drone.setDeltaMovement(Vec3.ZERO);
            inputs.remove(device.id);
            return;
        }
        creativeFlightStep(level, device, drone, input.forward, input.sideways, input.vertical, input.sprint, input.yaw, input.pitch);
    }

    /**
     * Runs vanilla creative-flight movement on a fake player with a 1×1 hitbox at the drone's
     * position, then copies the resulting position, velocity and rotation to the drone. Vertical
     * input adds vertical × 0.05 × 3 to the current y velocity, so holding up (1) adds 0.15 blocks
     * per tick. If the pilot ends outside the world border or build height, the drone stays put
     * and stops.
     */
    public static void creativeFlightStep(ServerLevel level, DeviceRecord device, DroneEntity drone, float forward,
                                          float sideways, int vertical, boolean sprint, float yaw, float pitch) {
        // The profile uses the device id, so each drone gets its own reused fake player.
        var pilot = pilots.computeIfAbsent(device.id, id -> new FakePlayer(level, new GameProfile(id, "IoTDrone")) {
            @Override
            public EntityDimensions getDefaultDimensions(Pose pose) {
                return EntityDimensions.fixed(1, 1);
            }
        });
        // Needed for the 1×1 dimension override to replace the player's default hitbox before it
        // moves.
        pilot.refreshDimensions();
        pilot.setPos(drone.position());
        pilot.setYRot(yaw);
        pilot.setXRot(pitch);
        pilot.setOnGround(false);
        pilot.getAbilities().flying = true;
        pilot.getAbilities().setFlyingSpeed(.05F);
        pilot.setSprinting(sprint);
        pilot.setSwimming(false);
        // Starting from the drone's own velocity carries momentum and drag across ticks.
        pilot.setDeltaMovement(drone.getDeltaMovement().add(0D, vertical * .05F * 3D, 0D));
        // Travel input uses player conventions: x is strafe and z is forward, each scaled by 0.98.
        pilot.travel(new Vec3(sideways * .98F, 0D, forward * .98F));
        if (level.getWorldBorder().isWithinBounds(pilot.blockPosition()) && !level.isOutsideBuildHeight(pilot.blockPosition())) {
            drone.setPos(pilot.position());
            drone.setDeltaMovement(pilot.getDeltaMovement());
            drone.setYRot(yaw);
            drone.setXRot(pitch);
        } else {
            drone.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * The base follow point circles 4 blocks above the owner at radius 1, advancing 0.05 rad per
     * tick, so a full turn takes about 126 ticks. The method then resolves a free follow spot
     * (cached, orbit or ring search), teleports when far or overlapping the owner, picks an enemy,
     * picks a firing spot if the current one lacks a shot, moves, and finally shoots.
     */
    public static void guardStep(ServerLevel level, DeviceRecord device, DroneEntity drone, ServerPlayer owner) {
        var time = level.getGameTime();
        var angle = time * 0.05D;
        var destination = owner.position().add(Math.cos(angle), 4, Math.sin(angle));
        var cachedFollow = followGoals.get(device.id);
        // The cached spot stays usable only while the owner is on the same block, it has not
        // expired, and it is still free.
        var reuseFollow = cachedFollow != null && cachedFollow.owner.equals(owner.blockPosition())
                && cachedFollow.until > time && freeGuardSpot(level, drone, owner, cachedFollow.point);
        if (!freeGuardSpot(level, drone, owner, destination) && reuseFollow) {
            destination = cachedFollow.point;
        }
        if (!reuseFollow && !freeGuardSpot(level, drone, owner, destination)) {
            // Orbit spot is blocked: pick the free ring point closest to a spot behind the owner.
            Vec3 best = null;
            var bestScore = Double.MAX_VALUE;
            // Heights are tried in the listed order, each with radii 3, 2 and 4 and 16 sectors
            // 22.5° apart starting at the owner's yaw minus 90°. The score is the squared distance
            // to a point 3 blocks behind the owner and 2.5 up; the strict < keeps the earliest
            // candidate on ties. If nothing is free, the blocked orbit point is kept and
            // followFlying declines to move there.
            for (var height : new double[] { 2.5D, 3.5D, 1.1D, 0.1D, 4.5D }) {
                for (var radius : new int[] { 3, 2, 4 }) {
                    for (var sector = 0; sector < 16; sector++) {
                        var ringAngle = Math.toRadians(owner.getYRot() - 90) + sector * Math.PI / 8D;
                        var candidate = owner.position().add(Math.cos(ringAngle) * radius, height, Math.sin(ringAngle) * radius);
                        var bodyPoint = owner.position().subtract(owner.getLookAngle().multiply(1, 0, 1).scale(3)).add(0, 2.5D, 0);
                        var score = candidate.distanceToSqr(bodyPoint);
                        if (score < bestScore && freeGuardSpot(level, drone, owner, candidate)) {
                            best = candidate;
                            bestScore = score;
                        }
                    }
                }
            }
            if (best != null) {
                destination = best;
            }
        }
        // A fresh follow spot is cached for 20 ticks, even when it is the blocked orbit point.
        if (!reuseFollow) {
            followGoals.put(device.id, new FollowGoal(owner.blockPosition(), destination, time + 20L));
        }
        // More than 10 blocks away (100 squared) or overlapping the owner's box inflated by 0.1
        // triggers a teleport, but only to a free spot; routes and goals are dropped because the
        // drone jumped.
        if (drone.distanceToSqr(owner) > 100D
                || drone.getBoundingBox().intersects(owner.getBoundingBox().inflate(0.1D))) {
            if (freeGuardSpot(level, drone, owner, destination)) {
                drone.setPos(destination);
                routes.remove(device.id);
                goals.remove(device.id);
            }
        }
        // Hostiles (as EntityProtection counts them) within 24 blocks (576 squared) that target the
        // owner, or that hurt or were hurt by the owner within the last 200 ticks. The closest to
        // the owner is chosen.
        var target = level.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(24D), enemy ->
                        EntityProtection.hostile(level, device, enemy) && enemy.distanceToSqr(owner) <= 576D
                                && (enemy instanceof Mob mob && mob.getTarget() == owner
                                || owner.getLastHurtByMob() == enemy && owner.tickCount - owner.getLastHurtByMobTimestamp() < 200
                                || enemy.getLastHurtByMob() == owner && enemy.tickCount - enemy.getLastHurtByMobTimestamp() < 200))
                .stream().min(Comparator.comparingDouble(owner::distanceToSqr)).orElse(null);
        var attackPoint = destination;
        // With no enemy, or a clear shot from where it is, the guard needs no firing position and
        // simply follows.
        if (target == null || guardCanShoot(level, drone, target, drone.position())) {
            guardGoals.remove(device.id);
        } else {
            var cached = guardGoals.get(device.id);
            // Recomputed when the enemy changes, the owner or enemy moves to another block, 10
            // ticks pass, or the cached spot stops being free.
            if (cached == null || !cached.enemy.equals(target.getUUID()) || !cached.owner.equals(owner.blockPosition())
                    || !cached.target.equals(target.blockPosition()) || time >= cached.until
                    || !freeGuardSpot(level, drone, owner, cached.destination)) {
                Vec3 chosen = null;
                var chosenScore = Double.MAX_VALUE;
                // Searches heights 4, 2, 6, 0, 1 and radii 1 to 8 on sectors offset by the orbit
                // angle. The score is the squared distance from the drone plus 0.2 × the squared
                // distance from the follow point, favouring a short hop that stays near formation.
                // A spot must be free and have line of sight; if none qualifies, the follow point
                // is cached instead.
                for (var height : new int[] { 4, 2, 6, 0, 1 }) {
                    for (var radius : new int[] { 1, 3, 5, 7, 8 }) {
                        for (var sector = 0; sector < 16; sector++) {
                            var sectorAngle = angle + sector * Math.PI / 8D;
                            var candidate = owner.position().add(Math.cos(sectorAngle) * radius, height, Math.sin(sectorAngle) * radius);
                            var score = candidate.distanceToSqr(drone.position()) + candidate.distanceToSqr(destination) * .2D;
                            if (score < chosenScore && freeGuardSpot(level, drone, owner, candidate)
                                    && guardCanShoot(level, drone, target, candidate)) {
                                chosen = candidate;
                                chosenScore = score;
                            }
                        }
                    }
                }
                cached = new GuardGoal(target.getUUID(), owner.blockPosition(), target.blockPosition(),
                        chosen == null ? destination : chosen, time + 10L);
                guardGoals.put(device.id, cached);
            }
            attackPoint = cached.destination;
        }
        followFlying(level, device, drone, attackPoint, owner);
        device.machine.putString("state", "guarding");
        // Fires every 4 ticks for 3 damage, only with line of sight and when EntityProtection
        // allows the attack (a hostile target, the device's actor allowed there).
        if (target != null && level.getGameTime() % 4L == 0L
                && guardCanShoot(level, drone, target, drone.position())) {
            // A refused attack ends the step with no particles or sound; state has already been
            // set to guarding.
            if (!EntityProtection.attack(level, device, target, 3F)) {
                return;
            }
            // Crit particles are placed at each whole block along the line from half a block above
            // the drone to the target's eyes, stopping at 24 blocks.
            var shot = target.getEyePosition().subtract(drone.position().add(0, .5D, 0));
            for (var step = 1; step <= Math.min(24, (int) shot.length()); step++) {
                var point = drone.position().add(0, .5D, 0).add(shot.normalize().scale(step));
                level.sendParticles(ParticleTypes.CRIT, point.x, point.y, point.z, 1, 0, 0, 0, 0);
            }
            level.playSound(null, drone.blockPosition(), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, .35F, 1.7F);
        }
    }

    /**
     * A spot is free when it is within 10 blocks of the owner, the drone's box moved there clears
     * the owner's box inflated by 0.4 horizontally and 0.1 vertically, it lies inside build
     * height, world border and a loaded chunk, it is not in lava, and level.noCollision reports
     * nothing in the way.
     */
    private static boolean freeGuardSpot(ServerLevel level, DroneEntity drone, ServerPlayer owner, Vec3 point) {
        var block = BlockPos.containing(point);
        return point.distanceToSqr(owner.position()) <= 100D
                && !drone.getBoundingBox().move(point.subtract(drone.position()))
                .intersects(owner.getBoundingBox().inflate(0.4D, 0.1D, 0.4D))
                && !level.isOutsideBuildHeight(block)
                && level.getWorldBorder().isWithinBounds(block)
                && level.hasChunkAt(block)
                && !level.getFluidState(block).is(FluidTags.LAVA)
                && level.noCollision(drone, drone.getBoundingBox().move(point.subtract(drone.position())));
    }

    /**
     * Needs the target within 24 blocks of the firing point and a ray from half a block above that
     * point to the target's eyes that hits no collider block; fluids do not block it.
     */
    private static boolean guardCanShoot(ServerLevel level, DroneEntity drone, LivingEntity target, Vec3 from) {
        return target.position().distanceToSqr(from) <= 576D
                && level.clip(new ClipContext(from.add(0, .5D, 0), target.getEyePosition(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, drone)).getType() == HitResult.Type.MISS;
    }

    /**
     * Steps toward the destination by at most speed, and does nothing when already within 1e-6
     * blocks. MoverType.SELF lets collisions cut the step short. Yaw faces the horizontal
     * direction of travel: movement (0, 0, 1) gives 0°, and (-1, 0, 0) gives 90°.
     */
    private static void move(DroneEntity drone, Vec3 destination, double speed) {
        var movement = destination.subtract(drone.position());
        if (movement.lengthSqr() < .000000000001D) {
            return;
        }
        drone.move(MoverType.SELF, movement.normalize().scale(Math.min(speed, movement.length())));
        drone.setYRot((float) Math.toDegrees(Math.atan2(-movement.x, movement.z)));
    }

    /**
     * A new goal block discards the old route. Without a route the drone tries to fly straight
     * there. Flight that moved it, or ending within about 0.32 blocks (0.1 squared), counts as
     * success. Only a stalled drone past its routeRetry time plans an A* route, and planning uses
     * up the tick, so following it starts on the next one.
     */
    private static void followFlying(ServerLevel level, DeviceRecord device, DroneEntity drone, Vec3 destination, ServerPlayer owner) {
        var goal = BlockPos.containing(destination);
        var route = routes.get(device.id);
        if (!goal.equals(goals.get(device.id))) {
            routes.remove(device.id);
            route = null;
            goals.put(device.id, goal);
        }
        if (route == null || route.isEmpty()) {
            var previous = drone.position();
            if (!freeGuardSpot(level, drone, owner, destination)) {
                return;
            }
            moveGuard(drone, destination, owner);
            // 0.001 squared is about 0.03 blocks of movement, below which the direct flight counts
            // as stuck.
            if (previous.distanceToSqr(drone.position()) >= 0.001D || previous.distanceToSqr(destination) < 0.1D) {
                return;
            } else if (level.getGameTime() < device.machine.getLong("routeRetry")) {
                return;
            }
            // Direct flight got stuck: plan a block route that stays near the owner.
            var open = new PriorityQueue<Node>(Comparator.comparingInt(Node::score)
                    .thenComparingInt(node -> node.pos.distManhattan(goal)));
            var costs = new HashMap<BlockPos, Integer>();
            var previous_route = new HashMap<BlockPos, BlockPos>();
            var start = drone.blockPosition();
            var best = start;
            var bestDistance = start.distManhattan(goal);
            open.add(new Node(start, 0, bestDistance));
            costs.put(start, 0);
            for (var visited = 0; !open.isEmpty() && visited < 8192; visited++) {
                var current = open.poll();
                // Queue entries whose cost no longer matches the best known cost are stale
                // duplicates left by later improvements and are skipped.
                if (current.cost != costs.get(current.pos)) {
                    continue;
                }
                var remaining = current.pos.distManhattan(goal);
                // Tracking the closest cell reached lets an unreachable goal still yield a partial
                // route toward it.
                if (remaining < bestDistance) {
                    bestDistance = remaining;
                    best = current.pos;
                }
                if (remaining == 0) {
                    break;
                }
                for (var side : Direction.values()) {
                    var next = current.pos.relative(side);
                    if (Vec3.atBottomCenterOf(next).distanceToSqr(owner.position()) > 100D
                            || !MinerRuntime.walkable(level, device, next)
                            || !freeGuardSpot(level, drone, owner, Vec3.atBottomCenterOf(next))) {
                        continue;
                    }
                    var nextCost = current.cost + 1;
                    if (nextCost < costs.getOrDefault(next, Integer.MAX_VALUE)) {
                        costs.put(next, nextCost);
                        previous_route.put(next, current.pos);
                        open.add(new Node(next, nextCost, nextCost + next.distManhattan(goal)));
                    }
                }
            }
            var result = new ArrayDeque<BlockPos>();
            // Walks predecessors back from the best cell; when the best cell is the start the
            // route stays empty.
            for (var step = best; !step.equals(start); step = previous_route.get(step)) {
                result.addFirst(step);
            }
            // When the drone is off its block centre, the start centre is queued first so it
            // aligns to the grid before stepping.
            if (!result.isEmpty() && drone.position().distanceToSqr(Vec3.atBottomCenterOf(start)) > 1.0E-8D) {
                result.addFirst(start);
            }
            routes.put(device.id, result);
            // An empty plan delays the next attempt by 20 ticks; until then the drone keeps trying
            // direct flight.
            if (result.isEmpty()) {
                device.machine.putLong("routeRetry", level.getGameTime() + 20L);
            }
            return;
        }
        // The route is dropped when its next node has drifted over 10 blocks from the owner or is
        // now obstructed; the node's box is shrunk by 0.001 so merely touching neighbours do not
        // count.
        var point = Vec3.atBottomCenterOf(route.peekFirst());
        if (Vec3.atBottomCenterOf(route.peekFirst()).distanceToSqr(owner.position()) > 100D
                || !level.noCollision(drone, new AABB(route.peekFirst()).deflate(.001D))) {
            routes.remove(device.id);
            return;
        }
        var previous = drone.position();
        moveGuard(drone, point, owner);
        // Arrival snaps the drone to the node and pops it. A tick with no movement counts as a
        // stall, and 10 in a row drop the route for a replan with a diagnostic. Any progress
        // resets the count.
        if (drone.position().distanceToSqr(point) < 1.0E-8D) {
            drone.setPos(point);
            route.removeFirst();
            device.machine.putInt("guardStalled", 0);
        } else if (drone.position().distanceToSqr(previous) < 1.0E-8D) {
            var stalled = device.machine.getInt("guardStalled") + 1;
            device.machine.putInt("guardStalled", stalled);
            if (stalled >= 10) {
                routes.remove(device.id);
                device.machine.putInt("guardStalled", 0);
                IoTDiagnostics.failure(level.getServer(), device, "guard movement stalled; replanning route");
            }
        } else {
            device.machine.putInt("guardStalled", 0);
        }
    }

    /**
     * 0.75 blocks per tick when more than 7 blocks (49 squared) from the owner, otherwise 0.35.
     */
    private static double guardSpeed(DroneEntity drone, ServerPlayer owner) {
        return drone.distanceToSqr(owner) > 49D ? .75D : .35D;
    }

    /**
     * Refuses a step that would sweep from outside into the owner's space (box inflated by 0.2
     * horizontally and 0.1 vertically), while a drone already inside may move out. A move that
     * crosses from within 10 blocks of the owner to beyond is undone.
     */
    private static void moveGuard(DroneEntity drone, Vec3 destination, ServerPlayer owner) {
        var previous = drone.position();
        var personalSpace = owner.getBoundingBox().inflate(0.2D, 0.1D, 0.2D);
        var movement = destination.subtract(drone.position());
        var step = movement.normalize().scale(Math.min(guardSpeed(drone, owner), movement.length()));
        if (!drone.getBoundingBox().intersects(personalSpace)
                && drone.getBoundingBox().expandTowards(step).intersects(personalSpace)) {
            return;
        }
        move(drone, destination, guardSpeed(drone, owner));
        if (previous.distanceToSqr(owner.position()) <= 100D && drone.distanceToSqr(owner) > 100D) {
            drone.setPos(previous);
        }
    }

    /**
     * Up to 5 actions per tick while the job stays rescue or returnHome; an action that changes
     * the job ends the loop. At 0.2 blocks per action, that is at most 1 block of travel, or up to
     * 5 broken blocks, per tick.
     */
    public static void rescueStep(ServerLevel level, DeviceRecord device, DroneEntity drone, ServerPlayer owner) {
        for (var action = 0; action < 5
                && Set.of("rescue", "returnHome").contains(device.machine.getString("job")); action++) {
            rescueAction(level, device, drone, owner);
        }
    }

    /**
     * If returnHome finds the owner offline or not riding, it drops to waiting_rider. A missing
     * target is taken from the owner's current block when they are in this level. Rescue aims at
     * the block under the recorded player block, returnHome at home.
     */
    private static void rescueAction(ServerLevel level, DeviceRecord device, DroneEntity drone, ServerPlayer owner) {
        var job = device.machine.getString("job");
        if (!Set.of("rescue", "returnHome").contains(job)) {
            return;
        } else if (job.equals("returnHome") && (owner == null || !drone.hasPassenger(owner))) {
            device.machine.putString("job", "waiting_rider");
            return;
        }
        if (!device.machine.contains("rescueTarget")) {
            if (owner == null || owner.serverLevel() != level) {
                return;
            }
            device.machine.putLong("rescueTarget", owner.blockPosition().asLong());
        }
        var destination = job.equals("rescue")
                ? BlockPos.of(device.machine.getLong("rescueTarget")).below()
                : BlockPos.of(device.machine.getLong("home"));
        var returning = job.equals("returnHome");
        // Home counts as reached within 0.2 blocks; the rescue spot within about 1.41 blocks.
        if (rescueReached(drone.position(), destination, returning)) {
            if (returning) {
                // Arriving home ejects the passengers and clears the job, which ends the mission;
                // arriving at the rescue spot waits for a rider.
                drone.ejectPassengers();
                device.machine.putString("job", "");
            } else {
                device.machine.putString("job", "waiting_rider");
            }
            device.machine.putString("state", returning ? "home" : "waiting_rider");
            rescueRoutes.remove(device.id);
            rescueDigging.remove(device.id);
            return;
        }
        var route = rescueRoutes.get(device.id);
        // Replans when there is no route, it is used up, or the destination changed, but not
        // before routeRetry; an empty plan sets state blocked and retries after 4 ticks.
        if (route == null || route.isEmpty() || !destination.equals(goals.get(device.id))) {
            if (level.getGameTime() < device.machine.getLong("routeRetry")) {
                return;
            }
            // A 3-block-tall box is used whenever it is returning or carrying anyone, leaving room
            // for the rider.
            route = rescuePath(level, device, drone, destination, returning || drone.isVehicle());
            rescueRoutes.put(device.id, route);
            goals.put(device.id, destination);
            if (route.isEmpty()) {
                device.machine.putString("state", "blocked");
                device.machine.putLong("routeRetry", level.getGameTime() + 4L);
                return;
            }
        }
        var waypoint = route.peekFirst();
        // If the next waypoint stopped passing safe(), the route is dropped and the next action
        // replans.
        if (!safe(level, BlockPos.containing(waypoint), returning || drone.isVehicle())) {
            rescueRoutes.remove(device.id);
            return;
        }
        // The union of the boxes at the current position and at the waypoint covers the whole
        // sweep of this step.
        var transition = rescueBox(drone.position(), returning || drone.isVehicle())
                .minmax(rescueBox(waypoint, returning || drone.isVehicle()));
        var obstacles = rescueBlockers(level, drone, transition);
        // Blockers on a route planned as clear mean the world changed, so it replans instead of
        // digging.
        if (!obstacles.isEmpty() && !rescueDigging.contains(device.id)) {
            rescueRoutes.remove(device.id);
            return;
        }
        // Break one blocking block per action.
        for (var obstacle : obstacles) {
            var state = level.getBlockState(obstacle);
            var actor = MinerRuntime.actor(level, device);
            actor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_PICKAXE));
            // Unbreakable blocks (destroy speed below 0), blocks with a block entity or disallowed
            // positions stop the dig with state protected, as does a break that MachineDrops
            // reports as failed. The actor is handed a netherite pickaxe for the break.
            if (state.getDestroySpeed(level, obstacle) < 0 || state.hasBlockEntity() || !MinerRuntime.allowed(level, device, obstacle)) {
                device.machine.putString("state", "protected");
                rescueRoutes.remove(device.id);
                return;
            }
            var broken = MachineDrops.breakBlock(actor, obstacle);
            if (!broken.broken()) {
                device.machine.putString("state", "protected");
                rescueRoutes.remove(device.id);
                return;
            }
            var inventory = MinerRuntime.inventory(level, device);
            for (var drop : broken.drops()) {
                // Drops go into the device inventory, and whatever does not fit pops out at the
                // broken block.
                var rest = inventory.addItem(drop);
                if (!rest.isEmpty()) {
                    Block.popResource(level, obstacle, rest);
                }
            }
            MinerRuntime.saveInventory(level, device, inventory);
            return;
        }
        var previous = drone.position();
        // 0.2 blocks per action; over 5 actions this gives at most 1 block per tick.
        move(drone, waypoint, 0.2D);
        if (drone.position().distanceToSqr(waypoint) < 1.0E-8D) {
            drone.setPos(waypoint);
            route.removeFirst();
            device.machine.putInt("rescueStalled", 0);
        } else if (drone.position().distanceToSqr(previous) < 1.0E-8D) {
            // Same stall rule as the guard: 10 actions in a row with no movement drop the route
            // for a replan.
            var stalled = device.machine.getInt("rescueStalled") + 1;
            device.machine.putInt("rescueStalled", stalled);
            if (stalled >= 10) {
                rescueRoutes.remove(device.id);
                device.machine.putInt("rescueStalled", 0);
                IoTDiagnostics.failure(level.getServer(), device, "rescue movement stalled; replanning route");
            }
        } else {
            device.machine.putInt("rescueStalled", 0);
        }
        device.machine.putString("state", "rescuing");
    }

    /**
     * Footprint 1×1 centred on the position; 1 block tall when empty, 3 when carrying.
     */
    private static AABB rescueBox(Vec3 position, boolean occupied) {
        return new AABB(position.x - .5D, position.y, position.z - .5D, position.x + .5D,
                position.y + (occupied ? 3 : 1), position.z + .5D);
    }

    /**
     * Squared tolerances: 0.04 (0.2 blocks) when returning home, 2 (about 1.41 blocks) otherwise.
     */
    private static boolean rescueReached(Vec3 position, BlockPos destination, boolean returning) {
        return position.distanceToSqr(Vec3.atBottomCenterOf(destination)) < (returning ? .04D : 2D);
    }

    /**
     * Lists every block whose collision shape meets the area shrunk by 1e-7, so faces that only
     * touch are ignored; immutable() copies each position out of the iterator's cursor.
     */
    private static List<BlockPos> rescueBlockers(ServerLevel level, DroneEntity drone, AABB area) {
        var found = new BlockCollisions<BlockPos>(level, drone, area.deflate(.0000001D), false,
                (position, shape) -> position.immutable());
        var result = new ArrayList<BlockPos>();
        while (found.hasNext()) {
            result.add(found.next());
        }
        return result;
    }

    /**
     * Uses the same 1e-7 shrink as rescueBlockers, so both agree on what counts as touching.
     */
    private static boolean rescueClear(ServerLevel level, DroneEntity drone, AABB area) {
        return level.noBlockCollision(drone, area.deflate(.0000001D));
    }

    /**
     * Returns -1 for an impassable cell: one that fails safe(), is disallowed, or (when ignoring
     * blocks) has any blocker. Otherwise a clear cell costs 1, and each breakable blocker adds 3;
     * one unbreakable, block-entity or disallowed blocker makes the cell impassable. Example: two
     * stone blocks in a 3-tall box cost 1 + 2 × 3 = 7.
     */
    private static int rescueCellCost(ServerLevel level, DeviceRecord device, DroneEntity drone, BlockPos position,
                                      boolean occupied, boolean ignoreBlocks) {
        if (!safe(level, position, occupied) || !MinerRuntime.allowed(level, device, position)) {
            return -1;
        }
        var area = rescueBox(Vec3.atBottomCenterOf(position), occupied);
        if (ignoreBlocks) {
            return rescueClear(level, drone, area) ? 1 : -1;
        }
        var obstacles = rescueBlockers(level, drone, area);
        for (var obstacle : obstacles) {
            var state = level.getBlockState(obstacle);
            if (state.getDestroySpeed(level, obstacle) < 0 || state.hasBlockEntity()
                    || !MinerRuntime.allowed(level, device, obstacle)) {
                return -1;
            }
        }
        return 1 + obstacles.size() * 3;
    }

    /**
     * First aligns the drone to its block centre, rising 1 to 4 blocks straight up and centring
     * there if the direct sweep is blocked. It then runs a clear-only search and falls back to a
     * digging search. Alignment points come before the searched path in the returned route.
     */
    private static ArrayDeque<Vec3> rescuePath(ServerLevel level, DeviceRecord device, DroneEntity drone,
                                               BlockPos destination, boolean occupied) {
        var route = new ArrayDeque<Vec3>();
        var start = drone.blockPosition();
        var waypoint = Vec3.atBottomCenterOf(start);
        // When the drone is already centred, readiness only needs its current box to be clear.
        var ready = rescueClear(level, drone, rescueBox(drone.position(), occupied));
        if (drone.position().distanceToSqr(waypoint) > 1.0E-8D) {
            ready = rescueClear(level, drone, rescueBox(drone.position(), occupied).minmax(rescueBox(waypoint, occupied)));
            if (!ready) {
                // Centering is blocked: try rising straight up first, then centering there.
                for (var rise = 1; rise <= 4; rise++) {
                    var above = new Vec3(drone.getX(), start.getY() + rise, drone.getZ());
                    var footprint = Vec3.atBottomCenterOf(BlockPos.containing(above));
                    if (safe(level, BlockPos.containing(above), occupied)
                            && safe(level, BlockPos.containing(footprint), occupied)
                            && rescueClear(level, drone, rescueBox(drone.position(), occupied).minmax(rescueBox(above, occupied)))
                            && rescueClear(level, drone, rescueBox(above, occupied).minmax(rescueBox(footprint, occupied)))) {
                        route.add(above);
                        start = BlockPos.containing(footprint);
                        waypoint = footprint;
                        ready = true;
                        break;
                    }
                }
            }
            route.add(waypoint);
        }
        var transit = ready ? findRescuePath(level, device, drone, start, destination, occupied, true)
                : new RescueRoute(new ArrayDeque<>(), false, start.distManhattan(destination));
        // Fall back to digging when no clear route reaches the goal.
        var dig = !transit.reached
                && (start.distManhattan(destination) <= 32 || transit.remaining >= start.distManhattan(destination));
        if (dig) {
            transit = findRescuePath(level, device, drone, start, destination, occupied, false);
        }
        if (dig) {
            rescueDigging.add(device.id);
        } else {
            rescueDigging.remove(device.id);
        }
        // An empty, unreached result returns an empty route even if alignment points were queued,
        // so the caller reports blocked.
        if (transit.points.isEmpty() && !transit.reached) {
            return new ArrayDeque<>();
        }
        route.addAll(transit.points);
        return route;
    }

    /**
     * A* with per-cell costs from rescueCellCost, cached for this search, limited to cells within
     * 32 Manhattan blocks of the start and 4096 polls. The goal test uses the job's arrival
     * tolerance rather than an exact cell. For rescue, a neighbour sharing a face with the
     * destination is at distance 1, under the limit of 1.41, and counts. The route runs to the
     * goal or the closest cell, start excluded.
     */
    private static RescueRoute findRescuePath(ServerLevel level, DeviceRecord device, DroneEntity drone,
                                              BlockPos start, BlockPos destination, boolean occupied,
                                              boolean ignoreBlocks) {
        var open = new PriorityQueue<Node>(Comparator.comparingInt(Node::score)
                .thenComparingInt(node -> node.pos.distManhattan(destination)));
        var costs = new HashMap<BlockPos, Integer>();
        var costCache = new HashMap<BlockPos, Integer>();
        var previous = new HashMap<BlockPos, BlockPos>();
        var best = start;
        var bestDistance = start.distManhattan(destination);
        var reached = false;
        open.add(new Node(start, 0, bestDistance));
        costs.put(start, 0);
        for (var visited = 0; !open.isEmpty() && visited < 4096; visited++) {
            var current = open.poll();
            if (current.cost != costs.get(current.pos)) {
                continue;
            }
            var remaining = current.pos.distManhattan(destination);
            if (remaining < bestDistance) {
                bestDistance = remaining;
                best = current.pos;
            }
            if (rescueReached(Vec3.atBottomCenterOf(current.pos), destination, device.machine.getString("job").equals("returnHome"))) {
                best = current.pos;
                bestDistance = remaining;
                reached = true;
                break;
            }
            for (var side : Direction.values()) {
                var next = current.pos.relative(side);
                if (next.distManhattan(start) > 32) {
                    continue;
                }
                var step = costCache.computeIfAbsent(next, position ->
                        rescueCellCost(level, device, drone, position, occupied, ignoreBlocks));
                if (step < 0) {
                    continue;
                }
                var nextCost = current.cost + step;
                if (nextCost < costs.getOrDefault(next, Integer.MAX_VALUE)) {
                    costs.put(next, nextCost);
                    previous.put(next, current.pos);
                    open.add(new Node(next, nextCost, nextCost + next.distManhattan(destination)));
                }
            }
        }
        var result = new ArrayDeque<Vec3>();
        for (var step = best; !step.equals(start); step = previous.get(step)) {
            result.addFirst(Vec3.atBottomCenterOf(step));
        }
        return new RescueRoute(result, reached, bestDistance);
    }

    /**
     * Rejects cells outside loaded chunks, build height or world border. It then checks from one
     * block below the position up to the top of the box (y -1..0 when empty, -1..2 when carrying).
     * Lava in or face-adjacent to any of those cells fails. Cells from the position upward also
     * fail when solid and either unbreakable or holding a block entity; the floor cell is checked
     * only for lava.
     */
    public static boolean safe(ServerLevel level, BlockPos position, boolean occupied) {
        if (!level.hasChunkAt(position) || level.isOutsideBuildHeight(position)
                || !level.getWorldBorder().isWithinBounds(position)) {
            return false;
        }
        for (var y = -1; y < (occupied ? 3 : 1); y++) {
            var cell = position.above(y);
            if (level.isOutsideBuildHeight(cell)) {
                return false;
            }
            for (var side : Direction.values()) {
                if (level.getFluidState(cell.relative(side)).is(FluidTags.LAVA)) {
                    return false;
                }
            }
            var state = level.getBlockState(cell);
            if (state.getFluidState().is(FluidTags.LAVA) || y >= 0 && !state.getCollisionShape(level, cell).isEmpty()
                    && (state.getDestroySpeed(level, cell) < 0 || state.hasBlockEntity())) {
                return false;
            }
        }
        return true;
    }

    public static void clear(MinecraftServer server) {
        for (var level : server.getAllLevels()) {
            // The tickets map records no dimension, so each ticket removal is attempted in every
            // level.
            for (var ticket : tickets.entrySet()) {
                level.getChunkSource().removeRegionTicket(TICKET, ticket.getValue(), 2, ticket.getKey(), true);
            }
        }
        MovingLight.clear(server);
        tickets.clear();
        inputs.clear();
        pilots.clear();
        routes.clear();
        rescueRoutes.clear();
        rescueDigging.clear();
        goals.clear();
        guardGoals.clear();
        followGoals.clear();
    }

    /**
     * One input sample; time is the overworld game time when it arrived.
     */
    private @DiagnosticsInstrumented record Flight(float forward, float sideways, int vertical, boolean sprint, float yaw, float pitch, long time) {
    }

    /**
     * A* queue entry where score is cost so far plus Manhattan distance to the goal.
     */
    private @DiagnosticsInstrumented record Node(BlockPos pos, int cost, int score) {
    }

    /**
     * points excludes the start; remaining is the Manhattan distance from the best cell to the
     * destination, used to decide whether to dig.
     */
    private @DiagnosticsInstrumented record RescueRoute(ArrayDeque<Vec3> points, boolean reached, int remaining) {
    }

    /**
     * Firing spot valid until the given tick while enemy, owner block and target block are
     * unchanged.
     */
    private @DiagnosticsInstrumented record GuardGoal(UUID enemy, BlockPos owner, BlockPos target, Vec3 destination, long until) {
    }

    /**
     * Follow spot valid until the given tick while the owner stays on this block.
     */
    private @DiagnosticsInstrumented record FollowGoal(BlockPos owner, Vec3 point, long until) {
    }
}
