// Stand-in for MineColonies' ServerConfiguration (com.minecolonies.api.configuration): server options the add-on reads.
package com.minecolonies.api.configuration;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ServerConfiguration {
    public final ModConfigSpec.BooleanValue enableColonyProtection;

    public ServerConfiguration() {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        enableColonyProtection = builder.define("enableColonyProtection", true);
        builder.build();
    }
}
