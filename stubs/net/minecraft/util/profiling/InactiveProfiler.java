// Stand-in for Minecraft's InactiveProfiler (net.minecraft.util.profiling): the profiler that records nothing.
package net.minecraft.util.profiling;

public class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler INSTANCE = new InactiveProfiler();
}
