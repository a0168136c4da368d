// Stand-in for CC: Tweaked's ComputerCraftAPI (dan200.computercraft.api): registered generic sources are kept in a list.
package dan200.computercraft.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dan200.computercraft.api.lua.GenericSource;

public final class ComputerCraftAPI {
    private static final List<GenericSource> GENERIC_SOURCES = new ArrayList<>();

    private ComputerCraftAPI() {}

    public static void registerGenericSource(GenericSource source) {
        GENERIC_SOURCES.add(source);
    }

    /** Registered sources in order (host side: their @LuaFunction methods become peripheral methods). */
    public static List<GenericSource> genericSources() {
        return Collections.unmodifiableList(GENERIC_SOURCES);
    }
}
