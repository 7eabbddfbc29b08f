package com.brirera.shincolle.compat.inject;

/**
 * Only VillagerData may implement this; the cast fails for anything else.
 */
public interface VillagerDataExt {

    default net.minecraft.world.entity.npc.villager.VillagerProfession shincolle$profession() { return ((net.minecraft.world.entity.npc.villager.VillagerData) this).getProfession(); }
}
