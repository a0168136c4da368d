// Stand-in for Minecraft's Util (net.minecraft): clocks, the background executor and small helpers.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class Util {
    private static final AtomicInteger WORKERS = new AtomicInteger();
    private static final ThreadFactory FACTORY = task -> {
        Thread thread = new Thread(task, "Worker-Main-" + WORKERS.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    };
    /**
     * A fixed pool of daemon threads. Minecraft's background executor is a ForkJoinPool.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), FACTORY);
    public static final long NANOS_PER_MILLI = 1000000L;

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static long getMillis() {
        return getNanos() / NANOS_PER_MILLI;
    }

    public static long getNanos() {
        return System.nanoTime();
    }
}
