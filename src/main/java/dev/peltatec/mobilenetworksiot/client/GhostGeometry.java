/*
 * Keeps a client-side map of block states by position and serves it as a BlockGetter, so vanilla
 * face-culling checks run against these blocks instead of the real level. add records a state and
 * invalidates the cached face masks of that position and its six neighbours. mask computes and
 * caches a six-bit set of visible faces per position, and model wraps a baked model so it returns
 * only quads for faces in that set. clear resets all three maps together. Height queries defer to
 * the client level, which must be loaded.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

@DiagnosticsInstrumented
final class GhostGeometry implements BlockGetter {
  /**
   * Keyed by BlockPos.asLong; positions never added read as air.
   */
  private final Long2ObjectMap<BlockState> states = new Long2ObjectOpenHashMap<>();
  private final Long2IntMap masks = new Long2IntOpenHashMap();
  /**
   * Compared by identity; each array has 64 slots because six direction bits give masks 0 to 63.
   */
  private final Map<BakedModel, Masked[]> models = new IdentityHashMap<>();

  void clear() {
    states.clear();
    masks.clear();
    models.clear();
  }

  void add(BlockPos position, BlockState state) {
    states.put(position.asLong(), state);
    // The new block changes face culling of itself and its neighbours.
    masks.remove(position.asLong());
    // Neighbour masks must be recomputed because shouldRenderFace for their faces depends on this
    // block.
    for (var face : Direction.values()) masks.remove(position.relative(face).asLong());
  }

  /** Bit set of the faces (by direction ordinal) that should be drawn at the given position. */
  int mask(BlockPos position, BlockState state) {
    // The cache is keyed by position only, so a hit ignores the state argument.
    if (masks.containsKey(position.asLong())) return masks.get(position.asLong());
    var result = 0;
    for (var face : Direction.values()) {
      var neighbour = position.relative(face);
      var visible = Block.shouldRenderFace(state, this, position, face, neighbour);
      // Hide faces between adjacent blocks of the same fluid.
      if (state.getRenderShape() == RenderShape.INVISIBLE && !state.getFluidState().isEmpty()
          && getFluidState(neighbour).getType() == state.getFluidState().getType()) visible = false;
      // Bits follow Direction ordinals, so only UP (1) and NORTH (2) visible gives 0b110, which is
      // 6.
      if (visible) result |= 1 << face.ordinal();
    }
    masks.put(position.asLong(), result);
    return result;
  }

  BakedModel model(BakedModel model, int mask) {
    var cache = models.computeIfAbsent(model, ignored -> new Masked[64]);
    // Wrappers are created lazily and reused; a mask outside 0 to 63 throws
    // ArrayIndexOutOfBoundsException.
    if (cache[mask] == null) cache[mask] = new Masked(model, mask);
    return cache[mask];
  }

  @Override public BlockState getBlockState(BlockPos position) {
    return states.getOrDefault(position.asLong(), Blocks.AIR.defaultBlockState());
  }

  public FluidState getFluidState(BlockPos position) { return getBlockState(position).getFluidState(); }

  /**
   * No block entities are tracked, so lookups always see none.
   */
  @Override public BlockEntity getBlockEntity(BlockPos position) { return null; }

  public int getHeight() { return Minecraft.getInstance().level.getHeight(); }

  public int getMinBuildHeight() { return Minecraft.getInstance().level.getMinBuildHeight(); }

  /** Drops the quads of culled faces; unculled (side-less) quads are always kept. */
  @DiagnosticsInstrumented
  private static final class Masked extends BakedModelWrapper<BakedModel> {
    private final int mask;

    Masked(BakedModel model, int mask) {
      super(model);
      this.mask = mask;
    }

    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
      // A culled side yields an empty list while side-less quads pass through.
      return side == null || (mask & (1 << side.ordinal())) != 0 ? super.getQuads(state, side, random) : List.of();
    }

    /**
     * Applies the same face filter to the overload that also takes model data and render type.
     */
    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
      return side == null || (mask & (1 << side.ordinal())) != 0
          ? super.getQuads(state, side, random, data, renderType)
          : List.of();
    }
  }
}
