package com.brirera.shincolle.init;

import com.brirera.shincolle.compat.LegacyRL;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.entity.soldier.ISoldier;
import com.brirera.shincolle.entity.soldier.SoldierLook;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * Male voice sound events for soldiers and ships.
 */
public final class MaleVoices {

	private MaleVoices() {}

	/** voice ids, used in the sound event names. */
	private static final String[] VOICES = {"mikasa", "hayabusa", "raijin", "aotaka",
			"kaio", "harbor", "phantom", "soldiera", "soldierb"};

	public static final int IDLE = 0;
	public static final int ATTACK = 1;
	public static final int HURT = 2;
	public static final int DEATH = 3;
	public static final int THANKS = 4;
	public static final int POKE = 5;

	/** [voice][line]. */
	private static final SoundEvent[][] SOUNDS = new SoundEvent[VOICES.length][6];

	/** registers all voice sound events. */
	public static void init() {
		for (int v = 0; v < VOICES.length; v++) {
			for (int l = 0; l < LINES.length; l++) {
				// Registers names such as "male-mikasa-idle", one for each voice and line.
				Identifier name = LegacyRL.of("shincolle", "male-" + VOICES[v] + "-" + LINES[l]);
				SOUNDS[v][l] = Registry.register(
						BuiltInRegistries.SOUND_EVENT, name, SoundEvent.createVariableRangeEvent(name));
			}
		}
	}

	/**
	 * whether the look is marked as male.
	 */
	public static boolean male(long look) {
		return SoldierLook.get(look, SoldierLook.GENDER) == SoldierLook.MALE;
	}

	/** the voice for a ship sound type, null if there is none. */
	public static SoundEvent forShip(long look, int type) {
		return switch (type) {
			case 0 -> get(look, IDLE);
			case 1 -> get(look, ATTACK);
			case 2 -> get(look, HURT);
			case 3 -> get(look, DEATH);
			// Types 4, 6 and 7 all use the thanks line. Any type outside 0 to 7 gives null.
			case 4, 6, 7 -> get(look, THANKS);
			case 5 -> get(look, POKE);
			default -> null;
		};
	}

	/**
	 * plays a thanks sound: the male voice if there is one, otherwise the ship item
	 * sound for soldiers and ships.
	 */
	public static void thank(Entity who) {
		// Sound is played only on the server side. A client-side call does nothing.
		if (who == null || who.level().isClientSide()) return;
		SoundEvent s = null;
		if (who instanceof ISoldier sol)
			s = MaleVoices.get(sol.getLook(), MaleVoices.THANKS);
		// With no male voice, soldiers and ships fall back to the ship item sound. Other entities
		// stay silent.
		if (s == null && (who instanceof ISoldier
				|| who instanceof PlayableShipEntity
				|| who instanceof BasicEntityShipHostile))
			s = ModSounds.SHIP_ITEM.get();
		if (s != null) who.level().playSound(null, who.getX(), who.getY(), who.getZ(), s, SoundSource.NEUTRAL, 1.0F, 1.0F);
	}

	public static SoundEvent get(long look, int line) {
		// Null for any look not marked male, which lets callers fall back to another sound.
		if (!male(look)) return null;
		// look field 15 picks voices 1-7; otherwise one of the two soldier voices by appearance
		int orig = SoldierLook.get(look, SoldierLook.ORIGINAL);
		// Field 15 = 3 gives index 2 ("raijin"). Any other value gives index 7 ("soldiera") for an
		// even appearance or 8 ("soldierb") for an odd one.
		int voice = orig >= 1 && orig <= 7 ? orig - 1 : 7 + (int) (SoldierLook.appearance(look) & 1L);
		return SOUNDS[voice][line];
	}

	private static final String[] LINES = {"idle", "attack", "hurt", "death", "thanks", "poke"};
}
