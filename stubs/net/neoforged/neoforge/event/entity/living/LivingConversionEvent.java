// Stand-in for NeoForge's LivingConversionEvent (net.neoforged.neoforge.event.entity.living): a mob turning into another.
package net.neoforged.neoforge.event.entity.living;

import java.util.function.Consumer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class LivingConversionEvent extends LivingEvent {
    protected LivingConversionEvent(LivingEntity entity) {
        super(entity);
    }

    public static class Pre extends LivingConversionEvent implements ICancellableEvent {
        private final EntityType<? extends LivingEntity> outcome;
        /**
         * Nothing here reads or calls this; NeoForge's Pre offers setConversionTimer to pass a
         * delay to it.
         */
        private final Consumer<Integer> timer;

        public Pre(LivingEntity entity, EntityType<? extends LivingEntity> outcome, Consumer<Integer> timer) {
            super(entity);
            this.outcome = outcome;
            this.timer = timer;
        }

        public EntityType<? extends LivingEntity> getOutcome() {
            return outcome;
        }
    }

    public static class Post extends LivingConversionEvent {
        private final LivingEntity outcome;

        public Post(LivingEntity entity, LivingEntity outcome) {
            super(entity);
            this.outcome = outcome;
        }

        public LivingEntity getOutcome() {
            return outcome;
        }
    }
}
