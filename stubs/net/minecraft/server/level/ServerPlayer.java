// Stand-in for Minecraft's ServerPlayer (net.minecraft.server.level): a player on the server, without a network connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerPlayer.class);

    /**
     * Stand-in hook for the client side of a menu: told after the server opened a menu (the NeoForge extra data is
     * in the buffer, already written). The client stand-in may set it to build its own menu/screen.
     */
    public static MenuOpenHook menuOpenHook;

    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ClientInformation clientInformation;
    private int containerCounter;
    private boolean disconnected;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, BlockPos.ZERO, 0f, profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        this(server, level, profile, ClientInformation.createDefault());
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean hasPermissions(int level) {
        // Compares against the permissionLevel field, which starts at 0. Minecraft instead looks
        // up the profile's operator level on the server.
        return permissionLevel >= level;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
        if (containerMenu != inventoryMenu) {
            doCloseContainer();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && !containerMenu.stillValid(this)) {
            closeContainer();
            containerMenu = inventoryMenu;
        }
        containerMenu.broadcastChanges();
    }

    // Messages: no client, so they are only logged.

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info("[to {}] {}", getScoreboardName(), message.getString());
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        sendSystemMessage(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        LOGGER.info("[to {}{}] {}", getScoreboardName(), actionBar ? " (action bar)" : "", message.getString());
    }

    // Menus

    private void nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) {
        return openMenu(provider, buf -> buf.writeBlockPos(pos));
    }

    /** NeoForge: opens the menu on the server; the extra data goes to the client hook (menuOpenHook). */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        if (extraDataWriter != null) {
            extraDataWriter.accept(data);
        }
        containerMenu = menu;
        menu.broadcastChanges();
        if (menuOpenHook != null) {
            menuOpenHook.opened(this, menu, provider.getDisplayName(), data);
        }
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        // Closes the menu only on the server side. Minecraft first sends the client a
        // container-close packet.
        doCloseContainer();
    }

    @FunctionalInterface
    public interface MenuOpenHook {
        void opened(ServerPlayer player, AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf extraData);
    }
}
