package com.brirera.shincolle.item;

import net.minecraft.world.item.Item;

/**
 * Manual ship repair consumable; automatic ships use the same item when their cargo has one.
 */
public final class RepairBucketItem extends Item {
    /**
     * Up to 16 per stack. Each repair, by hand or from cargo, uses exactly one.
     */
    public RepairBucketItem() {
        super(new Properties().stacksTo(16));
    }
}
