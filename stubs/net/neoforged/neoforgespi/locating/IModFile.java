// Stand-in for NeoForge SPI's IModFile (net.neoforged.neoforgespi.locating): a mod's file on disk.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();
}
