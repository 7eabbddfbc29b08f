package com.brirera.shincolle.entity;

import net.minecraft.world.entity.Entity;

/** A unit with its own attack target. */
public interface IShipAttackBase {

    Entity getEntityTarget();

    void setEntityTarget(Entity target);
}
