package dev.peltatec.mobilenetworksiot.drone;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The light block a flying drone carries: one per drone, placed only into air at its position. */
@DiagnosticsInstrumented
public final class MovingLight {
    private record Light(ResourceKey<Level> level, BlockPos pos) {}

    // Only lights placed here are listed, so remove never takes a light block a player set.
    private static final Map<UUID, Light> LIGHTS = new HashMap<>();

    private MovingLight() {}

    /** Moves the drone's light to device.position; where that is not air the drone flies dark. */
    public static void update(ServerLevel level, DeviceRecord device) {
        Light light = LIGHTS.get(device.id);
        if (light != null && light.level().equals(level.dimension()) && light.pos().equals(device.position) && level.getBlockState(device.position).is(Blocks.LIGHT)) return;
        remove(level, device);
        if (!level.getBlockState(device.position).isAir()) return;
        level.setBlock(device.position, Blocks.LIGHT.defaultBlockState(), Block.UPDATE_ALL);
        LIGHTS.put(device.id, new Light(level.dimension(), device.position.immutable()));
    }

    /** Takes away the drone's light, in whichever level it was left, if the block there is still a light. */
    public static void remove(ServerLevel level, DeviceRecord device) {
        Light light = LIGHTS.remove(device.id);
        if (light == null) return;
        ServerLevel where = level.getServer().getLevel(light.level());
        if (where != null && where.getBlockState(light.pos()).is(Blocks.LIGHT)) where.removeBlock(light.pos(), false);
    }

    /**
     * Forgets every light. The runtimes have already taken them away as their owners logged out
     * (DroneRuntime.disconnect), and the levels are saved by the time the server has stopped.
     */
    public static void clear(MinecraftServer server) { LIGHTS.clear(); }
}
