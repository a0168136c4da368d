// Stand-in for Minecraft's BushBlock (net.minecraft.world.level.block): base of small plants; only what stand-ins need.
package net.minecraft.world.level.block;

public abstract class BushBlock extends Block {
    protected BushBlock(Properties properties) {
        super(properties);
    }
}
