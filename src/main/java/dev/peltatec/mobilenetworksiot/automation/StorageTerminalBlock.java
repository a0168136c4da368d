package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.miner.MinerBlock;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A machine of type "storage_terminal": the screwdriver opens its settings, an empty use opens the storage it is cabled to. */
@DiagnosticsInstrumented
public final class StorageTerminalBlock extends MinerBlock {
    public StorageTerminalBlock(BlockBehaviour.Properties properties) { super(properties, "storage_terminal"); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A terminal placed without a device record opens nothing, like the other machines.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof MinerBlockEntity entity && entity.deviceId != null) IoTNetwork.openTerminal(sp, entity.deviceId);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
