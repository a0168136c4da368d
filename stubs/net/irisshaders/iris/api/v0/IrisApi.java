// Stand-in for Iris' public API (net.irisshaders.iris.api.v0): answers whether a shader pack is in use.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public interface IrisApi {
    static IrisApi getInstance() {
        return Impl.INSTANCE;
    }

    boolean isShaderPackInUse();

    IrisApiConfig getConfig();

    final class Impl implements IrisApi, IrisApiConfig {
        private static final Impl INSTANCE = new Impl();

        private Impl() {}

        @Override
        public boolean isShaderPackInUse() {
            return Iris.isPackInUseQuick();
        }

        @Override
        public IrisApiConfig getConfig() {
            return this;
        }
    }
}
