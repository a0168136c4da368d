package dev.peltatec.mobilenetworksiot.automation;

import static dev.peltatec.mobilenetworksiot.automation.Machines.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaretakerTest {
    static final BlockPos CHEST = new BlockPos(0, 65, -2), SUPPLY = new BlockPos(0, 65, 2);

    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    /** A caretaker beside a pen (x 2..6, z -2..2) holding three cows, its delivery chest and its supply chest of wheat. */
    DeviceRecord pen() {
        TestHost.start(world);
        var d = place(IoTAddon.CARETAKER_ITEM.get());
        for (int i = 0; i < 3; i++) { Cow cow = EntityType.COW.create(TestHost.level); cow.moveTo(3.5 + i, 65, 0.5 + i % 2, 0, 0); TestHost.level.addFreshEntity(cow); }
        TestHost.level.setBlock(CHEST, Blocks.CHEST.defaultBlockState(), 3);
        TestHost.level.setBlock(SUPPLY, Blocks.CHEST.defaultBlockState(), 3);
        ((Container) TestHost.level.getBlockEntity(SUPPLY)).setItem(0, new ItemStack(Items.WHEAT, 16));
        open(d);
        press("iot.automation.tab.2");
        return d;
    }

    /** The settings tab's edit boxes: the name, then the cow, sheep, pig and chicken limits. */
    static List<EditBox> fields() { return widgets().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList(); }

    static List<Cow> cows() { return TestHost.level.getEntitiesOfClass(Cow.class, new AABB(2, 64, -2, 7, 67, 3)); }

    // J12: with a cow limit of 2 typed on its screen, the caretaker culls the third cow, delivers the drops to its chest,
    // goes on to fetch wheat from its supply and breeds the remaining pair.
    @Test
    void caretakerCullsAboveItsLimitDeliversAndBreedsAPair() {
        var d = pen();
        fields().get(1).setValue("2");
        press("iot.caretaker.select");
        click(new BlockPos(2, 64, -2)); click(new BlockPos(6, 64, 2)); click(CHEST); click(SUPPLY);
        assertEquals(2, d.machine.getCompound("limits").getInt("cow"));
        open(d);
        press("iot.miner.start");
        until(() -> ((Container) TestHost.level.getBlockEntity(CHEST)).countItem(Items.BEEF) > 0, 600, "the culled cow's beef is delivered");
        assertEquals(2, cows().size());
        until(() -> cows().stream().anyMatch(Cow::isBaby), 600, "the pair is bred");
        assertTrue(((Container) TestHost.level.getBlockEntity(SUPPLY)).countItem(Items.WHEAT) < 16);
    }

    // J12: a limit above 64 is refused and the limits stay as they were.
    @Test
    void limitAboveSixtyFourIsRefused() {
        var d = pen();
        fields().get(2).setValue("65");
        press("iot.save");
        assertEquals("iot.error.population", IoTClient.error);
        assertEquals(10, d.machine.getCompound("limits").getInt("sheep"));
    }
}
