// Stand-in for the game API (newer shape): collects what a frame submits for drawing (drawing does nothing).
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
    /** A collector that keeps nothing. */
    SubmitNodeCollector DISCARDING = new SubmitNodeCollector() {};
}
