// Stand-in for Minecraft's DataVersion (net.minecraft.world.level.storage): a numbered data format version.
package net.minecraft.world.level.storage;

public class DataVersion {
    private final int version;
    private final String series;

    public DataVersion(int version, String series) {
        this.version = version;
        this.series = series;
    }

    public DataVersion(int version) {
        this(version, "main");
    }

    public int getVersion() {
        return version;
    }
}
