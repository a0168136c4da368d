// Stand-in for NeoForge SPI's IModInfo (net.neoforged.neoforgespi.language): a mod's id and version.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    ArtifactVersion getVersion();
}
