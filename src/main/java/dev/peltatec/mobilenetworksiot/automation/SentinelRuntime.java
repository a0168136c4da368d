/*
 * Drives a drone device that patrols the box between stored corners a and b and attacks hostile
 * entities inside it. command turns a player's request into changes of the device's machine tag.
 * step, run against a loaded drone, reads that tag on each call to pick an enemy or the next
 * patrol corner, plans a short grid path toward it, then moves and fires. Planned paths and their
 * targets live in two static maps keyed by device id, outside the saved tag, so forget or clear
 * must drop them when a device goes away or the runtime resets.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.drone.DroneEntity;
import dev.peltatec.mobilenetworksiot.drone.DroneRuntime;
import dev.peltatec.mobilenetworksiot.integration.EntityProtection;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.miner.MinerSelection;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

@DiagnosticsInstrumented
public final class SentinelRuntime {
    /**
     * Cached waypoint queue per device; step consumes its head as the drone arrives and replans
     * once it is empty.
     */
    private static final Map<UUID, ArrayDeque<BlockPos>> PATHS = new HashMap<>();
    /**
     * Target each cached path was planned for; a different target forces a replan.
     */
    private static final Map<UUID, BlockPos> GOALS = new HashMap<>();

    public static void forget(UUID id) {
        PATHS.remove(id);
        GOALS.remove(id);
    }

    public static void clear() {
        PATHS.clear();
        GOALS.clear();
    }

    /**
     * Only the owner may command, and errors surface as message keys in IllegalArgumentException.
     * collect and select return early, while resume and stop fall through to setDirty so the
     * changed tag gets saved.
     */
    public static void command(ServerPlayer player, DeviceRecord device, CompoundTag request, boolean seated) {
        if (!device.owner.equals(player.getUUID()))
            throw new IllegalArgumentException("iot.error.owner");
        String command = request.getString("command");
        if (command.equals("collect")) {
            DroneRuntime.collect(player, device, seated);
            forget(device.id);
            return;
        } else if (command.equals("select")) {
            MinerSelection.begin(player, device, request);
            return;
        } else if (command.equals("resume")) {
            // Patrolling needs both selection corners, which step reads back as packed longs.
            if (!device.machine.contains("a") || !device.machine.contains("b"))
                throw new IllegalArgumentException("iot.error.selection_area_first");
            if (DroneRuntime.activate(player.serverLevel(), device) == null)
                throw new IllegalArgumentException("iot.error.unloaded");
            device.machine.putString("job", "patrol");
            device.machine.putString("state", "patrolling");
        } else if (command.equals("stop")) {
            device.machine.putString("job", "");
            DroneRuntime.park(player.serverLevel(), device);
            // Dropping the cached path makes a later resume plan from wherever the drone was
            // parked.
            PATHS.remove(device.id);
            GOALS.remove(device.id);
        } else throw new IllegalArgumentException("iot.error.settings");
        DeviceStore.get(player.getServer()).setDirty();
    }

    /**
     * True for living entities that implement Enemy, and also for any living mob whose current
     * target is alive, so an otherwise peaceful mob that is attacking counts too.
     */
    public static boolean hostile(LivingEntity entity) {
        return entity.isAlive() && (entity instanceof Enemy || entity instanceof Mob mob && mob.getTarget() != null
                && mob.getTarget().isAlive());
    }

    /**
     * A cell is usable by the search only when its chunk is loaded, it lies within build height
     * and the world border, and the drone fits in the block shrunk by 0.001, so merely touching
     * neighbours is not a collision.
     */
    private static boolean clear(ServerLevel level, DroneEntity drone, BlockPos pos) {
        return level.hasChunkAt(pos) && !level.isOutsideBuildHeight(pos)
                && level.getWorldBorder().isWithinBounds(pos)
                && level.noCollision(drone, new AABB(pos).deflate(0.001));
    }

    public static void step(ServerLevel level, DeviceRecord device, DroneEntity drone) {
        if (!device.machine.getString("job").equals("patrol")) return;
        BlockPos a = BlockPos.of(device.machine.getLong("a")), b = BlockPos.of(device.machine.getLong("b"));
        // Turns block corners into a box that includes both end blocks, e.g. a=(0,0,0), b=(4,2,4)
        // gives (0,0,0)-(5,3,5), covering blocks 0..4 on x and z.
        AABB area = new AABB(Vec3.atLowerCornerOf(a), Vec3.atLowerCornerOf(b)).expandTowards(1, 1, 1);
        // The stored enemy is reused only while it is loaded, still hostile to this device and
        // inside the box.
        LivingEntity enemy = device.machine.hasUUID("enemy") && level.getEntity(device.machine.getUUID("enemy")) instanceof LivingEntity cached
                && EntityProtection.hostile(level, device, cached) && area.contains(cached.position()) ? cached : null;
        // Full rescan every 10 game ticks, or at once when there is no valid enemy and no scan was
        // ever recorded; between scans the drone keeps patrolling. The nearest hostile by squared
        // distance wins.
        if (level.getGameTime() % 10 == 0 || enemy == null && !device.machine.contains("enemyScan")) {
            enemy = level.getEntitiesOfClass(LivingEntity.class, area, entity -> EntityProtection.hostile(level, device, entity)).stream()
                    .min(Comparator.comparingDouble(entity -> drone.distanceToSqr(entity))).orElse(null);
            if (enemy != null) device.machine.putUUID("enemy", enemy.getUUID()); else device.machine.remove("enemy");
            device.machine.putLong("enemyScan", level.getGameTime());
        }
        // Masked to 0..3, the corner walks a rectangle two blocks above the higher corner (capped
        // at max build height minus 2): 0=(minX,minZ), 1=(maxX,minZ), 2=(maxX,maxZ),
        // 3=(minX,maxZ).
        int corner = device.machine.getInt("patrolCorner") & 3;
        BlockPos target = enemy != null ? enemy.blockPosition().above() : new BlockPos(
                corner == 0 || corner == 3 ? Math.min(a.getX(), b.getX()) : Math.max(a.getX(), b.getX()),
                Math.min(level.getMaxBuildHeight() - 2, Math.max(a.getY(), b.getY()) + 2),
                corner < 2 ? Math.min(a.getZ(), b.getZ()) : Math.max(a.getZ(), b.getZ()));
        // Coming within one block of the target's bottom centre advances the corner, wrapping 3
        // back to 0.
        if (drone.position().distanceToSqr(Vec3.atBottomCenterOf(target)) < 1) device.machine.putInt("patrolCorner", corner + 1 & 3);
        ArrayDeque<BlockPos> path = PATHS.get(device.id);
        // Replan when the target moved or the cached path has run out, unless waiting out patrolRetry.
        if ((!target.equals(GOALS.get(device.id)) || path == null || path.isEmpty())
                && level.getGameTime() >= device.machine.getLong("patrolRetry")) {
            BlockPos start = drone.blockPosition();
            // A* search limited to 32 blocks from the start and 1024 visits;
            // the path leads to the reached node closest to the target.
            PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingInt(Node::score));
            Map<BlockPos, Integer> cost = new HashMap<>();
            Map<BlockPos, BlockPos> previous = new HashMap<>();
            BlockPos bestPos = start;
            int bestScore = start.distManhattan(target);
            open.add(new Node(start, 0, bestScore));
            cost.put(start, 0);
            for (int visited = 0; !open.isEmpty() && visited < 1024; visited++) {
                Node current = open.poll();
                // Skips queue entries left behind after a cheaper route to the same position was
                // found.
                if (current.cost != cost.get(current.p)) continue;
                int heuristic = current.p.distManhattan(target);
                if (heuristic < bestScore) { bestPos = current.p; bestScore = heuristic; }
                // Reaching the target exactly ends the search early.
                if (heuristic == 0) break;
                for (Direction direction : Direction.values()) {
                    BlockPos next = current.p.relative(direction);
                    // Neighbours farther than 32 blocks (Manhattan) from the start, or blocked,
                    // are never expanded.
                    if (next.distManhattan(start) > 32 || !clear(level, drone, next)) continue;
                    int next_cost = current.cost + 1;
                    // Only a strictly cheaper route replaces a known cost, so each position keeps
                    // its first best predecessor.
                    if (next_cost >= cost.getOrDefault(next, Integer.MAX_VALUE)) continue;
                    cost.put(next, next_cost);
                    previous.put(next, current.p);
                    open.add(new Node(next, next_cost, next_cost + next.distManhattan(target)));
                }
            }
            path = new ArrayDeque<>();
            // Walks the predecessor links back from the best node, leaving out the start. When no
            // node got closer than the start, the path stays empty.
            for (BlockPos cursor = bestPos; !cursor.equals(start); cursor = previous.get(cursor)) path.addFirst(cursor);
            PATHS.put(device.id, path);
            GOALS.put(device.id, target);
            // An empty plan holds off replanning for 20 ticks.
            if (path.isEmpty()) device.machine.putLong("patrolRetry", level.getGameTime() + 20);
        }
        if (path != null && !path.isEmpty()) {
            Vec3 point = Vec3.atBottomCenterOf(path.peekFirst()), delta = point.subtract(drone.position());
            // Moves at most 0.35 blocks per call toward the head waypoint's bottom centre,
            // shortening the final step so the drone does not overshoot.
            drone.move(MoverType.SELF, delta.normalize().scale(Math.min(.35, delta.length())));
            // Converts the movement direction into yaw degrees facing along delta.
            drone.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
            // The waypoint is consumed within about 0.14 blocks (squared 0.02); a blocked move
            // keeps it at the head.
            if (drone.position().distanceToSqr(point) < .02) path.removeFirst();
        }
        device.machine.putString("state", enemy == null ? "patrolling" : "defending");
        // Fires every 4 ticks at an enemy within 24 blocks, and only when a ray from half a block
        // above the drone to the enemy's eyes hits no block collider.
        if (enemy != null && level.getGameTime() % 4 == 0 && enemy.distanceToSqr(drone) < 24 * 24
                && level.clip(new ClipContext(drone.position().add(0, .5, 0), enemy.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, drone)).getType() == HitResult.Type.MISS) {
            // The hit spares non-hostiles (owner, NPCs, tamed, allies) and needs the owner's actor
            // to be allowed at the enemy's block and the attack event not to be cancelled.
            EntityProtection.attack(level, device, enemy, 3);
        }
    }

    /**
     * Search entry holding a position, its path cost so far, and that cost plus the Manhattan
     * distance to the target, which orders the queue.
     */
    @DiagnosticsInstrumented
    private record Node(BlockPos p, int cost, int score) {}
}
