package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.VillagerDataExt;

import net.minecraft.world.entity.npc.villager.VillagerData;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every VillagerData implement VillagerDataExt; this mixin adds no members of its own.
 */
@Mixin(VillagerData.class)
public abstract class VillagerDataInject implements VillagerDataExt
{
}
