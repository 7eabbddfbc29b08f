/*
 * Spawns a faction villager, checks that it gets its own renderer, and then checks which texture a
 * drawn frame asks for. Faction 0 asks for the pillager texture and never the villager one.
 * Faction 1 asks for the villager texture.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.Frames;
import com.brirera.shincolle.client.render.RenderFactionVillager;
import com.brirera.shincolle.entity.npc.EntityFactionVillager;
import com.brirera.shincolle.init.ModNpcs;

import org.junit.jupiter.api.Test;

/** Faction-0 villagers are drawn with the pillager model and texture, the others as villagers. x 9300. */
class FactionVillagerRenderTest {
    @Test
    void factionZeroLooksLikeAPillager() {
        TestHost.tick(1);
        EntityFactionVillager villager = Frames.spawn(ModNpcs.FACTION_VILLAGER, 9300, 0);
        assertInstanceOf(RenderFactionVillager.class, Frames.renderer(villager));
        villager.setFaction(0);
        Frames grey = Frames.draw(villager);
        assertTrue(grey.asked("illager/pillager.png"), grey.toString());
        // Both checks read the same recorded frame, so faction 0 must not also request the plain
        // villager texture as a fallback.
        assertFalse(grey.asked("villager/villager.png"));
        villager.setFaction(1);
        assertTrue(Frames.draw(villager).asked("villager/villager.png"));
        // Removed at the end so the villager near x 9300 does not stay in the host level that
        // other tests share.
        villager.discard();
    }
}
