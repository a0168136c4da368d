// Stand-in for Minecraft's Unit (net.minecraft.util): the single "no value" value used by flag data components.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
