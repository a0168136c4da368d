/*
 * Tests smart glasses worn either in the vanilla head slot or in the Curios "head" slot. Each test
 * starts a server and client through TestHost, puts the glasses on both players directly, and then
 * advances both sides with paired ticks. The HUD is read in two ways: from
 * SmartGlassesClient.snapshot, and by posting a RenderGuiEvent.Post whose GuiGraphics records
 * every string passed to drawString. Glasses keys are pressed by holding a KeyMapping down for one
 * tick. Device settings are reached by posting RightClickBlock events, then checking whether the
 * event was canceled and which screen opened.
 */
package dev.peltatec.mobilenetworksiot.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.DeviceListScreen;
import dev.peltatec.mobilenetworksiot.client.DeviceSettingsScreen;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.client.IoTHelperScreen;
import dev.peltatec.mobilenetworksiot.client.MapsNavigation;
import dev.peltatec.mobilenetworksiot.client.RackScreen;
import dev.peltatec.mobilenetworksiot.client.SmartGlassesClient;
import dev.peltatec.mobilenetworksiot.client.TelevisionScreen;
import dev.peltatec.mobilenetworksiot.television.TelevisionBlock;
import dev.peltatec.mobilenetworksiot.television.TelevisionBlockEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

class GlassesTest {
    /**
     * JUnit gives each test a fresh temporary directory, which TestHost.start uses as the world
     * folder.
     */
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    /** Puts the glasses on the server player and on the client's own player (the equipment sync of the real game). */
    private static void wear(ServerPlayer player, boolean curio) {
        // The slot not chosen is emptied on each entity, so moving from the head slot to the curio
        // slot leaves only one pair worn; orElseThrow fails the test if an entity has no Curios
        // inventory.
        for (LivingEntity e : List.of(player, Minecraft.getInstance().player)) {
            ItemStack glasses = new ItemStack(IoTAddon.SMART_GLASSES.get());
            e.setItemSlot(EquipmentSlot.HEAD, curio ? ItemStack.EMPTY : glasses);
            CuriosApi.getCuriosInventory(e).orElseThrow().getCurios().get("head").getStacks().setStackInSlot(0, curio ? glasses : ItemStack.EMPTY);
        }
    }

    private static void ticks(int n) {
        // Each step runs the server tick before the client tick; ticks(10) runs ten such pairs.
        for (int i = 0; i < n; i++) { TestHost.tick(1); Minecraft.getInstance().tick(); }
    }

    private static void press(KeyMapping key) {
        // The key counts as held for exactly one paired tick; if it were left down, later ticks in
        // the same test would still see it held.
        key.setDown(true); ticks(1); key.setDown(false);
    }

    /** The strings the glasses HUD draws this frame. */
    private static List<String> hud() {
        List<String> drawn = new ArrayList<>();
        // Only the six-argument drawString is overridden: it records the text and returns x
        // without drawing, so this path never touches the null buffer source.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(Minecraft.getInstance(), null) {
            @Override public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { drawn.add(text); return x; }
        }, Minecraft.getInstance().getTimer()));
        return drawn;
    }

    private static int firstCount() {
        // Tag type 10 is a compound, so this reads the first inspected item entry; its "stack" is
        // parsed with the server's registries, and an unreadable stack parses as empty with a
        // count of 0.
        CompoundTag item = SmartGlassesClient.snapshot.getList("items", 10).getCompound(0);
        return ItemStack.parseOptional(TestHost.server.registryAccess(), item.getCompound("stack")).getCount();
    }

    // J29: glasses worn on the head, then in a Curios slot, show the inspection of the chest looked at on the HUD.
    @Test
    void wornGlassesInspectTheBlockLookedAt() {
        ServerPlayer player = TestHost.start(world);
        TestHost.client();
        BlockPos chest = new BlockPos(0, 65, 2);
        // Flag 3 both updates neighbours and sends the change to clients.
        TestHost.level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        Container items = (Container) TestHost.level.getBlockEntity(chest);
        items.setItem(0, new ItemStack(Items.DIRT, 7));
        // The stone gives the player ground to stand on at y 64.
        TestHost.level.setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), 3);
        // Yaw 0 faces south (+z) and pitch 0 is level, so from an eye height of about 65.6 the
        // view ray runs along x 0.5 and meets the chest at (0, 65, 2).
        player.moveTo(0.5, 64, 0.5, 0, 0);
        wear(player, false);
        ticks(10);
        assertEquals(Blocks.CHEST.getDescriptionId(), SmartGlassesClient.snapshot.getString("name"));
        assertEquals(7, firstCount());
        assertTrue(hud().contains(Component.translatable(Blocks.CHEST.getDescriptionId()).getString()));

        // Curios is marked as loaded only here, after the head-slot check has passed. The chest
        // count then changes from 7 to 3, so the later assertion can only pass on an inspection
        // made while the glasses sit in the curio slot.
        ModList.get().add("curios");
        wear(player, true);
        items.setItem(0, new ItemStack(Items.DIRT, 3));
        ticks(10);
        assertEquals(3, firstCount());

        // Glasses left in a disabled curio slot are not worn: the HUD clears and the server answers nothing.
        for (LivingEntity e : List.of(player, Minecraft.getInstance().player)) CuriosApi.getCuriosInventory(e).orElseThrow().getCurios().get("head").setSlotActive(0, false);
        // Ten more paired ticks give the server time to stop answering and the client time to drop
        // the snapshot.
        ticks(10);
        assertFalse(SmartGlassesClient.snapshot.contains("name"));
    }

    // J29: with the glasses on, their keys open the device list and the helper, ask for storage, and cancel the GPS route.
    @Test
    void glassesKeysOpenTheirAppsAndCancelTheRoute() {
        ServerPlayer player = TestHost.start(world);
        TestHost.client();
        wear(player, false);
        press(SmartGlassesClient.DEVICES);
        assertTrue(Minecraft.getInstance().screen instanceof DeviceListScreen);
        // The screen is closed between presses so that each assertion sees a screen opened by that
        // press alone.
        Minecraft.getInstance().setScreen(null);
        press(SmartGlassesClient.HELPER);
        assertTrue(Minecraft.getInstance().screen instanceof IoTHelperScreen);
        Minecraft.getInstance().setScreen(null);
        press(SmartGlassesClient.STORAGE);
        // The glasses count as the controller; with no network the storage answer is the signal error.
        assertEquals("iot.error.signal", IoTClient.error);

        // The route's name, "Home", is what the HUD draws, so its presence or absence in the
        // captured strings shows whether the route is active.
        MapsNavigation.navigate("Home", "minecraft:overworld", new BlockPos(100, 64, 0));
        assertTrue(hud().stream().anyMatch(s -> s.contains("Home")));
        press(SmartGlassesClient.CANCEL_GPS);
        assertFalse(hud().stream().anyMatch(s -> s.contains("Home")));
    }

    // J29: right-clicking an owned camera through the glasses with an empty hand opens its settings; holding an item does not;
    // any cell of a TV or a rack opens that device's settings.
    @Test
    void glassesOpenDeviceSettings() {
        ServerPlayer player = TestHost.start(world);
        TestHost.client();
        BlockPos camera = TestHost.place(player, IoTAddon.CAMERA_ITEM.get(), new BlockPos(0, 64, 2));
        player.moveTo(0.5, 65, 0.5, 0, 0);
        wear(player, false);
        // Holding dirt must leave the event uncanceled, which lets normal item use go ahead.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT));
        var hit = new BlockHitResult(Vec3.atCenterOf(camera), Direction.NORTH, camera, false);
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, camera, hit)).isCanceled());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand, the event is canceled and the camera's settings open instead of the
        // block's own use.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, camera, hit)).isCanceled());
        assertTrue(Minecraft.getInstance().screen instanceof DeviceSettingsScreen);

        BlockPos tv = TestHost.place(player, IoTAddon.TV_ITEM.get(), new BlockPos(-2, 64, 3)), rack = TestHost.place(player, IoTAddon.RACK_ITEM.get(), new BlockPos(3, 64, 2));
        Minecraft.getInstance().setScreen(null);
        // The click targets cell 5 of the TV, which TelevisionBlock.cell works out from the placed
        // position and its state, rather than the placed position itself.
        BlockPos corner = TelevisionBlock.cell(tv, TestHost.level.getBlockState(tv), 5);
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, corner, new BlockHitResult(Vec3.atCenterOf(corner), Direction.NORTH, corner, false))).isCanceled());
        // The open screen's deviceId must equal the one on the block entity at the placed
        // position; this shows that clicking that cell reached the same device.
        assertEquals(((TelevisionBlockEntity) TestHost.level.getBlockEntity(tv)).deviceId, ((TelevisionScreen) Minecraft.getInstance().screen).deviceId());
        Minecraft.getInstance().setScreen(null);
        // The click two blocks above the rack's placed position tests a cell other than its base.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, rack.above(2), new BlockHitResult(Vec3.atCenterOf(rack.above(2)), Direction.NORTH, rack.above(2), false))).isCanceled());
        assertTrue(Minecraft.getInstance().screen instanceof RackScreen);
    }
}
