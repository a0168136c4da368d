// Stand-in for JEI's IJeiRuntime (mezz.jei.api.runtime): handed to plugins once JEI runs; the mod only keeps it.
package mezz.jei.api.runtime;

public interface IJeiRuntime {
}
