/*
 * Breaks the connected blocks of one type over several server ticks after a player breaks the
 * first one with the multitool. start records a per-player job seeded with the first block's
 * matching neighbours. tick pops queued positions, breaks each one through the player's game mode
 * and queues that position's own matching neighbours. drops pulls each broken block's items to the
 * first block's centre. The static job map and the breaking flag are shared state, and clear
 * resets both.
 */
package dev.peltatec.mobilenetworksiot.tools;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public final class VeinMining {
    /**
     * One job per player UUID; a new start for the same player replaces that player's old job.
     */
    private static final Map<UUID, Job> JOBS = new HashMap<>();
    // Set while a job breaks a block, so those breaks do not start new jobs.
    private static boolean breaking;

    private static final class Job {
        final ServerPlayer player;
        final ItemStack tool;
        final Block block;
        final BlockPos origin;
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        /**
         * Every position ever examined, whether queued or not, so no position is checked twice;
         * its size also caps the search.
         */
        final Set<BlockPos> seen = new HashSet<>();
        /**
         * The position being broken right now, which drops compares against the event position.
         */
        BlockPos current;

        Job(ServerPlayer player, ItemStack tool, BlockState state, BlockPos pos) {
            this.player = player; this.tool = tool; this.block = state.getBlock();
            this.origin = pos.immutable(); seen.add(pos); current = pos; neighbours(pos);
        }

        void neighbours(BlockPos pos) {
            for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
                BlockPos next = pos.offset(x, y, z);
                // The loops cover all 27 offsets, including pos itself, which seen already holds.
                // seen.add runs before the chunk and block tests, so a rejected position is never
                // tested again, and nothing is added once seen reaches 140000.
                if (seen.size() < 140000 && seen.add(next)
                        && player.serverLevel().hasChunkAt(next)
                        && player.serverLevel().getBlockState(next).is(block)) queue.addLast(next);
            }
        }
    }

    public static void start(ServerPlayer player, ItemStack tool, BlockState state, BlockPos pos) {
        // The breaking check stops blocks broken from tick from starting jobs of their own.
        if (!breaking && SmartMultitool.settings(tool).getBoolean("veins") && SmartMultitool.veinAllowed(player, state))
            JOBS.put(player.getUUID(), new Job(player, tool, state, pos));
    }

    /**
     * Moves the drops of the block a job is currently breaking to the centre of the job's
     * origin block and stops their motion.
     */
    public static void drops(BlockDropsEvent event) {
        if (!(event.getBreaker() instanceof ServerPlayer player)) return;
        Job job = JOBS.get(player.getUUID());
        // Only drops from the exact position the job is breaking, in the player's level, are
        // moved.
        if (job == null || job.player.level() != event.getLevel() || !event.getPos().equals(job.current)) return;
        for (ItemEntity item : event.getDrops()) { item.setPos(Vec3.atCenterOf(job.origin)); item.setDeltaMovement(Vec3.ZERO); }
    }

    public static void tick(MinecraftServer server) {
        // The budget is shared by all jobs in one call. If a job holds 300 queued positions, 256
        // are popped, 44 wait for the next tick, and jobs later in the map wait as well.
        int budget = 256;
        for (Iterator<Job> i = JOBS.values().iterator(); i.hasNext();) {
            Job j = i.next();
            // The tool is compared by identity, so a different held stack ends the job. A job also
            // ends if its origin still holds the block, so work starts only after the first block
            // is gone.
            if (j.player.hasDisconnected() || j.player.getMainHandItem() != j.tool
                    || j.player.serverLevel().getBlockState(j.origin).is(j.block)) { i.remove(); continue; }
            // Each break needs a battery of at least mode plus one; for mode 2, that is 3.
            while (!j.queue.isEmpty() && budget-- > 0 && SmartMultitool.battery(j.tool) >= SmartMultitool.mode(j.tool) + 1) {
                BlockPos pos = j.queue.removeFirst();
                j.current = pos;
                if (j.player.serverLevel().hasChunkAt(pos)
                        && j.player.serverLevel().getBlockState(pos).is(j.block)
                        && !server.isUnderSpawnProtection(j.player.serverLevel(), pos, j.player)) {
                    // The flag is reset in finally so that an exception cannot leave new jobs
                    // blocked.
                    breaking = true;
                    try {
                        // Neighbours are expanded only when the break succeeded and the block is
                        // really gone.
                        if (j.player.gameMode.destroyBlock(pos) && !j.player.serverLevel().getBlockState(pos).is(j.block))
                            j.neighbours(pos);
                    } finally { breaking = false; }
                }
            }
            // A job cut short only by the budget keeps its queue for the next tick.
            if (j.queue.isEmpty() || SmartMultitool.battery(j.tool) < SmartMultitool.mode(j.tool) + 1) i.remove();
            if (budget <= 0) break;
        }
    }

    public static void clear() { JOBS.clear(); breaking = false; }
}
