package dev.peltatec.mobilenetworksiot.schematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nathan.mobilenetworks.AntennaKind;
import com.nathan.mobilenetworks.MobileNetworkData;
import com.nathan.mobilenetworks.MobileNetworks;
import com.nathan.mobilenetworks.SignalTier;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.BuilderGhost;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.client.ProjectScreen;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuilderTest {
    @TempDir Path world;
    static final BlockPos HUB_CHEST = new BlockPos(9, 65, 0), A = new BlockPos(2, 64, 2), B = new BlockPos(3, 65, 3);
    static final BlockPos CHEST = new BlockPos(2, 65, 2), POT = new BlockPos(3, 65, 2);

    @BeforeEach void start() {
        var player = TestHost.start(world); TestHost.client();
        MobileNetworkData net = MobileNetworkData.get(TestHost.level);
        net.createNetwork("net", "Net", player.getUUID()); net.selectNetwork(player.getUUID(), "net");
        net.addAntenna("tower", "minecraft:overworld", new BlockPos(0, 70, 0), AntennaKind.IRON, SignalTier.FIVE_G_PLUS, "net");
        player.getInventory().setItem(20, new ItemStack(MobileNetworks.MOBILE_PHONE.get()));
        TestHost.place(player, IoTAddon.STORAGE_ITEM.get(), new BlockPos(8, 64, 0));
        TestHost.level.setBlock(HUB_CHEST, Blocks.CHEST.defaultBlockState(), 3);
    }

    @AfterEach void stop() { TestHost.stop(); }

    // The area the architect table saves: an iron floor, a chest with items, a pot holding a brick, a pig and a pending tick.
    static void area() {
        var level = TestHost.level;
        for (BlockPos pos : BlockPos.betweenClosed(A, new BlockPos(3, 64, 3))) level.setBlock(pos, Blocks.IRON_BLOCK.defaultBlockState(), 3);
        level.setBlock(CHEST, Blocks.CHEST.defaultBlockState(), 3);
        ((ChestBlockEntity) level.getBlockEntity(CHEST)).setItem(0, new ItemStack(Items.WHEAT, 5));
        ((ChestBlockEntity) level.getBlockEntity(CHEST)).setItem(3, new ItemStack(Items.CARROT, 2));
        level.setBlock(POT, Blocks.DECORATED_POT.defaultBlockState(), 3);
        ((DecoratedPotBlockEntity) level.getBlockEntity(POT)).setTheItem(new ItemStack(Items.BRICK));
        Pig pig = EntityType.PIG.create(level); pig.moveTo(3.5, 65, 3.5); level.addFreshEntity(pig);
        level.scheduleTick(CHEST, Blocks.CHEST, 5000);
    }

    static DeviceRecord device(BlockPos pos) { return DeviceStore.get(TestHost.server).find(((MinerBlockEntity) TestHost.level.getBlockEntity(pos)).deviceId); }

    /** The owner walks up to the device with a screwdriver and uses it on the block. */
    static void screwdriver(BlockPos pos) {
        var player = TestHost.player; player.moveTo(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        TestHost.level.getBlockState(pos).useItemOn(player.getMainHandItem(), TestHost.level, player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    static void click(BlockPos pos) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(TestHost.player, InteractionHand.MAIN_HAND, pos, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    static ProjectScreen screen() { return assertInstanceOf(ProjectScreen.class, Minecraft.getInstance().screen); }

    /** Lets the request throttle pass, then presses a screen button. */
    static void press(String key) {
        run(4); TestHost.press(key);
    }

    static EditBox field() { return (EditBox) screen().children().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow(); }

    static void run(int ticks) { for (int i = 0; i < ticks; i++) { TestHost.tick(1); Minecraft.getInstance().tick(); } }

    static void until(DeviceRecord d, String state) {
        for (int i = 0; i < 400 && !d.machine.getString("state").equals(state); i++) run(1);
        assertEquals(state, d.machine.getString("state"), d.machine.getString("lastError"));
    }

    /** J15: select the area with the architect table's screen and the screwdriver, then save it under a name. */
    static DeviceRecord save(String name) {
        BlockPos table = TestHost.place(TestHost.player, IoTAddon.ARCHITECT_TABLE_ITEM.get(), new BlockPos(0, 64, 6));
        DeviceRecord d = device(table);
        screwdriver(table); press("iot.project.select");
        click(A); click(B);
        screwdriver(table); field().setValue(name); press("iot.architect.save");
        until(d, "saved");
        return d;
    }

    /** Puts items into free slots of the chest on the owner's storage hub. */
    static void stock(Object... items) {
        Container chest = (Container) TestHost.level.getBlockEntity(HUB_CHEST);
        for (int i = 0, slot = 0; i < items.length; i += 2, slot++) { while (!chest.getItem(slot).isEmpty()) slot++; chest.setItem(slot, new ItemStack((Item) items[i], (Integer) items[i + 1])); }
    }

    static int count(Item item) {
        Container chest = (Container) TestHost.level.getBlockEntity(HUB_CHEST); int n = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) if (chest.getItem(i).is(item)) n += chest.getItem(i).getCount();
        return n;
    }

    // J15: an architect table saves an area holding a chest with items, a pot and a pig, with its pending tick, as a .litematic.
    @Test
    void architectTableSavesTheSelectedAreaAsALitematic() throws Exception {
        area(); save("hut");
        Path file = world.resolve("Schemas/hut.litematic");
        assertTrue(Files.exists(file));
        var doc = LitematicCodec.read(TestHost.level, file);
        assertEquals(6, doc.cells().size());
        var chest = doc.cells().stream().filter(c -> c.state().is(Blocks.CHEST)).findFirst().orElseThrow();
        assertEquals(new BlockPos(0, 1, 0), chest.pos());
        assertEquals(2, chest.tile().getList("Items", Tag.TAG_COMPOUND).size());
        assertEquals("minecraft:pig", LitematicCodec.entities(doc).get(0).getString("id"));
        assertEquals(List.of(new BlockPos(0, 1, 0)), SchematicTicks.read(doc).stream().map(SchematicTicks.Update::pos).toList());
    }

    /** The builder's screen: the owner opens it with the screwdriver, chooses the first saved schema and loads it. */
    static DeviceRecord builder() {
        BlockPos at = TestHost.place(TestHost.player, IoTAddon.BUILDER_ITEM.get(), new BlockPos(0, 64, -8));
        DeviceRecord d = device(at);
        screwdriver(at); press("iot.builder.choose");
        assertEquals("hut.litematic", field().getValue());
        press("iot.builder.load"); until(d, "idle");
        return d;
    }

    // J14: the builder lists, loads, rotates, mirrors and previews the saved hut, then builds it paying each block from the owner's storage.
    @Test
    void builderBuildsTheSavedSchemaFromTheOwnersStorage() {
        area(); save("hut");
        stock(Items.IRON_BLOCK, 6, Items.CHEST, 1, Items.WHEAT, 5, Items.CARROT, 2, Items.DECORATED_POT, 1, Items.BRICK, 1, Items.PIG_SPAWN_EGG, 1);
        DeviceRecord d = builder();
        press("iot.builder.rotate_y"); press("iot.builder.mirror_z");
        run(10);
        assertEquals(6, BuilderGhost.nextOffset(d.id));
        // The owner closes the screen, so only "builderPreviewDone" can drop the ghost.
        press("iot.miner.resume"); Minecraft.getInstance().setScreen(null); until(d, "complete");
        // rotateY then mirrorZ maps (x, y, z) to (-z, y, -x): the chest at (0, 1, 0) lands one block further on x and z.
        BlockPos anchor = BlockPos.of(d.machine.getLong("anchor")), chest = anchor.offset(1, 1, 1);
        var built = assertInstanceOf(ChestBlockEntity.class, TestHost.level.getBlockEntity(chest));
        assertEquals(Direction.EAST, TestHost.level.getBlockState(chest).getValue(ChestBlock.FACING));
        assertEquals(new ItemStack(Items.WHEAT, 5).toString(), built.getItem(0).toString());
        assertEquals(Items.BRICK, ((DecoratedPotBlockEntity) TestHost.level.getBlockEntity(anchor.offset(1, 1, 0))).getTheItem().getItem());
        assertEquals(4, BlockPos.betweenClosedStream(anchor, anchor.offset(1, 0, 1)).filter(p -> TestHost.level.getBlockState(p).is(Blocks.IRON_BLOCK)).count());
        assertEquals(1, TestHost.level.getEntitiesOfClass(Pig.class, new AABB(anchor).inflate(3)).size());
        // The pending tick is restored at the chest's new place.
        assertTrue(TestHost.level.getBlockTicks().hasScheduledTick(chest, Blocks.CHEST));
        // Exactly what the hut costs was taken: two iron blocks are left and nothing else.
        assertEquals(List.of(2, 0, 0, 0, 0, 0, 0), List.of(Items.IRON_BLOCK, Items.CHEST, Items.WHEAT, Items.CARROT, Items.DECORATED_POT, Items.BRICK, Items.PIG_SPAWN_EGG).stream().map(BuilderTest::count).toList());
        // "builderPreviewDone" reached the client and dropped the ghost.
        assertEquals(0, BuilderGhost.nextOffset(d.id));
    }

    // J14: a missing block item or missing chest contents stop the build with their iot.builder error, taking nothing
    // for the refused block; the job goes on once the owner restocks.
    @Test
    void builderRefusesWhatStorageCannotPayAndGoesOnWhenRestocked() {
        area(); save("hut");
        stock(Items.IRON_BLOCK, 3, Items.CHEST, 1, Items.WHEAT, 5, Items.DECORATED_POT, 1, Items.BRICK, 1, Items.PIG_SPAWN_EGG, 1);
        DeviceRecord d = builder();
        press("iot.miner.resume"); until(d, "error");
        assertEquals("iot.builder.missing_item: minecraft:iron_block", d.machine.getString("lastError"));
        stock(Items.IRON_BLOCK, 1); run(3); until(d, "error");
        assertEquals("iot.builder.missing_contents", d.machine.getString("lastError"));
        assertEquals(List.of(1, 5), List.of(count(Items.CHEST), count(Items.WHEAT)));
        assertTrue(TestHost.level.getBlockState(BlockPos.of(d.machine.getLong("anchor")).above()).isAir());
        stock(Items.CARROT, 2); until(d, "complete");
        assertEquals(List.of(0, 0, 0), List.of(count(Items.CHEST), count(Items.WHEAT), count(Items.CARROT)));
    }

    // J14: stop pauses the build where it is, also when pressed twice and across a restart; resume carries on from there.
    @Test
    void stopPausesTheBuildAndResumeCarriesOn() {
        area(); save("hut");
        stock(Items.IRON_BLOCK, 4, Items.CHEST, 1, Items.WHEAT, 5, Items.CARROT, 2, Items.DECORATED_POT, 1, Items.BRICK, 1, Items.PIG_SPAWN_EGG, 1);
        DeviceRecord d = builder();
        press("iot.miner.resume");
        while (d.machine.getLong("buildCursor") < 2) run(1);
        press("iot.miner.stop"); press("iot.miner.stop");
        long cursor = d.machine.getLong("buildCursor");
        run(20);
        assertEquals(List.of("idle", "building", cursor), List.of(d.machine.getString("state"), d.machine.getString("pausedJob"), d.machine.getLong("buildCursor")));
        BuilderRuntime.clear(); // as the server's stop does: the loaded file is forgotten, the paused job is kept in the record
        press("iot.miner.resume");
        assertEquals("iot.builder.loading", IoTClient.error);
        run(20); press("iot.miner.resume");
        assertEquals(List.of("building", cursor), List.of(d.machine.getString("job"), d.machine.getLong("buildCursor")));
        until(d, "complete");
        assertEquals(0, count(Items.IRON_BLOCK));
    }

    // J14: resume is refused without storage and when the hut would be built over the builder; load is refused while a job runs.
    @Test
    void resumeAndLoadRefuseWhatTheBuilderCannotDo() {
        area(); save("hut");
        DeviceRecord d = builder();
        TestHost.level.setBlock(HUB_CHEST, Blocks.AIR.defaultBlockState(), 3);
        press("iot.miner.resume");
        assertEquals("iot.builder.no_storage", IoTClient.error);
        TestHost.level.setBlock(HUB_CHEST, Blocks.CHEST.defaultBlockState(), 3);
        press("iot.miner.resume"); press("iot.builder.load");
        assertEquals("iot.builder.busy", IoTClient.error);
        press("iot.miner.stop");
        // Nudging the anchor onto the builder puts the builder at the hut's corner.
        BlockPos toward = d.position.subtract(BlockPos.of(d.machine.getLong("anchor")));
        for (String axis : List.of("X", "Y", "Z")) for (int n = Math.abs(toward.get(Direction.Axis.byName(axis.toLowerCase()))); n > 0; n--) {
            CompoundTag nudge = command("transform", ""); nudge.putString("operation", axis + (toward.get(Direction.Axis.byName(axis.toLowerCase())) > 0 ? "+" : "-"));
            run(4); IoTNetwork.request("miner", d.id, nudge);
        }
        assertEquals(d.position, BlockPos.of(d.machine.getLong("anchor")));
        press("iot.miner.resume");
        assertEquals("iot.builder.overlap", IoTClient.error);
    }

    /** A command as the phone sends it, from the device list rather than the screwdriver. */
    static CompoundTag command(String command, String filename) {
        CompoundTag t = new CompoundTag(); t.putString("command", command); t.putString("filename", filename); return t;
    }

    // J14, J15: an empty name, names outside <world>/Schemas and names already saved are refused with their iot.builder error.
    @Test
    void fileNamesThatAreNotAllowedAreRefused() {
        area(); DeviceRecord table = save("hut");
        screwdriver(table.position); field().setValue(""); press("iot.architect.save");
        assertEquals("iot.builder.filename", IoTClient.error);
        run(20); assertFalse(Files.exists(world.resolve("Schemas/.litematic")));
        run(4); IoTNetwork.request("miner", table.id, command("saveSchema", "../hut"));
        assertEquals("iot.builder.filename", IoTClient.error);
        run(4); IoTNetwork.request("miner", table.id, command("saveSchema", "hut"));
        assertEquals("iot.builder.file_exists", IoTClient.error);
        DeviceRecord builder = builder();
        run(4); IoTNetwork.request("miner", builder.id, command("load", "../hut.litematic"));
        assertEquals("iot.builder.file_error", IoTClient.error);
    }
}
