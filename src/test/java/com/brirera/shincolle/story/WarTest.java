/*
 * Tests War's escalation and a rescuer's departure around a home plot registered for a faction-1
 * player. broken() is called three times with the same origin. The first call schedules an attack
 * at realAt and sends war.coming. The second keeps realAt unchanged and sends war.lastchance
 * without starting war. The third brings total war. The second test has a rescuer whose stay ends
 * while the player is in the prologue dimension, and checks it is removed and cleared from the
 * plot only after the player returns.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.compat.LegacyRL;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** Each broken term is a strike with one pending attack on the base; the second warns, the third is total war. */
class WarTest {
    @Test
    void thirdStrikeIsTotalWar() {
        ServerPlayer player = Story.player("Warlord", 7880, false);
        FactionHelper.join(player, 1);
        Home.Plot plot = new Home.Plot();
        plot.x = 7880; plot.y = 64; plot.z = 900; plot.faction = 1; plot.stage = Home.BUILT;
        Home.HomeData.get(TestHost.SERVER).plots.put(player.getUUID(), plot);
        StoryData.Story s = StoryHelper.story(player);
        // The origin is passed as a literal component serialised to JSON by StoryHelper.json.
        String from = StoryHelper.json(Component.literal("Harbour"));
        War.broken(player, from);
        long at = s.realAt;
        assertTrue(at > 0);
        assertTrue(Story.keys(player).contains("chat.shincolle:war.coming"));
        War.broken(player, from);
        // The second strike leaves the scheduled time as it was, so only one attack stays pending.
        assertEquals(at, s.realAt);
        assertTrue(Story.keys(player).contains("chat.shincolle:war.lastchance"));
        assertFalse(War.atWar(player));
        War.broken(player, from);
        assertTrue(War.atWar(player));
        assertTrue(Story.keys(player).contains("chat.shincolle:war.total"));
        // Strikes and the scheduled attack are reset by hand, and the plot is removed, so this
        // player's story state doesn't keep the total war.
        s.strikes = 0;
        s.realAt = 0;
        Home.HomeData.get(TestHost.SERVER).plots.remove(player.getUUID());
    }

    @Test
    void rescuerWhoseStayEndsWhileThePlayerIsInAnotherWorldLeavesOnceThePlayerIsBack() {
        ServerPlayer player = Story.player("Rescued", 7890, false);
        FactionHelper.join(player, 1);
        StoryHelper.story(player).treatyOffered = true;
        Home.Plot plot = new Home.Plot();
        plot.x = 7890; plot.y = 64; plot.z = 0; plot.faction = 1; plot.stage = Home.BUILT;
        Home.HomeData.get(TestHost.SERVER).plots.put(player.getUUID(), plot);
        Entity rescuer = BuiltInRegistries.ENTITY_TYPE.getValue(LegacyRL.of("shincolle", "entitysoldier")).create(TestHost.level());
        rescuer.setPos(7892, 64, 5);
        TestHost.level().addFreshEntity(rescuer);
        // The plot refers to the rescuer by its UUID string, which the assertion below expects to
        // become null.
        plot.rescuer = rescuer.getUUID().toString();
        // An end of 1 is already past, so the stay is over while the player is away.
        plot.rescuerLeaves = 1;
        player.teleportTo(TestHost.SERVER.getLevel(Prologue.DIM), 0, 64, 0, 0, 0);
        // These 40 ticks run while the player is in Prologue.DIM; removal is asserted only after
        // the player is back and 40 more ticks have run.
        TestHost.tick(40);
        player.teleportTo(TestHost.level(), 7890, 64, 0, 0, 0);
        TestHost.tick(40);
        assertTrue(rescuer.isRemoved());
        assertNull(plot.rescuer);
        Home.HomeData.get(TestHost.SERVER).plots.remove(player.getUUID());
    }
}
