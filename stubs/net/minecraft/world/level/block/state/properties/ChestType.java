// Stand-in for Minecraft's ChestType (net.minecraft.world.level.block.state.properties): single chest or one half of a double chest.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum ChestType implements StringRepresentable {
    SINGLE("single"), LEFT("left"), RIGHT("right");

    private final String name;

    ChestType(String name) { this.name = name; }

    @Override public String getSerializedName() { return name; }

    public ChestType getOpposite() { return this == LEFT ? RIGHT : this == RIGHT ? LEFT : SINGLE; }

    @Override public String toString() { return name; }
}
