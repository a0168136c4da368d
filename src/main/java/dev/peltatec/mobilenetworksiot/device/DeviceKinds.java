/*
 * Classifies device type strings: a type counts as a miner only when it is exactly "miner" or
 * "fast_miner", and as a project only when it is one of five fixed types. Every method reports its
 * entry to IoTDiagnostics.hit and passes any throwable to IoTDiagnostics.unexpected before
 * rethrowing it, so failures are logged but never swallowed.
 */
package dev.peltatec.mobilenetworksiot.device;

import java.util.Set;

@DiagnosticsInstrumented
public final class DeviceKinds {
    private DeviceKinds() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceKinds#<init>()V");

        try {
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceKinds#<init>()V", thrown, null);
            throw thrown;
        }
    }

    /**
     * Delegates to the String overload with the record's type field; the record is handed to the
     * diagnostics call so a failure is logged with the device attached.
     */
    public static boolean miner(DeviceRecord device) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceKinds#miner(Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)Z");

        try {
            return miner(device.type);
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceKinds#miner(Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;)Z", thrown, device);
            throw thrown;
        }
    }

    public static boolean miner(String type) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceKinds#miner(Ljava/lang/String;)Z");

        try {
            // Comparison is exact and case sensitive, so "Miner" is not a miner; because equals is
            // called on type, a null type throws NullPointerException.
            return type.equals("miner") || type.equals("fast_miner");
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceKinds#miner(Ljava/lang/String;)Z", thrown, null);
            throw thrown;
        }
    }

    public static boolean project(String type) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceKinds#project(Ljava/lang/String;)Z");

        try {
            // The set is rebuilt on every call, and matching is exact, so type must equal one of
            // these five strings as written.
            return Set.of("builder", "architect_table", "forester", "sentinel", "multidimensional_beacon").contains(type);
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceKinds#project(Ljava/lang/String;)Z", thrown, null);
            throw thrown;
        }
    }
}
