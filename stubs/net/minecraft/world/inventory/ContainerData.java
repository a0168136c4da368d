// Stand-in for Minecraft's ContainerData (net.minecraft.world.inventory): an indexed set of ints synced with a menu.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
