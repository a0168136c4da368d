// Stand-in for Jade's IWailaPlugin (snownee.jade.api): common and client registration callbacks.
package snownee.jade.api;

public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {}

    default void registerClient(IWailaClientRegistration registration) {}
}
