// Stand-in for Minecraft's ProfilerFiller (net.minecraft.util.profiling): profiler sections; the stand-in records nothing.
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };

    default void startTick() {
    }

    default void endTick() {
    }

    default void push(String name) {
    }

    default void push(Supplier<String> name) {
    }

    default void pop() {
    }

    default void popPush(String name) {
    }

    default void incrementCounter(String name) {
    }
}
