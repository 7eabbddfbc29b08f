package com.brirera.shincolle.init;

import com.brirera.shincolle.compat.LegacyRL;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * Sound events for the machine entities: per-machine voice lines, the base alarm,
 * radar, plane engine and radio cues.
 */
public final class MachineSounds {

	private MachineSounds() {}

	/** machine ids, used in the sound event names. */
	private static final String[] MACHINES =
			{"crimsonhare", "admiralhare", "navaldreadnought", "verdantmaw", "astralmimic", "thorndevourer"};

	/** line indices into SOUNDS. */
	public static final int IDLE = 0;
	public static final int HURT = 1;
	public static final int DEATH = 2;
	public static final int ROAR = 3;

	/** [machine][line]; only machines from index 3 on have a ROAR line. */
	private static final SoundEvent[][] SOUNDS = new SoundEvent[MACHINES.length][4];

	public static SoundEvent BASE_ALARM;
	public static SoundEvent RADAR;
	public static SoundEvent PLANE_ENGINE;
	public static SoundEvent RADIO_SQUELCH;
	public static SoundEvent RADIO_CHATTER;

	/** registers all sound events. */
	public static void init() {
		// the first three machines have no roar line
		for (int m = 0; m < MACHINES.length; m++) {
			// Machines 0 to 2 register three lines and the rest four. For example,
			// "machine-verdantmaw-roar" exists but "machine-crimsonhare-roar" does not.
			for (int l = 0; l < (m < 3 ? 3 : 4); l++) {
				// LINES is declared further down. init() runs after class initialization, so it is
				// already set here.
				SOUNDS[m][l] = register("machine-" + MACHINES[m] + "-" + LINES[l]);
			}
		}
		BASE_ALARM = register("base-alarm");
		RADAR = register("radar-detect");
		PLANE_ENGINE = register("plane-engine");
		RADIO_SQUELCH = register("radio-squelch");
		RADIO_CHATTER = register("radio-chatter");
	}

	private static SoundEvent register(String id) {
		Identifier name = LegacyRL.of("shincolle", id);
		return Registry.register(BuiltInRegistries.SOUND_EVENT, name, SoundEvent.createVariableRangeEvent(name));
	}

	/** plays the base alarm to a player. */
	public static void alarm(ServerPlayer p) {
		toHer(p, BASE_ALARM);
	}

	/** plays the radar cue to a player. */
	public static void radar(ServerPlayer p) {
		toHer(p, RADAR);
	}

	private static void toHer(ServerPlayer p, SoundEvent s) {
		// Does nothing before init() has run or when the player has no connection.
		if (s == null || p.connection == null) return;
		// Sent to this one player only, at their eye position, so other players do not hear it.
		p.connection.send(new ClientboundSoundPacket(
				BuiltInRegistries.SOUND_EVENT.wrapAsHolder(s),
				SoundSource.HOSTILE, p.getX(), p.getEyeY(), p.getZ(),
				1.0F, 1.0F, p.getRandom().nextLong()));
	}

	/**
	 * the voice cue for a machine, or null for anything that is not one.
	 */
	public static SoundEvent get(Entity machine, int line) {
		// Matches on the simple class name, so a subclass with another name returns null. A line
		// above ROAR throws an index error.
		String c = machine.getClass().getSimpleName();
		for (int m = 0; m < CLASSES.length; m++) {
			if (CLASSES[m].equals(c)) return SOUNDS[m][line];
		}
		return null;
	}

	/** simple class names of the machines, in MACHINES order. */
	private static final String[] CLASSES =
			{"EntityCrimsonHare", "EntityAdmiralHare", "EntityNavalDreadnought",
			 "EntityVerdantMaw", "EntityAstralMimic", "EntityThornDevourer"};

	private static final String[] LINES = {"idle", "hurt", "death", "roar"};
}
