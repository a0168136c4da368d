/*
 * Handles a hammock block that must hang between two rope-and-nail anchors, found by class name
 * since neither block type is referenced directly. capture returns null for any other block; the
 * constructor finds both anchors from the hammock's foot and throws if either is unloaded, of the
 * wrong class, not facing the hammock, or already supporting. begin calls allowed before placing
 * and finish after; finish sets both anchors to supporting only once both hammock halves are
 * exactly in place. rollback writes back the recorded anchor states.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.integration.FtbChunkInteractions;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.neoforged.fml.ModList;

/**
 * Places a Dyenamics and Friends hammock between two Comforts rope-and-nail anchors.
 *
 * <p>Both anchors must face the hammock and must not yet be supporting anything; once both
 * hammock parts are in place the anchors are switched to their supporting state.</p>
 */
@DiagnosticsInstrumented
final class NativeDafPlacement {
    private static final String HAMMOCK =
            "cy.jdkdigital.dyenamicsandfriends.common.block.comforts.DyenamicsHammockBlock";
    private static final String ROPE =
            "com.illusivesoulworks.comforts.common.block.RopeAndNailBlock";

    private final ServerLevel level;
    private final BlockPos foot;
    private final BlockState desiredFoot;
    private final BlockState desiredHead;
    /**
     * Holds exactly the two anchor positions and their states at capture time; finish and rollback
     * work only on these.
     */
    private final Map<BlockPos, BlockState> original = new LinkedHashMap<>();

    private NativeDafPlacement(ServerLevel level, BlockPos pos, BlockState state) {
        this.level = level;
        Direction facing = state.getValue(BedBlock.FACING);
        // Example: facing north with pos the head at (0,64,0) gives foot (0,64,1); the anchors are
        // then (0,64,2), which must face north, and (0,64,-1), which must face south.
        foot = (state.getValue(BedBlock.PART) == BedPart.HEAD ? pos.relative(facing.getOpposite()) : pos).immutable();
        desiredFoot = state.setValue(BedBlock.PART, BedPart.FOOT);
        desiredHead = state.setValue(BedBlock.PART, BedPart.HEAD);
        // One anchor sits behind the foot, the other just past the head.
        for (Direction direction : List.of(facing, facing.getOpposite())) {
            BlockPos anchor = (direction == facing
                    ? foot.relative(facing.getOpposite())
                    : foot.relative(facing, 2)).immutable();
            if (!level.hasChunkAt(anchor)) throw unsupported();
            BlockState rope = level.getBlockState(anchor);
            // The facing property is matched by name and compared with direction; support throws
            // when the anchor has no boolean supporting property.
            if (!rope.getBlock().getClass().getName().equals(ROPE)
                    || rope.getValues().entrySet().stream().noneMatch(entry ->
                    entry.getKey().getName().equals("facing") && entry.getValue() == direction)
                    || rope.getValue(support(rope))) {
                throw unsupported();
            }
            original.put(anchor, rope);
        }
    }

    static NativeDafPlacement capture(ServerLevel level, BlockPos pos, BlockState state) {
        // Both the registry namespace and the exact class name must match, otherwise the placement
        // gets no hammock handling.
        if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("dyenamicsandfriends")
                || !state.getBlock().getClass().getName().equals(HAMMOCK)) {
            return null;
        }
        return new NativeDafPlacement(level, pos, state);
    }

    boolean allowed(DeviceRecord device, ServerPlayer actor) {
        List<BlockPos> all = new ArrayList<>(original.keySet());
        all.add(foot);
        // The head lies one step from the foot in the hammock's facing direction.
        all.add(foot.relative(desiredFoot.getValue(BedBlock.FACING)));
        // All four positions must be loaded and allowed for the device; the claim check runs only
        // when the ftbchunks mod is loaded.
        return all.stream().allMatch(pos -> level.hasChunkAt(pos)
                && MinerRuntime.allowed(level, device, pos)
                && (!ModList.get().isLoaded("ftbchunks")
                || !FtbChunkInteractions.editDenied(actor, pos)));
    }

    void finish() {
        BlockPos head = foot.relative(desiredFoot.getValue(BedBlock.FACING));
        // If the hammock's own placement did not produce both halves exactly, finish returns and
        // the anchors stay as they were.
        if (!level.getBlockState(foot).equals(desiredFoot) || !level.getBlockState(head).equals(desiredHead)) {
            return;
        }
        for (Map.Entry<BlockPos, BlockState> entry : original.entrySet()) {
            // Every anchor is checked before any is changed, so a moved anchor fails without a
            // partial write.
            if (!level.getBlockState(entry.getKey()).equals(entry.getValue())) throw unsupported();
        }
        for (Map.Entry<BlockPos, BlockState> entry : original.entrySet()) {
            // setBlockAndUpdate sends full updates; a refused write throws, and begin then rolls
            // back.
            if (!level.setBlockAndUpdate(entry.getKey(),
                    entry.getValue().setValue(support(entry.getValue()), true))) throw unsupported();
        }
    }

    void rollback() {
        for (Map.Entry<BlockPos, BlockState> entry : original.entrySet()) {
            // Only anchors that differ are rewritten, with client updates but no neighbour
            // updates.
            if (!level.getBlockState(entry.getKey()).equals(entry.getValue())) {
                level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_CLIENTS);
            }
        }
    }

    private static BooleanProperty support(BlockState state) {
        // The property is found by name because the anchor class is known only as a string.
        return state.getProperties().stream()
                .filter(property -> property.getName().equals("supporting") && property instanceof BooleanProperty)
                .map(property -> (BooleanProperty) property)
                .findFirst()
                .orElseThrow(NativeDafPlacement::unsupported);
    }

    private static IllegalArgumentException unsupported() {
        return new IllegalArgumentException("iot.builder.unsupported");
    }
}
