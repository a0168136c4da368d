// Stand-in for Minecraft's DeltaTracker (net.minecraft.client): frame time and partial tick.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new Timer();
    DeltaTracker ONE = new Timer(1f);

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    class Timer implements DeltaTracker {
        private float partialTick;

        public Timer() {
        }

        public Timer(float partialTick) {
            this.partialTick = partialTick;
        }

        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }

        /**
         * Always 1, even on ZERO. Minecraft's fixed ZERO gives 0 here.
         */
        public float getRealtimeDeltaTicks() {
            return 1f;
        }
    }
}
