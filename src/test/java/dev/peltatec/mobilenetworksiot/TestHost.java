package dev.peltatec.mobilenetworksiot;

import com.mojang.authlib.GameProfile;
import com.nathan.mobilenetworks.AntennaKind;
import com.nathan.mobilenetworks.MobileNetworkData;
import com.nathan.mobilenetworks.MobileNetworks;
import com.nathan.mobilenetworks.SignalTier;

import dev.peltatec.mobilenetworksiot.automation.ProjectRuntime;
import dev.peltatec.mobilenetworksiot.automation.SentinelRuntime;
import dev.peltatec.mobilenetworksiot.automation.TreeNursery;
import dev.peltatec.mobilenetworksiot.client.MinerRenderer;
import dev.peltatec.mobilenetworksiot.client.NetworkAnalyzerHud;
import dev.peltatec.mobilenetworksiot.client.SmartGlassesClient;
import dev.peltatec.mobilenetworksiot.device.DeviceChunkLoader;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.drone.DroneRuntime;
import dev.peltatec.mobilenetworksiot.integration.ComputerControl;
import dev.peltatec.mobilenetworksiot.integration.ComputerCraftControl;
import dev.peltatec.mobilenetworksiot.integration.CropRules;
import dev.peltatec.mobilenetworksiot.integration.IoTConfig;
import dev.peltatec.mobilenetworksiot.integration.MachineDrops;
import dev.peltatec.mobilenetworksiot.integration.PhoneNotifications;
import dev.peltatec.mobilenetworksiot.integration.ShinyConversionProtection;
import dev.peltatec.mobilenetworksiot.miner.MinerCentral;
import dev.peltatec.mobilenetworksiot.miner.MinerRecovery;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.miner.MinerSelection;
import dev.peltatec.mobilenetworksiot.network.CameraSessions;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.network.NetworkAnalyzer;
import dev.peltatec.mobilenetworksiot.schematic.BuilderRuntime;
import dev.peltatec.mobilenetworksiot.tools.SmartGlassesRuntime;
import dev.peltatec.mobilenetworksiot.tools.SmartMultitool;
import dev.peltatec.mobilenetworksiot.tools.VeinMining;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.GameData;

/**
 * The host's part for the job tests, behind IoTAddon.verifyBase (which no test passes): the
 * loader's mod bus and registers, what IoTAddon's constructor wires after the check, a server with
 * its levels, a player joined through the login event, and ticks. IoTAddon's private listeners
 * (tick, login, stopped) are replayed here in their order; its capability listener is its own. A test that
 * marks "computercraft" loaded before the first start gets ComputerCraftControl's capability registered.
 */
public final class TestHost {
    public static MinecraftServer server;
    public static ServerLevel level;
    public static ServerPlayer player;
    private static boolean booted;

    private TestHost() {}

    public static synchronized void boot() {
        if (booted) return;
        booted = true;
        Bootstrap.bootStrap();
        var base = ModList.get().add(new ModContainer("mobilenetworks", "4.0.3")).getEventBus(); new MobileNetworks(base);
        ModContainer container = ModList.get().add(new ModContainer(IoTAddon.ID, "1.0.0"));
        var bus = container.getEventBus();
        container.registerConfig(ModConfig.Type.SERVER, IoTConfig.SPEC);
        IoTAddon.BLOCKS.register(bus); IoTAddon.ITEMS.register(bus); IoTAddon.BLOCK_ENTITIES.register(bus);
        IoTAddon.MOBILE_ENTITIES.register(bus); IoTAddon.MENUS.register(bus);
        bus.addListener(IoTNetwork::register); if (ModList.get().isLoaded("computercraft")) bus.addListener(ComputerCraftControl::register);
        // The constructor's RegisterCapabilitiesEvent lambda: the one private static method of IoTAddon taking only that event.
        Method capabilities = Arrays.stream(IoTAddon.class.getDeclaredMethods())
                .filter(m -> Arrays.equals(m.getParameterTypes(), new Class<?>[] {RegisterCapabilitiesEvent.class})).findFirst().orElseThrow();
        capabilities.setAccessible(true);
        bus.addListener(RegisterCapabilitiesEvent.class, e -> {
            try { capabilities.invoke(null, e); } catch (ReflectiveOperationException x) { throw new IllegalStateException(x); }
        });
        GameData.postRegisterEvents(base, bus);
        base.post(new RegisterPayloadHandlersEvent()); bus.post(new RegisterPayloadHandlersEvent()); bus.post(new RegisterCapabilitiesEvent());
        NeoForge.EVENT_BUS.addListener(VeinMining::drops);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, MachineDrops::drops);
        NeoForge.EVENT_BUS.addListener(SmartMultitool::preventEmptyBreak);
        NeoForge.EVENT_BUS.addListener(AddReloadListenerEvent.class, e -> e.addListener(new CropRules()));
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, e -> IoTDiagnostics.attach(e.getServer()));
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, false, MinerSelection::interact);
        container.subscribe(TreeNursery.class, ShinyConversionProtection.class, SmartGlassesRuntime.class, MinerRenderer.class,
                SmartGlassesClient.class, NetworkAnalyzerHud.class);
        bus.post(new RegisterMenuScreensEvent());
    }

    /** A fresh server on the world folder, with the owner logged in as the local client's player. */
    public static ServerPlayer start(Path world) {
        boot();
        FMLPaths.loadAbsolutePaths(world);
        server = new MinecraftServer(world);
        // No random ticks: crops grow, leaves decay and grass spreads only where a test makes them.
        server.getGameRules().getRule(GameRules.RULE_RANDOMTICKING).set(0, server);
        level = server.overworld();
        // The server's data load: every reload listener added on AddReloadListenerEvent reads data/ of the class path's
        // folders (found through the class loader, as a launcher's -cp need not be java.class.path).
        var data = new ClasspathResourceManager("data", java.util.stream.Stream.of(TestHost.class.getClassLoader(), ClassLoader.getSystemClassLoader()).flatMap(c -> c.resources("data"))
                .filter(u -> u.getProtocol().equals("file")).map(u -> Path.of(java.net.URI.create(u.toString())).getParent()).distinct().toList());
        NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners().forEach(l -> PreparableReloadListener.reloadNow(l, data));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        player = join("Owner");
        NetworkRegistry.setLocalPlayer(player);
        return player;
    }

    /**
     * The local client joins as the owner: a client level and player, and each menu the server opens for the owner
     * shown as the screen MinerRenderer.menus registered for it (one JVM: the screen shares the server's menu).
     */
    public static LocalPlayer client() {
        ServerPlayer.menuOpenHook = (by, menu, title, data) -> { if (by == NetworkRegistry.getLocalPlayer()) MenuScreens.open(menu, title); };
        return Minecraft.getInstance().login(new ClientPacketListener(server.registryAccess(), player.getGameProfile()), new ClientLevel(level.dimension()));
    }

    public static ServerPlayer join(String name) {
        ServerPlayer joined = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        server.getPlayerList().placeNewPlayer(joined);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
        DeviceStore.get(server).rememberOwner(joined.getUUID(), joined.getGameProfile().getName());
        return joined;
    }

    /** The player uses the item on the top of a stone block at ground, as a player places a block; gives the placed position. */
    public static BlockPos place(ServerPlayer by, ItemLike item, BlockPos ground) {
        level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        by.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        by.getMainHandItem().useOn(new UseOnContext(by, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false)));
        return ground.above();
    }

    /** The player right-clicks the block at pos with the main hand: the block's useItemOn, then useWithoutItem when that passes to it. */
    public static void use(ServerPlayer by, BlockPos pos) {
        var hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false); var state = level.getBlockState(pos);
        if (state.useItemOn(by.getMainHandItem(), level, by, InteractionHand.MAIN_HAND, hit) == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) state.useWithoutItem(level, by, hit);
    }

    /** The player's phone on network "net", covered by a diamond antenna at the origin. */
    public static void coverage(ServerPlayer p) {
        var data = MobileNetworkData.get(level);
        if (data.networkName("net").isEmpty()) data.createNetwork("net", "Net", p.getUUID());
        data.selectNetwork(p.getUUID(), "net");
        data.addAntenna("tower", level.dimension().location().toString(), BlockPos.ZERO, AntennaKind.DIAMOND, SignalTier.FIVE_G_PLUS, "net");
        p.getInventory().setItem(35, new ItemStack(MobileNetworks.MOBILE_PHONE.get()));
    }

    /** Presses the open screen's button labelled with the translation key, or else whose text holds the label. */
    public static void press(String label) {
        var buttons = Minecraft.getInstance().screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
        buttons.stream().filter(b -> b.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(label)).findFirst()
                .or(() -> buttons.stream().filter(b -> b.getMessage().getString().contains(label)).findFirst())
                .orElseThrow(() -> new AssertionError("no button " + label)).onPress();
    }

    /** One server tick, then IoTAddon.tick's runtimes in its order. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> true);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
            ProjectRuntime.tick(server); DeviceChunkLoader.tick(server); MinerRecovery.tick(server); DroneRuntime.tick(server);
            CameraSessions.tick(server); MinerCentral.tick(server); VeinMining.tick(server); PhoneNotifications.tick(server);
            NetworkAnalyzer.tick(server); MinerSelection.tick(server); MinerRuntime.tick(server); IoTDiagnostics.tick(server);
        }
    }

    /** IoTAddon.stopped: every runtime forgets the server. */
    public static void stop() {
        if (server == null) return;
        BuilderRuntime.clear(); SentinelRuntime.clear(); DeviceChunkLoader.clear(); DroneRuntime.clear(server); CameraSessions.clear();
        VeinMining.clear(); NetworkAnalyzer.clear(); MinerSelection.clear(); MinerRuntime.clear(); MinerRecovery.clear(); ComputerControl.clear(); IoTDiagnostics.clear();
        server.stopServer();
        server = null;
        ServerPlayer.menuOpenHook = null; Minecraft.getInstance().disconnect();
    }
}
