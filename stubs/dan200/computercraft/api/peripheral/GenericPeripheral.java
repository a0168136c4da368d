// Stand-in for CC: Tweaked's GenericPeripheral (dan200.computercraft.api.peripheral): a generic source that also names a peripheral type.
package dan200.computercraft.api.peripheral;

import dan200.computercraft.api.lua.GenericSource;

public interface GenericPeripheral extends GenericSource {
    default PeripheralType getType() {
        return PeripheralType.untyped();
    }
}
