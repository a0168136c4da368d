/*
 * Places a block for a device through its fake player, fires the block-place event, and returns a
 * handle that can undo the change. begin rejects unloaded or non-replaceable positions, positions
 * the device may not touch, operator-only blocks the actor lacks rights for, and refusals from the
 * golem and hammock helpers, all before touching the world. The Placement handle records the old
 * block state and block entity data before setBlock, so close can restore them and then ask both
 * helpers to roll back. Callers must commit to keep the block; place commits at once.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.GameMasterBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Delayed normal block placement with explicit rollback.
 */
@DiagnosticsInstrumented
public final class MachinePlacement {
    public static boolean place(ServerLevel level, DeviceRecord d, BlockPos pos, BlockState state, ItemStack payment) {
        // Try-with-resources skips close for a null resource, and close after commit returns
        // early, so nothing is rolled back on success.
        try (Placement placement = begin(level, d, pos, state, payment)) {
            if (placement == null) return false;
            placement.commit();
            return true;
        }
    }

    public static Placement begin(ServerLevel level,
                                  DeviceRecord d,
                                  BlockPos pos,
                                  BlockState state,
                                  ItemStack payment) {
        // Every rejection before setBlock returns null with the world unchanged.
        if (!level.hasChunkAt(pos) || !level.getBlockState(pos).canBeReplaced() || !MinerRuntime.allowed(level, d, pos)) {
            return null;
        }
        FakePlayer actor = MinerRuntime.actor(level, d);
        if ((state.getBlock() instanceof GameMasterBlock || payment.getItem() instanceof GameMasterBlockItem)
                && !actor.canUseGameMasterBlocks()) {
            return null;
        }
        NativeGolemPlacement conversion = NativeGolemPlacement.capture(level, pos, state);
        if (conversion != null && !conversion.allowed(d)) {
            return null;
        }
        // A copy goes into the actor's hand so the hammock check and the place event see the item
        // without the caller's stack being changed.
        actor.setItemInHand(InteractionHand.MAIN_HAND, payment.copy());
        NativeDafPlacement daf = NativeDafPlacement.capture(level, pos, state);
        if (daf != null && !daf.allowed(d, actor)) {
            return null;
        }
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        // Built before setBlock so that previous and previousData hold the block being replaced.
        Placement placement = new Placement(level, pos, conversion, daf);
        try {
            // onBlockPlace returns true when the event is cancelled; the golem conversion is
            // checked only after the new state is in the world.
            if (!level.setBlock(pos, state, Block.UPDATE_CLIENTS) || EventHooks.onBlockPlace(actor, snapshot, Direction.UP)
                    || conversion != null && !conversion.valid(state)) {
                placement.close();
                return null;
            }
            // Clients are told the change from the recorded previous state to whatever state is
            // now at the position.
            level.sendBlockUpdated(pos, placement.previous, level.getBlockState(pos), Block.UPDATE_ALL);
            // finish can throw IllegalArgumentException, which the catch below turns into a
            // rollback before rethrowing.
            if (daf != null) daf.finish();
        } catch (RuntimeException e) {
            placement.close();
            throw e;
        }
        return placement;
    }

    @DiagnosticsInstrumented
    public static final class Placement implements AutoCloseable {
        private final ServerLevel level;
        private final BlockPos pos;
        private final BlockState previous;
        private final CompoundTag previousData;
        private final NativeGolemPlacement conversion;
        private final NativeDafPlacement daf;
        /**
         * Also set by close, so a second close does nothing.
         */
        private boolean committed;

        private Placement(ServerLevel level, BlockPos pos, NativeGolemPlacement conversion, NativeDafPlacement daf) {
            this.level = level;
            this.pos = pos.immutable();
            this.conversion = conversion;
            this.daf = daf;
            previous = level.getBlockState(pos);
            BlockEntity existing = level.getBlockEntity(pos);
            previousData = existing == null ? null : existing.saveWithFullMetadata(level.registryAccess());
        }

        public boolean nativeConversion() { return conversion != null && conversion.converted(); }

        public void commit() { committed = true; }

        @Override
        public void close() {
            if (committed) return;
            committed = true;
            // Hammock placements add UPDATE_KNOWN_SHAPE, which skips neighbour shape updates while
            // the old block is put back.
            int flags = Block.UPDATE_CLIENTS | (daf == null ? 0 : Block.UPDATE_KNOWN_SHAPE);
            // Removing the entity first lets setBlock create a fresh one for the old state, which
            // is then loaded from the saved data.
            level.removeBlockEntity(pos);
            level.setBlock(pos, previous, flags);
            if (previousData != null && level.getBlockEntity(pos) != null) {
                level.getBlockEntity(pos).loadWithComponents(previousData, level.registryAccess());
            }
            if (conversion != null) conversion.rollback();
            if (daf != null) daf.rollback();
        }
    }
}
