// Stand-in for CC: Tweaked's PeripheralType (dan200.computercraft.api.peripheral): primary and additional peripheral types.
package dan200.computercraft.api.peripheral;

import java.util.Set;

public final class PeripheralType {
    private static final PeripheralType UNTYPED = new PeripheralType(null, Set.of());

    private final String type;
    private final Set<String> additionalTypes;

    private PeripheralType(String type, Set<String> additionalTypes) {
        this.type = type;
        this.additionalTypes = additionalTypes;
    }

    public static PeripheralType untyped() {
        return UNTYPED;
    }

    /**
     * Takes exactly one additional type here; CC: Tweaked's ofAdditional accepts any number of
     * them.
     */
    public static PeripheralType ofAdditional(String type) {
        return new PeripheralType(null, Set.of(type));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PeripheralType other && java.util.Objects.equals(type, other.type)
                && additionalTypes.equals(other.additionalTypes);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(type, additionalTypes);
    }
}
