/*
 * An abyssal heavy cruiser on the Ri definition. It only overrides the night critical chance, to
 * 15%.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class HeavyCruiserRiEntity extends AbyssalHeavyCruiserEntity {
    public HeavyCruiserRiEntity(EntityType<? extends HeavyCruiserRiEntity> type, Level level) { super(type, level, ShipDefinitions.HEAVY_CRUISER_RI); }
    @Override protected double nightCriticalChance() { return 0.15D; }
}
