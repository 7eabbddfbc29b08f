/*
 * A plain item stacking to sixteen that exposes a MORALE constant of 150.
 */
package com.brirera.shincolle.item;

import net.minecraft.world.item.Item;

public final class ToyAirplaneItem extends Item {
    public static final int MORALE = 150;

    public ToyAirplaneItem() {
        super(new Properties().stacksTo(16));
    }
}
