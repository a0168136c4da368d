// Stand-in for Minecraft's CraftingBookCategory (net.minecraft.world.item.crafting).
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC
}
