/*
 * Opens four screens the way the server does, through packets to the client's player, then checks
 * the screen on the client and, where there are buttons, what they send back. The screens are the
 * NPC dialog, talk, bond and transporter screens. LegacyClientSteps.click presses a button found
 * by its label. The server-side effect is asserted straight after, so traffic in both directions
 * finishes within these calls. The bond and transporter tests also check when an open screen is
 * kept rather than replaced.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.Frames;
import com.brirera.shincolle.client.gui.BondScreen;
import com.brirera.shincolle.client.gui.NpcDialogScreen;
import com.brirera.shincolle.client.gui.TalkScreen;
import com.brirera.shincolle.client.gui.TransporterScreen;
import com.brirera.shincolle.entity.npc.EntityFactionVillager;
import com.brirera.shincolle.net.Net;
import com.brirera.shincolle.npc.NpcDialog;
import com.brirera.shincolle.story.Bond;
import com.brirera.shincolle.story.Talk;
import com.brirera.shincolle.utility.TransporterHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import org.junit.jupiter.api.Test;

/** The NPC dialog, talk, bond and transporter screens open from their server packets; their buttons answer. */
class ScreensTest {
    @Test
    void npcDialogOpensAndItsByeButtonFreesTheNpc() {
        Minecraft mc = Frames.mc();
        ServerPlayer local = Net.local();
        EntityFactionVillager villager = EntityFactionVillager.create(TestHost.level(), local.blockPosition(), 1, VillagerProfession.FARMER, 1);
        // The villager stands one block east of the player.
        villager.setPos(local.getX() + 1, local.getY(), local.getZ());
        TestHost.level().addFreshEntity(villager);
        NpcDialog.open(local, villager);
        assertInstanceOf(NpcDialogScreen.class, mc.screen);
        // Opening the dialog tags the villager as talking, and the bye button must clear that tag
        // on the server side.
        assertTrue(villager.entityTags().contains(NpcDialog.TALK_TAG));
        LegacyClientSteps.click(mc.screen, Component.translatable("gui.shincolle:npc.bye"));
        assertFalse(villager.entityTags().contains(NpcDialog.TALK_TAG), "the close reached the server");
        villager.discard();
    }

    @Test
    void talkOpensAndAChoiceReachesTheServer() {
        Minecraft mc = Frames.mc();
        String[] chosen = new String[1];
        // The handler stores the id of the choice that reaches the server, so chosen[0] must be
        // "go" after the click.
        Talk.open(Net.local(), null, Component.literal("Ooyodo"), List.of(Component.literal("Ready?")),
                List.of(Talk.choice("go", "gui.shincolle:talk.go")), (p, id) -> chosen[0] = id);
        TalkScreen talk = assertInstanceOf(TalkScreen.class, mc.screen);
        talk.skipAll();
        LegacyClientSteps.click(talk, Component.translatable("gui.shincolle:talk.go"));
        assertEquals("go", chosen[0]);
    }

    @Test
    void bondBookOpensOnlyOverNoOtherScreen() {
        Minecraft mc = Frames.mc();
        Bond.send(Net.local(), true);
        assertInstanceOf(BondScreen.class, mc.screen);
        // While another screen is open the bond book must not open, so a second send leaves the
        // confirm screen in place.
        ConfirmScreen busy = new ConfirmScreen(b -> {}, Component.empty(), Component.empty());
        mc.setScreen(busy);
        Bond.send(Net.local(), true);
        assertSame(busy, mc.screen);
    }

    @Test
    void transporterScreenOpensAndIsUpdatedInPlace() {
        Minecraft mc = Frames.mc();
        TransporterHelper.open(Net.local(), new BlockPos(9400, 64, 0));
        TransporterScreen screen = assertInstanceOf(TransporterScreen.class, mc.screen);
        // A second open for the same block must update the transporter screen already shown, not
        // replace it with a new one.
        TransporterHelper.open(Net.local(), new BlockPos(9400, 64, 0));
        assertSame(screen, mc.screen);
    }
}
