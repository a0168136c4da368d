/*
 * Draws an automation entity on the client as the block model for its kind, turned to follow the
 * entity's smoothed yaw. The block state comes from the device item registered for that kind, and
 * the standalone model is fetched under the same kind with a "block/" prefix. The transforms sit
 * between a push and a pop, so the base renderer still runs on the unchanged pose.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.miner.AutomationEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.state.BlockState;

@DiagnosticsInstrumented
public final class AutomationEntityRenderer extends EntityRenderer<AutomationEntity> {
    public AutomationEntityRenderer(EntityRendererProvider.Context context) { super(context); }
    /**
     * Returns the shared block atlas, the texture that block model quads sample from.
     */
    @Override public ResourceLocation getTextureLocation(AutomationEntity miner) { return ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png"); }
    @Override public void render(AutomationEntity miner, float yaw, float delta, PoseStack poses,
            MultiBufferSource buffers, int light) {
        Minecraft minecraft = Minecraft.getInstance();
        // Assumes the device item for this kind is a BlockItem; any other item makes the cast
        // throw.
        BlockState state = ((BlockItem) IoTAddon.deviceItem(miner.kind())).getBlock().defaultBlockState();
        poses.pushPose();
        // Blends the previous and current yaw by the partial tick along the shorter arc, then
        // negates it and adds half a turn; a yaw of 90 becomes a rotation of -270 degrees.
        poses.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(delta, miner.yRotO, miner.getYRot()) - 180));
        // Applied after the rotation, so the model's 0 to 1 block footprint is centred on the
        // entity and spins about its middle.
        poses.translate(-0.5, 0, -0.5);
        // White tint leaves the model's colours as they are, and no overlay means no hurt flash.
        minecraft.getBlockRenderer().getModelRenderer().renderModel(poses.last(), buffers.getBuffer(RenderType.cutout()),
                state, minecraft.getModelManager().getModel(ModelResourceLocation.standalone(
                        ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "block/" + miner.kind()))), 1, 1, 1, light,
                OverlayTexture.NO_OVERLAY);
        poses.popPose();
        super.render(miner, yaw, delta, poses, buffers, light);
    }
}
