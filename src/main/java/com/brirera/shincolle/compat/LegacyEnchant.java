package com.brirera.shincolle.compat;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Enchantment levels by key, looked up in the running registries.
 */
public final class LegacyEnchant {
    private LegacyEnchant() {}

    /** Level of the enchantment on the stack; 0 when absent or no registries are known. */
    public static int level(ItemStack stack, ResourceKey<Enchantment> key) {
        net.minecraft.core.RegistryAccess r = LegacyNbt.registries();
        if (r == null || stack == null || stack.isEmpty()) return 0;
        return r.lookupOrThrow(Registries.ENCHANTMENT).get(key)
                .map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, stack)).orElse(0);
    }

    /** Looting level of the weapon in the attacker's main hand. */
    public static int looting(DamageSource source) {
        return source != null && source.getEntity() instanceof LivingEntity le
                ? level(le.getMainHandItem(), Enchantments.LOOTING) : 0;
    }
}
