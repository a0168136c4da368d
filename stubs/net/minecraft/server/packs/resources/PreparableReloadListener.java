// Stand-in for Minecraft's PreparableReloadListener (net.minecraft.server.packs.resources): reloads from a ResourceManager (prepare off-thread, then apply); reloadNow runs a listener at once on the calling thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
            ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor);

    default String getName() {
        return getClass().getSimpleName();
    }

    /** Stand-in helper: runs a full reload synchronously and waits for it. */
    static void reloadNow(PreparableReloadListener listener, ResourceManager manager) {
        Executor direct = Runnable::run;
        listener.reload(CompletableFuture::completedFuture, manager, InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE, direct, direct).join();
    }

    @FunctionalInterface
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}
