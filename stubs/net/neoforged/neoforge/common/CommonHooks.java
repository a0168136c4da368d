// Stand-in for NeoForge's CommonHooks (net.neoforged.neoforge.common): helpers that post game events.
package net.neoforged.neoforge.common;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class CommonHooks {
    // Posts AttackEntityEvent; false when a listener cancelled the attack.
    public static boolean onPlayerAttackTarget(Player player, Entity target) {
        return !NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled();
    }

    // Posts the BreakEvent for a player about to break a block; the caller keeps the block when it is cancelled.
    public static BlockEvent.BreakEvent fireBlockBreak(Level level, ServerPlayer player, BlockPos pos, BlockState state) {
        return NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
    }

    // Posts BlockDropsEvent for the drops of a broken block, then spawns what listeners left (nothing when cancelled).
    public static BlockDropsEvent handleBlockDrops(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity,
            List<ItemEntity> drops, Entity breaker, ItemStack tool) {
        BlockDropsEvent event = NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, pos, state, blockEntity, drops, breaker, tool));
        if (!event.isCanceled()) {
            for (ItemEntity drop : event.getDrops()) level.addFreshEntity(drop);
        }
        return event;
    }
}
