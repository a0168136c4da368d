/*
 * Tests the two defending drones with the owner online. The body guard is started from its phone
 * screen; the sentinel gets an area from two selection clicks and is resumed from its screwdriver
 * screen. Each test sets a Raider against the owner or inside the area, next to bystanders that a
 * nearest-target rule would pick instead: a punched cow, a pig targeting the owner, a golem
 * fighting the raider. It then ticks client and server and checks who lost health.
 */
package dev.peltatec.mobilenetworksiot.drone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltatec.mobilenetworksiot.TestHost;
import dev.peltatec.mobilenetworksiot.client.DroneDeviceScreen;
import dev.peltatec.mobilenetworksiot.client.IoTClient;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuardTest {
    @TempDir Path world;

    @AfterEach void stop() { TestHost.stop(); }

    // J20: started from the phone, the body guard follows its owner and shoots the hostile mob after the owner, never the owner,
    // though a cow the owner punched is nearer. EntityProtection: a mob after the owner that is no Enemy (a pig) is spared.
    @Test
    void aBodyGuardFollowsItsOwnerAndShootsHostilesOnly() {
        TestHost.start(world);
        Owner.online();
        TestHost.client();
        var guard = Owner.placed("body_guard", new BlockPos(4, 64, 2));
        IoTNetwork.request("view", guard.id, IoTClient.viewRequest());
        assertInstanceOf(DroneDeviceScreen.class, Minecraft.getInstance().screen);
        TestHost.press("iot.body_guard.start");
        assertEquals("guard", guard.machine.getString("job"));
        // The raider at z 12.5 and the pig at z 15.5 both target the owner at z 8.5, but only the
        // raider implements Enemy.
        var raider = Owner.raider(new Vec3(0.5, 65, 12.5));
        raider.setTarget(TestHost.player);
        var pig = new Pig(EntityType.PIG, TestHost.level);
        pig.moveTo(0.5, 65, 15.5);
        pig.setTarget(TestHost.player);
        TestHost.level.addFreshEntity(pig);
        var cow = new Cow(EntityType.COW, TestHost.level);
        cow.moveTo(2.5, 65, 8.5);
        TestHost.level.addFreshEntity(cow);
        // The cow stands two blocks from the owner, nearer than the raider's four, and one point
        // of player damage marks it as attacked by the owner.
        cow.hurt(TestHost.level.damageSources().playerAttack(TestHost.player), 1);
        Owner.tick(20);
        assertTrue(raider.getHealth() < raider.getMaxHealth());
        // A squared distance of at most 100 means the guard stays within 10 blocks of the owner.
        assertTrue(TestHost.level.getEntity(guard.id).distanceToSqr(TestHost.player) <= 100);
        assertEquals(TestHost.player.getMaxHealth(), TestHost.player.getHealth());
        // With the raider gone, twenty more ticks leave the pig at full health, so a mob after the
        // owner that is no Enemy is spared.
        raider.discard();
        Owner.tick(20);
        assertEquals(pig.getMaxHealth(), pig.getHealth());
    }

    // J17: a sentinel given an area and resumed patrols it and shoots the hostile mob there, not its owner standing inside,
    // nor the nearer iron golem fighting it; hovering at the still raider it keeps hitting it.
    @Test
    void aSentinelDefendsItsAreaAndSparesItsOwner() {
        TestHost.start(world);
        Owner.online();
        TestHost.client();
        var sentinel = Owner.placed("sentinel", new BlockPos(4, 64, 4));
        Owner.screwdriver(sentinel.position);
        TestHost.press("iot.project.select");
        // The two corners span x -4 to 6, y 64 to 67 and z 2 to 12, which holds the owner at (0.5,
        // 65, 8.5), the raider and the golem.
        for (var corner : new BlockPos[] { new BlockPos(-4, 64, 2), new BlockPos(6, 67, 12) })
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(TestHost.player, InteractionHand.MAIN_HAND, corner,
                    new BlockHitResult(Vec3.atCenterOf(corner), Direction.UP, corner, false)));
        Owner.tick(5);
        Owner.screwdriver(sentinel.position);
        TestHost.press("iot.miner.resume");
        assertEquals("patrol", sentinel.machine.getString("job"));
        var raider = Owner.raider(new Vec3(4.5, 65, 10.5));
        var golem = new IronGolem(EntityType.IRON_GOLEM, TestHost.level);
        // The golem at z 7.5 is three blocks nearer the sentinel's block than the raider at z
        // 10.5, and it targets the raider.
        golem.moveTo(4.5, 65, 7.5);
        golem.setTarget(raider);
        TestHost.level.addFreshEntity(golem);
        Owner.tick(20);
        assertEquals("defending", sentinel.machine.getString("state"));
        assertTrue(raider.getHealth() < raider.getMaxHealth());
        assertEquals(TestHost.player.getMaxHealth(), TestHost.player.getHealth());
        // Sixty more ticks of repeated hits on the raider, which stays still, kill it.
        Owner.tick(60);
        assertFalse(raider.isAlive());
    }
}
