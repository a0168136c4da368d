// Stand-in for Minecraft's ContainerListener (net.minecraft.world): told when a SimpleContainer changes.
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
