/*
 * Shared setup for the drone tests. It puts the owner on network net with a tower and a phone,
 * places device items and resolves their records, spawns a hostile test mob, uses the screwdriver
 * on a block and steps client and server together. online reads TestHost.level and the player, so
 * TestHost must be started first; the tests call it right after start and before placing devices.
 */
package dev.peltatec.mobilenetworksiot.drone;

import com.nathan.mobilenetworks.AntennaKind;
import com.nathan.mobilenetworks.MobileNetworkData;
import com.nathan.mobilenetworks.MobileNetworks;
import com.nathan.mobilenetworks.SignalTier;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The owner's side of the drone tests: a phone on a network with a tower, placing, screwdriver use, screen buttons. */
final class Owner {
    private Owner() {}

    /** A hostile mob (no vanilla monster stands in here). */
    static final class Raider extends PathfinderMob implements Enemy {
        /**
         * A monster-category type with a 0.6 by 1.95 box; because the class implements Enemy, the
         * drone tests use it as the hostile target.
         */
        static final EntityType<Raider> TYPE = EntityType.Builder.<Raider>of(Raider::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build("raider");
        Raider(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
    }

    /** The owner, at (0.5, 65, 8.5), carries a phone on network "net", whose tower stands at (0, 80, 0). */
    static void online() {
        var data = MobileNetworkData.get(TestHost.level);
        // The network is created for the player's UUID and selected for it; a diamond antenna of
        // tier FIVE_G_PLUS at (0, 80, 0) in the overworld gives it coverage.
        data.createNetwork("net", "Net", TestHost.player.getUUID());
        data.selectNetwork(TestHost.player.getUUID(), "net");
        data.addAntenna("tower", "minecraft:overworld", new BlockPos(0, 80, 0), AntennaKind.DIAMOND, SignalTier.FIVE_G_PLUS, "net");
        // The phone sits in hotbar slot 8; RescueTest empties that slot to take the emergency
        // away.
        TestHost.player.getInventory().setItem(8, new ItemStack(MobileNetworks.MOBILE_PHONE.get()));
        TestHost.player.moveTo(0.5, 65, 8.5);
    }

    static DeviceRecord placed(String type, BlockPos ground) {
        // Places the device item and resolves its record through the placed block entity's
        // deviceId.
        var pos = TestHost.place(TestHost.player, IoTAddon.deviceItem(type), ground);
        return DeviceStore.get(TestHost.server).find(((MinerBlockEntity) TestHost.level.getBlockEntity(pos)).deviceId);
    }

    static Raider raider(Vec3 at) {
        var raider = new Raider(Raider.TYPE, TestHost.level);
        raider.moveTo(at.x, at.y, at.z);
        TestHost.level.addFreshEntity(raider);
        return raider;
    }

    /** The owner right-clicks the block with a screwdriver. */
    static void screwdriver(BlockPos pos) {
        TestHost.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        // Calls useItemOn on the block state directly, with a hit on the top face at the block's
        // center, so no player reach or ray cast is involved.
        TestHost.level.getBlockState(pos).useItemOn(TestHost.player.getMainHandItem(), TestHost.level, TestHost.player,
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** One client tick, then one server tick. */
    static void tick(int ticks) {
        // Repeats the client-then-server pair as many times as asked; zero or a negative count
        // does nothing.
        for (int i = 0; i < ticks; i++) { Minecraft.getInstance().tick(); TestHost.tick(1); }
    }
}
