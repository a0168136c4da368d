// Stand-in for Minecraft's MultiPlayerGameMode (net.minecraft.client.multiplayer): container clicks applied locally and, like the packet, to the server player's menu (NetworkRegistry.getLocalPlayer()); a shared menu is clicked once, as the server player.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (containerId != menu.containerId) {
            return;
        }
        // The server player's menu is clicked by a direct call here; Minecraft sends a container
        // click packet instead.
        ServerPlayer server = NetworkRegistry.getLocalPlayer();
        boolean serverHasIt = server != null && server != player && server.containerMenu.containerId == containerId
                && server.containerMenu.stillValid(server);
        if (!serverHasIt || server.containerMenu != menu) {
            menu.clicked(slotId, button, clickType, player);
        }
        if (serverHasIt) {
            server.containerMenu.clicked(slotId, button, clickType, server);
            server.containerMenu.broadcastChanges();
        }
    }

    /**
     * Applies the button to the server or local player's menu directly; Minecraft only sends a
     * button click packet.
     */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer server = NetworkRegistry.getLocalPlayer();
        Player target = server != null ? server : minecraft.player;
        if (target != null && target.containerMenu.containerId == containerId && target.containerMenu.stillValid(target)
                && target.containerMenu.clickMenuButton(target, buttonId)) {
            target.containerMenu.broadcastChanges();
        }
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }
}
