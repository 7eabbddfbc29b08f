/*
 * Picks a random hostile ship type in tiers from one roll of 0..99: 76..99 (24%) gives a
 * battleship, 46..75 (30%) a cruiser or carrier, and 0..45 (46%) a destroyer or submarine. Each
 * tier then chooses its exact type with further draws, so a call uses two or three values from the
 * source.
 */
package com.brirera.shincolle.spawn;

import com.brirera.shincolle.init.ModEntities;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

public final class HostileMobRoll {

	private HostileMobRoll() { }

	public static EntityType<?> roll(RandomSource random) {
		int roll = random.nextInt(100);
		if (roll > 75) {
			// battleship
			return switch (random.nextInt(3)) {
				case 1 -> ModEntities.YAMATO_MOB.get();
				case 2 -> switch (random.nextInt(4)) {
					case 1 -> ModEntities.HIEI_MOB.get();
					case 2 -> ModEntities.HARUNA_MOB.get();
					case 3 -> ModEntities.KIRISHIMA_MOB.get();
					default -> ModEntities.KONGOU_MOB.get();
				};
				default -> ModEntities.NAGATO_MOB.get();
			};
		}
		if (roll > 45) {
			if (random.nextInt(3) > 0) {
				// 2/3 cruiser
				return switch (random.nextInt(4)) {
					case 1 -> ModEntities.TENRYUU_MOB.get();
					case 2 -> ModEntities.TATSUTA_MOB.get();
					case 3 -> ModEntities.ATAGO_MOB.get();
					default -> ModEntities.TAKAO_MOB.get();
				};
			}
			// 1/3 aircraft carrier
			return random.nextInt(2) == 1
					? ModEntities.CARRIER_KAGA_MOB.get()
					: ModEntities.CARRIER_AKAGI_MOB.get();
		}
		// destroyer 5/7 submarine 2/7
		return switch (random.nextInt(7)) {
			case 1 -> ModEntities.HIBIKI_MOB.get();
			case 2 -> ModEntities.IKAZUCHI_MOB.get();
			case 3 -> ModEntities.INAZUMA_MOB.get();
			case 4 -> ModEntities.SHIMAKAZE_MOB.get();
			case 5 -> ModEntities.SUBMARINE_U511_MOB.get();
			case 6 -> ModEntities.SUBMARINE_RO500_MOB.get();
			default -> ModEntities.AKATSUKI_MOB.get();
		};
	}
}
