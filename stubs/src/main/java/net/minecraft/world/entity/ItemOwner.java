// Stand-in for the game API (newer shape): something that holds or shows an item (an entity, an item frame).
package net.minecraft.world.entity;

public interface ItemOwner {}
