/*
 * Draws a television block entity as a black 3-by-2 cabinet with four screens in a 2x2 grid, each
 * showing a camera feed texture, a dashboard texture or a black placeholder. The render method
 * orients the pose by the block's facing, then by its yaw and pitch steps around a pivot from
 * TelevisionGeometry, then emits the cabinet through frame and each screen through quad, all as
 * full-bright vertices. Per-slot state comes from TelevisionClient, keyed by device id and slot.
 * While IoTClient.renderingRemote is set, feeds and dashboards are not fetched, the block is not
 * marked seen, and labels end up blank.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.television.TelevisionBlock;
import dev.peltatec.mobilenetworksiot.television.TelevisionBlockEntity;
import dev.peltatec.mobilenetworksiot.television.TelevisionGeometry;
import dev.peltatec.mobilenetworksiot.television.TelevisionRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "mobilenetworksiot", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
@DiagnosticsInstrumented
public final class TelevisionRenderer implements BlockEntityRenderer<TelevisionBlockEntity> {
    /**
     * Texture for the cabinet and for the backing strip behind each label.
     */
    private static final ResourceLocation BLACK = ResourceLocation.withDefaultNamespace("textures/block/black_concrete.png");
    private static final ResourceLocation BLACK_SCREEN = ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "textures/block/tv_black.png");

    public TelevisionRenderer(BlockEntityRendererProvider.Context context) {}

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(IoTAddon.TV_ENTITY.get(), TelevisionRenderer::new);
    }

    /**
     * Lets the television render from up to 32 blocks away.
     */
    @Override public int getViewDistance() { return 32; }

    /**
     * Returning true keeps the model drawn when the block origin leaves the view, since the
     * cabinet spans three blocks; culling relies on getRenderBoundingBox instead.
     */
    @Override
    public boolean shouldRenderOffScreen(TelevisionBlockEntity blockEntity) { return true; }

    @Override
    public AABB getRenderBoundingBox(TelevisionBlockEntity blockEntity) {
        return TelevisionGeometry.bounds(blockEntity.getBlockState(), blockEntity.getBlockPos());
    }

    @Override
    public void render(TelevisionBlockEntity tv, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Only local rendering reports the television as seen to TelevisionClient.
        if (!IoTClient.renderingRemote) TelevisionClient.seen(tv);
        pose.pushPose();
        // Rotates about the block's centre so that FACING turns the model in place rather than
        // swinging it around a corner.
        pose.translate(0.5D, 0.0D, 0.5D);
        pose.mulPose(Axis.YP.rotationDegrees(-tv.getBlockState().getValue(TelevisionBlock.FACING).toYRot()));
        pose.translate(-0.5D, 0.0D, -0.5D);
        BlockState state = tv.getBlockState();
        double screenZ = TelevisionGeometry.centerZ(state);
        double pivotY = TelevisionGeometry.pivotY(state);
        pose.translate(0.0D, TelevisionGeometry.verticalOffset(state), 0.0D);
        // Pivots around the cabinet's horizontal middle (x 1.5) at the geometry's pivot height and
        // depth. YAW and PITCH are stored as steps with 1 as neutral and 45 degrees per step, so
        // YAW 2 gives -45 degrees about Y and PITCH 0 gives -45 degrees about X.
        pose.translate(1.5D, pivotY, screenZ);
        pose.mulPose(Axis.YP.rotationDegrees(-(state.getValue(TelevisionBlock.YAW) - 1) * 45));
        pose.mulPose(Axis.XP.rotationDegrees((state.getValue(TelevisionBlock.PITCH) - 1) * 45));
        pose.translate(-1.5D, -pivotY, -screenZ);
        VertexConsumer back = buffers.getBuffer(RenderType.entitySolid(BLACK));
        frame(back, pose.last(), (float) screenZ, overlay);
        // Front face depth, matching the front offset used in frame.
        float z = (float) screenZ + 0.09375F;
        // Four screens laid out as a 2x2 grid on the front face
        for (int slot = 0; slot < TelevisionRuntime.SLOTS; slot++) {
            // Slots 0 and 2 start at x 0.06 and slots 1 and 3 at 1.56. Slots 0 and 1 sit at y 1.04
            // and slots 2 and 3 at 0.04, so the top row comes first. Each screen is 1.38 by 0.92,
            // so slot 1 ends at x 2.94, inside the 3-wide cabinet.
            float x = (slot % 2) * 1.5F + 0.06F;
            float y = (1 - slot / 2) + 0.04F;
            TelevisionFeed feed = !IoTClient.renderingRemote && tv.deviceId != null ? TelevisionClient.feed(tv.deviceId, slot) : null;
            TelevisionDashboard dashboard = !IoTClient.renderingRemote && tv.deviceId != null ? TelevisionClient.dashboard(tv.deviceId, slot) : null;
            // Priority is a rendered feed, then a rendered dashboard, then the black screen.
            ResourceLocation screen = feed != null && feed.rendered ? feed.texture
                    : dashboard != null && dashboard.rendered ? dashboard.texture
                    : BLACK_SCREEN;
            VertexConsumer front = buffers.getBuffer(RenderType.entitySolid(screen));
            // The small z offset keeps the screen from z-fighting with the cabinet's front quad.
            quad(front, pose.last(), x, y, x + 1.38F, y + 0.92F, z + 0.001F, overlay);
            // Without a device id, an empty tag makes both name and status read as empty strings.
            CompoundTag status = tv.deviceId == null ? new CompoundTag() : TelevisionClient.status(tv.deviceId, slot);
            String label = status.getString("name");
            if (feed == null || !feed.rendered) {
                String fallback = status.getString("status");
                // With no live picture, the translated status is shown instead. The camera-live
                // status reads as loading because its feed has not rendered yet.
                label = fallback.isBlank() || fallback.equals("iot.tv.empty") || IoTClient.renderingRemote ? "" : Component.translatable(fallback.equals("iot.camera.live") ? "iot.camera.loading" : fallback).getString();
            }
            // A rendered dashboard always hides the label.
            if (dashboard != null && dashboard.rendered) label = "";
            if (!label.isBlank()) {
                Font font = Minecraft.getInstance().font;
                // 165 font units at the 0.008 scale is about 1.32 blocks, which fits the 1.38-wide
                // screen.
                label = font.plainSubstrByWidth(label, 165);
                quad(buffers.getBuffer(RenderType.entitySolid(BLACK)), pose.last(), x + 0.015F, y + 0.805F,
                        x + 0.04F + font.width(label) * 0.008F, y + 0.895F, z + 0.01F, overlay);
                pose.pushPose();
                pose.translate(x + 0.025D, y + 0.88D, z + 0.018D);
                // The negative y scale flips the text upright, because font coordinates grow
                // downward.
                pose.scale(0.008F, -0.008F, 0.008F);
                font.drawInBatch(label, 0, 0, 0xFFDBE9E5, false, pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
                pose.popPose();
            }
        }
        pose.popPose();
    }

    /**
     * Builds a box 0.1875 deep around center: a full 3x2 front quad, then back, left, right, top
     * and bottom faces, each with an outward normal.
     */
    private static void frame(VertexConsumer consumer, PoseStack.Pose pose, float center, int overlay) {
        float back = center - 0.09375F;
        float front = center + 0.09375F;
        quad(consumer, pose, 0, 0, 3, 2, front, overlay);
        face(consumer, pose, new float[][]{{3,0,back},{0,0,back},{0,2,back},{3,2,back}}, 0, 0, -1, overlay);
        face(consumer, pose, new float[][]{{0,0,back},{0,0,front},{0,2,front},{0,2,back}}, -1, 0, 0, overlay);
        face(consumer, pose, new float[][]{{3,0,front},{3,0,back},{3,2,back},{3,2,front}}, 1, 0, 0, overlay);
        face(consumer, pose, new float[][]{{0,2,front},{3,2,front},{3,2,back},{0,2,back}}, 0, 1, 0, overlay);
        face(consumer, pose, new float[][]{{0,0,back},{3,0,back},{3,0,front},{0,0,front}}, 0, -1, 0, overlay);
    }

    /**
     * Points are listed so that the uv corners match them in the same order, and the given normal
     * applies to all four vertices.
     */
    private static void face(VertexConsumer consumer, PoseStack.Pose pose, float[][] points, float nx, float ny, float nz, int overlay) {
        float[][] uv = {{0,0},{1,0},{1,1},{0,1}};
        for (int i = 0; i < 4; i++) {
            consumer.addVertex(pose, points[i][0], points[i][1], points[i][2])
                    .setColor(255, 255, 255, 255).setUv(uv[i][0], uv[i][1]).setOverlay(overlay).setLight(LightTexture.FULL_BRIGHT).setNormal(pose, nx, ny, nz);
        }
    }

    private static void quad(VertexConsumer consumer, PoseStack.Pose pose, float x1, float y1, float x2, float y2, float z, int overlay) {
        vertex(consumer, pose, x1, y1, z, 0, 0, overlay);
        vertex(consumer, pose, x2, y1, z, 1, 0, overlay);
        vertex(consumer, pose, x2, y2, z, 1, 1, overlay);
        vertex(consumer, pose, x1, y2, z, 0, 1, overlay);
    }

    /**
     * Every quad vertex uses a +z normal and full brightness, so the light value passed to render
     * is ignored here.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, float u, float v, int overlay) {
        consumer.addVertex(pose, x, y, z).setColor(255, 255, 255, 255).setUv(u, v).setOverlay(overlay)
                .setLight(LightTexture.FULL_BRIGHT).setNormal(pose, 0, 0, 1);
    }
}
