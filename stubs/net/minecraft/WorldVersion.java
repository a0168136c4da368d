// Stand-in for Minecraft's WorldVersion (net.minecraft): the game version.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion getDataVersion();

    String getId();

    String getName();
}
