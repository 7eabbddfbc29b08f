/*
 * The first test joins faction 1 through the panel, waits for the guide order, reaches it with
 * goto and turns it in by interacting with a faction villager. It then reads her dialog packet,
 * accepts a quest and checks that a rival faction's player is sent no dialog. The second test
 * cancels the guide order that joining gives and spawns a camp leader with a kanmusu faction look.
 * It checks that the leader's dialog is of the leader kind and that its order action starts a new
 * mission.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.compat.LegacyRL;
import com.brirera.shincolle.entity.npc.EntityFactionVillager;
import com.brirera.shincolle.entity.soldier.EntityCampLeader;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.network.CommanderPanelPackets;
import com.brirera.shincolle.npc.NpcDialog;
import com.brirera.shincolle.npc.QuestHelper;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The guide order taken on joining, reached, turned in at a faction villager's dialog; a quest accepted from it; a rival faction's player gets no dialog; a camp leader's dialog gives an order. */
class MissionDialogTest {
    @Test
    void guideOrderIsReachedTurnedInAtTheDialogAndRewarded() {
        ServerPlayer op = Story.player("Traveller", 7900, true);
        StoryHelper.story(op).proDone = true;
        // Capturing before the join records every later payload, including the dialog data sent
        // when the villager is used.
        List<CustomPacketPayload> sent = Story.capture(op);
        Story.panelAction(op, CommanderPanelPackets.ACT_JOIN, 1);
        StoryData.Story s = StoryHelper.story(op);
        assertTrue(Story.await(() -> s.mission.active()), Story.keys(op).toString());
        assertEquals(StoryHelper.GUIDE, s.mission.type);
        Story.run(op, "shipcommander goto");
        // here must hold right after goto, so the command must place the player at the mission
        // point at once.
        assertTrue(StoryHelper.here(op, s.mission));
        // The villager is created at the player's block position as a farmer. Moving it one block
        // along x keeps it within reach for the interaction.
        EntityFactionVillager villager = EntityFactionVillager.create(TestHost.level(), op.blockPosition(), 1, VillagerProfession.FARMER, 1);
        villager.setPos(op.getX() + 1, op.getY(), op.getZ());
        TestHost.level().addFreshEntity(villager);
        op.interactOn(villager, InteractionHand.MAIN_HAND);
        // That single interaction must end the guide order, set guided, send the done key and give
        // at least three emeralds.
        assertFalse(s.mission.active());
        assertTrue(s.guided);
        assertTrue(Story.keys(op).contains("chat.shincolle:story.done"));
        assertTrue(op.getInventory().countItem(Items.EMERALD) >= 3);
        // The last dialog packet must name the villager by its entity id and report the player's
        // faction as 1.
        CompoundTag dialog = Story.last(sent, NpcDialog.DATA);
        assertEquals(villager.getId(), dialog.getInt("Id"));
        assertEquals(1, dialog.getInt("PlayerFaction"));
        // Accepting from the dialog must add exactly one active quest to the player's book.
        Story.send(op, NpcDialog.ACTION, villager.getId(), NpcDialog.ACT_ACCEPT, 0);
        assertEquals(1, QuestHelper.book(op).active.size());
        ServerPlayer rival = Story.player("Rival", 7905, false);
        // The rival is put in faction 0. Capturing starts before her interaction, so a null result
        // means no dialog packet went to her.
        com.brirera.shincolle.utility.FactionHelper.join(rival, 0);
        List<CustomPacketPayload> rivalSent = Story.capture(rival);
        rival.interactOn(villager, InteractionHand.MAIN_HAND);
        assertNull(Story.last(rivalSent, NpcDialog.DATA));
        villager.discard();
    }

    @Test
    void campLeaderDialogGivesAnOrderToItsOwnFaction() {
        ServerPlayer player = Story.player("Volunteer", 7920, false);
        StoryData.Story s = StoryHelper.story(player);
        s.proDone = true;
        s.guided = true;
        com.brirera.shincolle.utility.FactionHelper.join(player, 1);
        assertTrue(Story.await(() -> s.mission.active())); // the guide order joining gives
        // Cancelling leaves no active mission, so the later await can only pass through the
        // leader's order.
        StoryHelper.cancel(player, false);
        // The leader is created through the entity registry by its legacy id. setLook with
        // SoldierLook.FACTION and KANMUSU sets the look it carries.
        EntityCampLeader leader = (EntityCampLeader) BuiltInRegistries.ENTITY_TYPE.getValue(LegacyRL.of("shincolle", "entitycampleader")).create(TestHost.level());
        leader.setLook(SoldierLook.set(0L, SoldierLook.FACTION, SoldierLook.KANMUSU));
        leader.setPos(7921, 64, 0);
        TestHost.level().addFreshEntity(leader);
        List<CustomPacketPayload> sent = Story.capture(player);
        player.interactOn(leader, InteractionHand.MAIN_HAND);
        assertEquals(NpcDialog.KIND_LEADER, Story.last(sent, NpcDialog.DATA).getInt("Kind"));
        // ACT_ORDER with choice 0 asks the leader for an order, and the await then requires a new
        // active mission.
        Story.send(player, NpcDialog.ACTION, leader.getId(), NpcDialog.ACT_ORDER, 0);
        assertTrue(Story.await(() -> s.mission.active()), Story.keys(player).toString());
        leader.discard();
    }
}
