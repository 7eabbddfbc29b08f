package com.brirera.shincolle.item;

import com.brirera.shincolle.config.ShipLifecycleConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/** Despawn lifecycle for thrown ship egg item entities. */
public final class ShipEggLifetime {
    private static final String AGE = "ShinColleEggAge";

    private ShipEggLifetime() {
    }

    /**
     * Ages the item entity and discards an expired egg that carries no stored data.
     *
     * <p>Only server-side item entities are aged; client copies are left alone.</p>
     */
    public static boolean update(ItemStack stack, ItemEntity entity) {
        if (entity.level().isClientSide()) return false;
        // The vanilla lifespan is disabled, so expiry follows the configured tick count instead.
        entity.lifespan = Integer.MAX_VALUE;
        CompoundTag persistent = entity.getPersistentData();
        // On first sight the age is seeded from the entity's own age. Stored and seeded ages are
        // clamped to at least 0.
        long age = persistent.contains(AGE)
                ? Math.max(0L, persistent.getLong(AGE))
                : Math.max(0, entity.getAge());
        // The counter stops at Long.MAX_VALUE instead of wrapping to a negative value.
        if (age != Long.MAX_VALUE) age++;
        persistent.putLong(AGE, age);

        int despawnTicks = ShipLifecycleConfig.despawnEggTicks();
        // Eggs that carry stored data never expire, and a negative despawnTicks turns expiry off
        // entirely.
        if (StackData.get(stack) == null && despawnTicks >= 0 && age > despawnTicks) {
            entity.discard();
            return true;
        }
        return false;
    }
}
