/*
 * A single-stack item whose use passes the server-side player to IoTNetwork.openTablet; the client
 * does nothing but report the use as handled.
 */
package dev.peltatec.mobilenetworksiot.tools;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Opens the owner's nearest reachable storage hub; StorageMenu stays valid while it is held in either hand. */
@DiagnosticsInstrumented
public final class StorageTablet extends Item {
    public StorageTablet() { super(new Item.Properties().stacksTo(1)); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only the server player reaches IoTNetwork; on the client the check fails and the method
        // just returns.
        if (player instanceof ServerPlayer p) IoTNetwork.openTablet(p);
        // The held stack is returned unchanged, so the tablet is never consumed.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
