// Stand-in for Mobile Networks' AntennaKind (com.nathan.mobilenetworks): antenna build, scaling every tier's range.
package com.nathan.mobilenetworks;

public enum AntennaKind {
    IRON(1.0D), GOLD(1.5D), DIAMOND(2.0D);

    private final double rangeFactor;

    AntennaKind(double rangeFactor) {
        this.rangeFactor = rangeFactor;
    }

    public double rangeFactor() {
        return rangeFactor;
    }
}
