/*
 * Follows one treaty from start to end for a single player. The offer is refused outside a
 * faction, accepted once the player joins and refused again while an envoy is out. Accepting then
 * brings peace, removes the envoy and sends the signed-treaty chat key.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** An envoy comes only to a faction member, one at a time; signing brings peace and sends the envoy home. */
class DiplomacyTest {
    @Test
    void envoyOffersATreatyThatIsSigned() {
        ServerPlayer player = Story.player("Diplomat", 7830, false);
        assertFalse(Diplomacy.offer(player, Diplomacy.WHY_ASKED));
        FactionHelper.join(player, 1);
        assertTrue(Diplomacy.offer(player, Diplomacy.WHY_ASKED));
        Entity envoy = Diplomacy.envoy(player);
        assertTrue(Diplomacy.isEnvoyOf(player, envoy));
        // This second offer fails because the first envoy is still present, which is the
        // one-at-a-time rule.
        assertFalse(Diplomacy.offer(player, Diplomacy.WHY_ASKED));
        Diplomacy.accept(player);
        assertTrue(Diplomacy.atPeace(player));
        assertFalse(envoy.isAlive());
        assertNull(Diplomacy.envoy(player));
        assertTrue(Story.keys(player).contains("chat.shincolle:treaty.signed"));
    }
}
