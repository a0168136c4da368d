// Stand-in for Minecraft's TooltipComponent (net.minecraft.world.inventory.tooltip): extra tooltip content of an item.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
