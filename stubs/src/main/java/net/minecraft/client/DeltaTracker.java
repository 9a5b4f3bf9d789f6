// Stand-in of the host (Minecraft): how far the frame is between two game ticks.
package net.minecraft.client;

public interface DeltaTracker {

    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);

    /** The client's tracker: headless frames land on whole ticks. */
    final class Timer implements DeltaTracker {
        private float partial;

        void advance() {
            partial = 0f;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) { return partial; }
    }
}
