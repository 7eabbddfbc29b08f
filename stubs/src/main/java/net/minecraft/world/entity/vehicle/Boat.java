// Stand-in for the game API: a boat under its older package name (the same thing as vehicle.boat.Boat).
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends net.minecraft.world.entity.vehicle.boat.Boat {
    public Boat(EntityType<? extends Boat> type, Level level) { super(type, level); }
}
