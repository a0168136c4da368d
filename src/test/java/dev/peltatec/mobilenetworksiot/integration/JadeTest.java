/*
 * Checks the miner's Jade tooltip by loading the add-on's plugin into a test Jade host and turning
 * each tooltip line into a string with lines. A translatable line becomes its key followed by its
 * arguments, such as "iot.compat.energy[750, 10000]", and any other line is read as plain text,
 * such as the device name. The test writes state, energy and mined count straight into the device
 * record, then compares what the owner and another player see.
 */
package dev.peltatec.mobilenetworksiot.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.integration.jade.IoTJadePlugin;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JadeTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    static List<String> lines(List<Component> tooltip) {
        // Any line that isn't translatable is cast to plain text, so a component of another kind
        // would fail the test here.
        return tooltip.stream().map(c -> c.getContents() instanceof TranslatableContents t ? t.getKey() + List.of(t.getArgs())
                : ((PlainTextContents) c.getContents()).text()).toList();
    }

    // J33: looking at a machine, its owner's Jade tooltip shows its name, state, energy and mined count;
    // another player looking at it sees nothing.
    @Test
    void machineStatusIsShownToItsOwnerOnly() {
        var p = TestHost.start(world); var client = TestHost.client();
        var jade = snownee.jade.api.JadeHost.load(new IoTJadePlugin());
        BlockPos miner = TestHost.place(p, IoTAddon.MINER_ITEM.get(), new BlockPos(0, 64, 0));
        var d = DeviceStore.get(TestHost.server).find(((MinerBlockEntity) TestHost.level.getBlockEntity(miner)).deviceId);
        // The tooltip is read from these values in the device record, so no real mining is needed.
        d.machine.putString("state", "working"); d.machine.putInt("energy", 750); d.machine.putLong("mined", 12);
        // The client level holds the block as the server's chunk update sends it.
        var level = Minecraft.getInstance().level; level.setBlock(miner, TestHost.level.getBlockState(miner), 3);
        assertEquals(List.of(d.name, "iot.state.working[]", "iot.compat.energy[750, 10000]", "iot.compat.mined[12]"),
                lines(jade.inspectBlock(TestHost.level, p, level, client, miner).lines()));
        d.machine.putLong("mined", 0);
        // When the mined count is zero, its line is left out.
        assertEquals(List.of(d.name, "iot.state.working[]", "iot.compat.energy[750, 10000]"), lines(jade.inspectBlock(TestHost.level, p, level, client, miner).lines()));
        // A player who doesn't own the miner gets no lines at all.
        assertEquals(List.of(), jade.inspectBlock(TestHost.level, TestHost.join("Other"), level, client, miner).lines());
    }
}
