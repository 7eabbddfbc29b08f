/*
 * Registers sound events through a deferred register. A static block asks ShipVoicePolicy for a
 * category for each type from 0 to 33, registers ship.<category> for each non-null answer and
 * keeps the holders in a map. The fixed effect sounds follow as named fields. Static
 * initialisation runs top to bottom, so the map is filled before SHIP_IDLE and SHIP_ITEM read it.
 */
package com.brirera.shincolle.init;

import com.brirera.shincolle.sound.ShipVoicePolicy;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration of the ship sound events: the built-in voices shincolle:ship.<category> that
 * ShipVoicePolicy falls back to, and the attack, skill and level-up effects.
 */
public final class ModSounds {
    private ModSounds() {}

    /**
     * Declared before the static block and the fields that use it, because static initialisers run
     * in text order and an earlier use would see null.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "shincolle");

    /** One voice per category: idle, hit, hurt, death, marry, knockback, item, feed, time0-time23. */
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> VOICES = new HashMap<>();

    static {
        // Covers types 0 to 33 inclusive, 34 values; a type with no category is skipped.
        for (int type = 0; type <= 33; type++) {
            String category = ShipVoicePolicy.category(type);
            // Categories must differ between types, because DeferredRegister rejects a second
            // registration under the same name.
            if (category != null) VOICES.put(category, sound("ship." + category));
        }
    }

    /**
     * These read the map rather than registering again, so they share the holder the loop created;
     * a category the loop never produced would leave the field null.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_IDLE = VOICES.get("idle");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_ITEM = VOICES.get("item");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_LEVELUP = sound("ship.levelup");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_FIRELIGHT = sound("ship.firelight");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_FIREHEAVY = sound("ship.fireheavy");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_MACHINEGUN = sound("ship.machinegun");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_AIRCRAFT = sound("ship.aircraft");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_LASER = sound("ship.laser");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_EXPLODE = sound("ship.explode");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_JET = sound("ship.jet");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_AP_PHASE1 = sound("ship.ap_phase1");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_AP_ATTACK = sound("ship.ap_attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_YAMATO_READY = sound("ship.yamato_ready");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_YAMATO_SHOT = sound("ship.yamato_shot");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_KAITAI = sound("ship.kaitai");

    /**
     * createVariableRangeEvent gives the sound a hearing range that scales with volume; the id
     * becomes shincolle:<name>.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, SoundEvent::createVariableRangeEvent);
    }

    /**
     * Must be called on the mod event bus, or the holders above never bind.
     */
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }
}
