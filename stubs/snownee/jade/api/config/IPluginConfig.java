// Stand-in for Jade's IPluginConfig (snownee.jade.api.config): per-provider on/off switches.
package snownee.jade.api.config;

import net.minecraft.resources.ResourceLocation;

public interface IPluginConfig {
    boolean get(ResourceLocation key);
}
