/*
 * Connects ShipVoicePolicy to the game: select feeds it the ship's class, a random roll, the
 * configured rates and overrides and a sound-registry lookup, then turns the resulting id into a
 * SoundEvent. play and playSelected emit that sound on the server only, at the ship's position,
 * with the configured volume for the voice type.
 */
package com.brirera.shincolle.sound;

import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.monster.Enemy;

public final class ShipVoices {
	private ShipVoices() {
	}

	public static net.minecraft.sounds.SoundEvent select(ShipEntity ship, int voiceType) {
		// Enemy variants and non-playable ships use -2, which the policy's offset turns into a
		// class that no config row can match.
		int classId = ship instanceof PlayableShipEntity && !(ship instanceof Enemy)
				? ((PlayableShipEntity) ship).definition().legacyClassId() : -2;
		String id = ShipVoicePolicy.select(classId, voiceType, ship.getRandom().nextDouble(),
				ShipPresentationConfig.rates(), ShipPresentationConfig.overrides(),
				candidate -> BuiltInRegistries.SOUND_EVENT.containsKey(ResourceLocation.parse(candidate)));
		ResourceLocation location = ResourceLocation.parse(id);
		// An id missing from the registry, such as an override without a registered event, gets an
		// unregistered variable-range event instead of null.
		return BuiltInRegistries.SOUND_EVENT.get(location) != null ? BuiltInRegistries.SOUND_EVENT.get(location)
				: SoundEvent.createVariableRangeEvent(location);
	}

	public static void play(ShipEntity ship, int voiceType) {
		if (ship.level().isClientSide || ship.isSilent()) return;
		playSelected(ship, select(ship, voiceType), voiceType);
	}

	/** Plays the supplied event at the ship on the server, using the ship's sound source. */
	public static void playSelected(ShipEntity ship, net.minecraft.sounds.SoundEvent sound, int voiceType) {
		// The permitted check is repeated here because callers can pass any event directly.
		if (sound == null || !ShipVoicePolicy.permitted(sound.getLocation().toString())
				|| ship.level().isClientSide || ship.isSilent()) return;
		if (ship.level() instanceof ServerLevel level) {
			// A null player sends the sound to every nearby listener, and each play gets a fresh
			// random seed.
			level.playSeededSound(null, ship.getX(), ship.getY(), ship.getZ(), Holder.direct(sound),
					ship.getSoundSource(), ShipPresentationConfig.volume(voiceType),
					ship.getVoicePitch(), ship.getRandom().nextLong());
		}
	}
}
