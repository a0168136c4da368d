/*
 * Keeps a client-side copy of one builder device's placement preview and draws it translucently
 * each frame. accept takes synchronised device tags chunk by chunk. When the device id or preview
 * epoch changes, it discards the copy. It appends a chunk only when the chunk's offset equals the
 * number of cells already held, so chunks must arrive in order. nextOffset reports that count.
 * CELLS and GEOMETRY are filled and cleared together. render walks CELLS and asks GEOMETRY which
 * faces to draw.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.debug.DebugRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Client-only translucent preview of the blocks a builder device will place, mirrored from the
 * preview data the server synchronises.
 */
@EventBusSubscriber(modid = "mobilenetworksiot", value = Dist.CLIENT)
@DiagnosticsInstrumented
public final class BuilderGhost {

  @DiagnosticsInstrumented
  private record Cell(BlockPos pos, BlockState state) {}

  /** Wraps the world buffer so every ghost element is uniformly translucent. */
  @DiagnosticsInstrumented
  private record Alpha(VertexConsumer target) implements VertexConsumer {
    @Override public VertexConsumer addVertex(float x, float y, float z) { target.addVertex(x, y, z); return this; }
    /**
     * Every vertex colour gets alpha 128, about half opacity, whatever alpha the caller asked for.
     * All other vertex data passes through unchanged.
     */
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { target.setColor(r, g, b, 128); return this; }
    @Override public VertexConsumer setUv(float u, float v) { target.setUv(u, v); return this; }
    @Override public VertexConsumer setUv1(int u, int v) { target.setUv1(u, v); return this; }
    @Override public VertexConsumer setUv2(int u, int v) { target.setUv2(u, v); return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { target.setNormal(x, y, z); return this; }
  }

  /** The tracked builder's current preview. */
  private static UUID device; // tracked builder; absent → no ghost
  /**
   * -1 marks no preview. Any synchronised epoch that differs resets the copy.
   */
  private static long epoch = -1; // last synchronised preview epoch
  private static int total;
  /**
   * render compares this with the client level's dimension id and draws nothing when they differ.
   */
  private static String dimension = "";
  private static final List<Cell> CELLS = new ArrayList<>();
  /**
   * Filled in step with CELLS. render asks it for face masks and face-filtered models, and passes
   * it as the block getter when measuring fluid height.
   */
  private static final GhostGeometry GEOMETRY = new GhostGeometry();

  /** Number of preview cells already mirrored for {@code id}, or 0 for any other device. */
  public static int nextOffset(UUID id) {
    // For example, if 64 cells are held for the tracked builder, this returns 64, the offset the
    // next chunk must carry to be accepted. Any other id gets 0.
    return id.equals(device) ? CELLS.size() : 0;
  }

  /** Drop the preview if {@code id} is the tracked builder. */
  public static void completed(UUID id) {
    if (id.equals(device)) {
      clear();
    }
  }

  /** Merge a synchronised preview chunk into the local mirror. */
  public static void accept(CompoundTag data) {
    // Tags without a preview list leave the copy untouched.
    if (!data.contains("preview")) {
      return;
    }
    var d = data.getCompound("device");
    if (!d.getString("type").equals("builder")) {
      return;
    }
    var mc = Minecraft.getInstance();
    // Block states are parsed through the client level's block registry, so nothing can be read
    // without a level.
    if (mc.level == null) {
      return;
    }
    int offset = data.getInt("previewOffset");
    // A new device or epoch empties the copy before the offset check. A chunk at offset 0
    // therefore starts fresh, while a later chunk from a new epoch is dropped at the check below.
    if (!d.getUUID("id").equals(device) || epoch != data.getLong("previewEpoch")) {
      device = d.getUUID("id");
      epoch = data.getLong("previewEpoch");
      CELLS.clear();
      GEOMETRY.clear();
    }
    // With 64 cells held, a chunk at offset 64 is appended. Offsets 0 or 128 are dropped as a
    // duplicate or a gap.
    if (offset != CELLS.size()) {
      return;
    }
    // These fields are updated only for chunks that pass the offset check.
    dimension = d.getString("dimension");
    total = data.getInt("previewTotal");
    // A completed builder has nothing left to preview.
    if (d.getCompound("machine").getString("state").equals("complete")) {
      // Because clear sets device to null, a later chunk for the same builder must restart at
      // offset 0.
      clear();
      return;
    }
    for (var entry : data.getList("preview", Tag.TAG_COMPOUND)) {
      var cell = (CompoundTag) entry;
      var parsed =
          new Cell(
              BlockPos.of(cell.getLong("pos")),
              NbtUtils.readBlockState(
                  mc.level.holderLookup(Registries.BLOCK), cell.getCompound("state")));
      CELLS.add(parsed);
      GEOMETRY.add(parsed.pos, parsed.state);
    }
  }

  /** Clear the current ghost. */
  public static void clear() {
    // Afterwards nextOffset returns 0 for every id, since no id equals null.
    device = null;
    epoch = -1;
    CELLS.clear();
    GEOMETRY.clear();
    total = 0;
  }

  @SubscribeEvent
  public static void render(RenderLevelStageEvent event) {
    var mc = Minecraft.getInstance();
    // Draws only in the after-translucent-blocks stage, never while IoTClient.renderingRemote is
    // set, and only in the builder's dimension.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
        || IoTClient.renderingRemote
        || mc.level == null
        || mc.player == null
        || !mc.level.dimension().location().toString().equals(dimension)) {
      return;
    }
    var camera = event.getCamera().getPosition();
    var poses = event.getPoseStack();
    var buffers = mc.renderBuffers().bufferSource();
    var type = RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS);
    // Whatever render type is requested, this returns the translucent entity buffer wrapped in
    // Alpha.
    MultiBufferSource alphaSource = bufferType -> new Alpha(buffers.getBuffer(type));
    // Range in blocks is render distance times 16, at least 128. For example, 12 chunks gives 192,
    // and 4 chunks gives 64, which is raised to 128. The check below compares squared distances.
    double range = Math.max(128, mc.options.getEffectiveRenderDistance() * 16);
    for (var ghost : CELLS) {
      // Skip cells out of range, already present in the world, or outside the frustum.
      if (ghost.pos.distToCenterSqr(mc.player.position()) > range * range
          || mc.level.getBlockState(ghost.pos).equals(ghost.state)
          || !event.getFrustum().isVisible(new AABB(ghost.pos))) {
        continue;
      }
      int faces = GEOMETRY.mask(ghost.pos, ghost.state);
      // A zero mask means GEOMETRY leaves no face to draw.
      if (faces == 0) {
        continue;
      }
      poses.pushPose();
      // Moves the block's local vertices to the cell's position relative to the camera.
      poses.translate(ghost.pos.getX() - camera.x, ghost.pos.getY() - camera.y, ghost.pos.getZ() - camera.z);
      if (ghost.state.getRenderShape() == RenderShape.MODEL) {
        var model =
            GEOMETRY.model(mc.getBlockRenderer().getBlockModel(ghost.state), faces);
        // Tint index 0 is unpacked into 0–1 channel multipliers below.
        int color = mc.getBlockColors().getColor(ghost.state, mc.level, ghost.pos, 0);
        // Block tint split into colour components.
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        // The fixed seed keeps the chosen render layers the same every frame.
        for (var layer : model.getRenderTypes(ghost.state, RandomSource.create(42), ModelData.EMPTY)) {
          mc.getBlockRenderer().getModelRenderer().renderModel(poses.last(), new Alpha(buffers.getBuffer(type)),
              ghost.state, model, r, g, b,
              LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, layer);
        }
      } else {
        // Blocks whose render shape is not MODEL go through renderSingleBlock with the
        // alpha-forcing source.
        mc.getBlockRenderer().renderSingleBlock(ghost.state, poses, alphaSource, LightTexture.FULL_BRIGHT,
            OverlayTexture.NO_OVERLAY, ModelData.EMPTY, type);
      }
      if (!ghost.state.getFluidState().isEmpty()) {
        boolean lava = ghost.state.getFluidState().is(FluidTags.LAVA);
        // Fluids are drawn as a half-transparent box up to the fluid height read from GEOMETRY.
        // Lava is orange (1, 0.4, 0.1) and other fluids are blue (0.2, 0.5, 1).
        DebugRenderer.renderFilledBox(poses, buffers, 0, 0, 0, 1, ghost.state.getFluidState().getHeight(GEOMETRY, ghost.pos), 1,
            lava ? 1f : 0.2f, lava ? 0.4f : 0.5f, lava ? 0.1f : 1f, 0.5f);
      }
      poses.popPose();
    }
    // Both buffers are flushed once after all cells, so the ghost geometry is drawn in one batch
    // per type.
    buffers.endBatch(type);
    buffers.endBatch(RenderType.debugFilledBox());
  }
}
