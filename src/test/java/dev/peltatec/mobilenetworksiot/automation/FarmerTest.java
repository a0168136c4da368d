package dev.peltatec.mobilenetworksiot.automation;

import static dev.peltatec.mobilenetworksiot.automation.Machines.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FarmerTest {
    static final BlockPos CHEST = new BlockPos(0, 65, -2), SUPPLY = new BlockPos(0, 65, 2);

    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    /** A farmer beside a field row (x 2..4, z 0) with its delivery and supply chests; the crops stand on the soil given. */
    DeviceRecord farm(BlockState... field) {
        TestHost.start(world);
        var d = place(IoTAddon.FARMER_ITEM.get());
        for (int i = 0; i < field.length; i += 2) {
            TestHost.level.setBlock(new BlockPos(2 + i / 2, 64, 0), field[i], 3);
            TestHost.level.setBlock(new BlockPos(2 + i / 2, 65, 0), field[i + 1], 3);
        }
        TestHost.level.setBlock(CHEST, Blocks.CHEST.defaultBlockState(), 3);
        TestHost.level.setBlock(SUPPLY, Blocks.CHEST.defaultBlockState(), 3);
        return d;
    }

    /** The screen's area selection: the two ends of the field's soil, then the delivery chest, then the supply chest. */
    static void select(int lastX) {
        press("iot.automation.tab.2");
        press("iot.farmer.select");
        click(new BlockPos(2, 64, 0)); click(new BlockPos(lastX, 64, 0)); click(CHEST); click(SUPPLY);
    }

    static int count(BlockPos chest, Item item) { return ((Container) TestHost.level.getBlockEntity(chest)).countItem(item); }

    static BlockState crop(int x) { return TestHost.level.getBlockState(new BlockPos(x, 65, 0)); }

    // J11: started from its screen, the farmer harvests and replants ripe wheat and carrots, tills the bare dirt, takes
    // seeds from its supply to sow it, delivers to its chest, goes home to wait and works again when crops ripen.
    @Test
    void farmerHarvestsReplantsTillsResuppliesDeliversAndWaitsAtHome() {
        var d = farm(Blocks.FARMLAND.defaultBlockState(), Blocks.WHEAT.getStateForAge(7), Blocks.FARMLAND.defaultBlockState(),
                Blocks.CARROTS.getStateForAge(7), Blocks.DIRT.defaultBlockState(), Blocks.AIR.defaultBlockState());
        ((Container) TestHost.level.getBlockEntity(SUPPLY)).setItem(0, new ItemStack(Items.WHEAT_SEEDS, 16));
        open(d);
        press("iot.miner.start");
        assertEquals("iot.error.chest", IoTClient.error);
        select(4);
        open(d);
        press("iot.miner.start");
        assertEquals("work", d.machine.getString("job"));
        until(() -> d.machine.getString("state").equals("waiting_growth"), 600, "the farmer waits for growth");
        assertEquals(Blocks.WHEAT.getStateForAge(0), crop(2));
        assertEquals(Blocks.CARROTS.getStateForAge(0), crop(3));
        assertEquals(Blocks.WHEAT.getStateForAge(0), crop(4));
        assertTrue(TestHost.level.getBlockState(new BlockPos(4, 64, 0)).is(Blocks.FARMLAND));
        assertEquals(0, count(SUPPLY, Items.WHEAT_SEEDS));
        assertEquals(15, count(CHEST, Items.WHEAT_SEEDS));
        assertEquals(BlockPos.of(d.machine.getLong("origin")), d.position);
        TestHost.level.setBlock(new BlockPos(3, 65, 0), Blocks.CARROTS.getStateForAge(7), 3);
        until(() -> d.machine.getLong("harvested") == 3, 600, "the farmer harvests again after waiting");
    }

    // J11: rules from data/*/iot_crop_rules (this test's data pack): a bush whose rule says "interact" is picked with a
    // click and left standing, and a crop whose rule is disabled is left ripe.
    @Test
    void dataPackRulesPickByHandAndDisableACrop() {
        var d = farm(Blocks.DIRT.defaultBlockState(), Blocks.SWEET_BERRY_BUSH.defaultBlockState().setValue(SweetBerryBushBlock.AGE, 3),
                Blocks.FARMLAND.defaultBlockState(), Blocks.POTATOES.getStateForAge(7));
        open(d);
        select(3);
        open(d);
        press("iot.miner.start");
        until(() -> count(CHEST, Items.SWEET_BERRIES) > 0, 600, "picked berries are delivered");
        assertEquals(1, crop(2).getValue(SweetBerryBushBlock.AGE));
        assertEquals(Blocks.POTATOES.getStateForAge(7), crop(3));
        assertTrue(d.machine.getList("replant", 10).isEmpty());
    }

    // J11: with "wheat" chosen on the screen the farmer harvests only wheat.
    @Test
    void chosenCropIsTheOnlyOneHarvested() {
        var d = farm(Blocks.FARMLAND.defaultBlockState(), Blocks.WHEAT.getStateForAge(7), Blocks.FARMLAND.defaultBlockState(), Blocks.CARROTS.getStateForAge(7));
        open(d);
        press("iot.automation.tab.2");
        press("iot.crop.all");
        select(3);
        assertEquals("wheat", d.machine.getString("crop"));
        open(d);
        press("iot.miner.start");
        until(() -> d.machine.getString("state").equals("waiting_growth"), 600, "the farmer waits for growth");
        assertEquals(Blocks.WHEAT.getStateForAge(0), crop(2));
        assertEquals(Blocks.CARROTS.getStateForAge(7), crop(3));
    }

    // J11: a special layout set the normal way (crop button, Select area, no Save first) is laid on the clicked floor (dirt,
    // then sand): the farmer makes it the cactus checkerboard with sand from its supply, then leaves the dug-out field to
    // cut the grown cacti at their second block and keeps the roots to regrow.
    @Test
    void cactusLayoutChosenOnTheScreenPlantsAndCutsGrownCacti() {
        var d = farm(Blocks.DIRT.defaultBlockState(), Blocks.AIR.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.AIR.defaultBlockState(), Blocks.SAND.defaultBlockState(), Blocks.AIR.defaultBlockState());
        ((Container) TestHost.level.getBlockEntity(SUPPLY)).setItem(0, new ItemStack(Items.SAND, 1));
        ((Container) TestHost.level.getBlockEntity(SUPPLY)).setItem(1, new ItemStack(Items.CACTUS, 2));
        open(d);
        press("iot.automation.tab.2");
        for (String crop : new String[] {"all", "wheat", "carrot", "potato", "beetroot", "sugar_cane"}) press("iot.crop." + crop);
        select(4);
        open(d);
        press("iot.miner.start");
        until(() -> d.machine.getString("state").equals("waiting_growth"), 600, "the cacti are planted");
        assertTrue(crop(2).is(Blocks.CACTUS) && crop(3).isAir() && crop(4).is(Blocks.CACTUS));
        assertTrue(TestHost.level.getBlockState(new BlockPos(2, 64, 0)).is(Blocks.SAND));
        TestHost.level.setBlock(new BlockPos(2, 66, 0), Blocks.CACTUS.defaultBlockState(), 3);
        TestHost.level.setBlock(new BlockPos(4, 66, 0), Blocks.CACTUS.defaultBlockState(), 3);
        until(() -> d.machine.getLong("harvested") == 2, 600, "the grown cacti are cut");
        assertTrue(TestHost.level.getBlockState(new BlockPos(2, 66, 0)).isAir() && TestHost.level.getBlockState(new BlockPos(4, 66, 0)).isAir());
        assertTrue(crop(2).is(Blocks.CACTUS) && crop(4).is(Blocks.CACTUS));
    }
}
