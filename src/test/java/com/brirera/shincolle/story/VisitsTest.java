/*
 * Registers a built home plot for the player, owes it a visit, and ticks Visits 600 game ticks
 * later, so a visitor spawns and its UUID string is stored on the plot. Talking to the visitor
 * gives 16 emeralds and 8 resonite crystals and raises trust for faction 0 by 2. A second talk
 * returns a visit.again line and gives no more emeralds.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.init.ModItems;

import java.util.UUID;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A due visit brings a captain to the base, whose talk hands over the gift once and raises trust. */
class VisitsTest {
    @Test
    void dueVisitorGivesOneGift() {
        ServerPlayer player = Story.player("Host", 7985, false);
        Home.Plot plot = new Home.Plot();
        plot.x = 7985; plot.y = 64; plot.z = 0; plot.faction = 0; plot.stage = Home.BUILT;
        // The plot is stored under the player's UUID in HomeData and removed again at the end.
        Home.HomeData.get(TestHost.SERVER).plots.put(player.getUUID(), plot);
        long now = TestHost.level().getGameTime();
        Visits.owe(plot, 2, now);
        // The tick is run with the time 600 ticks after the debt was recorded, and the test
        // expects a visitor to be spawned by then.
        Visits.tick(player, plot, now + 600);
        assertNotNull(plot.visitor);
        // plot.visitor holds a UUID string, which is parsed to find the live entity.
        Entity v = TestHost.level().getEntity(UUID.fromString(plot.visitor));
        assertNotNull(v);
        // The player is not the visitor, so talk returns null and nothing is handed over.
        assertNull(Visits.talk(player, player));
        // Trust is indexed by faction, and the plot's faction is 0.
        int trust = StoryHelper.story(player).trust[0];
        Visits.talk(player, v);
        assertEquals(16, player.getInventory().countItem(Items.EMERALD));
        assertEquals(8, player.getInventory().countItem(ModItems.ResoniteCrystal));
        assertEquals(trust + 2, StoryHelper.story(player).trust[0]);
        assertTrue(((TranslatableContents) Visits.talk(player, v).getContents()).getKey().startsWith("dialog.shincolle:visit.again"));
        // The emerald count is unchanged after the repeat talk, so the gift went out only once.
        assertEquals(16, player.getInventory().countItem(Items.EMERALD));
        v.discard();
        Home.HomeData.get(TestHost.SERVER).plots.remove(player.getUUID());
    }
}
