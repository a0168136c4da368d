/*
 * Draws a drone entity on the client using a baked block model instead of an entity model. render
 * picks a block state from the entity's kind string, looks up a standalone model named after that
 * kind, and draws it into the cutout buffer, turned to the entity's yaw and centered on it. Each
 * method reports its signature to IoTDiagnostics on entry, and passes any throwable to
 * IoTDiagnostics.unexpected before rethrowing it unchanged.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.drone.DroneEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

@DiagnosticsInstrumented
public final class DroneEntityRenderer extends EntityRenderer<DroneEntity> {
    public DroneEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneEntityRenderer#<init>(Lnet/minecraft/client/renderer/entity/EntityRendererProvider$Context;)V");
        try {
        }
        catch (Throwable diagnosticsThrowable) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneEntityRenderer#<init>(Lnet/minecraft/client/renderer/entity/EntityRendererProvider$Context;)V", diagnosticsThrowable, null);
            throw diagnosticsThrowable;
        }
    }

    /**
     * Returns the block atlas because the drawn quads come from baked block models, whose UVs
     * point into that atlas.
     */
    @Override public ResourceLocation getTextureLocation(DroneEntity entity) { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneEntityRenderer#getTextureLocation(Ldev/peltatec/mobilenetworksiot/drone/DroneEntity;)Lnet/minecraft/resources/ResourceLocation;");try {
        return ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png"); }catch (Throwable diagnosticsThrowable) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneEntityRenderer#getTextureLocation(Ldev/peltatec/mobilenetworksiot/drone/DroneEntity;)Lnet/minecraft/resources/ResourceLocation;", diagnosticsThrowable, null);throw diagnosticsThrowable; } }

    @Override
    public void render(DroneEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.DroneEntityRenderer#render(Ldev/peltatec/mobilenetworksiot/drone/DroneEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V");
        try {
        // The push and its matching pop keep the rotation and offset local to the model, so the
        // base renderer at the end sees the caller's pose.
        pose.pushPose();
        // Faces the model along the entity's yaw; for example, yaw 90 gives a rotation of -270
        // degrees about the up axis.
        pose.mulPose(Axis.YP.rotationDegrees(-yaw - 180f));
        // Block models span 0 to 1 on each axis, so shifting by half a block centers the model on
        // the entity and makes it turn about its middle.
        pose.translate(-0.5, 0.0, -0.5);
        Minecraft minecraft = Minecraft.getInstance();
        ModelBlockRenderer modelRenderer = minecraft.getBlockRenderer().getModelRenderer();
        PoseStack.Pose poseEntry = pose.last();
        VertexConsumer buffer = buffers.getBuffer(RenderType.cutout());
        // An unknown kind falls back to the drone block state. Each of these registered blocks is a
        // MinerBlock.
        BlockState state = switch (entity.kind()) {
            case "rescuer" -> IoTAddon.RESCUER.get().defaultBlockState();
            case "sentinel" -> IoTAddon.SENTINEL.get().defaultBlockState();
            case "body_guard" -> IoTAddon.BODY_GUARD.get().defaultBlockState();
            default -> IoTAddon.DRONE.get().defaultBlockState();
        };
        // The model is looked up as block/<kind> even when the state fell back to the drone, so
        // the kind string alone picks the model. The three 1f values leave the model untinted.
        modelRenderer.renderModel(poseEntry, buffer, state, minecraft.getModelManager().getModel(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "block/" + entity.kind()))), 1f, 1f, 1f, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, light);
        }
        catch (Throwable diagnosticsThrowable) {
            // Reports the failure and rethrows it, so it still reaches the caller.
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.DroneEntityRenderer#render(Ldev/peltatec/mobilenetworksiot/drone/DroneEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", diagnosticsThrowable, null);
            throw diagnosticsThrowable;
        }
    }
}
