package dev.peltatec.mobilenetworksiot.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.CameraViewScreen;
import dev.peltatec.mobilenetworksiot.client.ClientEvents;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.network.CameraSessions;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The remote camera view, through the phone list, on the logged-in client (ClientEvents' tick sends the chunkAcks). */
class CameraViewTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); NeoForge.EVENT_BUS.unregister(ClientEvents.class); }

    // J5: the list's open button on a camera starts a remote view: CameraViewScreen opens, chunks stream to the client
    // past the unacknowledged limit while frames are drawn and acknowledged, a block change follows, a heartbeat resizes the view, and close ends it.
    @Test
    void theListOpensACameraViewThatStreamsUntilClosed() {
        var p = TestHost.start(world); TestHost.coverage(p); TestHost.client();
        NeoForge.EVENT_BUS.register(ClientEvents.class);
        var camera = Phone.placed(p, IoTAddon.CAMERA_ITEM.get(), new BlockPos(2, 64, 2));
        Minecraft.getInstance().options.renderDistance().set(3);
        IoTClient.openList();
        Phone.clickCard(0, 10, 125);
        assertTrue(CameraSessions.isViewing(camera.id));
        assertInstanceOf(CameraViewScreen.class, Minecraft.getInstance().screen);
        assertEquals(3, CameraSessions.radius(p.getUUID()));
        TestHost.tick(3);
        assertEquals(49, CameraSessions.requestedChunks(p.getUUID()));
        for (int i = 0; i < 40; i++) { Phone.ticks(1); IoTClient.renderLevel(Minecraft.getInstance().gameRenderer, DeltaTracker.ONE); }
        assertTrue(IoTClient.receivedChunks > 24, "chunks past the unacknowledged limit: " + IoTClient.receivedChunks);
        assertTrue(CameraSessions.isViewing(camera.id));
        // A block set in view reaches the client's remote level: ServerLevelMixin's call after sendBlockUpdated.
        BlockPos set = new BlockPos(5, 65, 6);
        TestHost.level.setBlock(set, Blocks.IRON_BLOCK.defaultBlockState(), 3); CameraSessions.blockChanged(TestHost.level, set);
        for (int i = 0; i < 10; i++) { Phone.ticks(1); IoTClient.renderLevel(Minecraft.getInstance().gameRenderer, DeltaTracker.ONE); }
        assertTrue(IoTClient.remoteLevel().getBlockState(set).is(Blocks.IRON_BLOCK));

        CompoundTag heartbeat = new CompoundTag(); heartbeat.putInt("viewDistance", 2);
        IoTNetwork.request("heartbeat", camera.id, heartbeat);
        assertEquals(2, CameraSessions.radius(p.getUUID()));
        assertEquals(25, CameraSessions.requestedChunks(p.getUUID()));
        IoTNetwork.request("close", new UUID(0, 0), new CompoundTag());
        assertFalse(CameraSessions.isViewing(camera.id));
        assertFalse(IoTClient.viewing());
    }

    // J5: a disabled camera or a phone without coverage is refused with its error; a view the client no longer has the
    // list for is declined; a camera broken while viewed ends its feed.
    @Test
    void refusedDeclinedAndEndedViews() {
        var p = TestHost.start(world); TestHost.coverage(p);
        var camera = Phone.placed(p, IoTAddon.CAMERA_ITEM.get(), new BlockPos(2, 64, 2));
        IoTClient.openList();
        camera.enabled = false;
        IoTNetwork.request("view", camera.id, IoTClient.viewRequest());
        assertEquals("iot.error.off", IoTClient.error);
        camera.enabled = true;
        var phone = p.getInventory().removeItem(35, 1);
        TestHost.tick(4);
        IoTNetwork.request("view", camera.id, IoTClient.viewRequest());
        assertEquals("iot.error.phone_signal", IoTClient.error);
        assertFalse(CameraSessions.isViewing(camera.id));
        p.getInventory().setItem(35, phone);

        TestHost.tick(4);
        IoTNetwork.request("view", camera.id, IoTClient.viewRequest());
        assertTrue(CameraSessions.isViewing(camera.id));
        Minecraft.getInstance().setScreen(null);
        TestHost.tick(4);
        IoTNetwork.request("view", camera.id, IoTClient.viewRequest());
        assertFalse(CameraSessions.isViewing(camera.id));

        IoTClient.openList();
        TestHost.tick(4);
        IoTNetwork.request("view", camera.id, IoTClient.viewRequest());
        p.gameMode.destroyBlock(camera.position);
        TestHost.tick(1);
        assertFalse(CameraSessions.isViewing(camera.id));
    }
}
