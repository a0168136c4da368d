// Stand-in for Minecraft's ProfilerFiller (net.minecraft.util.profiling): profiler sections; the stand-in records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}
