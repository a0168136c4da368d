package dev.peltatec.mobilenetworksiot.tools;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Solar charger: five battery slots filled from its own energy buffer while the sun shines on it. */
@DiagnosticsInstrumented
public final class ChargerBlock extends Block implements EntityBlock {
    public ChargerBlock() { super(BlockBehaviour.Properties.of().strength(2.5F).noOcclusion()); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChargerBlockEntity(pos, state); }

    // Charging runs on the server only; the client reads the charger through ChargerMenu's data.
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide || type != IoTAddon.CHARGER_ENTITY.get() ? null : (BlockEntityTicker<T>) (BlockEntityTicker<ChargerBlockEntity>) (l, pos, s, charger) -> charger.tick();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client factory reads the position back, so the buffer carries only the BlockPos.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof ChargerBlockEntity charger)
            sp.openMenu(new SimpleMenuProvider((id, inv, viewer) -> new ChargerMenu(id, inv, charger), getName()), buf -> buf.writeBlockPos(pos));
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Only a real removal drops the batteries; the entity is still readable before super runs.
        if (!state.is(next.getBlock()) && level.getBlockEntity(pos) instanceof ChargerBlockEntity charger) Containers.dropContents(level, pos, charger.inventory);
        super.onRemove(state, level, pos, next, moving);
    }
}
