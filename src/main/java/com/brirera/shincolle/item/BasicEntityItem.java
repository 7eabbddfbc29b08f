package com.brirera.shincolle.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

/** The mod's own dropped-item entity type (fire-immune, see init/ModEntity). */
public class BasicEntityItem extends ItemEntity {

    public BasicEntityItem(EntityType<? extends BasicEntityItem> type, Level world) {
        super(type, world);
    }
}
