// Stand-in for Mekanism's Upgrade (mekanism.api): machine upgrade kinds and how many of each a machine can hold.
package mekanism.api;

import java.util.Locale;

public enum Upgrade {
    SPEED(8), ENERGY(8), FILTER(1), CHEMICAL(8), MUFFLING(4), ANCHOR(1), STONE_GENERATOR(1);

    private final int maxStack;

    Upgrade(int maxStack) {
        this.maxStack = maxStack;
    }

    public int getMax() {
        return maxStack;
    }

    public String getRawName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
