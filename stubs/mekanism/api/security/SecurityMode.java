// Stand-in for Mekanism's SecurityMode (mekanism.api.security): who besides the owner may use a secured block.
package mekanism.api.security;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;

public enum SecurityMode {
    PUBLIC, PRIVATE, TRUSTED;

    public static final Codec<SecurityMode> CODEC = Codec.STRING.comapFlatMap(SecurityMode::byName,
            mode -> mode.name().toLowerCase(Locale.ROOT));

    private static DataResult<SecurityMode> byName(String name) {
        for (SecurityMode mode : values()) {
            if (mode.name().toLowerCase(Locale.ROOT).equals(name)) {
                return DataResult.success(mode);
            }
        }
        return DataResult.error(() -> "Unknown security mode: " + name);
    }

    public static SecurityMode byIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : PUBLIC;
    }
}
