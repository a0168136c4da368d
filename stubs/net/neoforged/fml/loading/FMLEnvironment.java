// Stand-in for FML's FMLEnvironment (net.neoforged.fml.loading): the running side and production flag, set by the host.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.valueOf(System.getProperty("fml.dist", "CLIENT"));
    public static boolean production = Boolean.parseBoolean(System.getProperty("fml.production", "true"));
}
