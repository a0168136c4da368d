// Stand-in for Minecraft's ServerPlayerGameMode (net.minecraft.server.level): game type and block breaking for a server player.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.CommonHooks;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    protected ServerLevel level;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.serverLevel();
    }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) {
            return false;
        }
        setGameModeForPlayer(type, gameModeForPlayer);
        return true;
    }

    protected void setGameModeForPlayer(GameType type, GameType previous) {
        previousGameModeForPlayer = previous;
        gameModeForPlayer = type;
        player.getAbilities().instabuild = type == GameType.CREATIVE;
        player.getAbilities().mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        player.getAbilities().invulnerable = player.getAbilities().mayfly;
        player.getAbilities().mayBuild = !type.isBlockPlacingRestricted();
        if (!player.getAbilities().mayfly) {
            player.getAbilities().flying = false;
        }
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean isSurvival() {
        return gameModeForPlayer.isSurvival();
    }

    public boolean isCreative() {
        return gameModeForPlayer.isCreative();
    }

    public void setLevel(ServerLevel level) {
        this.level = level;
    }

    /** Breaks the block as the player: break event, tool checks, removal, then the block's drops. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (CommonHooks.fireBlockBreak(level, player, pos, state).isCanceled()) {
            return false;
        }
        if (!player.getMainHandItem().getItem().canAttackBlock(state, level, pos, player)) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        if (block instanceof GameMasterBlock && !player.canUseGameMasterBlocks()) {
            return false;
        }
        if (gameModeForPlayer == GameType.SPECTATOR
                || gameModeForPlayer == GameType.ADVENTURE && !player.mayBuild()) {
            return false;
        }
        if (isCreative()) {
            level.removeBlock(pos, false);
            return true;
        }
        ItemStack tool = player.getMainHandItem();
        ItemStack toolCopy = tool.copy();
        boolean canHarvest = player.hasCorrectToolForDrops(state);
        tool.mineBlock(level, state, pos, player);
        // The block's playerWillDestroy hook is not called here in any game mode. Minecraft's
        // destroyBlock calls it before removing the block.
        boolean removed = level.removeBlock(pos, false);
        if (removed) {
            block.destroy(level, pos, state);
        }
        if (removed && canHarvest) {
            Block.dropResources(state, level, pos, blockEntity, player, toolCopy);
        }
        return true;
    }
}
