// Stand-in for Minecraft's LocalPlayer (net.minecraft.client.player): the client's own player; reads movement input each tick and closes container screens.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public Input input;
    public float spinningEffectIntensity;
    public float oSpinningEffectIntensity;

    /** Stand-in constructor: the real one also takes stats, recipe book and sneak/sprint flags. */
    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    @Override
    protected GameType gameType() {
        return minecraft.gameMode != null ? minecraft.gameMode.getPlayerMode() : GameType.SURVIVAL;
    }

    @Override
    public void aiStep() {
        input.tick(isShiftKeyDown(), 0.3F);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        super.aiStep();
    }

    /** Like the close packet: the server player the client plays as closes the same container, then the client does. */
    @Override
    public void closeContainer() {
        ServerPlayer server = NetworkRegistry.getLocalPlayer();
        if (server != null && server.containerMenu != server.inventoryMenu && server.containerMenu.containerId == containerMenu.containerId) {
            server.closeContainer();
        }
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }
}
