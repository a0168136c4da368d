/*
 * Rate-limits frame production per television by remembering when the last frame was granted.
 * Callers either poll ready to test the budget or call acquire, which tests it and, on success,
 * records the given time. Focused televisions may take a frame every INTERVAL_NANOS, unfocused
 * ones every second, and the single-argument overloads assume focused. Every method reports its
 * entry to IoTDiagnostics and reports then rethrows any Throwable.
 */
package dev.peltatec.mobilenetworksiot.television;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

@DiagnosticsInstrumented
public final class TelevisionFrameBudget {
    public static final int WIDTH = 192;
    public static final int HEIGHT = 128;
    public static final int MAX_FPS = 30;
    public static final int MAX_TELEVISIONS = 8;
    /**
     * Thirty of these intervals total 1,000,000,020 ns, so rounding up keeps a focused television
     * at or just under MAX_FPS.
     */
    public static final long INTERVAL_NANOS = 33_333_334L;
    // Long.MIN_VALUE means no frame has been acquired yet
    private long last;

    public TelevisionFrameBudget() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.television.TelevisionFrameBudget#<init>()V");
        try {
            // The sentinel makes the very first ready or acquire call succeed whatever time is
            // passed.
            last = Long.MIN_VALUE;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.television.TelevisionFrameBudget#<init>()V",
                    e, null);
            throw e;
        }
    }

    public boolean ready(long now) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.television.TelevisionFrameBudget#ready(J)Z");
        try {
            return ready(now, true);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.television.TelevisionFrameBudget#ready(J)Z",
                    e, null);
            throw e;
        }
    }

    public boolean ready(long now, boolean focused) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.television.TelevisionFrameBudget#ready(JZ)Z");
        // The sentinel test must short-circuit first, since now minus Long.MIN_VALUE would
        // overflow; e.g. focused with last 0, now 33,000,000 is refused and now 33,333,334 is
        // granted.
        try {
            // Unfocused televisions are limited to one frame per second
            return last == Long.MIN_VALUE
                    || now - last >= (focused ? INTERVAL_NANOS : 1_000_000_000L);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.television.TelevisionFrameBudget#ready(JZ)Z",
                    e, null);
            throw e;
        }
    }

    public boolean acquire(long now) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.television.TelevisionFrameBudget#acquire(J)Z");
        try {
            return acquire(now, true);
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.television.TelevisionFrameBudget#acquire(J)Z",
                    e, null);
            throw e;
        }
    }

    public boolean acquire(long now, boolean focused) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.television.TelevisionFrameBudget#acquire(JZ)Z");
        try {
            // A refused call leaves last untouched, so frequent polling never pushes the next
            // allowed frame later.
            if (!ready(now, focused)) return false;
            last = now;
            return true;
        } catch (Throwable e) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.television.TelevisionFrameBudget#acquire(JZ)Z",
                    e, null);
            throw e;
        }
    }
}
