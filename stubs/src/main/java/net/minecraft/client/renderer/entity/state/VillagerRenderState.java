// Stand-in for the game API (newer shape): what a frame draws of one villager.
package net.minecraft.client.renderer.entity.state;

public class VillagerRenderState extends LivingEntityRenderState {}
