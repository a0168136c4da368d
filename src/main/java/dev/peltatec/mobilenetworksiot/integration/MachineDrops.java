/*
 * Breaks a block as a given player and collects what it drops instead of leaving the items in the
 * world. breakBlock puts the player and position into the shared static active context. drops, run
 * from the block-drops event during destroyBlock, moves matching stacks into that context and
 * removes the experience.
 */
package dev.peltatec.mobilenetworksiot.integration;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public final class MachineDrops {
    private static Context active;

    public static Result breakBlock(ServerPlayer actor, BlockPos pos) {
        // The previous context is kept and restored in finally, so a nested breakBlock call leaves
        // the outer capture intact.
        Context before = active;
        Context context = new Context(actor, pos.immutable(), new ArrayList<>());
        active = context;
        try {
            // Survival mode is set before breaking, since breaking in creative mode produces no
            // drops.
            actor.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
            boolean broken = actor.gameMode.destroyBlock(pos);
            // When destroyBlock fails, any captured items are discarded and an empty list is
            // returned.
            return new Result(broken, broken ? context.drops : List.of());
        } finally {
            active = before;
        }
    }

    // Captures the drops of a block broken through breakBlock instead of spawning them in the world.
    public static void drops(BlockDropsEvent event) {
        Context current = active;
        if (current == null
                || event.getBreaker() != current.actor
                || !event.getPos().equals(current.pos)) {
            return;
        }
        for (ItemEntity drop : event.getDrops()) {
            current.drops.add(drop.getItem().copy());
        }
        event.getDrops().clear();
        event.setDroppedExperience(0);
    }

    private record Context(ServerPlayer actor, BlockPos pos, List<ItemStack> drops) {
    }

    public record Result(boolean broken, List<ItemStack> drops) {
    }
}
