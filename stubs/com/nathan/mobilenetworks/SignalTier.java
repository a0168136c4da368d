// Stand-in for Mobile Networks' SignalTier (com.nathan.mobilenetworks): radio tiers, best first; lower tiers reach further.
package com.nathan.mobilenetworks;

public enum SignalTier {
    FIVE_G_PLUS("5G+", 24), FIVE_G("5G", 48), FOUR_G("4G", 80), H_PLUS("H+", 112),
    THREE_G("3G", 144), EDGE("E", 192), EMERGENCY_ONLY("SOS", 256);

    private final String label;
    private final double baseRange;

    SignalTier(String label, double baseRange) {
        this.label = label;
        this.baseRange = baseRange;
    }

    public String label() {
        return label;
    }

    /** Range in blocks of this tier from an antenna of the given kind. */
    public double range(AntennaKind kind) {
        return baseRange * kind.rangeFactor();
    }

    public boolean isBetterThan(SignalTier other) {
        return ordinal() < other.ordinal();
    }

    /** The worse of the two tiers (the one later in declaration order). */
    public static SignalTier lowerOf(SignalTier a, SignalTier b) {
        return a.ordinal() >= b.ordinal() ? a : b;
    }
}
