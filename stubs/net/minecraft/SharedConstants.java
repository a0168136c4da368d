// Stand-in for Minecraft's SharedConstants (net.minecraft): the game version (1.21.1, data version 3955).
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public class SharedConstants {
    public static final int WORLD_VERSION = 3955;
    public static final String VERSION_STRING = "1.21.1";
    /**
     * The version is fixed here. Minecraft detects it at startup.
     */
    private static final WorldVersion CURRENT = new WorldVersion() {
        private final DataVersion dataVersion = new DataVersion(WORLD_VERSION, "main");

        @Override public DataVersion getDataVersion() { return dataVersion; }
        @Override public String getId() { return VERSION_STRING; }
        @Override public String getName() { return VERSION_STRING; }
    };

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
