/*
 * Keeps multidimensional beacon devices relaying a mobile network into their dimension and works
 * out the signal a receiver gets through them. update finds a beacon's level, adopts a network
 * from another bound beacon when it has none, and stores "relaying" or "no_signal" as its state.
 * link binds a beacon to a player's inherited network. signal uses the first enabled beacon in the
 * receiver's dimension as the destination, needs a connected uplink from an enabled beacon on the
 * same network, and then derives tier and bars from billing, distance, water and line of sight.
 * All state lives in DeviceStore records and their machine tags.
 */
package dev.peltatec.mobilenetworksiot.automation;

import com.nathan.mobilenetworks.AntennaKind;
import com.nathan.mobilenetworks.MobileNetworkData;
import com.nathan.mobilenetworks.SignalStrength;
import com.nathan.mobilenetworks.SignalTier;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

@DiagnosticsInstrumented
public final class BeaconRuntime {
    public BeaconRuntime() {}

    public static void update(MinecraftServer server, DeviceRecord d) {
        var level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(d.dimension)));
        // An unloaded or unknown dimension leaves the stored state untouched.
        if (level == null) return;
        var owner = MinerRuntime.actor(level, d);
        String network = d.machine.getString("beaconNetwork");
        if (network.isBlank()) {
            // Adopt the network of any other bound beacon that this one can reach
            for (DeviceRecord other : DeviceStore.get(server).all()) {
                if (!other.type.equals("multidimensional_beacon") || other.machine.getString("beaconNetwork").isBlank()) continue;
                String candidate = other.machine.getString("beaconNetwork");
                // Probing with signal can bind the dimension's destination beacon to the candidate
                // network as a side effect once an uplink is found.
                if (signal(owner, level, d.position, candidate, d.position).connected()) {
                    network = candidate;
                    break;
                }
            }
        }
        // A disabled beacon is never probed and always ends up "no_signal".
        var signal = d.enabled ? signal(owner, level, d.position, network, d.position) : null;
        String state = signal != null && signal.connected() ? "relaying" : "no_signal";
        // The store is marked dirty only when the state string actually changes.
        if (!state.equals(d.machine.getString("state"))) {
            d.machine.putString("state", state);
            DeviceStore.get(server).setDirty();
        }
    }

    /**
     * Disabled beacons count too, so this is true only when no beacon record at all exists in the
     * level's dimension.
     */
    public static boolean unique(net.minecraft.server.level.ServerLevel level) {
        return DeviceStore.get(level.getServer()).all().stream().noneMatch(d ->
                d.type.equals("multidimensional_beacon") && d.dimension.equals(level.dimension().location().toString()));
    }

    public static void link(net.minecraft.server.level.ServerPlayer p, DeviceRecord d) {
        String network = MobileNetworkBridge.inheritedNetwork(p);
        // On refusal nothing on the record is changed.
        if (!MobileNetworkBridge.networkServiceAllowed(p, IoTNetwork.level(p, d), network)) throw new IllegalArgumentException("iot.error.signal");
        d.machine.putString("beaconNetwork", network);
        d.network = network;
        d.machine.putString("state", "relaying");
        DeviceStore.get(p.getServer()).setDirty();
    }

    public static MobileNetworkBridge.Signal signal(
            net.minecraft.server.level.ServerPlayer receiver,
            net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos,
            String network,
            net.minecraft.core.BlockPos waterReceiver) {
        // Every failure returns an empty tier with zero bars.
        if (!MobileNetworkBridge.networkServiceAllowed(receiver, level, network)) return new MobileNetworkBridge.Signal("", 0);
        List<DeviceRecord> all = DeviceStore.get(level.getServer()).all();
        // List order decides which beacon counts as the destination when a dimension holds
        // several.
        DeviceRecord destination = all.stream().filter(d -> d.type.equals("multidimensional_beacon") && d.enabled && d.dimension.equals(level.dimension().location().toString())).findFirst().orElse(null);
        if (destination == null || !IoTNetwork.installed(level, destination)) return new MobileNetworkBridge.Signal("", 0);
        String bound = destination.machine.getString("beaconNetwork");
        // A blank binding accepts any network, while a different bound network rejects the
        // request.
        if (!bound.isBlank() && !bound.equals(network)) return new MobileNetworkBridge.Signal("", 0);
        // First enabled beacon on this network that has a native signal provides the uplink
        MobileNetworkBridge.Signal uplink = null;
        for (DeviceRecord source : all) {
            if (!source.type.equals("multidimensional_beacon") || !source.enabled || !source.machine.getString("beaconNetwork").equals(network)) continue;
            // Sources can sit in other dimensions, and a source whose level cannot be resolved is
            // skipped.
            var sourceLevel = IoTNetwork.level(receiver, source);
            if (sourceLevel == null || !IoTNetwork.installed(sourceLevel, source)) continue;
            var owner = MinerRuntime.actor(sourceLevel, source);
            MobileNetworkBridge.Signal sample = MobileNetworkBridge.nativeSignal(owner, sourceLevel, source.position, network, source.position);
            if (sample.connected()) {
                uplink = sample;
                break;
            }
        }
        if (uplink == null) return new MobileNetworkBridge.Signal("", 0);
        // An unbound destination is bound only after an uplink is confirmed.
        if (bound.isBlank()) {
            destination.machine.putString("beaconNetwork", network);
            DeviceStore.get(level.getServer()).setDirty();
        }
        SignalTier tier = SignalTier.THREE_G;
        // An uplink label that matches no tier keeps THREE_G.
        for (SignalTier candidate : SignalTier.values()) if (candidate.label().equals(uplink.tier())) tier = candidate;
        // The billing cap for this receiver and network can only lower the tier.
        tier = SignalTier.lowerOf(tier, MobileNetworkData.get(level).billing().cap(receiver.getUUID(), network));
        // A destination offset of (3, 4, 0) from pos gives distSqr 25 and a distance of 5.0.
        double d = Math.sqrt(destination.position.distSqr(pos));
        int bars = SignalStrength.bars(tier, tier, AntennaKind.DIAMOND, d);
        // Count water blocks above the receiver, up to four
        int depth = 0;
        while (depth < 4 && level.getFluidState(waterReceiver.above(depth)).is(FluidTags.WATER)) depth++;
        if (SignalStrength.waterBlocksService(depth)) return new MobileNetworkBridge.Signal("", 0);
        // Bars were already computed from the tier before this water cap is applied.
        tier = SignalTier.lowerOf(tier, SignalStrength.waterCap(depth));
        // The ray runs from the centre of the block above the destination to the centre of pos,
        // hitting only colliders and ignoring fluids.
        var blocked = level.clip(new ClipContext(Vec3.atCenterOf(destination.position.above()), Vec3.atCenterOf(pos), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, receiver));
        // Any hit costs one bar, so 3 bars become 2 and 1 bar becomes 0, which then gives no
        // signal.
        if (blocked.getType() != HitResult.Type.MISS) bars = Math.max(0, bars - 1);
        if (bars <= 0) return new MobileNetworkBridge.Signal("", 0);
        return new MobileNetworkBridge.Signal(tier.label(), bars);
    }
}
