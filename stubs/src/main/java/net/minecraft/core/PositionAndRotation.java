// Stand-in for the game API: a position, motion and rotation together.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public record PositionAndRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {}
