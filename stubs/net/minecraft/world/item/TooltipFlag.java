// Stand-in for Minecraft's TooltipFlag (net.minecraft.world.item): normal or advanced tooltips.
package net.minecraft.world.item;

public interface TooltipFlag {
    Default NORMAL = new Default(false, false);
    Default ADVANCED = new Default(true, false);

    boolean isCreative();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {

        @Override
        public boolean isCreative() {
            return creative;
        }
    }
}
