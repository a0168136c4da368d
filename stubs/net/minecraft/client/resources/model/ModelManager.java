// Stand-in for Minecraft's ModelManager (net.minecraft.client.resources.model): baked models by location, an empty missing model otherwise.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager implements AutoCloseable {
    private final Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    /**
     * Gives no quads, unlike Minecraft's missing model, which is the baked missing-texture cube.
     */
    private final BakedModel missingModel = new BakedModel() {
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return List.of();
        }

        public boolean useAmbientOcclusion() {
            return false;
        }

        public boolean isGui3d() {
            return false;
        }

        public boolean usesBlockLight() {
            return false;
        }

        public boolean isCustomRenderer() {
            return false;
        }
    };

    public BakedModel getModel(ModelResourceLocation location) {
        return bakedRegistry.getOrDefault(location, missingModel);
    }

    /** Stand-in hook: what model baking would put under a location. */
    public void register(ModelResourceLocation location, BakedModel model) {
        bakedRegistry.put(location, model);
    }

    @Override
    public void close() {
        bakedRegistry.clear();
    }
}
