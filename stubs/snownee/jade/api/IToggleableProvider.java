// Stand-in for Jade's IToggleableProvider (snownee.jade.api): a provider the player can switch off in the config.
package snownee.jade.api;

public interface IToggleableProvider extends IJadeProvider {
}
