package com.brirera.shincolle.lclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.gui.BondScreen;
import com.brirera.shincolle.client.gui.NpcDialogScreen;
import com.brirera.shincolle.client.gui.TalkScreen;
import com.brirera.shincolle.client.gui.TransporterScreen;
import com.brirera.shincolle.entity.npc.EntityFactionVillager;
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

/** The NPC dialog, talk, bond and transporter screens (the client half of STORY-10, 42, 25, 09) open from their server packets; their buttons answer. */
class Lc230ScreensTest {
    @Test
    void npcDialogOpensAndItsByeButtonFreesTheNpc() {
        Minecraft mc = Lc2.mc();
        ServerPlayer local = Lc2.local();
        EntityFactionVillager villager = EntityFactionVillager.create(TestHost.level(), local.blockPosition(), 1, VillagerProfession.FARMER, 1);
        villager.setPos(local.getX() + 1, local.getY(), local.getZ());
        TestHost.level().addFreshEntity(villager);
        NpcDialog.open(local, villager);
        assertInstanceOf(NpcDialogScreen.class, mc.screen);
        assertTrue(villager.entityTags().contains(NpcDialog.TALK_TAG));
        Lc2.click(mc.screen, Component.translatable("gui.shincolle:npc.bye"));
        assertFalse(villager.entityTags().contains(NpcDialog.TALK_TAG), "the close reached the server");
        villager.discard();
    }

    @Test
    void talkOpensAndAChoiceReachesTheServer() {
        Minecraft mc = Lc2.mc();
        String[] chosen = new String[1];
        Talk.open(Lc2.local(), null, Component.literal("Ooyodo"), List.of(Component.literal("Ready?")),
                List.of(Talk.choice("go", "gui.shincolle:talk.go")), (p, id) -> chosen[0] = id);
        TalkScreen talk = assertInstanceOf(TalkScreen.class, mc.screen);
        talk.skipAll();
        Lc2.click(talk, Component.translatable("gui.shincolle:talk.go"));
        assertEquals("go", chosen[0]);
    }

    @Test
    void bondBookOpensOnlyOverNoOtherScreen() {
        Minecraft mc = Lc2.mc();
        Bond.send(Lc2.local(), true);
        assertInstanceOf(BondScreen.class, mc.screen);
        ConfirmScreen busy = new ConfirmScreen(b -> {}, Component.empty(), Component.empty());
        mc.setScreen(busy);
        Bond.send(Lc2.local(), true);
        assertSame(busy, mc.screen);
    }

    @Test
    void transporterScreenOpensAndIsUpdatedInPlace() {
        Minecraft mc = Lc2.mc();
        TransporterHelper.open(Lc2.local(), new BlockPos(9400, 64, 0));
        TransporterScreen screen = assertInstanceOf(TransporterScreen.class, mc.screen);
        TransporterHelper.open(Lc2.local(), new BlockPos(9400, 64, 0));
        assertSame(screen, mc.screen);
    }
}
