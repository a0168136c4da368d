// Stand-in for MineColonies' IMinecoloniesAPI (com.minecolonies.api): access to the colony manager and the mod's config.
package com.minecolonies.api;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.configuration.Configuration;

public interface IMinecoloniesAPI {
    static IMinecoloniesAPI getInstance() {
        return Holder.INSTANCE;
    }

    IColonyManager getColonyManager();

    Configuration getConfig();

    final class Holder {
        /**
         * In this stub, one fixed in-memory API object is built when the class loads and is shared
         * by every caller.
         */
        private static final IMinecoloniesAPI INSTANCE = new IMinecoloniesAPI() {
            private final IColonyManager manager = new IColonyManager.Manager();
            private final Configuration config = new Configuration();

            @Override
            public IColonyManager getColonyManager() {
                return manager;
            }

            @Override
            public Configuration getConfig() {
                return config;
            }
        };

        private Holder() {}
    }
}
