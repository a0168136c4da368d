// Stand-in for Minecraft's GameMasterBlock (net.minecraft.world.level.block): marker for operator-only blocks (command blocks, jigsaws ...).
package net.minecraft.world.level.block;

public interface GameMasterBlock {
}
