// Stand-in for Jade's IJadeProvider (snownee.jade.api): a provider with a uid.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

public interface IJadeProvider {
    ResourceLocation getUid();
}
