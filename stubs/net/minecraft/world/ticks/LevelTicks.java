// Stand-in for Minecraft's LevelTicks: schedules into the chunk containers and runs the due ticks in order.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;

public class LevelTicks<T> implements LevelTickAccess<T> {
    private final Function<BlockPos, LevelChunkTicks<T>> containerAt;
    private final java.util.function.Supplier<Iterable<LevelChunkTicks<T>>> allContainers;
    private final List<ScheduledTick<T>> running = new ArrayList<>();

    public LevelTicks(Function<BlockPos, LevelChunkTicks<T>> containerAt, java.util.function.Supplier<Iterable<LevelChunkTicks<T>>> allContainers) {
        this.containerAt = containerAt;
        this.allContainers = allContainers;
    }

    @Override
    public void schedule(ScheduledTick<T> tick) {
        LevelChunkTicks<T> container = containerAt.apply(tick.pos());
        if (container != null) container.schedule(tick);
    }

    @Override
    public boolean hasScheduledTick(BlockPos pos, T type) {
        LevelChunkTicks<T> container = containerAt.apply(pos);
        return container != null && container.hasScheduledTick(pos, type);
    }

    @Override
    public int count() {
        int n = 0;
        for (LevelChunkTicks<T> c : allContainers.get()) n += c.count();
        return n;
    }

    /**
     * Drains every container without checking whether its chunk is ticking, unlike Minecraft. Due
     * ticks beyond maxTicks go back through schedule, and the runner is called only after all the
     * draining is done.
     */
    public void tick(long gameTime, int maxTicks, BiConsumer<BlockPos, T> runner) {
        running.clear();
        for (LevelChunkTicks<T> c : allContainers.get()) {
            c.getAll().filter(t -> t.triggerTick() <= gameTime).forEach(running::add);
            c.removeIf(t -> t.triggerTick() <= gameTime);
        }
        running.sort(ScheduledTick.DRAIN_ORDER);
        List<ScheduledTick<T>> due = new ArrayList<>(running.subList(0, Math.min(maxTicks, running.size())));
        for (ScheduledTick<T> later : running.subList(due.size(), running.size())) schedule(later);
        for (ScheduledTick<T> t : due) runner.accept(t.pos(), t.type());
        running.clear();
    }
}
