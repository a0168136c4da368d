package dev.peltatec.mobilenetworksiot.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nathan.mobilenetworks.AntennaKind;
import com.nathan.mobilenetworks.MobileNetworkData;
import com.nathan.mobilenetworks.MobileNetworks;
import com.nathan.mobilenetworks.SignalTier;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.NetworkAnalyzerHud;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyzerTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    /** The owner's network with one antenna at the origin; the analyzer in hand on both sides (the real game syncs the hand). */
    private static ServerPlayer holding(Path world) {
        ServerPlayer player = TestHost.start(world);
        TestHost.client();
        MobileNetworkData data = MobileNetworkData.get(TestHost.level);
        data.createNetwork("net", "Net", player.getUUID());
        data.selectNetwork(player.getUUID(), "net");
        data.addAntenna("a", "minecraft:overworld", new BlockPos(0, 64, 0), AntennaKind.IRON, SignalTier.FIVE_G_PLUS, "net");
        player.moveTo(0.5, 64, 0.5, 0, 0);
        // One client tick with empty hands first: the HUD starts from no map, as when the analyzer is picked up.
        Minecraft.getInstance().tick();
        for (LivingEntity e : List.of(player, Minecraft.getInstance().player)) e.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(IoTAddon.ANALYZER.get()));
        return player;
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) { Minecraft.getInstance().tick(); TestHost.tick(1); }
    }

    // J30: holding the analyzer with a phone, the HUD's "analyze" gets a 17x17 grid of signal around its holder.
    @Test
    void heldAnalyzerMapsTheSignalAroundItsHolder() {
        ServerPlayer player = holding(world);
        player.getInventory().setItem(8, new ItemStack(MobileNetworks.MOBILE_PHONE.get()));
        for (int i = 0; i < 100 && !NetworkAnalyzerHud.map.getBoolean("complete"); i++) ticks(1);
        CompoundTag map = NetworkAnalyzerHud.map;
        int[] bars = map.getIntArray("bars");
        assertEquals(17 * 17, bars.length);
        assertTrue(map.getBoolean("complete") && map.getBoolean("service"));
        assertEquals("Net", map.getString("networkName"));
        assertEquals(new BlockPos(0, 64, 0), BlockPos.of(map.getLong("origin")));
        // Full bars at the antenna, fewer 32 blocks out (a lower tier), none left unscanned.
        assertEquals(4, bars[144]);
        assertTrue(bars[0] > 0 && bars[0] < 4, Arrays.toString(bars));
    }

    // J30: without a phone the grid is all zero at once; put away, the HUD forgets the map and the server the scan.
    @Test
    void noPhoneNoSignalAndPutAwayForgets() {
        ServerPlayer player = holding(world);
        ticks(2);
        assertFalse(NetworkAnalyzerHud.map.getBoolean("service"));
        assertArrayEquals(new int[17 * 17], NetworkAnalyzerHud.map.getIntArray("bars"));

        for (LivingEntity e : List.of(player, Minecraft.getInstance().player)) e.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ticks(1);
        assertTrue(NetworkAnalyzerHud.map.isEmpty());
    }
}
