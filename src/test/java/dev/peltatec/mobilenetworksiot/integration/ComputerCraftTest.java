package dev.peltatec.mobilenetworksiot.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.nathan.mobilenetworks.MobileNetworks;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.ForgeComputerCraftAPI;
import dan200.computercraft.api.lua.GenericSource;
import dan200.computercraft.api.lua.LuaFunction;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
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
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComputerCraftTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    /** A computer beside the block calls the peripheral method: CC hands the capability's value to the generic source's @LuaFunction. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> lua(BlockPos block, String name, Object... args) throws Exception {
        Object control = null;
        for (var cap : ForgeComputerCraftAPI.genericCapabilities()) if (control == null) control = TestHost.level.getCapability(cap, block, Direction.NORTH);
        if (control == null) return null;
        for (GenericSource source : ComputerCraftAPI.genericSources())
            for (Method m : source.getClass().getMethods())
                if (m.isAnnotationPresent(LuaFunction.class) && m.getName().equals(name) && m.getParameterTypes()[0].isInstance(control)) {
                    Object[] all = new Object[args.length + 1]; all[0] = control; System.arraycopy(args, 0, all, 1, args.length);
                    return (Map<String, Object>) m.invoke(source, all);
                }
        throw new AssertionError("no peripheral method " + name);
    }

    // J31: a computer at the hub lists the owner's jobs, reads one and sends it home once the hub screen's
    // computer-control toggle is on, and is refused with iot.computer.disabled while it is off.
    @Test
    void computerControlsAMinerThroughTheHub() throws Exception {
        ModList.get().add("computercraft");
        var p = TestHost.start(world); TestHost.client(); TestHost.coverage(p);
        BlockPos hub = TestHost.place(p, IoTAddon.STORAGE_ITEM.get(), new BlockPos(0, 64, 0));
        BlockPos minerPos = TestHost.place(p, IoTAddon.MINER_ITEM.get(), new BlockPos(3, 64, 0));
        String miner = ((MinerBlockEntity) TestHost.level.getBlockEntity(minerPos)).deviceId.toString();
        assertNull(lua(minerPos, "getDevices", Optional.empty()));
        assertEquals("iot.computer.disabled", lua(hub, "getDevices", Optional.empty()).get("error"));

        p.setPos(0.5, 65, 3.5); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        TestHost.use(p, hub);
        ((Button) Minecraft.getInstance().screen.children().stream().filter(w -> w instanceof Button b
                && b.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals("iot.computer.toggle")).findFirst().orElseThrow()).onPress();

        var list = lua(hub, "getDevices", Optional.empty());
        assertEquals(List.of(miner), ((List<Map<String, Object>>) list.get("devices")).stream().map(d -> d.get("id")).toList());
        assertEquals(-1, list.get("nextOffset"));
        assertEquals("miner", ((Map<?, ?>) lua(hub, "getDevice", miner).get("device")).get("type"));
        var sent = (Map<?, ?>) lua(hub, "runJob", miner, "home").get("device");
        assertEquals(List.of("home", "returning"), List.of(sent.get("job"), sent.get("state")));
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
        hubRecord.machine.putBoolean("computerControl", true);
        String miner = ((MinerBlockEntity) TestHost.level.getBlockEntity(TestHost.place(p, IoTAddon.MINER_ITEM.get(), new BlockPos(3, 64, 0)))).deviceId.toString();
        var other = TestHost.join("Other");
        String others = ((MinerBlockEntity) TestHost.level.getBlockEntity(TestHost.place(other, IoTAddon.MINER_ITEM.get(), new BlockPos(6, 64, 0)))).deviceId.toString();

        assertEquals("iot.computer.offset", lua(hub, "getDevices", Optional.of(-1)).get("error"));
        assertEquals("iot.computer.device_unavailable", lua(hub, "getDevice", others).get("error"));
        assertEquals("iot.computer.device_unavailable", lua(hub, "getDevice", miner.substring(1) + "0").get("error"));
        assertEquals("iot.computer.command", lua(hub, "runJob", miner, "dance").get("error"));
        assertEquals(Arrays.asList(true, true, true, "iot.computer.rate_limit"), Arrays.asList(lua(hub, "runJob", miner, "stop").get("ok"),
                lua(hub, "runJob", miner, "stop").get("ok"), lua(hub, "runJob", miner, "stop").get("ok"), lua(hub, "runJob", miner, "stop").get("error")));
        TestHost.tick(20);
        assertEquals(true, lua(hub, "runJob", miner, "stop").get("ok"));

        store.remove(hubRecord.id);
        assertNull(lua(hub, "getDevices", Optional.empty()));
    }
}
