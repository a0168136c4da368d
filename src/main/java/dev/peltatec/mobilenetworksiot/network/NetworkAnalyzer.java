/*
 * Builds a 17 by 17 grid of signal-bar readings around a player who holds the analyzer, with
 * samples 4 blocks apart, and streams it to that player over several server ticks. request starts
 * or resumes one scan task per player and allows at most one request every 20 game ticks. tick
 * drops stale tasks, then shares a budget of 128 samples and about 2 ms across the tasks in turn,
 * and sends a partial result after each batch. Both methods share the static maps, and clear
 * empties them.
 */
package dev.peltatec.mobilenetworksiot.network;

import com.nathan.mobilenetworks.MobileNetworkData;
import com.nathan.mobilenetworks.ModNetwork;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

@DiagnosticsInstrumented
public final class NetworkAnalyzer {
	/**
	 * SIZE / 2 is 8, so cell offsets run from -8 to 8, and with STEP the grid spans 32 blocks on
	 * each side of the origin.
	 */
	public static final int SIZE = 17;
	public static final int STEP = 4;
	/**
	 * The -100 default lets a player's first request through, since any game time minus -100 is at
	 * least 20.
	 */
	private static final Map<UUID, Long> LAST = new HashMap<>();
	/**
	 * Insertion order keeps the round-robin in tick stable from one tick to the next.
	 */
	private static final Map<UUID, Task> TASKS = new LinkedHashMap<>();
	/**
	 * Advances once per tick so that a different task goes first when the budget runs out early.
	 */
	private static int rotation;

	@DiagnosticsInstrumented
	private static final class Task {
		final BlockPos origin;
		final String dimension, network;
		/**
		 * -1 marks a cell that has not been sampled or whose chunk is unloaded; cell i is row i /
		 * SIZE, column i % SIZE.
		 */
		final int[] bars = new int[SIZE * SIZE];
		final int eyeOffset;
		/**
		 * Index of the next cell to sample; when it equals bars.length the scan is complete.
		 */
		int next;

		Task(ServerPlayer player) {
			origin = player.blockPosition();
			// Height of the eye above the feet in whole blocks, applied to each sample point so
			// readings are taken at eye level.
			eyeOffset = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ()).getY() - origin.getY();
			dimension = player.serverLevel().dimension().location().toString();
			network = MobileNetworkBridge.inheritedNetwork(player);
			Arrays.fill(bars, -1);
		}
	}

	public static boolean held(ServerPlayer player) {
		return player.getMainHandItem().is(IoTAddon.ANALYZER.get()) || player.getOffhandItem().is(IoTAddon.ANALYZER.get());
	}

	public static void request(ServerPlayer player) {
		if (!held(player)) return;
		long now = player.serverLevel().getGameTime();
		// For example, a request at game time 115 after one at 100 is ignored, because 15 is less
		// than 20.
		if (now - LAST.getOrDefault(player.getUUID(), -100L) < 20) return;
		LAST.put(player.getUUID(), now);
		Task task = TASKS.get(player.getUUID());
		// A new task starts when the old one is finished, the network or dimension has changed, or
		// the player has moved at least STEP blocks (Manhattan) from the origin.
		if (task == null || task.next >= task.bars.length
				|| !task.network.equals(MobileNetworkBridge.inheritedNetwork(player))
				|| !task.dimension.equals(player.serverLevel().dimension().location().toString())
				|| task.origin.distManhattan(player.blockPosition()) >= STEP) {
			Task fresh = new Task(player);
			// With the same origin, dimension and network, the old readings stay in place while
			// the fresh task resamples every cell from index 0.
			if (task != null && task.origin.equals(fresh.origin) && task.dimension.equals(fresh.dimension) && task.network.equals(fresh.network))
				System.arraycopy(task.bars, 0, fresh.bars, 0, fresh.bars.length);
			TASKS.put(player.getUUID(), fresh);
		}
	}

	public static void tick(MinecraftServer server) {
		// Tasks stop as soon as their player goes offline or no longer holds an analyzer.
		TASKS.keySet().removeIf(id -> {
			ServerPlayer online = server.getPlayerList().getPlayer(id);
			return online == null || !held(online);
		});
		LAST.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
		// A snapshot, because the loop below may remove entries from TASKS.
		ArrayList<Map.Entry<UUID, Task>> entries = new ArrayList<>(TASKS.entrySet());
		if (entries.isEmpty()) return;
		int budget = 128;
		long deadline = System.nanoTime() + 2_000_000;
		for (int round = 0; round < entries.size() && budget > 0 && System.nanoTime() < deadline; round++) {
			// floorMod keeps the index non-negative if rotation overflows; for example, rotation 5
			// with 3 tasks starts at index 2.
			Map.Entry<UUID, Task> entry = entries.get(Math.floorMod(rotation + round, entries.size()));
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			Task t = entry.getValue();
			if (player == null || t.next >= t.bars.length) continue;
			if (!t.dimension.equals(player.serverLevel().dimension().location().toString())
					|| !t.network.equals(MobileNetworkBridge.inheritedNetwork(player))) {
				TASKS.remove(entry.getKey());
				continue;
			}
			boolean service = ModNetwork.hasPhone(player) && MobileNetworkBridge.networkServiceAllowed(player, player.serverLevel(), t.network);
			int start = t.next;
			// Without a phone or allowed service, the whole grid becomes 0 bars and the task
			// completes at once, so the inner loop does no work.
			if (!service) {
				Arrays.fill(t.bars, 0);
				t.next = t.bars.length;
			}
			for (int n = 0; n < 32 && t.next < t.bars.length && budget > 0 && System.nanoTime() < deadline; n++, budget--) {
				int i = t.next++;
				// For example, i = 0 maps to offset (-32, 0, -32), and i = 144 is the origin
				// itself.
				BlockPos pos = t.origin.offset((i % SIZE - SIZE / 2) * STEP, 0, (i / SIZE - SIZE / 2) * STEP);
				// Unloaded chunks stay -1 and are not loaded.
				t.bars[i] = !service ? 0
						: !player.serverLevel().hasChunkAt(pos) ? -1
						: MobileNetworkBridge.signal(player, player.serverLevel(), pos, t.network, pos.above(t.eyeOffset)).bars();
			}
			// A reply goes out only when this tick made progress.
			if (t.next != start) {
				CompoundTag reply = IoTNetwork.message("analyzer");
				reply.putIntArray("bars", t.bars);
				reply.putLong("origin", t.origin.asLong());
				reply.putString("dimension", t.dimension);
				reply.putString("network", t.network);
				reply.putString("networkName", MobileNetworkData.get(player.serverLevel()).networkName(t.network).orElse("—"));
				reply.putBoolean("service", service);
				reply.putBoolean("complete", t.next == t.bars.length);
				IoTNetwork.send(player, reply);
			}
		}
		rotation++;
	}

	public static void clear() {
		TASKS.clear();
		LAST.clear();
	}
}
