// Stand-in for NeoForge SPI's IModFileInfo (net.neoforged.neoforgespi.language): metadata of a mod file.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
