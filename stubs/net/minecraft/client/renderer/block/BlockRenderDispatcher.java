// Stand-in for Minecraft's BlockRenderDispatcher (net.minecraft.client.renderer.block): block models and the model renderer; drawing does nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final ModelManager modelManager;
    private final ModelBlockRenderer modelRenderer;

    public BlockRenderDispatcher(ModelManager modelManager, BlockColors blockColors) {
        this.modelManager = modelManager;
        this.modelRenderer = new ModelBlockRenderer(blockColors);
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    /** The model registered for the block's id (variant ""), else the missing model. */
    public BakedModel getBlockModel(BlockState state) {
        // Every state of a block shares one model here; Minecraft picks the variant matching the
        // state's properties.
        return modelManager.getModel(new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), ""));
    }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        renderSingleBlock(state, pose, buffers, packedLight, packedOverlay, ModelData.EMPTY, null);
    }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay,
            ModelData modelData, RenderType renderType) {
        // Only the model shape renders here, untinted; Minecraft also draws animated entity blocks
        // and applies block colours.
        if (state.getRenderShape() == RenderShape.MODEL) {
            BakedModel model = getBlockModel(state);
            RenderType type = renderType != null ? renderType : RenderType.solid();
            modelRenderer.renderModel(pose.last(), buffers.getBuffer(type), state, model, 1f, 1f, 1f, packedLight, packedOverlay, modelData, renderType);
        }
    }
}
