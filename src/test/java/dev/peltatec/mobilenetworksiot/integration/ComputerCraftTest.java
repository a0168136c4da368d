/*
 * Tests drive the hub's computer peripheral the way a ComputerCraft computer would: the lua helper
 * takes the generic capability a block exposes and reflectively calls the @LuaFunction with the
 * given name on it. Both tests register computercraft in the mod list and then start a fresh host,
 * which stop tears down afterwards. The first test shows the computer-control toggle moving from
 * refused to allowed, then sends a miner that has finished its area back home by a job command.
 * The second checks each refusal code, then shows that a hub whose record is removed no longer
 * answers as a peripheral.
 */
package dev.peltatec.mobilenetworksiot.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nathan.mobilenetworks.MobileNetworks;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.ForgeComputerCraftAPI;
import dan200.computercraft.api.lua.GenericSource;
import dan200.computercraft.api.lua.LuaFunction;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.StorageHubScreen;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComputerCraftTest {
    /**
     * JUnit gives each test a new empty directory, which TestHost.start uses as the world folder.
     */
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    /** A computer beside the block calls the peripheral method: CC hands the capability's value to the generic source's @LuaFunction. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> lua(BlockPos block, String name, Object... args) throws Exception {
        // Each capability CC knows is tried on the north face, and the first non-null value is
        // kept, so later capabilities are only asked while none has answered.
        Object control = null;
        for (var cap : ForgeComputerCraftAPI.genericCapabilities()) if (control == null) control = TestHost.level.getCapability(cap, block, Direction.NORTH);
        // A null result means the block is no peripheral; the tests assert this for the miner's
        // home and for the removed hub.
        if (control == null) return null;
        // The capability value is passed as the first argument, so the caller's arguments shift by
        // one: lua(hub, "runJob", miner, "home") calls the method with (control, miner, "home").
        for (GenericSource source : ComputerCraftAPI.genericSources())
            for (Method m : source.getClass().getMethods())
                if (m.isAnnotationPresent(LuaFunction.class) && m.getName().equals(name) && m.getParameterTypes()[0].isInstance(control)) {
                    Object[] all = new Object[args.length + 1]; all[0] = control; System.arraycopy(args, 0, all, 1, args.length);
                    return (Map<String, Object>) m.invoke(source, all);
                }
        // A name that matches no method fails the test here instead of looking like a block that
        // isn't a peripheral.
        throw new AssertionError("no peripheral method " + name);
    }

    // J31: a computer at the hub lists the owner's jobs, reads one and sends it home once the hub screen's
    // computer-control toggle is on; it is refused with iot.computer.disabled while it is off, and a hub opened from
    // afar (the storage tablet) can't turn it on.
    @Test
    void computerControlsAMinerThroughTheHub() throws Exception {
        ModList.get().add("computercraft");
        var p = TestHost.start(world); TestHost.client(); TestHost.coverage(p);
        var l = TestHost.level;
        BlockPos hub = TestHost.place(p, IoTAddon.STORAGE_ITEM.get(), new BlockPos(0, 64, 0));
        BlockPos home = TestHost.place(p, IoTAddon.MINER_ITEM.get(), new BlockPos(3, 64, 0));
        var d = DeviceStore.get(TestHost.server).find(((MinerBlockEntity) l.getBlockEntity(home)).deviceId);
        String miner = d.id.toString();
        // The miner itself is no peripheral, so only the hub can be asked.
        assertNull(lua(home, "getDevices", Optional.empty()));
        // Computer control starts off, so even the owner's first call is refused.
        assertEquals("iot.computer.disabled", lua(hub, "getDevices", Optional.empty()).get("error"));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(IoTAddon.STORAGE_TABLET.get()));
        p.getMainHandItem().use(l, p, InteractionHand.MAIN_HAND);
        var remote = (StorageHubScreen) Minecraft.getInstance().screen;
        // Button 2 is clicked from the screen the tablet opened; the next assertion shows the hub
        // still refuses.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(remote.getMenu().containerId, 2);
        assertEquals("iot.computer.disabled", lua(hub, "getDevices", Optional.empty()).get("error"));
        remote.onClose();

        // The miner mines a block eight east of its home into a chest beside it, and stays there.
        l.setBlock(home.east(9), Blocks.CHEST.defaultBlockState(), 3); l.setBlock(home.east(8), Blocks.DIRT.defaultBlockState(), 3);
        p.setPos(6.5, 65, 2.5); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        TestHost.use(p, home);
        // Each button press is followed by four ticks before the next tab or mode is pressed.
        for (String b : List.of("iot.miner.tab.program", "iot.miner.mode.tunnel", "iot.miner.mode.flatten", "iot.selection.area")) { TestHost.press(b); TestHost.tick(4); }
        // East eight is clicked twice, making a one-block area, and east nine third for the chest.
        for (BlockPos c : List.of(home.east(8), home.east(8), home.east(9)))
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, c, new BlockHitResult(Vec3.atCenterOf(c), Direction.UP, c, false)));
        TestHost.use(p, home); TestHost.press("iot.miner.start");
        // The loop is capped at 600 ticks so a stuck miner fails the assertion below rather than
        // hanging the test.
        for (int i = 0; i < 600 && !d.machine.getString("state").equals("complete"); i++) TestHost.tick(1);
        assertNotEquals(home, d.position);

        // This time the hub screen is opened by standing beside the hub, where the toggle is
        // allowed.
        p.setPos(0.5, 65, 3.5); TestHost.use(p, hub);
        ((Button) Minecraft.getInstance().screen.children().stream().filter(w -> w instanceof Button b
                && b.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals("iot.computer.toggle")).findFirst().orElseThrow()).onPress();

        var list = lua(hub, "getDevices", Optional.empty());
        // Only the owner's one miner is listed.
        assertEquals(List.of(miner), ((List<Map<String, Object>>) list.get("devices")).stream().map(e -> e.get("id")).toList());
        // A nextOffset of -1 means the list has no further page.
        assertEquals(-1, list.get("nextOffset"));
        assertEquals("miner", ((Map<?, ?>) lua(hub, "getDevice", miner).get("device")).get("type"));
        var sent = (Map<?, ?>) lua(hub, "runJob", miner, "home").get("device");
        // The reply already shows the home job with the miner in its returning state before any
        // tick has run.
        assertEquals(List.of("home", "returning"), List.of(sent.get("job"), sent.get("state")));
        for (int i = 0; i < 600 && !d.machine.getString("state").equals("home"); i++) TestHost.tick(1);
        assertEquals(home, d.position);
        // The miner is a block entity again at its home, not only a record whose position matches.
        assertTrue(l.getBlockEntity(home) instanceof MinerBlockEntity);
    }

    // J31: the refusals a computer gets: a bad offset, an unknown command, another owner's device, the fifth
    // job command within a second; a removed hub is no longer a peripheral.
    @Test
    void computerCallsAreRefusedWithTheirCodes() throws Exception {
        ModList.get().add("computercraft");
        var p = TestHost.start(world); TestHost.coverage(p);
        BlockPos hub = TestHost.place(p, IoTAddon.STORAGE_ITEM.get(), new BlockPos(0, 64, 0));
        var store = DeviceStore.get(TestHost.server);
        var hubRecord = store.find(((MinerBlockEntity) TestHost.level.getBlockEntity(hub)).deviceId);
        // Computer control is turned on directly in the hub's record, so this test needs no
        // screen.
        hubRecord.machine.putBoolean("computerControl", true);
        String miner = ((MinerBlockEntity) TestHost.level.getBlockEntity(TestHost.place(p, IoTAddon.MINER_ITEM.get(), new BlockPos(3, 64, 0)))).deviceId.toString();
        // A second player who owns a miner of their own.
        var other = TestHost.join("Other");
        String others = ((MinerBlockEntity) TestHost.level.getBlockEntity(TestHost.place(other, IoTAddon.MINER_ITEM.get(), new BlockPos(6, 64, 0)))).deviceId.toString();

        // A negative offset gets its own code.
        assertEquals("iot.computer.offset", lua(hub, "getDevices", Optional.of(-1)).get("error"));
        // Another owner's device gets the same code as an id that names no device, as the next
        // line shows.
        assertEquals("iot.computer.device_unavailable", lua(hub, "getDevice", others).get("error"));
        // An altered id, with its first character dropped and a 0 appended, names no device.
        assertEquals("iot.computer.device_unavailable", lua(hub, "getDevice", miner.substring(1) + "0").get("error"));
        assertEquals("iot.computer.command", lua(hub, "runJob", miner, "dance").get("error"));
        // With the refused dance call above, the fourth stop is the fifth runJob in this test, and
        // the only one refused.
        assertEquals(Arrays.asList(true, true, true, "iot.computer.rate_limit"), Arrays.asList(lua(hub, "runJob", miner, "stop").get("ok"),
                lua(hub, "runJob", miner, "stop").get("ok"), lua(hub, "runJob", miner, "stop").get("ok"), lua(hub, "runJob", miner, "stop").get("error")));
        // Twenty ticks make one second of game time, and after it a stop is accepted again.
        TestHost.tick(20);
        assertEquals(true, lua(hub, "runJob", miner, "stop").get("ok"));

        store.remove(hubRecord.id);
        // Once the hub's record is gone, the hub's block no longer yields a capability and lua
        // returns null.
        assertNull(lua(hub, "getDevices", Optional.empty()));
    }
}
