// Stand-in for the NeoForge API: posted while the camera's view is set up (fog distances may change).
package net.neoforged.neoforge.client.event;

import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ViewportEvent extends Event {
    /** The fog for the medium the camera is in; cancelling makes the changed distances apply. */
    public static class RenderFog extends ViewportEvent implements ICancellableEvent {
        private final FogType type;
        private float farPlaneDistance;
        private float nearPlaneDistance;

        public RenderFog(FogType type, float farPlaneDistance, float nearPlaneDistance) {
            this.type = type;
            this.farPlaneDistance = farPlaneDistance;
            this.nearPlaneDistance = nearPlaneDistance;
        }

        public FogType getType() { return type; }

        public void scaleFarPlaneDistance(float factor) { farPlaneDistance *= factor; }

        public void scaleNearPlaneDistance(float factor) { nearPlaneDistance *= factor; }
    }
}
