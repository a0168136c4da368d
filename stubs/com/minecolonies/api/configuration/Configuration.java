// Stand-in for MineColonies' Configuration (com.minecolonies.api.configuration): holds the server config section.
package com.minecolonies.api.configuration;

public class Configuration {
    private final ServerConfiguration server = new ServerConfiguration();

    public ServerConfiguration getServer() {
        return server;
    }
}
