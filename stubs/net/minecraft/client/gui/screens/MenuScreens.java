// Stand-in for Minecraft's MenuScreens (net.minecraft.client.gui.screens): maps each menu type to the screen constructor that shows it.
package net.minecraft.client.gui.screens;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();
    private static final Set<AbstractContainerMenu> SHARED = Collections.newSetFromMap(new WeakHashMap<>());

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        SCREENS.put(type, factory);
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> ScreenConstructor<T, ?> getConstructor(MenuType<T> type) {
        return (ScreenConstructor<T, ?>) SCREENS.get(type);
    }

    /** Like the client on an open-screen packet: builds the menu from its type and shows its screen. */
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        ScreenConstructor<T, ?> constructor = getConstructor(type);
        if (constructor != null) {
            constructor.fromPacket(title, type, minecraft, containerId);
        }
    }

    /**
     * Stand-in hook: shows the registered screen for a menu that already exists, e.g. the menu the server player
     * just opened (one JVM: client and server share the menu object, so it needs no slot/data sync).
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Screen open(T menu, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(menu.getType());
        if (constructor == null) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = constructor.create(menu, minecraft.player.getInventory(), title);
        SHARED.add(menu);
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(screen);
        return screen;
    }

    /** True for a menu opened through open(): the server side closes it, the client screen must not. */
    public static boolean isShared(AbstractContainerMenu menu) {
        return SHARED.contains(menu);
    }

    /** U is bounded by Screen only (javac cannot infer an intersection bound for the mod's implicit lambdas); register() keeps MenuAccess. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        default void fromPacket(Component title, MenuType<T> type, Minecraft minecraft, int containerId) {
            T menu = type.create(containerId, minecraft.player.getInventory());
            U screen = create(menu, minecraft.player.getInventory(), title);
            minecraft.player.containerMenu = menu;
            minecraft.setScreen(screen);
        }

        U create(T menu, Inventory inventory, Component title);
    }
}
