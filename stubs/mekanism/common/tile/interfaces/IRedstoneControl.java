// Stand-in for Mekanism's IRedstoneControl (mekanism.common.tile.interfaces): how a machine reacts to redstone.
package mekanism.common.tile.interfaces;

public interface IRedstoneControl {

    enum RedstoneControl {
        DISABLED, HIGH, LOW, PULSE;

        public static RedstoneControl byIndex(int index) {
            return index >= 0 && index < values().length ? values()[index] : DISABLED;
        }
    }
}
