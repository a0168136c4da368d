// Stand-in for Minecraft's ModelBlockRenderer (net.minecraft.client.renderer.block): walks a model's quads for each face; drawing does nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    private final BlockColors blockColors;

    public ModelBlockRenderer(BlockColors blockColors) {
        this.blockColors = blockColors;
    }

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
            float red, float green, float blue, int packedLight, int packedOverlay) {
        renderModel(pose, consumer, state, model, red, green, blue, packedLight, packedOverlay, ModelData.EMPTY, null);
    }

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
            float red, float green, float blue, int packedLight, int packedOverlay, ModelData modelData, RenderType renderType) {
        // Quads are fetched but never written here; Minecraft puts each quad into the consumer
        // with the given colour and light.
        RandomSource random = RandomSource.create(42L);
        for (Direction direction : Direction.values()) {
            model.getQuads(state, direction, random, modelData, renderType);
        }
        model.getQuads(state, null, random, modelData, renderType);
    }
}
