/*
 * Converts active vanilla potion effects into a ShipAttributeSnapshot. Each recognised effect adds
 * or subtracts fixed per-level amounts in a 21-slot value array, which is then handed to
 * ShipAttributeSnapshot.fromValues.
 */
package com.brirera.shincolle.entity.combat;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;

public final class LegacyPotionAttributes{
	private LegacyPotionAttributes(){}

	public static ShipAttributeSnapshot from(Iterable<MobEffectInstance> effects){
		// Indices follow the value order expected by ShipAttributeSnapshot.fromValues.
		double[] values = new double[21];
		for(MobEffectInstance effect : effects){
			// An effect without a registry key yields null and is skipped.
			ResourceLocation id = effect.getEffect().unwrapKey()
					.map(ResourceKey::location).orElse(null);
			// Only effects in the minecraft namespace are counted; all others are ignored.
			if(id == null || !"minecraft".equals(id.getNamespace())) continue;
			// Level is the amplifier plus one, clamped to 1–5. Amplifier 0 gives 1, and amplifier
			// 9 gives 5.
			int level = Math.max(1, Math.min(5, effect.getAmplifier() + 1));
			switch(id.getPath()){
			case "speed" -> values[7] += 0.08D * level;
			case "slowness" -> {
				values[7] -= 0.15D * level;
				values[20] += 0.15D * level;
			}
			case "haste" -> values[6] += 0.6D * level;
			case "mining_fatigue" -> values[6] -= 0.6D * level;
			// Effects stack additively. For example, strength at amplifier 1 adds 30 to slots 1
			// through 4 and 0.3 to slot 20, and weakness at the same level cancels it exactly.
			case "strength" -> {
				for(int i : new int[]{1, 2, 3, 4}) {
					values[i] += 15D * level;
				}
				values[20] += 0.15D * level;
			}
			case "jump_boost" -> values[8] += 2D * level;
			case "water_breathing" -> {
				values[15] += 0.15D * level;
				values[14] += 20D * level;
			}
			// Blindness subtracts a flat 24 whatever its level.
			case "blindness" -> values[8] -= 24D;
			case "weakness" -> {
				for(int i : new int[]{1, 2, 3, 4}) {
					values[i] -= 15D * level;
				}
				values[20] -= 0.15D * level;
			}
			case "poison" -> {
				values[5] -= 0.25D * level;
				values[20] -= 0.1D * level;
			}
			case "health_boost" -> {
				values[0] += 150D * level;
				values[19] += 0.5D * level;
			}
			case "absorption" -> {
				values[0] += 100D * level;
				values[5] += 0.2D * level;
			}
			case "saturation" -> {
				values[17] += 0.5D * level;
				values[18] += 0.5D * level;
			}
			case "levitation" -> {
				values[15] += 0.1D * level;
				values[13] += 20D * level;
				values[20] -= 0.2D * level;
			}
			case "luck" -> {
				for(int i : new int[]{9, 10, 11}) {
					values[i] += 0.2D * level;
				}
			}
			case "unluck" -> {
				for(int i : new int[]{9, 10, 11}) {
					values[i] -= 0.3D * level;
				}
			}
			default -> {}
			}
		}
		return ShipAttributeSnapshot.fromValues(values);
	}
}
