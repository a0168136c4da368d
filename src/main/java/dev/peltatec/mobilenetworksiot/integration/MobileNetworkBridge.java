/*
 * Reads the Mobile Networks mod's private data through reflection to decide whether a player's
 * network can give a position service, and how many bars that service has. All reflective handles
 * are static and resolved once when the class loads. A required member that cannot be found throws
 * ExceptionInInitializerError, while optional sampling methods are left null and pick which of
 * three sampling paths nativeSignal takes. signal tries the mod's own sampling first and falls
 * back to BeaconRuntime only when that gives no connection; phoneOnline follows the same order
 * through the mod's selectedSignal.
 */
package dev.peltatec.mobilenetworksiot.integration;

import com.nathan.mobilenetworks.AntennaKind;
import com.nathan.mobilenetworks.MobileNetworkData;
import com.nathan.mobilenetworks.ModNetwork;
import com.nathan.mobilenetworks.SignalTier;

import dev.peltatec.mobilenetworksiot.automation.BeaconRuntime;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.tools.SmartGlasses;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.TypeDescriptor;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.runtime.ObjectMethods;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.chunk.LevelChunk;

@DiagnosticsInstrumented
public final class MobileNetworkBridge {
	private static final Field NETWORKS = field(MobileNetworkData.class, "networks");
	private static final Field SELECTIONS = field(MobileNetworkData.class, "playerSelections");
	private static final Class<?> SIGNAL = type("MobileNetworkData$Signal");
	private static final Class<?> NETWORK = type("MobileNetworkData$MobileNetwork");
	private static final Field ENABLED = field(NETWORK, "enabled");
	/**
	 * Null when the mod has no depth-aware sampler; the checks below use this to choose the depth
	 * path, the older path or Legacy.
	 */
	private static final Method SAMPLE_WITH_DEPTH = optionalMethod(MobileNetworkData.class,
			"sampleSelectedSignal", ServerLevel.class, BlockPos.class, String.class,
			SignalTier.class, int.class);
	private static final Method SAMPLE = optionalMethod(MobileNetworkData.class,
			"sampleSelectedSignal", ServerLevel.class, String.class, BlockPos.class, String.class,
			SignalTier.class);
	private static final Method CAPPED = optionalMethod(SIGNAL, "capped", SignalTier.class);
	private static final Method UNDERWATER = optionalMethod(SIGNAL, "underwater", int.class);
	/**
	 * Looked up only alongside the depth-aware sampler, so both are present or both null; its
	 * return type then becomes the class whose tier and bars are read.
	 */
	private static final Method LINK =
			SAMPLE_WITH_DEPTH == null ? null : method(SIGNAL, "link");
	private static final Class<?> RECEPTION = LINK == null ? SIGNAL : LINK.getReturnType();
	private static final Field TIER = field(RECEPTION, "tier");
	private static final Field BARS = field(RECEPTION, "bars");
	/**
	 * Null unless LINK exists, so it is only read inside the LINK branch of nativeSignal.
	 */
	private static final Field EMERGENCY = LINK == null ? null : field(RECEPTION, "emergency");

	private MobileNetworkBridge() {}

	public static String inheritedNetwork(ServerPlayer owner) {
		return MobileNetworkData.get(owner.serverLevel()).selectedNetworkId(owner);
	}

	/**
	 * Reads the selection map by UUID, so it works for an owner who has no ServerPlayer at hand; a
	 * missing or non-String entry gives "".
	 */
	public static String inheritedNetwork(UUID owner, ServerLevel level) {
		try {
			Object selection = ((Map<?, ?>) SELECTIONS.get(MobileNetworkData.get(level))).get(owner);
			return selection instanceof String id ? id : "";
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Cannot read phone operator", exception);
		}
	}

	/**
	 * The null-level and blank-network checks run before any mod lookup; billing and permission
	 * must both pass before the network's enabled flag is read.
	 */
	public static boolean networkServiceAllowed(ServerPlayer owner, ServerLevel level, String network) {
		if (level == null || network.isBlank()) return false;
		MobileNetworkData data = MobileNetworkData.get(level);
		if (!data.billing().available(owner.getUUID()) || !data.isAllowed(owner, network)) {
			return false;
		}
		try {
			Object info = ((Map<?, ?>) NETWORKS.get(data)).get(network);
			// An unknown network id has no map entry and counts as not allowed.
			return info != null && ENABLED.getBoolean(info);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Mobile Networks service adapter failed", exception);
		}
	}

	public static Signal signal(ServerPlayer owner, ServerLevel level, BlockPos pos, String network) {
		return signal(owner, level, pos, network, pos);
	}

	/**
	 * pos is where the signal is sampled and receiver is where water depth is measured; the
	 * one-position overload passes the same point for both.
	 */
	public static Signal signal(ServerPlayer owner, ServerLevel level, BlockPos pos, String network,
			BlockPos receiver) {
		Signal nativeResult = nativeSignal(owner, level, pos, network, receiver);
		if (nativeResult.connected()) return nativeResult;
		// A null level already made nativeSignal return no signal, so the beacon fallback is
		// skipped for it.
		return level == null ? nativeResult : BeaconRuntime.signal(owner, level, pos, network, receiver);
	}

	public static Signal nativeSignal(ServerPlayer owner, ServerLevel level, BlockPos pos,
			String network, BlockPos receiver) {
		if (!networkServiceAllowed(owner, level, network)) return new Signal("", 0);
		// getChunkNow gives null for an unloaded chunk, so sampling never loads one; the shift
		// turns block coordinates into chunk coordinates, for example x = -1 gives chunk -1.
		LevelChunk chunk = level.getChunkSource().getChunkNow(receiver.getX() >> 4, receiver.getZ() >> 4);
		if (chunk == null) return new Signal("", 0);
		// Counts water blocks from the receiver upward, at most four.
		int depth = 0;
		// For example, water at the receiver and one block up with air above gives depth 2.
		while (depth < 4 && chunk.getFluidState(receiver.above(depth)).is(FluidTags.WATER)) {
			depth++;
		}
		if (waterBlocksService(depth)) return new Signal("", 0);
		MobileNetworkData data = MobileNetworkData.get(level);
		try {
			SignalTier cap = data.billing().cap(owner.getUUID(), network);
			Object sample;
			if (SAMPLE_WITH_DEPTH != null) {
				sample = SAMPLE_WITH_DEPTH.invoke(data, level, pos, network, cap, depth);
			} else if (SAMPLE != null) {
				sample = SAMPLE.invoke(data, level, level.dimension().location().toString(), pos, network, cap);
				if (sample != null) sample = UNDERWATER.invoke(CAPPED.invoke(sample, cap), depth);
			} else {
				// Legacy's handles are resolved only when it is first used, so its members are
				// required only when neither sampler exists.
				return Legacy.sample(data, level, pos, network, cap);
			}
			if (sample == null) return new Signal("", 0);
			if (LINK != null) {
				sample = LINK.invoke(sample);
				// A link flagged as emergency counts as no service, whatever its bars.
				if (EMERGENCY.getBoolean(sample)) return new Signal("", 0);
			}
			SignalTier tier = (SignalTier) TIER.get(sample);
			int bars = BARS.getInt(sample);
			// Emergency-only or zero bars collapse to the empty Signal, which makes connected()
			// false.
			return tier == SignalTier.EMERGENCY_ONLY || bars <= 0 ? new Signal("", 0)
					: new Signal(tier.label(), bars);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Mobile Networks signal adapter failed", exception);
		}
	}

	/**
	 * No phone or glasses means offline before any signal is checked; the beacon fallback uses the
	 * eye position as the receiver.
	 */
	public static boolean phoneOnline(ServerPlayer player) {
		MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
		if (!hasController(player)) return false;
		if (data.hasBasicService(player) && data.selectedSignal(player).filter(signal ->
				signal.tier() != SignalTier.EMERGENCY_ONLY && signal.bars() > 0).isPresent()) return true;
		return BeaconRuntime.signal(player, player.serverLevel(), player.blockPosition(),
				inheritedNetwork(player), BlockPos.containing(player.getEyePosition())).connected();
	}

	public static boolean hasController(ServerPlayer player) {
		return ModNetwork.hasPhone(player) || SmartGlasses.worn(player);
	}

	/**
	 * Four blocks is the most nativeSignal counts, so only fully counted water cuts service, and
	 * only when a water model exists.
	 */
	public static boolean waterBlocksService(int depth) {
		return hasWaterModel() && depth >= 4;
	}

	// Only Mobile Networks versions with a sampleSelectedSignal method model water attenuation.
	private static boolean hasWaterModel() {
		return SAMPLE_WITH_DEPTH != null || SAMPLE != null;
	}

	/**
	 * Depth 0 gives FIVE_G_PLUS, 1 gives H_PLUS and 2 or more gives EDGE; without a water model
	 * depth is ignored.
	 */
	public static SignalTier waterCap(int depth) {
		if (!hasWaterModel() || depth == 0) return SignalTier.FIVE_G_PLUS;
		return depth == 1 ? SignalTier.H_PLUS : SignalTier.EDGE;
	}

	/**
	 * Without a water model, bars come from distance over the EMERGENCY_ONLY range: range 100 and
	 * distance 50 gives ratio 0.5 and so 3 bars. With one, tiers up to FIVE_G use FIVE_G's range:
	 * range 100 and distance 30 gives ceil(70 * 4 / 100) = 3. The result is clamped to 1..4, so
	 * even a distance past the range still gives 1 bar.
	 */
	public static int relayBars(SignalTier tier, AntennaKind kind, double distance) {
		if (tier == SignalTier.EMERGENCY_ONLY) return 0;
		if (!hasWaterModel()) {
			double ratio = distance / Math.max(1.0D, SignalTier.EMERGENCY_ONLY.range(kind));
			return ratio < 0.32D ? 4 : ratio < 0.58D ? 3 : ratio < 0.78D ? 2 : 1;
		}
		SignalTier upper = tier.ordinal() <= SignalTier.FIVE_G.ordinal() ? SignalTier.FIVE_G : tier;
		double range = upper.range(kind);
		return Math.max(1, Math.min(4, (int) Math.ceil((range - distance) * 4.0D / range)));
	}

	/**
	 * Needs an exact, ordered match of parameter types among declared methods, so a same-named
	 * overload with other parameters is not returned.
	 */
	private static Method optionalMethod(Class<?> type, String name, Class<?>... args) {
		for (Method candidate : type.getDeclaredMethods()) {
			if (candidate.getName().equals(name) && Arrays.equals(candidate.getParameterTypes(), args)) {
				candidate.setAccessible(true);
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Names are resolved inside the mod's package; failure aborts this class's initialization.
	 */
	private static Class<?> type(String name) {
		try { return Class.forName("com.nathan.mobilenetworks." + name); }
		catch (Exception exception) { throw new ExceptionInInitializerError(exception); }
	}

	private static Field field(Class<?> c, String name) {
		try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; }
		catch (Exception exception) { throw new ExceptionInInitializerError(exception); }
	}

	private static Method method(Class<?> c, String name, Class<?>... args) {
		try { Method m = c.getDeclaredMethod(name, args); m.setAccessible(true); return m; }
		catch (Exception exception) { throw new ExceptionInInitializerError(exception); }
	}

	@DiagnosticsInstrumented
	public record Signal(String tier, int bars) { public boolean connected() { return bars > 0; } }

	@DiagnosticsInstrumented
	private static final class Legacy {
		private static final Class<?> ANTENNA = type("MobileNetworkData$Antenna");
		private static final Field ANTENNAS = field(MobileNetworkData.class, "antennas");
		private static final Field DIMENSION = field(ANTENNA, "dimension");
		private static final Field IDS = field(ANTENNA, "networkIds");
		private static final Method AT = method(MobileNetworkData.class, "signalAt",
				ServerLevel.class, ANTENNA, BlockPos.class, String.class);
		private static final Method BETTER = method(SIGNAL, "isBetterThan", SIGNAL);

		private Legacy() {}

		/**
		 * Keeps the best signal from antennas in the caller's dimension that carry the network,
		 * ranked by the mod's isBetterThan, then lowers its tier to the billing cap.
		 */
		private static Signal sample(MobileNetworkData data, ServerLevel level, BlockPos pos,
				String network, SignalTier cap) throws ReflectiveOperationException {
			Object best = null;
			for (Object antenna : ((Map<?, ?>) ANTENNAS.get(data)).values()) {
				if (!level.dimension().location().toString().equals(DIMENSION.get(antenna))) continue;
				if (!((Collection<?>) IDS.get(antenna)).contains(network)) continue;
				Object candidate = AT.invoke(data, level, antenna, pos, network);
				// The first non-null candidate is taken as-is; later ones replace it only when the
				// mod ranks them better.
				if (candidate != null && (best == null || (boolean) BETTER.invoke(candidate, best))) {
					best = candidate;
				}
			}
			if (best == null) return new Signal("", 0);
			SignalTier tier = SignalTier.lowerOf((SignalTier) TIER.get(best), cap);
			int bars = BARS.getInt(best);
			return tier == SignalTier.EMERGENCY_ONLY || bars <= 0 ? new Signal("", 0)
					: new Signal(tier.label(), bars);
		}
	}
}
