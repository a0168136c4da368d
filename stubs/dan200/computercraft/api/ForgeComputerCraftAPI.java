// Stand-in for CC: Tweaked's ForgeComputerCraftAPI (dan200.computercraft.api): capabilities whose values get generic methods.
package dan200.computercraft.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class ForgeComputerCraftAPI {
    private static final List<BlockCapability<?, Direction>> GENERIC_CAPABILITIES = new ArrayList<>();

    private ForgeComputerCraftAPI() {}

    /** A block exposing this capability becomes a peripheral whose methods come from generic sources. */
    public static void registerGenericCapability(BlockCapability<?, Direction> capability) {
        GENERIC_CAPABILITIES.add(capability);
    }

    public static List<BlockCapability<?, Direction>> genericCapabilities() {
        return Collections.unmodifiableList(GENERIC_CAPABILITIES);
    }
}
