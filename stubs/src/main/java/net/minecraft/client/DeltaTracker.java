// Stand-in for the game API: the fraction of a tick passed at this frame.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 1.0F; }
    };

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
