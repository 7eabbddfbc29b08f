/*
 * Mixin accessor that lets code overwrite an Item's max stack size, max damage and crafting
 * remainder after construction; callers reach it by casting an Item to this interface.
 */
package com.brirera.shincolle.mixin;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Item.class)
public interface ItemAccessor {

    /**
     * Mutable lets the generated setter write the target field even if it is declared final.
     */
    @Mutable
    @Accessor("maxStackSize")
    void shincolle$setMaxStackSize(int size);

    @Mutable
    @Accessor("maxDamage")
    void shincolle$setMaxDamage(int damage);

    @Mutable
    @Accessor("craftingRemainingItem")
    void shincolle$setCraftingRemainingItem(Item craftingRemainingItem);
}
