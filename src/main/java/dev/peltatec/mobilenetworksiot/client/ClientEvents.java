/*
 * Client-side handlers that let this mod's screens take keyboard input first while one of their
 * text fields has focus, set diagnostics context and run the IoT and television client ticks,
 * reset shared client state on logout, draw the miner selection boxes in the world pass, and hold
 * the player still while a camera view screen is open. The key, character and release handlers all
 * ask editing() whether to swallow an event, so they always act on the same field.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.miner.MinerSelection;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "mobilenetworksiot", value = Dist.CLIENT)
@DiagnosticsInstrumented
public final class ClientEvents {
    /**
     * Returns the first focused, visible and active EditBox among the screen's direct children,
     * but only for screens whose class is in this mod's client package; null lets the event pass
     * to other listeners unchanged, and fields not listed in children() are never found.
     */
    private static EditBox editing(Screen screen) {
        if (!screen.getClass().getPackageName().startsWith("dev.peltatec.mobilenetworksiot.client")) return null;
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox field && field.isFocused() && field.visible && field.active) return field;
        }
        return null;
    }

    // Route keys to a focused text field of this mod's screens before anything else handles them.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void textKey(ScreenEvent.KeyPressed.Pre event) {
        EditBox field = editing(event.getScreen());
        if (field == null) return;
        // Escape and Tab clear focus on both the field and the screen instead of reaching the
        // field, so the next Escape finds no focused field and the screen handles it as usual.
        if (event.getKeyCode() == InputConstants.KEY_ESCAPE || event.getKeyCode() == GLFW.GLFW_KEY_TAB) {
            field.setFocused(false);
            event.getScreen().setFocused(null);
        } else field.keyPressed(event.getKeyCode(), event.getScanCode(), event.getModifiers());
        // Cancelling keeps the screen and lower-priority listeners from also handling the key
        // while the field is being typed in.
        event.setCanceled(true);
    }

    /**
     * Characters go straight to the field and are cancelled, for the same reason as key presses.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void textCharacter(ScreenEvent.CharacterTyped.Pre event) {
        EditBox field = editing(event.getScreen());
        if (field == null) return;
        field.charTyped(event.getCodePoint(), event.getModifiers());
        event.setCanceled(true);
    }

    /**
     * Releases are only swallowed, so they match the presses that were cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void textRelease(ScreenEvent.KeyReleased.Pre event) {
        if (editing(event.getScreen()) != null) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post post) {
        Minecraft mc = Minecraft.getInstance();
        // The context string is rebuilt every tick, so diagnostics always show the current screen,
        // viewed camera, chunk count and error.
        IoTDiagnostics.clientContext("screen=" + (mc.screen == null ? "game" : mc.screen.getClass().getSimpleName())
                + " camera=" + IoTClient.viewingId + " chunks=" + IoTClient.receivedChunks + " error=" + IoTClient.error);
        IoTClient.clientTick();
        TelevisionClient.tick();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut out) {
        // Clears each piece of static client state so nothing from one server session carries over
        // to the next.
        IoTClient.stopView();
        TelevisionClient.clear();
        MinerSelection.clientActive = false;
        IoTClient.devices = List.of();
        BuilderGhost.clear();
        MapsNavigation.clear();
        SmartGlassesClient.snapshot = new CompoundTag();
    }

    /** Render miner markers inside Minecraft's normal world pass. */
    @SubscribeEvent
    public static void selection(RenderLevelStageEvent event) {
        // Skipped while the remote camera scene is rendering, so markers appear only in the
        // player's own world pass.
        if (IoTClient.renderingRemote) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || !MinerSelection.clientActive) return;
        BlockPos a = MinerSelection.clientA, b = MinerSelection.clientB;
        // Without corner A nothing is drawn; with A only, a single green box marks it.
        if (a == null) return;
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        pose.pushPose();
        // Line boxes use world coordinates, so the pose is shifted by minus the camera position to
        // make them camera-relative.
        pose.translate(-camera.x, -camera.y, -camera.z);
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        // Inflating by 0.003 (0.005 for the enclosing box) keeps lines just off the block faces so
        // they don't flicker against them; a block at 0,0,0 spans -0.003 to 1.003.
        LevelRenderer.renderLineBox(pose, lines, new AABB(a).inflate(0.003), 0.30F, 1.0F, 0.50F, 1.0F);
        if (b != null) {
            LevelRenderer.renderLineBox(pose, lines, new AABB(b).inflate(0.003), 1.0F, 0.80F, 0.20F, 1.0F);
            // minmax joins both blocks into one box covering the whole selected region.
            LevelRenderer.renderLineBox(pose, lines, new AABB(a).minmax(new AABB(b)).inflate(0.005), 0.30F, 0.80F, 1.0F, 0.80F);
        }
        pose.popPose();
        // Flushing the lines batch now makes the boxes draw in this stage.
        buffers.endBatch(RenderType.lines());
    }

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        // Zeroes every movement impulse and key flag while the camera view is open, so the player
        // cannot move or jump.
        if (!(Minecraft.getInstance().screen instanceof CameraViewScreen)) return;
        Input input = event.getInput();
        input.leftImpulse = 0;
        input.forwardImpulse = 0;
        input.shiftKeyDown = false;
        input.jumping = false;
        input.right = input.left = input.down = input.up = false;
    }
}
