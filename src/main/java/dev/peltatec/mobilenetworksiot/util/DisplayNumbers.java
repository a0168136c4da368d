/*
 * Both public methods pass a long to one shared routine, which divides it by 1000 until it drops
 * below a thousand or runs out of units, then truncates it and adds the matching suffix.
 */
package dev.peltatec.mobilenetworksiot.util;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats item counts and byte sizes as short display text with a unit
 * suffix, truncating rather than rounding.
 */
@DiagnosticsInstrumented
public final class DisplayNumbers {

    private static final String[] ITEM_UNITS =
            { "", "k", "M", "B", "T", "P", "E" };
    private static final String[] BYTE_UNITS = {
            " bytes", " KB", " MB", " GB", " TB", " PB", " EB"
    };
    private static final BigDecimal THOUSAND = BigDecimal.valueOf(1000);

    private DisplayNumbers() {
    }

    public static String items(final long quantity) {
        return compact(quantity, ITEM_UNITS);
    }

    public static String bytes(final long quantity) {
        return compact(quantity, BYTE_UNITS);
    }

    private static String compact(final long quantity, final String[] units) {
        BigDecimal value = BigDecimal.valueOf(quantity);
        int unit = 0;
        // The bound on unit stops at the last suffix, so even Long.MAX_VALUE ends in the E unit,
        // and abs makes negative values scale like positive ones.
        while (value.abs().compareTo(THOUSAND) >= 0
                && unit < units.length - 1) {
            value = value.movePointLeft(3);
            unit++;
        }
        // Keep about three significant digits once a unit suffix is used.
        final int decimals = unit == 0 ? 0
                : Math.max(0, 3 - (value.precision() - value.scale()));
        // Example: 1234567 becomes 1.234567 at unit 2, which has one integer digit, so two
        // decimals are kept and DOWN yields 1.23M.
        return value.setScale(decimals, RoundingMode.DOWN)
                .toPlainString()
                + units[unit];
    }
}
