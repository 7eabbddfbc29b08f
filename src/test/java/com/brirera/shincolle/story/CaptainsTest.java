/*
 * Tests faction captains. captain() creates an Inazuma at (x, 64, 0) and makes it a captain of the
 * faction with that spot as post, and each test talks to, moves or attacks one. Talk works only
 * with a same-faction captain, whose accepted test is kept in the mission's extra tag and, once
 * completed, in her record; a moved captain must return near her post; a fallen foe captain gives
 * her killer 40 merit and drops emeralds.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.npc.CaptainHelper;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Only a captain of the player's own faction talks; her test, once accepted and done, counts on her record. */
class CaptainsTest {
    private static PlayableShipEntity captain(int faction, int x) {
        PlayableShipEntity cap = ModEntities.INAZUMA.get().create(TestHost.level());
        cap.setPos(x, 64, 0);
        // makeCaptain runs before addFreshEntity, so the entity is already a captain when it joins
        // the level.
        CaptainHelper.makeCaptain(cap, faction, new BlockPos(x, 64, 0), 10);
        TestHost.level().addFreshEntity(cap);
        return cap;
    }

    @Test
    void ownCaptainsTestCountsOnHerRecord() {
        ServerPlayer player = Story.player("Ensign", 7730, false);
        StoryData.Story s = StoryHelper.story(player);
        s.proDone = true;
        FactionHelper.join(player, 1);
        assertTrue(Story.await(() -> s.mission.active()));
        // The guide order from joining is cancelled first, so the captain's test becomes the
        // active mission.
        StoryHelper.cancel(player, false);
        PlayableShipEntity foe = captain(0, 7733), own = captain(1, 7735);
        assertFalse(Captains.talk(player, foe));
        assertTrue(Captains.talk(player, own));
        assertTrue(Story.await(() -> Talk.busy(player)));
        Story.send(player, Talk.CHOICE, "accept");
        assertEquals(own.getShipClass(), s.mission.extra.getIntOr("CaptainTest", -1));
        StoryHelper.completeOnly(player);
        assertEquals(1, Captains.recordOf(player, own.getShipClass())[0]);
        StoryHelper.cancel(player, false);
        foe.discard();
        own.discard();
    }

    /** A captain carried off her post is back at it within 200 ticks. */
    @Test
    void captainKeepsHerPost() {
        PlayableShipEntity cap = captain(0, 7790);
        cap.setNoGravity(true);
        // Gravity off and moved 35 blocks east; after 200 ticks she must be within 6 blocks of
        // (7790.5, 0.5), measured at her own height.
        cap.teleportTo(7825, 64, 0);
        TestHost.tick(200);
        assertTrue(cap.distanceToSqr(7790.5, cap.getY(), 0.5) < 6 * 6, cap.position().toString());
        cap.discard();
    }

    /** A foe captain's fall rewards the player who sank her with merit and her loot. */
    @Test
    void defeatedCaptainRewardsHerKiller() {
        ServerPlayer player = Story.player("Raider", 7760, false);
        FactionHelper.join(player, 1);
        int merit = FactionHelper.data(player).merit;
        PlayableShipEntity foe = captain(0, 7763);
        // A hit may be dodged (a random roll): hit until she falls.
        for (int i = 0; i < 50 && !foe.isDeadOrDying(); i++) foe.hurt(player.damageSources().playerAttack(player), 100000);
        assertEquals(merit + 40, FactionHelper.data(player).merit);
        assertFalse(TestHost.level().getEntitiesOfClass(ItemEntity.class, new AABB(7760, 60, -4, 7766, 70, 4),
                i -> i.getItem().is(Items.EMERALD)).isEmpty());
    }
}
