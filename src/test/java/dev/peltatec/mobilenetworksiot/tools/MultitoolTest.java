/*
 * Tests the smart multitool's settings and its battery-powered vein mining on a TestHost server.
 * Settings are sent as a "toolSettings" request built by settings(...), which carries a speed, a
 * veins flag, a whitelist and a blacklist of block ids; the first test then changes them again
 * through MultitoolScreen buttons. Each break goes through player.gameMode.destroyBlock followed
 * by one server tick. After that, the tests check which blocks of a straight row are air, the
 * battery read by SmartMultitool.battery, and the dropped items. The battery is preset through the
 * stack's damage value.
 */
package dev.peltatec.mobilenetworksiot.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.MultitoolScreen;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultitoolTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    private static void settings(int speed, boolean veins, List<String> whitelist, List<String> blacklist) {
        // The handler reads these four keys; both lists are sent as string tags of block ids, and
        // empty lists are still sent.
        CompoundTag data = new CompoundTag();
        data.putInt("speed", speed);
        data.putBoolean("veins", veins);
        ListTag white = new ListTag(), black = new ListTag();
        whitelist.forEach(id -> white.add(StringTag.valueOf(id)));
        blacklist.forEach(id -> black.add(StringTag.valueOf(id)));
        data.put("whitelist", white);
        data.put("blacklist", black);
        IoTNetwork.request("toolSettings", new UUID(0L, 0L), data);
    }

    private static ItemStack tool(ServerPlayer player) {
        // The tests read mode, whitelist and battery from the stack returned here, the one held in
        // the main hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(IoTAddon.SMART_MULTITOOL.get()));
        return player.getMainHandItem();
    }

    private static void cluster(Block block, BlockPos at, int length) {
        // Blocks are placed in a straight row along +x; for example, a length of 5 from (0, 70, 0)
        // fills x 0 to 4.
        for (int i = 0; i < length; i++) TestHost.level.setBlock(at.east(i), block.defaultBlockState(), 3);
    }

    // J27: the whitelist and speed set in MultitoolScreen are kept, and breaking one whitelisted block vein-mines its cluster on battery charge.
    @Test
    void screenSettingsVeinMineAWhitelistedClusterOnCharge() {
        ServerPlayer player = TestHost.start(world);
        TestHost.client();
        ItemStack tool = tool(player);
        // The request is sent with speed 0 and veins false, so the values checked below can only
        // come from the screen buttons pressed afterwards.
        settings(0, false, List.of("minecraft:iron_block"), List.of());
        tool.use(TestHost.level, player, InteractionHand.MAIN_HAND);
        assertTrue(Minecraft.getInstance().screen instanceof MultitoolScreen);
        TestHost.press("iot.tool.speed.1");
        TestHost.press("iot.tool.veins_off");
        assertEquals(1, SmartMultitool.mode(tool));
        assertEquals(List.of("minecraft:iron_block"), SmartMultitool.whitelist(tool));

        BlockPos origin = new BlockPos(0, 70, 0);
        cluster(Blocks.IRON_BLOCK, origin, 5);
        // Only the first block is broken directly; the rest of the row must go within the tick
        // that follows.
        assertTrue(player.gameMode.destroyBlock(origin));
        TestHost.tick(1);
        for (int i = 0; i < 5; i++) assertTrue(TestHost.level.getBlockState(origin.east(i)).isAir());
        // Five blocks broken from a full battery must cost exactly 10 charge in total.
        assertEquals(SmartMultitool.CAPACITY - 5 * 2, SmartMultitool.battery(tool));
        List<ItemEntity> drops = TestHost.level.getEntitiesOfClass(ItemEntity.class, new AABB(origin).inflate(8));
        assertEquals(5, drops.size());
        // Every drop must sit at the centre of the block that was broken, not where each block
        // stood.
        assertTrue(drops.stream().allMatch(d -> d.position().equals(Vec3.atCenterOf(origin))));
    }

    // J27: an empty battery breaks nothing; a vein stops when the charge runs out; the blacklist wins over base ores.
    @Test
    void batteryAndListsLimitBreaking() {
        ServerPlayer player = TestHost.start(world);
        ItemStack tool = tool(player);
        settings(0, true, List.of(), List.of());
        BlockPos ore = new BlockPos(0, 70, 0);
        cluster(Blocks.IRON_ORE, ore, 6);
        // Damage of CAPACITY - 3 leaves 3 charge. Three ores (x 0 to 2) break before the battery
        // reaches 0, and the fourth, at x 3, stays.
        tool.setDamageValue(SmartMultitool.CAPACITY - 3);
        assertTrue(player.gameMode.destroyBlock(ore));
        TestHost.tick(1);
        assertEquals(0, SmartMultitool.battery(tool));
        assertTrue(TestHost.level.getBlockState(ore.east(2)).isAir());
        assertFalse(TestHost.level.getBlockState(ore.east(3)).isAir());
        // With 0 charge, destroyBlock returns false and leaves the block in place.
        assertFalse(player.gameMode.destroyBlock(ore.east(3)));
        assertFalse(TestHost.level.getBlockState(ore.east(3)).isAir());

        tool.setDamageValue(0);
        // The veins flag stays true, so only the iron_ore blacklist entry can stop the vein at x
        // 4.
        settings(0, true, List.of(), List.of("minecraft:iron_ore"));
        assertTrue(player.gameMode.destroyBlock(ore.east(3)));
        TestHost.tick(1);
        assertFalse(TestHost.level.getBlockState(ore.east(4)).isAir());
    }

    // J27: a request naming a block on both lists, or an unknown block, changes nothing.
    @Test
    void invalidSettingsAreRefusedWhole() {
        ServerPlayer player = TestHost.start(world);
        ItemStack tool = tool(player);
        // This first request is valid and sets the state that the two refused requests must leave
        // unchanged: mode 2 and an iron_block whitelist.
        settings(2, true, List.of("minecraft:iron_block"), List.of());
        settings(0, false, List.of("minecraft:stone"), List.of("minecraft:stone"));
        settings(0, false, List.of("minecraft:no_such_block"), List.of());
        assertEquals(2, SmartMultitool.mode(tool));
        // Here the whitelist is read through the player overload rather than from the stack.
        assertEquals(List.of("minecraft:iron_block"), SmartMultitool.whitelist(player));
    }
}
