/*
 * Drives the commander panel through Story.panelAction and reads its snapshots from captured
 * packets. The first test joins a faction, waits for the guide, talks to her, deserts and tries to
 * rejoin. The second checks that an abyssal member takes no damage from her own ship, and that a
 * pillager will not target her but will target a player with no faction.
 */
package com.brirera.shincolle.story;

import static com.brirera.shincolle.story.Story.panelAction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.network.CommanderPanelPackets;
import com.brirera.shincolle.utility.FactionHelper;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Pillager;
import org.junit.jupiter.api.Test;

/** The commander panel's snapshot and buttons; joining, deserting, and the guide. */
class FactionPanelTest {
    @Test
    void joiningThroughThePanelStartsTheGuideAndDesertingBarsRejoining() {
        ServerPlayer player = Story.player("Recruit", 7500, false);
        StoryHelper.story(player).proDone = true;
        List<CustomPacketPayload> sent = Story.capture(player);
        // The join with 2 leaves the snapshot's Faction at -1, the same value the player has after
        // deserting. Only the join with 1 that follows takes effect.
        panelAction(player, CommanderPanelPackets.ACT_JOIN, 2);
        assertEquals(-1, Story.panel(sent).getInt("Faction"));
        panelAction(player, CommanderPanelPackets.ACT_JOIN, 1);
        assertEquals(1, Story.panel(sent).getInt("Faction"));
        assertEquals(1, FactionHelper.faction(player));
        StoryData.Story s = StoryHelper.story(player);
        // The test passes if either the guided flag is set or an order is active. On failure the
        // message lists the chat keys the player received.
        assertTrue(Story.await(() -> s.guided || s.mission.active()), Story.keys(player).toString());
        // a click on the guide makes her talk (clicks count 20 ticks apart)
        Entity guide = player.level().getEntities((Entity) null, player.getBoundingBox().inflate(16), e -> e.entityTags().contains(StoryHelper.GUIDE_TAG)).get(0);
        TestHost.tick(20);
        // Clearing the messages after the wait means the key checked next can only come from this
        // click.
        player.messages.clear();
        guide.interact(player, InteractionHand.MAIN_HAND);
        assertTrue(Story.keys(player).contains("chat.shincolle:guide.say"), Story.keys(player).toString());
        panelAction(player, CommanderPanelPackets.ACT_DESERT, 0);
        assertEquals(-1, FactionHelper.faction(player));
        // After deserting, the snapshot carries a RejoinMin above zero. While that wait lasts, a
        // join is refused with the rejoinwait key and the faction stays -1.
        assertTrue(Story.panel(sent).getLong("RejoinMin") > 0);
        panelAction(player, CommanderPanelPackets.ACT_JOIN, 0);
        assertTrue(Story.keys(player).contains("chat.shincolle:faction.rejoinwait"));
        assertEquals(-1, FactionHelper.faction(player));
    }

    @Test
    void aMemberTakesNoHarmFromHerOwnShipAndRaidersSpareHer() {
        ServerPlayer member = Story.player("Member", 7540, false);
        ServerPlayer stranger = Story.player("Stranger", 7542, false);
        FactionHelper.join(member, FactionHelper.ABYSSAL);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(member.level());
        ship.setOwnerUUID(member.getUUID());
        // The ship is never added to the level; it only serves as the attacker in the damage
        // source. Her health must stay at its maximum.
        member.hurt(member.damageSources().mobAttack(ship), 4);
        assertEquals(member.getMaxHealth(), member.getHealth());
        Pillager raider = EntityType.PILLAGER.create(member.level());
        raider.setPos(7544, 64, 0);
        // forCombat decides whether the raider may target a player. It must return false for the
        // abyssal member and true for the stranger, who joined no faction.
        assertFalse(TargetingConditions.forCombat().test(raider, member));
        assertTrue(TargetingConditions.forCombat().test(raider, stranger));
    }
}
