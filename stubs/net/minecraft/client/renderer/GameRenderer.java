// Stand-in for Minecraft's GameRenderer (net.minecraft.client.renderer): frames without GL; sets up the camera and posts the level, HUD and screen render events.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

// Mixins are not applied on the stand-ins: the add-on's accessor mixin interface is implemented here, as applying it would.
public class GameRenderer implements AutoCloseable, dev.peltatec.mobilenetworksiot.mixin.GameRendererAccessor {
    private final Minecraft minecraft;
    private Camera mainCamera = new Camera();
    private LightTexture lightTexture;
    private int renderTick;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.lightTexture = new LightTexture(this, minecraft);
    }

    public void iot$setLightTexture(LightTexture value) { lightTexture = value; }
    public void iot$setCamera(Camera value) { mainCamera = value; }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    /**
     * Only the light texture is ticked here; Minecraft's tick also updates the camera, render
     * distance and screen effects.
     */
    public void tick() {
        lightTexture.tick();
    }

    /** One frame: the level (when asked and loaded), then the HUD events, then the open screen. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        if (renderLevel && minecraft.level != null) {
            renderLevel(deltaTracker);
        }
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        if (minecraft.level != null && !minecraft.options.hideGui) {
            if (!NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, deltaTracker)).isCanceled()) {
                // Nothing is drawn between the HUD events here; in Minecraft the vanilla HUD
                // layers are drawn between Pre and Post.
                NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
            }
        }
        if (minecraft.screen != null) {
            double scale = minecraft.getWindow().getGuiScale();
            int mouseX = (int) (minecraft.mouseHandler.xpos() / scale);
            int mouseY = (int) (minecraft.mouseHandler.ypos() / scale);
            float partialTick = deltaTracker.getRealtimeDeltaTicks();
            var screen = minecraft.screen;
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY, partialTick)).isCanceled()) {
                screen.renderWithTooltip(graphics, mouseX, mouseY, partialTick);
                NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partialTick));
            }
        }
        graphics.flush();
    }

    /** Sets the main camera up from the camera entity and lets the level renderer post its stages. */
    public void renderLevel(DeltaTracker deltaTracker) {
        Entity viewer = minecraft.getCameraEntity();
        if (minecraft.level == null || viewer == null) {
            return;
        }
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        var cameraType = minecraft.options.getCameraType();
        mainCamera.setup(minecraft.level, viewer, !cameraType.isFirstPerson(), cameraType.isMirrored(), partialTick);
        Matrix4f projection = getProjectionMatrix(minecraft.options.fov().get());
        RenderSystem.setProjectionMatrix(projection, com.mojang.blaze3d.vertex.VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4f frustumMatrix = new Matrix4f().rotation(mainCamera.rotation().conjugate(new org.joml.Quaternionf()));
        renderTick++;
        // Block outline is always false here; Minecraft passes whether the outline should be
        // drawn.
        minecraft.levelRenderer.renderLevel(deltaTracker, false, mainCamera, this, lightTexture, frustumMatrix, projection);
    }

    public Matrix4f getProjectionMatrix(double fov) {
        var window = minecraft.getWindow();
        float aspect = (float) window.getWidth() / Math.max(1, window.getHeight());
        float far = Math.max(32f, minecraft.options.getEffectiveRenderDistance() * 16f * 4f);
        return new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05f, far);
    }

    @Override
    public void close() {
        lightTexture.close();
    }
}
