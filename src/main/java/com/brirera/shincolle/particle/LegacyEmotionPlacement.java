package com.brirera.shincolle.particle;

import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

/**
 * Where an emote bubble sits relative to its host. Senders pass about half the body height for
 * ships (entity type 0) and a quarter for other hosts (type 1), so the bubble lands just above
 * the head; unattached bubbles (type 2) stay at the given height. The bubble is shifted a little
 * to the viewer's right so it does not cover the face.
 */
public final class LegacyEmotionPlacement {
    private LegacyEmotionPlacement() {}

    public record Offset(double x, double y, double z, float sizeBonus) {}

    /** Example: a 1.8 block ship sends 0.81, which places the bubble 1.92 to 2.02 above her feet. */
    public static Offset calculate(ShipEmotion emotion, float height, int entityType, float viewerYaw,
            Supplier<Float> randomFloat, DoubleSupplier randomDouble) {
        double y = height * (entityType == 0 ? 2.0D : entityType == 1 ? 4.0D : 1.0D)
                + (entityType == 2 ? 0.0D : 0.3D) + randomFloat.get() * 0.1D
                // Two-cell emotes grow about 0.3 down from their centre, so they are raised by that much.
                + (emotion.frameHeight() - 1) * 0.3D;
        double yaw = Math.toRadians(viewerYaw);
        double side = entityType == 2 ? 0.0D : 0.4D + (randomDouble.getAsDouble() - 0.5D) * 0.1D;
        // The viewer's right is (-cos, 0, -sin) for the entity yaw convention.
        return new Offset(-Math.cos(yaw) * side, y, -Math.sin(yaw) * side, 0.0F);
    }
}
