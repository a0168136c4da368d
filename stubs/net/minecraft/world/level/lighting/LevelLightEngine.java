// Stand-in for Minecraft's LevelLightEngine: keeps per-section sky and block light layers. Nothing is propagated:
// block light is the emission of the block itself, sky light is full above the highest solid block of the column
// (on the server side) unless section data was queued (the client side gets it from chunk packets).
package net.minecraft.world.level.lighting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

public class LevelLightEngine {
    private final Level level;
    private final Map<Long, DataLayer> sky = new HashMap<>();
    private final Map<Long, DataLayer> block = new HashMap<>();
    private final Set<Long> emptySections = new HashSet<>();
    private final Set<Long> enabledChunks = new HashSet<>();
    private final Map<Long, Integer> skyTops = new HashMap<>();

    public LevelLightEngine(Level level) { this.level = level; }

    public int getLightSectionCount() { return level.getSectionsCount() + 2; }

    public int getMinLightSection() { return level.getMinSection() - 1; }

    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        Map<Long, DataLayer> map = layer == LightLayer.SKY ? sky : block;
        if (data == null) map.remove(pos.asLong());
        else map.put(pos.asLong(), data);
    }

    public void updateSectionStatus(SectionPos pos, boolean onlyAir) {
        if (onlyAir) emptySections.add(pos.asLong());
        else emptySections.remove(pos.asLong());
    }

    public void setLightEnabled(ChunkPos pos, boolean enabled) {
        if (enabled) enabledChunks.add(pos.toLong());
        else enabledChunks.remove(pos.toLong());
    }

    public int runLightUpdates() { return 0; }

    /** A block changed: forget the cached sky top of its column. */
    public void checkBlock(BlockPos pos) { skyTops.remove(ChunkPos.asLong(pos.getX(), pos.getZ())); }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        Map<Long, DataLayer> map = layer == LightLayer.SKY ? sky : block;
        return new LayerLightEventListener() {
            @Override
            public DataLayer getDataLayerData(SectionPos pos) {
                DataLayer data = map.get(pos.asLong());
                return data != null || level.isClientSide ? data : computeLayer(layer, pos);
            }

            @Override
            public int getLightValue(BlockPos pos) {
                DataLayer data = map.get(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
                if (data != null) return data.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
                if (level.isClientSide) return 0;
                return layer == LightLayer.BLOCK ? level.getBlockState(pos).getLightEmission() : skyLight(pos);
            }
        };
    }

    /** Server side: the layer of a section from block emission or open sky (no spreading). */
    private DataLayer computeLayer(LightLayer layer, SectionPos section) {
        DataLayer data = new DataLayer();
        boolean any = false;
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            int bx = (section.x() << 4) + x, bz = (section.z() << 4) + z;
            int top = layer == LightLayer.SKY ? skyTop(bx, bz) : 0;
            for (int y = 0; y < 16; y++) {
                int by = (section.y() << 4) + y;
                int value = layer == LightLayer.SKY
                        ? (level.dimensionType().hasSkyLight() && by > top ? 15 : 0)
                        : by < level.getMinBuildHeight() || by >= level.getMaxBuildHeight() ? 0 : level.getBlockState(new BlockPos(bx, by, bz)).getLightEmission();
                if (value != 0) {
                    data.set(x, y, z, value);
                    any = true;
                }
            }
        }
        return any ? data : new DataLayer();
    }

    /** The y of the highest light-blocking block of a column (below the world if none). */
    private int skyTop(int x, int z) {
        return skyTops.computeIfAbsent(ChunkPos.asLong(x, z), k -> scanSkyTop(x, z));
    }

    private int scanSkyTop(int x, int z) {
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y--) {
            if (level.getBlockState(new BlockPos(x, y, z)).canOcclude()) return y;
        }
        return level.getMinBuildHeight() - 1;
    }

    private int skyLight(BlockPos pos) {
        return level.dimensionType().hasSkyLight() && pos.getY() > skyTop(pos.getX(), pos.getZ()) ? 15 : 0;
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getLayerListener(LightLayer.BLOCK).getLightValue(pos), getLayerListener(LightLayer.SKY).getLightValue(pos) - skyDarken);
    }
}
