/*
 * Starts a rebellion for a faction-1 member from a hand-built mission at 7840, 600. It checks that
 * rebelUntil is set and that SiteState gains one rebel site of kind "camp". It then calms the
 * rebellion and checks that the count returns, rebelUntil is 0, and the peace key was sent. Counts
 * are compared with the size taken before, so rebels already present don't affect the result.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A rebellion marks its site and pins a mission; settling it unmarks the site, one rebellion at a time. */
class UnrestTest {
    @Test
    void rebellionMarksTheSiteUntilSettled() {
        ServerPlayer player = Story.player("Governor", 7840, false);
        FactionHelper.join(player, 1);
        SiteState st = SiteState.get(TestHost.SERVER);
        int rebels = st.rebels().size();
        StoryData.Mission m = new StoryData.Mission();
        // The mission's x and z are the coordinates that rebelKind is queried with below.
        m.faction = 1; m.x = 7840; m.y = 64; m.z = 600;
        Unrest.start(player, m, "camp");
        StoryData.Story s = StoryHelper.story(player);
        assertTrue(s.rebelUntil > 0);
        assertEquals(rebels + 1, st.rebels().size());
        assertEquals("camp", st.rebelKind(7840, 600));
        Unrest.calm(player, true);
        assertEquals(0, s.rebelUntil);
        assertEquals(rebels, st.rebels().size());
        assertTrue(Story.keys(player).contains("chat.shincolle:rebel.peace"));
    }
}
