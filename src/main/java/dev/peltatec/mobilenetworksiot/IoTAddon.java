/*
 * Entry point of the add-on: static fields fill deferred registers for blocks, items, block
 * entities, entity types and menus as the class loads, and the constructor checks the base mod's
 * jar digest before attaching those registers to the mod event bus. Capability providers let other
 * mods reach device inventories and energy, looked up by device id through DeviceCapabilities.
 * Game-bus listeners run the per-tick runtimes in a fixed sequence, record players at login and
 * forget them at logout, and wipe static runtime state when the server stops. deviceItem maps a
 * device type string back to its placeable item.
 */
package dev.peltatec.mobilenetworksiot;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.automation.CrafterMenu;
import dev.peltatec.mobilenetworksiot.automation.ItemPortBlock;
import dev.peltatec.mobilenetworksiot.automation.ItemPortMenu;
import dev.peltatec.mobilenetworksiot.automation.ProjectRuntime;
import dev.peltatec.mobilenetworksiot.automation.SentinelRuntime;
import dev.peltatec.mobilenetworksiot.automation.StorageCableBlock;
import dev.peltatec.mobilenetworksiot.automation.StorageMenu;
import dev.peltatec.mobilenetworksiot.automation.StorageTerminalBlock;
import dev.peltatec.mobilenetworksiot.camera.CameraBlock;
import dev.peltatec.mobilenetworksiot.camera.CameraBlockEntity;
import dev.peltatec.mobilenetworksiot.device.DeviceChunkLoader;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.drone.DroneEntity;
import dev.peltatec.mobilenetworksiot.drone.DroneRuntime;
import dev.peltatec.mobilenetworksiot.integration.ComputerControl;
import dev.peltatec.mobilenetworksiot.integration.ComputerCraftControl;
import dev.peltatec.mobilenetworksiot.integration.CropRules;
import dev.peltatec.mobilenetworksiot.integration.DeviceCapabilities;
import dev.peltatec.mobilenetworksiot.integration.IoTConfig;
import dev.peltatec.mobilenetworksiot.integration.MachineDrops;
import dev.peltatec.mobilenetworksiot.integration.PhoneNotifications;
import dev.peltatec.mobilenetworksiot.integration.RackItemHandler;
import dev.peltatec.mobilenetworksiot.integration.StorageNetworkHandler;
import dev.peltatec.mobilenetworksiot.miner.AutomationEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerBlock;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerCentral;
import dev.peltatec.mobilenetworksiot.miner.MinerRecovery;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;
import dev.peltatec.mobilenetworksiot.miner.MinerSelection;
import dev.peltatec.mobilenetworksiot.network.CameraSessions;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.network.NetworkAnalyzer;
import dev.peltatec.mobilenetworksiot.rack.HardDriveItem;
import dev.peltatec.mobilenetworksiot.rack.RackBlock;
import dev.peltatec.mobilenetworksiot.rack.RackBlockEntity;
import dev.peltatec.mobilenetworksiot.rack.RackMenu;
import dev.peltatec.mobilenetworksiot.schematic.BuilderRuntime;
import dev.peltatec.mobilenetworksiot.television.TelevisionBlock;
import dev.peltatec.mobilenetworksiot.television.TelevisionBlockEntity;
import dev.peltatec.mobilenetworksiot.television.TelevisionPartBlock;
import dev.peltatec.mobilenetworksiot.television.TelevisionPartBlockEntity;
import dev.peltatec.mobilenetworksiot.tools.ChargerBlock;
import dev.peltatec.mobilenetworksiot.tools.ChargerBlockEntity;
import dev.peltatec.mobilenetworksiot.tools.ChargerMenu;
import dev.peltatec.mobilenetworksiot.tools.SmartGlasses;
import dev.peltatec.mobilenetworksiot.tools.SmartMultitool;
import dev.peltatec.mobilenetworksiot.tools.StorageTablet;
import dev.peltatec.mobilenetworksiot.tools.ToolBattery;
import dev.peltatec.mobilenetworksiot.tools.VeinMining;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

// Registers every additional IoT block/entity plus the network packet types.
@Mod(IoTAddon.ID)
@DiagnosticsInstrumented
public final class IoTAddon {
    /**
     * Namespace for every register below and the prefix of the entity type ids built at
     * registration; it has to equal the mod id the annotation refers to.
     */
    public static final String ID = "mobilenetworksiot";

    /**
     * Expected SHA-256 of the base mod's jar as 64 lowercase hex characters; verifyBase compares
     * it with String.equals against HexFormat output, which is lowercase, so an uppercase value
     * here would never match.
     */
    public static final String BASE_HASH = "cc5f53b3d6354a0e22a3cd4eb44bfaeeb51b4cf13c820191df5617dce6b68f01";

    /**
     * Static fields initialise top to bottom, so each register must be declared above the first
     * field that registers into it; machine() at the DRONE line reads BLOCKS, and moving BLOCKS
     * below it would throw a NullPointerException during class loading.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ID);
    public static final DeferredRegister<EntityType<?>> MOBILE_ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, ID);
    /**
     * The hitbox is 0.8 by 0.85 blocks, and an update interval of 1 sends position updates to
     * tracking clients every tick; the string passed to build repeats the registry name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AutomationEntity>> AUTOMATION_ENTITY = MOBILE_ENTITIES.register("automation_machine", () -> EntityType.Builder.of(AutomationEntity::new, MobCategory.MISC).sized(.8F, .85F).clientTrackingRange(10).updateInterval(1).fireImmune().build(ID + ":automation_machine"));
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);
    public static final DeferredHolder<EntityType<?>, EntityType<DroneEntity>> DRONE_ENTITY = MOBILE_ENTITIES.register("drone", () -> EntityType.Builder.of(DroneEntity::new, MobCategory.MISC).sized(1F, 1F).clientTrackingRange(10).updateInterval(1).fireImmune().build(ID + ":drone"));
    /**
     * These three are registered through machine() ahead of the other machines, so their item
     * holders on the next line can reference them.
     */
    public static final DeferredBlock<MinerBlock> DRONE = machine("drone"), RESCUER = machine("rescuer"), BODY_GUARD = machine("body_guard");
    public static final DeferredItem<BlockItem> DRONE_ITEM = machineItem("drone", DRONE), RESCUER_ITEM = machineItem("rescuer", RESCUER), BODY_GUARD_ITEM = machineItem("body_guard", BODY_GUARD);
    /**
     * The holder is typed MinerBlock, so StorageTerminalBlock must extend MinerBlock; that typing
     * lets machineItem accept it and lets the shared MINER_ENTITY type list it.
     */
    public static final DeferredBlock<MinerBlock> STORAGE_TERMINAL = BLOCKS.register("storage_terminal", () -> new StorageTerminalBlock(BlockBehaviour.Properties.of().strength(2F).noOcclusion()));
    public static final DeferredItem<BlockItem> STORAGE_TERMINAL_ITEM = machineItem("storage_terminal", STORAGE_TERMINAL);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);

    public static final DeferredBlock<CameraBlock> CAMERA = BLOCKS.register("camera", () -> new CameraBlock(BlockBehaviour.Properties.of().strength(2.5F).noOcclusion()));
    /**
     * The item supplier calls CAMERA.get() lazily; NeoForge fires the block registry before the
     * item registry, so the block exists by the time this runs.
     */
    public static final DeferredItem<BlockItem> CAMERA_ITEM = ITEMS.register("camera", () -> new BlockItem(CAMERA.get(), new Item.Properties()));
    /**
     * PushReaction.BLOCK stops pistons from moving the TV; its part block below uses the same
     * setting.
     */
    public static final DeferredBlock<TelevisionBlock> TV = BLOCKS.register("tv", () -> new TelevisionBlock(BlockBehaviour.Properties.of().strength(2.5F).noOcclusion().pushReaction(PushReaction.BLOCK)));
    public static final DeferredItem<BlockItem> TV_ITEM = ITEMS.register("tv", () -> new BlockItem(TV.get(), new Item.Properties()));
    public static final DeferredBlock<TelevisionPartBlock> TV_PART = BLOCKS.register("tv_part", () -> new TelevisionPartBlock(BlockBehaviour.Properties.of().strength(2.5F).noOcclusion().pushReaction(PushReaction.BLOCK)));
    /**
     * build(null) registers the type without a data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TelevisionPartBlockEntity>> TV_PART_ENTITY = BLOCK_ENTITIES.register("tv_part", () -> BlockEntityType.Builder.of(TelevisionPartBlockEntity::new, TV_PART.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TelevisionBlockEntity>> TV_ENTITY = BLOCK_ENTITIES.register("tv", () -> BlockEntityType.Builder.of(TelevisionBlockEntity::new, TV.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CameraBlockEntity>> CAMERA_ENTITY =
            BLOCK_ENTITIES.register("camera", () -> BlockEntityType.Builder.of(CameraBlockEntity::new, CAMERA.get()).build(null));
    public static final DeferredBlock<MinerBlock> MINER = BLOCKS.register("miner", () -> new MinerBlock(BlockBehaviour.Properties.of().strength(5F).noOcclusion()));
    public static final DeferredItem<BlockItem> MINER_ITEM = ITEMS.register("miner", () -> new BlockItem(MINER.get(), new Item.Properties()));
    public static final DeferredBlock<MinerBlock> FAST_MINER = machine("fast_miner"), FORESTER = machine("forester"), BUILDER = machine("builder");
    public static final DeferredBlock<MinerBlock> ARCHITECT_TABLE = machine("architect_table"), SENTINEL = machine("sentinel");
    public static final DeferredBlock<MinerBlock> MULTIDIMENSIONAL_BEACON = machine("multidimensional_beacon"), FARMER = machine("farmer");
    public static final DeferredBlock<MinerBlock> CARETAKER = machine("caretaker"), STORAGE = machine("storage"), CONNECTOR = machine("connector");
    public static final DeferredBlock<MinerBlock> EXPORTER = machine("exporter"), IMPORTER = machine("importer"), CRAFTER = machine("crafter");
    public static final DeferredBlock<MinerBlock> MINER_CENTRAL = machine("miner_central");
    public static final DeferredItem<BlockItem> FAST_MINER_ITEM = machineItem("fast_miner", FAST_MINER), FORESTER_ITEM = machineItem("forester", FORESTER), BUILDER_ITEM = machineItem("builder", BUILDER);
    public static final DeferredItem<BlockItem> ARCHITECT_TABLE_ITEM = machineItem("architect_table", ARCHITECT_TABLE), SENTINEL_ITEM = machineItem("sentinel", SENTINEL);
    public static final DeferredItem<BlockItem> MULTIDIMENSIONAL_BEACON_ITEM = machineItem("multidimensional_beacon", MULTIDIMENSIONAL_BEACON);
    public static final DeferredItem<SmartGlasses> SMART_GLASSES = ITEMS.register("smart_glasses", SmartGlasses::new);
    public static final DeferredItem<BlockItem> FARMER_ITEM = machineItem("farmer", FARMER), CARETAKER_ITEM = machineItem("caretaker", CARETAKER);
    public static final DeferredItem<BlockItem> STORAGE_ITEM = machineItem("storage", STORAGE), CONNECTOR_ITEM = machineItem("connector", CONNECTOR);
    public static final DeferredItem<BlockItem> EXPORTER_ITEM = machineItem("exporter", EXPORTER), IMPORTER_ITEM = machineItem("importer", IMPORTER);
    public static final DeferredItem<BlockItem> CRAFTER_ITEM = machineItem("crafter", CRAFTER);
    public static final DeferredItem<BlockItem> MINER_CENTRAL_ITEM = machineItem("miner_central", MINER_CENTRAL);
    public static final DeferredItem<Item> ANALYZER = ITEMS.register("network_analyzer", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<SmartMultitool> SMART_MULTITOOL = ITEMS.register("smart_multitool", SmartMultitool::new);
    public static final DeferredItem<StorageTablet> STORAGE_TABLET = ITEMS.register("storage_tablet", StorageTablet::new);
    public static final DeferredBlock<ChargerBlock> CHARGER = BLOCKS.register("charger", ChargerBlock::new);
    public static final DeferredItem<BlockItem> CHARGER_ITEM = ITEMS.register("charger", () -> new BlockItem(CHARGER.get(), new Item.Properties()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChargerBlockEntity>> CHARGER_ENTITY = BLOCK_ENTITIES.register("charger", () -> BlockEntityType.Builder.of(ChargerBlockEntity::new, CHARGER.get()).build(null));
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, ID);
    /**
     * Each menu factory runs on the client and rebuilds its menu from the open packet's buffer, so
     * the server side must write an NBT compound here (a BlockPos for the charger) in the same
     * shape.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<StorageMenu>> STORAGE_MENU = MENUS.register("storage", () -> IMenuTypeExtension.create((id, inv, buf) -> new StorageMenu(id, inv, buf.readNbt())));
    public static final DeferredHolder<MenuType<?>, MenuType<ItemPortMenu>> PORT_MENU = MENUS.register("item_port", () -> IMenuTypeExtension.create((id, inv, buf) -> new ItemPortMenu(id, inv, buf.readNbt())));
    public static final DeferredHolder<MenuType<?>, MenuType<CrafterMenu>> CRAFTER_MENU = MENUS.register("crafter", () -> IMenuTypeExtension.create((id, inv, buf) -> new CrafterMenu(id, inv, buf.readNbt())));
    public static final DeferredHolder<MenuType<?>, MenuType<ChargerMenu>> CHARGER_MENU = MENUS.register("charger", () -> IMenuTypeExtension.create((id, inv, buf) -> new ChargerMenu(id, inv, buf.readBlockPos())));
    /**
     * Typed as plain Block because the cable is not a machine and does not join the shared machine
     * block entity.
     */
    public static final DeferredBlock<Block> CABLE = BLOCKS.register("iot_cable", () -> new StorageCableBlock(BlockBehaviour.Properties.of().strength(.4F).noOcclusion()));
    public static final DeferredItem<BlockItem> CABLE_ITEM = ITEMS.register("iot_cable", () -> new BlockItem(CABLE.get(), new Item.Properties()));
    public static final DeferredBlock<RackBlock> RACK = BLOCKS.register("rack_44u", () -> new RackBlock(BlockBehaviour.Properties.of().strength(5F).noOcclusion().pushReaction(PushReaction.BLOCK)));
    public static final DeferredItem<BlockItem> RACK_ITEM = ITEMS.register("rack_44u", () -> new BlockItem(RACK.get(), new Item.Properties()));
    public static final DeferredItem<Item> EMPTY_JBOD = ITEMS.register("empty_jbod", () -> new Item(new Item.Properties()));
    /**
     * Capacities are decimal bytes, so hd_100mb is 100,000,000 and hd_1tb is 10^12. Values from 10
     * GB up exceed the int maximum of about 2.1 billion, which is why the parameter and literals
     * are long.
     */
    private static DeferredItem<HardDriveItem> drive(String name, long bytes){return ITEMS.register(name,()->new HardDriveItem(bytes));}
    public static final DeferredItem<HardDriveItem> HD_100MB=drive("hd_100mb",100_000_000L),HD_1GB=drive("hd_1gb",1_000_000_000L),HD_10GB=drive("hd_10gb",10_000_000_000L),HD_100GB=drive("hd_100gb",100_000_000_000L),HD_1TB=drive("hd_1tb",1_000_000_000_000L);
    /**
     * Only the rack block owns this block entity; the capability lookup later resolves any rack
     * position to that root entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RackBlockEntity>> RACK_ENTITY=BLOCK_ENTITIES.register("rack_44u",()->BlockEntityType.Builder.of(RackBlockEntity::new,RACK.get()).build(null));
    public static final DeferredHolder<MenuType<?>, MenuType<RackMenu>> RACK_MENU=MENUS.register("rack_44u",()->IMenuTypeExtension.create((id,inv,buf)->new RackMenu(id,inv,buf.readNbt())));

    /**
     * One block entity type serves 19 machine blocks, so every block made with machine() or typed
     * MinerBlock must also be listed here. A block left out would not be valid for this type, and
     * its block entity would not attach. The get() calls run inside the supplier, after blocks
     * have registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MinerBlockEntity>> MINER_ENTITY =
            BLOCK_ENTITIES.register("miner", () -> BlockEntityType.Builder.of(MinerBlockEntity::new, MINER.get(), FAST_MINER .get(),
                    FORESTER.get(), BUILDER.get(), ARCHITECT_TABLE.get(), SENTINEL.get(),
                    MULTIDIMENSIONAL_BEACON.get(), FARMER.get(), CARETAKER.get(), STORAGE.get(), STORAGE_TERMINAL.get(),
                    DRONE.get(), RESCUER.get(), BODY_GUARD.get(), CONNECTOR.get(), EXPORTER.get(), IMPORTER.get(),
                    CRAFTER.get(), MINER_CENTRAL.get()).build(null));

    /**
     * Exporter and importer become ItemPortBlock and every other type becomes MinerBlock, both at
     * strength 4 and given the type string. The choice is made when the supplier runs at
     * registration, not when machine() is called.
     */
    private static DeferredBlock<MinerBlock> machine(String type) {
        return BLOCKS.register(type, () -> (type.equals("exporter") || type.equals("importer")) ? new ItemPortBlock(BlockBehaviour.Properties.of().strength(4F).noOcclusion(), type) : new MinerBlock(BlockBehaviour.Properties.of().strength(4F).noOcclusion(), type));
    }
    /**
     * Registers a plain BlockItem under the same name as its block so placing the item places that
     * machine.
     */
    private static DeferredItem<BlockItem> machineItem(String type, DeferredBlock<MinerBlock> block) { return ITEMS.register(type, () -> new BlockItem(block.get(), new Item.Properties())); }

    /**
     * Picks the placeable item for a stored device type; unmatched strings, including "camera",
     * fall through to the camera item. The key "rack" returns the item registered as "rack_44u". A
     * null type throws NullPointerException, as any Java switch on a null String does.
     */
    public static Item deviceItem(String type) {
        return switch (type) {
            case "miner" -> MINER_ITEM.get();
            case "fast_miner" -> FAST_MINER_ITEM.get();
            case "forester" -> FORESTER_ITEM.get();
            case "builder" -> BUILDER_ITEM.get();
            case "architect_table" -> ARCHITECT_TABLE_ITEM.get();
            case "sentinel" -> SENTINEL_ITEM.get();
            case "multidimensional_beacon" -> MULTIDIMENSIONAL_BEACON_ITEM.get();
            case "farmer" -> FARMER_ITEM.get();
            case "caretaker" -> CARETAKER_ITEM.get();
            case "storage" -> STORAGE_ITEM.get();
            case "storage_terminal" -> STORAGE_TERMINAL_ITEM.get();
            case "drone" -> DRONE_ITEM.get();
            case "rescuer" -> RESCUER_ITEM.get();
            case "body_guard"->BODY_GUARD_ITEM.get();
            case "connector" -> CONNECTOR_ITEM.get();
            case "exporter" -> EXPORTER_ITEM.get();
            case "importer" -> IMPORTER_ITEM.get();
            case "crafter" -> CRAFTER_ITEM.get();
            case "miner_central" -> MINER_CENTRAL_ITEM.get();
            case "tv" -> TV_ITEM.get();
            case "rack" -> RACK_ITEM.get();
            default -> CAMERA_ITEM.get();
        };
    }

    /**
     * The server config is registered first, then verifyBase runs before any register is attached,
     * so a jar mismatch aborts construction before anything reaches the bus.
     */
    public IoTAddon(IEventBus bus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, IoTConfig.SPEC);
        verifyBase(); BLOCKS.register(bus); ITEMS.register(bus); BLOCK_ENTITIES.register(bus); MOBILE_ENTITIES.register(bus); MENUS.register(bus);
        // The ComputerCraft listener is added only when a mod with id "computercraft" is loaded;
        // the network packet listener and the creative-tab listener are always added.
        bus.addListener(IoTNetwork::register); bus.addListener(this::creative); if (ModList.get().isLoaded("computercraft")) bus.addListener(ComputerCraftControl::register); bus.addListener(RegisterCapabilitiesEvent.class, e -> {
            // The charger exposes its inventory through an InvWrapper that ignores the side, so
            // every face reaches the same slots.
            e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, CHARGER_ENTITY.get(), (entity, side) -> new InvWrapper(entity.inventory)); e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, MINER_ENTITY.get(), (entity, side) -> {
                // Device capabilities are resolved only on server levels, and a client-side query
                // gets null, meaning no capability.
                if (!(entity.getLevel() instanceof ServerLevel level)) return null;
                DeviceRecord d = DeviceCapabilities.record(level, entity.deviceId);
                // Storage and connector devices expose the whole storage network
                if (d != null && (d.type.equals("storage") || d.type.equals("connector"))) return new StorageNetworkHandler(level, entity.deviceId);
                // Every other device hands out its own item handler only when DeviceCapabilities
                // reports an inventory-bearing type; the rest expose no items.
                return DeviceCapabilities.inventoryType(d) ? DeviceCapabilities.items(level, entity.deviceId) : null;
            });
            // Registered on the block rather than the block entity, so a query at any rack
            // position is redirected to the root returned by RackBlock.root. It yields null off
            // the server or when the root holds no RackBlockEntity.
            e.registerBlock(Capabilities.ItemHandler.BLOCK,(level,pos,state,entity,side)->{BlockPos root=RackBlock.root(pos,state);return level instanceof ServerLevel&&level.getBlockEntity(root)instanceof RackBlockEntity rack?new RackItemHandler(rack):null;},RACK.get());
            // Machine energy is looked up per device id on the server, while the charger hands out
            // its own energy field directly.
            e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, MINER_ENTITY.get(), (entity, side) -> entity.getLevel() instanceof ServerLevel level ? DeviceCapabilities.energy(level, entity.deviceId) : null); e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, CHARGER_ENTITY.get(), (entity, side) -> entity.energy);
            // Automation entities pass their entity UUID where machine blocks pass deviceId, so a
            // moving machine's device id is its entity UUID.
            e.registerEntity(Capabilities.ItemHandler.ENTITY, AUTOMATION_ENTITY.get(), (entity, v) -> entity.level() instanceof ServerLevel level ? DeviceCapabilities.items(level, entity.getUUID()) : null);
            e.registerEntity(Capabilities.EnergyStorage.ENTITY, AUTOMATION_ENTITY.get(), (entity, side) -> entity.level() instanceof ServerLevel level ? DeviceCapabilities.energy(level, entity.getUUID()) : null);
            // Each energy query on a multitool stack wraps that stack in a new ToolBattery.
            e.registerItem(Capabilities.EnergyStorage.ITEM, (stack, v) -> new ToolBattery(stack), SMART_MULTITOOL.get());
        });
        NeoForge.EVENT_BUS.addListener(VeinMining::drops);
        // LOWEST priority lets this drop handler run after every other priority on the event;
        // false means cancelled events are not delivered to it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,false,MachineDrops::drops);
        NeoForge.EVENT_BUS.addListener(SmartMultitool::preventEmptyBreak);
        // A new CropRules instance is added on every datapack reload, so crop rules are rebuilt
        // each time data reloads.
        NeoForge.EVENT_BUS.addListener(AddReloadListenerEvent.class, e -> e.addListener(new CropRules())); NeoForge.EVENT_BUS.addListener(this::tick);
        // Diagnostics attach to the server while it starts, before the first tick runs
        // IoTDiagnostics.tick.
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, e -> IoTDiagnostics.attach(e.getServer()));
        // HIGH priority makes the miner selection handler see interactions before listeners at
        // normal priority.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH,false,MinerSelection::interact); NeoForge.EVENT_BUS.addListener(this::logout); NeoForge.EVENT_BUS.addListener(this::login); NeoForge.EVENT_BUS.addListener(this::stopped);
    }
    /**
     * Items are added only to the base mod's creative tab, and they appear in the order of these
     * calls.
     */
    private void creative(BuildCreativeModeTabContentsEvent e) { if (e.getTabKey().equals(MobileNetworks.MOBILE_NETWORKS_TAB.getKey())) { e.accept(CAMERA_ITEM.get()); e.accept(TV_ITEM.get()); e.accept(RACK_ITEM.get());e.accept(EMPTY_JBOD.get());e.accept(HD_100MB.get());e.accept(HD_1GB.get());e.accept(HD_10GB.get());e.accept(HD_100GB.get());e.accept(HD_1TB.get());e.accept(CRAFTER_ITEM.get()); e.accept(MINER_CENTRAL_ITEM.get());e.accept(SMART_MULTITOOL.get());e.accept(STORAGE_TABLET.get());e.accept(CHARGER_ITEM.get()); e.accept(MINER_ITEM.get()); e.accept(FAST_MINER_ITEM.get()); e.accept(FORESTER_ITEM.get()); e.accept(BUILDER_ITEM.get()); e.accept(ARCHITECT_TABLE_ITEM.get()); e.accept(SENTINEL_ITEM.get()); e.accept(MULTIDIMENSIONAL_BEACON_ITEM.get()); e.accept(SMART_GLASSES.get()); e.accept(FARMER_ITEM.get()); e.accept(CARETAKER_ITEM.get()); e.accept(STORAGE_ITEM.get());e.accept(STORAGE_TERMINAL_ITEM.get());e.accept(DRONE_ITEM.get());e.accept(RESCUER_ITEM.get());e.accept(BODY_GUARD_ITEM.get());e.accept(CABLE_ITEM.get()); e.accept(CONNECTOR_ITEM.get()); e.accept(ANALYZER.get()); e.accept(EXPORTER_ITEM.get()); e.accept(IMPORTER_ITEM.get()); } }
    /**
     * Runs once per server tick in the Post phase, after the server's own tick work. The runtimes
     * run in this fixed sequence, with diagnostics last.
     */
    private void tick(ServerTickEvent.Post e) { ProjectRuntime.tick(e.getServer());DeviceChunkLoader.tick(e.getServer());MinerRecovery.tick(e.getServer());DroneRuntime.tick(e.getServer()); CameraSessions.tick(e.getServer()); MinerCentral.tick(e.getServer()); VeinMining.tick(e.getServer()); PhoneNotifications.tick(e.getServer()); NetworkAnalyzer.tick(e.getServer()); MinerSelection.tick(e.getServer());MinerRuntime.tick(e.getServer());IoTDiagnostics.tick(e.getServer()); }
    /**
     * Logout disconnects drones only for server players, but camera sessions and miner selection
     * are forgotten by UUID for any player. Login stores the player's profile name against their
     * UUID. Server stop clears the static runtime state so none of it carries into the next server
     * started in the same process.
     */
    private void logout(PlayerEvent.PlayerLoggedOutEvent e){if(e.getEntity() instanceof ServerPlayer player)DroneRuntime.disconnect(player.getServer(),player.getUUID());CameraSessions.disconnect(e.getEntity().getUUID());MinerSelection.forget(e.getEntity().getUUID());}private void login(PlayerEvent.PlayerLoggedInEvent e){if(e.getEntity() instanceof ServerPlayer p)DeviceStore.get(p.getServer()).rememberOwner(p.getUUID(),p.getGameProfile().getName());}private void stopped(ServerStoppedEvent e){BuilderRuntime.clear();SentinelRuntime.clear();DeviceChunkLoader.clear();DroneRuntime.clear(e.getServer());CameraSessions.clear();VeinMining.clear();NetworkAnalyzer.clear();MinerSelection.clear();MinerRuntime.clear();MinerRecovery.clear();ComputerControl.clear();IoTDiagnostics.clear();}

    /**
     * Reads the entire base jar into memory, hashes it with SHA-256 and compares the hex digest.
     * Any failure, including a missing base mod or an I/O error, becomes an IllegalStateException.
     * The mismatch exception is itself caught by the catch below, so it appears as the cause of
     * the outer exception.
     */
    private static void verifyBase() {
        try {
            Path path = ModList.get().getModFileById("mobilenetworks").getFile().getFilePath();
            String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path)));
            if (!actual.equals(BASE_HASH)) throw new IllegalStateException("Mobile Networks: IoT Addon requires the exact supplied MobileNetworks-4.0.3.jar (SHA-256 " + BASE_HASH + ").");
        } catch (Exception e) { throw new IllegalStateException("Cannot verify the required MobileNetworks-4.0.3.jar", e); }
    }
}
