package com.brirera.shincolle.entity;

import net.minecraft.world.entity.Entity;

/** Something with an owner: the legacy int id of the owning player and the entity it belongs to. */
public interface IShipOwner {

    /** The owner's legacy player id, 0 or less for none. */
    int getPlayerUID();

    /** The owner entity, or null. */
    Entity getHostEntity();
}
