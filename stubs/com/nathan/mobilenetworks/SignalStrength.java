// Stand-in for Mobile Networks' SignalStrength (com.nathan.mobilenetworks): bar counts and water attenuation.
package com.nathan.mobilenetworks;

public final class SignalStrength {
    private SignalStrength() {}

    /**
     * Bars (0-4) for a receiver at the given distance that gets {@code tier} from an antenna
     * broadcasting {@code broadcast}: 0 beyond the tier's range, else the remaining share of the
     * range in quarters (at least 1); a fallback below the broadcast tier shows at most 2 bars.
     */
    public static int bars(SignalTier broadcast, SignalTier tier, AntennaKind kind, double distance) {
        double range = tier.range(kind);
        if (distance > range) return 0;
        int bars = Math.max(1, Math.min(4, (int) Math.ceil((range - distance) * 4.0D / range)));
        return tier == broadcast ? bars : Math.min(2, bars);
    }

    /** Four water blocks above the receiver block all service. */
    public static boolean waterBlocksService(int depth) {
        return depth >= 4;
    }

    /** Best tier reachable under the given number of water blocks. */
    public static SignalTier waterCap(int depth) {
        if (depth <= 0) return SignalTier.FIVE_G_PLUS;
        return depth == 1 ? SignalTier.H_PLUS : SignalTier.EDGE;
    }
}
