/*
 * Validates and canonicalises device names. clean trims surrounding whitespace and normalises to
 * Unicode NFC. It rejects names that are blank, longer than 48 code points, or that contain ISO
 * control characters or the section sign, throwing IllegalArgumentException with the message key
 * "iot.error.name". key lowercases a cleaned name so that name comparisons ignore case.
 */
package dev.peltatec.mobilenetworksiot.device;

import java.text.Normalizer;
import java.util.Locale;

@DiagnosticsInstrumented
public final class DeviceNames {
    private DeviceNames() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceNames#<init>()V");

        try {
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceNames#<init>()V", thrown, null);
            throw thrown;
        }
    }

    public static String clean(String source) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceNames#clean(Ljava/lang/String;)Ljava/lang/String;");

        try {
            // Stripping happens before the checks, so the blank test and the 48 limit see the
            // trimmed text; for example "  Pump 1 " becomes "Pump 1".
            String name = Normalizer.normalize(source.strip(), Normalizer.Form.NFC);
            // Length is counted in code points rather than chars, so 48 emoji pass even though
            // their String length is 96, while 49 plain letters are rejected.
            if (name.isBlank() || name.codePointCount(0, name.length()) > 48 || name.codePoints().anyMatch(codePoint -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceNames#lambda$clean$0(I)Z");

                try {
                    return Character.isISOControl(codePoint) || codePoint == '§';
                } catch (Throwable thrown) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceNames#lambda$clean$0(I)Z", thrown, null);
                    throw thrown;
                }
            })) {
                throw new IllegalArgumentException("iot.error.name");
            }
            return name;
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceNames#clean(Ljava/lang/String;)Ljava/lang/String;", thrown, null);
            throw thrown;
        }
    }

    public static String key(String source) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.device.DeviceNames#key(Ljava/lang/String;)Ljava/lang/String;");

        try {
            // Locale.ROOT keeps lowercasing independent of the server's default locale; since
            // clean runs first, an invalid name throws here as well.
            return clean(source).toLowerCase(Locale.ROOT);
        } catch (Throwable thrown) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.device.DeviceNames#key(Ljava/lang/String;)Ljava/lang/String;", thrown, null);
            throw thrown;
        }
    }
}
