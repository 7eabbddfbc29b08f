// Stand-in for the game API: how an entity eases towards positions the server sends (newer API). The stand-in's
// own handler moves the entity there at once.
package net.minecraft.world.entity;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.world.phys.Vec3;

public interface InterpolationHandler {
    PositionAndRotation target();

    boolean interpolateTo(PositionPath position, float yRot, float xRot, boolean hasRotation);

    void interpolate();

    void applyPredictedMovement(Vec3 delta);

    boolean hasActiveInterpolation();

    void cancel();
}
