// Stand-in for Minecraft's LevelRenderer (net.minecraft.client.renderer): tracks its level, view distance and dirty sections; a frame posts the NeoForge render stages.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

// Mixins are not applied on the stand-ins: the add-on's accessor mixin interface is implemented here, as applying it would.
public class LevelRenderer implements AutoCloseable, dev.peltatec.mobilenetworksiot.mixin.LevelRendererResources {
    private final Minecraft minecraft;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final RenderBuffers renderBuffers;
    private ClientLevel level;
    private SectionRenderDispatcher sectionRenderDispatcher;
    private final Set<Long> compiledSections = new HashSet<>();
    private double lastViewDistance;
    private int ticks;
    private int width;
    private int height;
    private VertexBuffer starBuffer;
    private VertexBuffer skyBuffer;
    private VertexBuffer darkBuffer;
    private VertexBuffer cloudBuffer;

    public VertexBuffer iot$stars() { return starBuffer; }
    public VertexBuffer iot$sky() { return skyBuffer; }
    public VertexBuffer iot$dark() { return darkBuffer; }
    public VertexBuffer iot$clouds() { return cloudBuffer; }

    public LevelRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher,
            BlockEntityRenderDispatcher blockEntityRenderDispatcher, RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
        this.renderBuffers = renderBuffers;
        // The star, sky and dark buffers are allocated but never filled here, while Minecraft
        // builds their geometry in its constructor; the cloud buffer stays null.
        this.starBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        this.skyBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        this.darkBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        if (level != null) {
            allChanged();
        } else {
            if (sectionRenderDispatcher != null) {
                sectionRenderDispatcher.dispose();
            }
            sectionRenderDispatcher = null;
            compiledSections.clear();
        }
    }

    public void allChanged() {
        if (level == null) {
            return;
        }
        if (sectionRenderDispatcher == null) {
            sectionRenderDispatcher = new SectionRenderDispatcher(renderBuffers.sectionBufferPool());
        }
        lastViewDistance = minecraft.options.getEffectiveRenderDistance();
        compiledSections.clear();
    }

    /**
     * Empty here; Minecraft loads the entity outline post effect.
     */
    public void initOutline() {
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void tick() {
        ticks++;
    }

    /** Marks a section for rebuild; without GL the rebuild is queued as an upload that completes at once. */
    public void setSectionDirty(int x, int y, int z) {
        if (level != null && sectionRenderDispatcher != null) {
            long key = SectionPos.asLong(x, y, z);
            sectionRenderDispatcher.schedule(() -> compiledSections.add(key));
        }
    }

    public void setSectionDirtyWithNeighbors(int x, int y, int z) {
        for (int dz = z - 1; dz <= z + 1; dz++) {
            for (int dx = x - 1; dx <= x + 1; dx++) {
                for (int dy = y - 1; dy <= y + 1; dy++) {
                    setSectionDirty(dx, dy, dz);
                }
            }
        }
    }

    public double getLastViewDistance() {
        return lastViewDistance;
    }

    /**
     * Counts distinct sections marked dirty since the last allChanged, once their scheduled tasks
     * have run; Minecraft counts the sections it rendered.
     */
    public int countRenderedSections() {
        return compiledSections.size();
    }

    public SectionRenderDispatcher getSectionRenderDispatcher() {
        return sectionRenderDispatcher;
    }

    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
            LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        if (level == null) {
            return;
        }
        if (sectionRenderDispatcher != null) {
            sectionRenderDispatcher.uploadAllPendingUploads();
        }
        Frustum frustum = new Frustum(frustumMatrix, projectionMatrix);
        frustum.prepare(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
        // Every stage is posted in declaration order with a fresh PoseStack and nothing drawn;
        // Minecraft posts each stage after drawing its pass.
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, new PoseStack(), frustumMatrix, projectionMatrix,
                    ticks, deltaTracker, camera, frustum));
        }
    }

    public static void renderLineBox(PoseStack pose, VertexConsumer buffer, AABB box, float red, float green, float blue, float alpha) {
        renderLineBox(pose, buffer, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, red, green, blue, alpha);
    }

    public static void renderLineBox(PoseStack pose, VertexConsumer buffer, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha) {
        double[][] corners = {{minX, minY, minZ}, {maxX, minY, minZ}, {maxX, minY, maxZ}, {minX, minY, maxZ},
                {minX, maxY, minZ}, {maxX, maxY, minZ}, {maxX, maxY, maxZ}, {minX, maxY, maxZ}};
        int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        PoseStack.Pose last = pose.last();
        for (int[] edge : edges) {
            double[] a = corners[edge[0]];
            double[] b = corners[edge[1]];
            float nx = (float) (b[0] - a[0]);
            float ny = (float) (b[1] - a[1]);
            float nz = (float) (b[2] - a[2]);
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            nx /= length;
            ny /= length;
            nz /= length;
            buffer.addVertex(last, (float) a[0], (float) a[1], (float) a[2]).setColor(red, green, blue, alpha).setNormal(last, nx, ny, nz);
            buffer.addVertex(last, (float) b[0], (float) b[1], (float) b[2]).setColor(red, green, blue, alpha).setNormal(last, nx, ny, nz);
        }
    }

    /**
     * Releases nothing here; Minecraft closes its outline and effect targets.
     */
    @Override
    public void close() {
    }
}
