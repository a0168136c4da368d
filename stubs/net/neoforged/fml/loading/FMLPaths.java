// Stand-in for FML's FMLPaths (net.neoforged.fml.loading): game folders, rooted at the game dir the host sets.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config");

    private static Path root = Paths.get(System.getProperty("fml.gameDir", ".")).toAbsolutePath().normalize();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path rootPath) {
        root = rootPath.toAbsolutePath().normalize();
    }

    public Path get() {
        return relative.isEmpty() ? root : root.resolve(relative);
    }

    public Path relative() {
        return Paths.get(relative);
    }
}
