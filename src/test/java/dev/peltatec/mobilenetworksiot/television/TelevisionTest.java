package dev.peltatec.mobilenetworksiot.television;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nathan.mobilenetworks.AntennaKind;
import com.nathan.mobilenetworks.MobileNetworkData;
import com.nathan.mobilenetworks.MobileNetworks;
import com.nathan.mobilenetworks.SignalTier;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.camera.CameraBlockEntity;
import dev.peltatec.mobilenetworksiot.client.ClientEvents;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.client.TelevisionClient;
import dev.peltatec.mobilenetworksiot.client.TelevisionRenderer;
import dev.peltatec.mobilenetworksiot.client.TelevisionScreen;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.network.CameraSessions;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TV from its triggers: placing it, the screwdriver, TelevisionScreen's buttons, and the client's own watching
 * (ClientEvents' tick runs TelevisionClient.tick, which sends tvWatch/tvUnwatch for TVs its renderer saw). The client
 * level gets the TV's chunk as the server's chunk tracking would send it.
 */
class TelevisionTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); NeoForge.EVENT_BUS.unregister(ClientEvents.class); }

    /** The owner logged in on the client, on network "net" covered by an antenna at the origin, standing by the TV spot. */
    static ServerPlayer owner(Path world) {
        var p = TestHost.start(world); TestHost.client().setPos(1.5, 65, 4.5); p.setPos(1.5, 65, 4.5);
        NeoForge.EVENT_BUS.register(ClientEvents.class);
        var data = MobileNetworkData.get(TestHost.level);
        data.createNetwork("net", "Net", p.getUUID()); data.selectNetwork(p.getUUID(), "net");
        data.addAntenna("tower", TestHost.level.dimension().location().toString(), BlockPos.ZERO, AntennaKind.DIAMOND, SignalTier.FIVE_G_PLUS, "net");
        return p;
    }

    /** The owner places the item on a stone block at ground and gets its record. */
    static DeviceRecord placed(ItemLike item, BlockPos ground) {
        BlockPos pos = TestHost.place(TestHost.player, item, ground);
        return DeviceStore.get(TestHost.server).owned(TestHost.player.getUUID()).stream().filter(d -> d.position.equals(pos)).findFirst().orElseThrow();
    }

    /** The screwdriver in the main hand, used on pos. */
    static void screwdriver(BlockPos pos) {
        TestHost.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        TestHost.use(TestHost.player, pos);
    }

    /** Presses the open screen's button whose text holds label or whose lang key is label, then waits out the tv request throttle. */
    static void press(String label) {
        TestHost.press(label); TestHost.tick(1);
    }

    /** Server and client ticks, n each. */
    static void ticks(int n) { for (int i = 0; i < n; i++) { TestHost.tick(1); Minecraft.getInstance().tick(); } }

    /** The server sends the chunk at pos to the client, as chunk tracking does; gives the client's TV block entity there. */
    static TelevisionBlockEntity synced(BlockPos pos) {
        var chunk = TestHost.level.getChunkAt(pos); int x = chunk.getPos().x, z = chunk.getPos().z;
        var data = new ClientboundLevelChunkWithLightPacket(chunk, TestHost.level.getChunkSource().getLightEngine(), null, null).getChunkData();
        Minecraft.getInstance().level.getChunkSource().replaceWithPacketData(x, z, data.getReadBuffer(), data.getHeightmaps(), data.getBlockEntitiesTagsConsumer(x, z));
        return (TelevisionBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos);
    }

    /** The client draws the TV in its world pass (the block entity renderer marks it seen). */
    static void see(TelevisionBlockEntity tv) {
        new TelevisionRenderer(null).render(tv, 0, new PoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(), 0xF000F0, 0);
    }

    static CompoundTag select(int slot, UUID source) {
        var data = new CompoundTag(); data.putInt("slot", slot); if (source != null) data.putUUID("camera", source); return data;
    }

    // J26: a TV placed as a 3x2 block and set from its screen to a camera and a miner is watched by the nearby client:
    // the camera's terrain and frames reach its feed, the miner's status its dashboard, the frame hook draws both;
    // walking away unwatches it, and breaking it closes the feed.
    @Test
    void aTvShowsACameraFeedAndAMinerDashboardToANearbyClient() {
        var p = owner(world);
        var tv = placed(IoTAddon.TV_ITEM.get(), new BlockPos(0, 64, 0));
        var camera = placed(IoTAddon.CAMERA_ITEM.get(), new BlockPos(6, 64, 6));
        var miner = placed(IoTAddon.MINER_ITEM.get(), new BlockPos(-6, 64, 6));
        var state = TestHost.level.getBlockState(tv.position);
        var cells = new HashSet<BlockPos>();
        for (int i = 0; i < 6; i++) { var cell = TelevisionBlock.cell(tv.position, state, i); cells.add(cell); assertTrue(TelevisionBlock.belongs(TestHost.level, cell, tv.position)); }
        assertEquals(6, cells.size()); assertEquals("tv", tv.type);
        assertEquals(tv.id, ((TelevisionBlockEntity) TestHost.level.getBlockEntity(tv.position)).deviceId);
        var seen = synced(tv.position);
        assertEquals(tv.id, seen.deviceId);

        screwdriver(TelevisionBlock.cell(tv.position, state, 5));
        assertEquals(tv.id, ((TelevisionScreen) Minecraft.getInstance().screen).deviceId());
        press(camera.name); press("2 ·"); press(miner.name);
        assertEquals(camera.id, TelevisionRuntime.camera(tv, 0)); assertEquals(miner.id, TelevisionRuntime.camera(tv, 1));
        Minecraft.getInstance().setScreen(null); p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        ticks(1); see(seen); ticks(40);
        assertTrue(CameraSessions.isViewing(camera.id));
        var feed = TelevisionClient.feed(tv.id, 0); var dashboard = TelevisionClient.dashboard(tv.id, 1);
        assertNotNull(feed); assertTrue(feed.terrainChunks() > 0); assertEquals(camera.id, feed.deviceId());
        assertNotNull(dashboard); assertEquals("iot.tv.machine.live", TelevisionClient.status(tv.id, 1).getString("status"));
        assertEquals(miner.name, TelevisionClient.status(tv.id, 1).getString("name"));
        assertEquals("iot.tv.empty", TelevisionClient.status(tv.id, 2).getString("status"));
        var mc = Minecraft.getInstance();
        TelevisionClient.render(mc.gameRenderer, mc.getTimer()); TelevisionClient.render(mc.gameRenderer, mc.getTimer());
        assertEquals(1, feed.renderedFrames); assertTrue(dashboard.rendered);
        mc.options.renderDistance().set(4); ticks(20);
        assertEquals(4, feed.terrainRadius());

        mc.player.setPos(1.5, 65, 60); p.setPos(1.5, 65, 60); ticks(20);
        assertFalse(CameraSessions.isViewing(camera.id));
        assertNull(TelevisionClient.feed(tv.id, 0)); assertNull(TelevisionClient.dashboard(tv.id, 1));
        mc.player.setPos(1.5, 65, 4.5); p.setPos(1.5, 65, 4.5); see(seen); ticks(20);
        assertTrue(CameraSessions.isViewing(camera.id)); assertNotNull(TelevisionClient.feed(tv.id, 0));

        p.gameMode.destroyBlock(TelevisionBlock.cell(tv.position, state, 4));
        for (BlockPos cell : cells) assertTrue(TestHost.level.getBlockState(cell).isAir());
        assertNull(DeviceStore.get(TestHost.server).find(tv.id));
        ticks(1);
        assertFalse(CameraSessions.isViewing(camera.id)); assertNull(TelevisionClient.feed(tv.id, 0));
    }

    // J26: the placement, menu and tilt rules: a TV with a block in its way is refused with iot.tv.obstructed; the menu
    // needs the screwdriver and takes only the owner's sources, each in one slot; a tilt that fits grows filler parts
    // that lead back to the root (their screwdriver opens the menu, breaking one breaks the TV), one that doesn't is refused.
    @Test
    void placementMenuAndTiltRules() {
        var p = owner(world);
        // A second player whose client's action bar is the list told.
        var told = new ArrayList<String>();
        var guest = new ServerPlayer(TestHost.server, TestHost.level, new GameProfile(UUID.randomUUID(), "Guest")) {
            @Override public void displayClientMessage(Component message, boolean actionBar) { told.add(((TranslatableContents) message.getContents()).getKey()); }
        };
        TestHost.level.setBlock(new BlockPos(-2, 66, -10), Blocks.STONE.defaultBlockState(), 3);
        assertTrue(TestHost.level.getBlockState(TestHost.place(guest, IoTAddon.TV_ITEM.get(), new BlockPos(0, 64, -10))).isAir());
        assertEquals(List.of("iot.tv.obstructed"), told);
        var strange = TestHost.place(guest, IoTAddon.CAMERA_ITEM.get(), new BlockPos(4, 64, -10));

        var tv = placed(IoTAddon.TV_ITEM.get(), new BlockPos(0, 64, 0));
        var camera = placed(IoTAddon.CAMERA_ITEM.get(), new BlockPos(6, 64, 6));
        IoTNetwork.request("tvSelect", tv.id, select(0, camera.id)); TestHost.tick(1);
        assertEquals("iot.error.screwdriver", IoTClient.error);
        screwdriver(tv.position);
        press(camera.name);
        IoTNetwork.request("tvSelect", tv.id, select(1, camera.id)); TestHost.tick(1);
        assertEquals("iot.tv.duplicate", IoTClient.error);
        IoTNetwork.request("tvSelect", tv.id, select(1, ((CameraBlockEntity) TestHost.level.getBlockEntity(strange)).deviceId)); TestHost.tick(1);
        assertEquals("iot.error.owner", IoTClient.error);
        assertNull(TelevisionRuntime.camera(tv, 1));
        press("iot.tv.clear");
        assertNull(TelevisionRuntime.camera(tv, 0));

        press("iot.tv.angles.tab"); press("iot.pitch.down");
        var front = tv.position.above().north();
        TestHost.level.setBlock(front, Blocks.STONE.defaultBlockState(), 3);
        press("iot.save");
        assertEquals("iot.tv.obstructed", IoTClient.error);
        assertEquals(1, TestHost.level.getBlockState(tv.position).getValue(TelevisionBlock.PITCH)); assertEquals(0, tv.pitch);
        TestHost.level.removeBlock(front, false);
        press("iot.save");
        assertEquals(2, TestHost.level.getBlockState(tv.position).getValue(TelevisionBlock.PITCH)); assertEquals(45, tv.pitch);
        assertEquals(tv.position, ((TelevisionPartBlockEntity) TestHost.level.getBlockEntity(front)).root);
        Minecraft.getInstance().setScreen(null);
        screwdriver(front);
        assertEquals(tv.id, ((TelevisionScreen) Minecraft.getInstance().screen).deviceId());
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.gameMode.destroyBlock(front);
        assertTrue(TestHost.level.getBlockState(tv.position).isAir()); assertTrue(TestHost.level.getBlockState(front.west(2)).isAir());
        assertNull(DeviceStore.get(TestHost.server).find(tv.id));
    }

    // J26: each slot reports its own status (an empty slot, a source whose record is gone, a camera switched off); a
    // view that reaches a client no longer watching that TV is sent back, and its session ends.
    @Test
    void slotStatusesAndAStaleView() {
        var p = owner(world);
        var tv = placed(IoTAddon.TV_ITEM.get(), new BlockPos(0, 64, 0));
        var off = placed(IoTAddon.CAMERA_ITEM.get(), new BlockPos(6, 64, 6));
        var gone = placed(IoTAddon.CAMERA_ITEM.get(), new BlockPos(-6, 64, 6));
        var store = DeviceStore.get(TestHost.server);
        TelevisionRuntime.select(store, tv, 0, off.id); TelevisionRuntime.select(store, tv, 1, gone.id);
        off.enabled = false; p.gameMode.destroyBlock(gone.position);
        ticks(1); see(synced(tv.position)); ticks(20);
        assertEquals("iot.state.no_signal", TelevisionClient.status(tv.id, 0).getString("status"));
        assertEquals("iot.tv.missing", TelevisionClient.status(tv.id, 1).getString("status"));
        assertEquals("iot.tv.empty", TelevisionClient.status(tv.id, 3).getString("status"));
        assertFalse(CameraSessions.isViewing(off.id));

        off.enabled = true; ticks(20);
        assertTrue(CameraSessions.isViewing(off.id));
        Minecraft.getInstance().player.setPos(1.5, 65, 60); ticks(20);
        var watch = new CompoundTag(); watch.putInt("viewDistance", 4); watch.putBoolean("focused", true);
        IoTNetwork.request("tvWatch", tv.id, watch);
        assertFalse(CameraSessions.isViewing(off.id)); assertEquals(0, CameraSessions.televisionSessionCount(p.getUUID()));
    }
}
