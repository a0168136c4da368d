// Stand-in for FML's IConfigSpec (net.neoforged.fml.config): a config specification registered by a mod.
package net.neoforged.fml.config;

public interface IConfigSpec {
    boolean isEmpty();
}
