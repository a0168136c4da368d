/*
 * Draws the movable head of a camera block as a separate model, posed from the block state's
 * facing, yaw step, pitch step and mount side. Two static handlers on the client mod bus do the
 * setup: one registers the extra model so it gets baked, the other attaches this renderer to the
 * camera block entity type. Render then fetches that model by the same MODEL key. It moves to a
 * pivot, turns by yaw then pitch, and moves back, all inside a push and pop.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.camera.CameraAngles;
import dev.peltatec.mobilenetworksiot.camera.CameraBlock;
import dev.peltatec.mobilenetworksiot.camera.CameraBlockEntity;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "mobilenetworksiot", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
@DiagnosticsInstrumented
public final class CameraHeadRenderer implements BlockEntityRenderer<CameraBlockEntity> {
    /**
     * Render looks the head model up by this key, so it must stay the one registered in models.
     */
    public static final ModelResourceLocation MODEL = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "block/camera_head"));

    public CameraHeadRenderer(BlockEntityRendererProvider.Context context) {}

    @SubscribeEvent public static void models(ModelEvent.RegisterAdditional event) { event.register(MODEL); }
    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(IoTAddon.CAMERA_ENTITY.get(), CameraHeadRenderer::new);
    }
    @Override public int getViewDistance() {
        // Render distance is counted in chunks of 16 blocks, so a setting of 12 keeps heads drawn
        // out to 192 blocks.
        return Minecraft.getInstance().options.renderDistance().get() * 16;
    }

    @Override public void render(CameraBlockEntity entity, float delta, PoseStack poses,
            MultiBufferSource buffers, int light, int overlay) {
        BlockState state = entity.getBlockState();
        // YAW step 1 is the centre and each step away adds 45 degrees; facing with toYRot 0 and
        // YAW 2 gives 0 + 180 + 45 = 225.
        float yaw = state.getValue(CameraBlock.FACING).toYRot() + 180
                + (state.getValue(CameraBlock.YAW) - 1) * 45;
        float pitch = CameraAngles.pitchAngle(state.getValue(CameraBlock.PITCH));
        poses.pushPose();
        // The pivot is 9.5/16 up, or 8.5/16 when mounted on DOWN; the move back below always uses
        // 9.5/16, so a DOWN mount sits the head one sixteenth lower.
        poses.translate(.5, (state.getValue(CameraBlock.MOUNT) == Direction.DOWN ? 8.5 : 9.5) / 16.0, .5);
        // Yaw is applied before pitch, so the tilt happens about the head's already turned X axis.
        poses.mulPose(Axis.YP.rotationDegrees(-yaw));
        poses.mulPose(Axis.XP.rotationDegrees(-pitch));
        poses.translate(-.5, -9.5 / 16.0, -.5);
        Minecraft minecraft = Minecraft.getInstance();
        // Unlike the automation renderer, this passes the caller's overlay through instead of
        // forcing none.
        minecraft.getBlockRenderer().getModelRenderer().renderModel(poses.last(),
                buffers.getBuffer(RenderType.cutout()), state, minecraft.getModelManager().getModel(MODEL),
                1, 1, 1, light, overlay);
        poses.popPose();
    }
}
