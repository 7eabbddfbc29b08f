// Stand-in for the game API: where an interpolated move ends (newer API).
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionPath(Vec3 endPosition) {}
