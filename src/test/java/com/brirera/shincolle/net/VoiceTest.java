/*
 * Captures sounds played inside the HERE box into HEARD through a static PlayLevelSoundEvent
 * listener. It then checks which voice a ship plays for an event, how custom rate and event config
 * lines change it, and that the hour is announced. HEARD is shared, so each test clears it before
 * acting.
 */
package com.brirera.shincolle.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.sound.ShipVoicePolicy;
import com.brirera.shincolle.sound.ShipVoices;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import org.junit.jupiter.api.Test;

/** Ships speak their event's voice, a per-class variant or an override, and the hour. */
class VoiceTest {
    private static final List<String> HEARD = new ArrayList<>();
    private static final AABB HERE = new AABB(4880, 0, -10, 4920, 200, 10);

    static {
        // Registered once when the class loads; only sounds positioned in HERE are kept, so sounds
        // from other tests stay out.
        NeoForge.EVENT_BUS.addListener((PlayLevelSoundEvent.AtPosition event) -> {
            if (HERE.contains(event.getPosition())) HEARD.add(event.getSound().value().getLocation().toString());
        });
    }

    @Test
    void eventVoiceThenClassOverrideButNeverWaka() {
        InazumaEntity ship = Net.ship(null, 4900);
        HEARD.clear();
        // Event 4 plays ship.marry; with the custom lines set, the same event plays the override
        // and event 7 plays ship.feed. The finally block empties both config lists even if an
        // assert fails.
        ShipVoices.play(ship, 4);
        assertEquals(List.of("shincolle:ship.marry"), HEARD);
        ShipPresentationConfig.CUSTOM_RATES.set(List.of("56,0,0,0,0,100,0,0,0,0"));
        ShipPresentationConfig.CUSTOM_EVENTS.set(List.of("56,marry,shincolle:custom.kiss"));
        try {
            ShipVoices.play(ship, 4);
            ShipVoices.play(ship, 7);
            assertEquals(List.of("shincolle:ship.marry", "shincolle:custom.kiss", "shincolle:ship.feed"), HEARD);
        } finally {
            ShipPresentationConfig.CUSTOM_RATES.set(List.of());
            ShipPresentationConfig.CUSTOM_EVENTS.set(List.of());
        }
        // An override in the waka namespace, and a rate line with five fields instead of ten, are
        // both rejected.
        assertFalse(ShipVoicePolicy.validOverride("56,marry,shincolle:waka.kiss"));
        assertFalse(ShipVoicePolicy.validRate("56,0,0,0,100"));
        ship.discard();
    }

    @Test
    void shipAnnouncesTheHour() {
        InazumaEntity ship = Net.ship(Net.player("Clock", 4910), 4910);
        long time = TestHost.level().getDayTime();
        HEARD.clear();
        // Day time is set to 12999 for one tick and then put back; that tick must make the ship
        // play time13.
        TestHost.level().setDayTime(12999);
        Net.tick(1);
        TestHost.level().setDayTime(time);
        assertTrue(HEARD.contains("shincolle:ship.time13"), HEARD.toString());
        ship.discard();
    }
}
