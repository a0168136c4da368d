// Stand-in for Minecraft's LevelChunkTicks: the scheduled ticks of one chunk, at most one per position and type.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;

public class LevelChunkTicks<T> implements TickContainerAccess<T> {
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();

    public LevelChunkTicks() {}

    @Override
    public void schedule(ScheduledTick<T> tick) {
        if (!hasScheduledTick(tick.pos(), tick.type())) ticks.add(tick);
    }

    @Override
    public boolean hasScheduledTick(BlockPos pos, T type) {
        for (ScheduledTick<T> t : ticks) if (t.pos().equals(pos) && Objects.equals(t.type(), type)) return true;
        return false;
    }

    @Override
    public int count() { return ticks.size(); }

    public Stream<ScheduledTick<T>> getAll() { return new ArrayList<>(ticks).stream(); }

    /**
     * Scans the whole list for the least tick by DRAIN_ORDER, where Minecraft keeps a priority
     * queue.
     */
    public ScheduledTick<T> peek() { return ticks.stream().min(ScheduledTick.DRAIN_ORDER).orElse(null); }

    public ScheduledTick<T> poll() {
        ScheduledTick<T> first = peek();
        if (first != null) ticks.remove(first);
        return first;
    }

    public void removeIf(Predicate<ScheduledTick<T>> predicate) { ticks.removeIf(predicate); }
}
