/*
 * Drives key bindings and debug input on the client and watches what the server answers. For the
 * ability key, replies are found through translation keys in the local player's message list. For
 * the commander key, the player's faction data is read on the server side. The debug arrow key is
 * checked against a static model field. The mount case checks which entity the camera follows
 * while riding a mount tied to a host near x 9200. Each case resets the state it touched.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.Frames;
import com.brirera.shincolle.client.gui.FactionChoiceScreen;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.BattleshipHimeEntity;
import com.brirera.shincolle.entity.BattleshipHimeMountEntity;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.net.Net;
import com.brirera.shincolle.proxy.ClientProxy;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The bond ability key, the debug keys and mount camera, and the commander key. x 9200. */
class KeysTest {
    private static boolean told(ServerPlayer p, String key) {
        // True only when some message the player received is a translatable component whose key is
        // exactly the given one; literal messages never match.
        return p.messages.stream().anyMatch(m -> m.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    @Test
    void abilityKeyAsksTheServerOnlyWithNoScreenOpen() {
        Minecraft mc = Frames.mc();
        ServerPlayer local = Net.local();
        // Cleared first so replies left over from earlier tests cannot satisfy the check.
        local.messages.clear();
        // Any open screen will do; a confirm screen with no-op callbacks is the simplest to build.
        mc.setScreen(new ConfirmScreen(b -> {}, Component.empty(), Component.empty()));
        // The Y key is pressed with the screen open; no reply may arrive, because the client must
        // drop it.
        LegacyClientSteps.press(GLFW.GLFW_KEY_Y);
        assertFalse(told(local, "chat.shincolle:bond.far"), "a press over a screen is dropped");
        mc.setScreen(null);
        LegacyClientSteps.press(GLFW.GLFW_KEY_Y);
        // With no bond ship present, the server's answer is the too-far message, which proves the
        // request got through.
        assertTrue(told(local, "chat.shincolle:bond.far"), "no bond ship: the server says it is too far");
    }

    @Test
    void commanderKeyOpensTheFactionChoiceWhoseButtonAsksTheServer() {
        Minecraft mc = Frames.mc();
        ServerPlayer local = Net.local();
        // The 9 key must open the faction choice screen directly on the client.
        LegacyClientSteps.press(GLFW.GLFW_KEY_9);
        FactionChoiceScreen choice = assertInstanceOf(FactionChoiceScreen.class, mc.screen);
        // a desertion wait set after the screen opened: the join the button asks for is refused
        FactionHelper.data(local).rejoinTick = TestHost.level().getGameTime() + 2400;
        local.messages.clear();
        // Clicking the faction-1 button sends the join request, which the rejoin wait then
        // refuses.
        LegacyClientSteps.click(choice, FactionHelper.factionName(1));
        // The wait is cleared before the assertions so that a failing check cannot leave the
        // player blocked for other tests.
        FactionHelper.data(local).rejoinTick = 0;
        assertTrue(told(local, "chat.shincolle:faction.rejoinwait"));
        // A faction of -1 means the player still belongs to none after the refusal.
        assertEquals(-1, FactionHelper.faction(local));
        assertSame(choice, mc.screen, "the answer still asks for a faction: the choice stays open");
    }

    @Test
    void debugArrowKeysTuneTheModelFieldsOnlyInDebugMode() {
        Minecraft mc = Frames.mc();
        float f1 = ClientProxy.field1;
        // The up arrow is held down through the window so that the per-tick debug handler sees it.
        mc.getWindow().setKeyDown(GLFW.GLFW_KEY_UP, true);
        TestHost.tick(3);
        // Three ticks with debug mode off must leave the field unchanged.
        assertEquals(f1, ClientProxy.field1);
        // Debug mode is on for exactly one tick and then off again, so the field should move by
        // one step of 0.01.
        ShipRuntimeConfig.DEBUG_MODE.set(true);
        TestHost.tick(1);
        ShipRuntimeConfig.DEBUG_MODE.set(false);
        mc.getWindow().setKeyDown(GLFW.GLFW_KEY_UP, false);
        assertEquals(f1 + 0.01F, ClientProxy.field1, 1e-6);
    }

    @Test
    void ridingAHostedMountViewsFromTheHost() {
        Minecraft mc = Frames.mc();
        // The host lives in the server level, while the mount is made in the client level, where
        // riding and the camera are resolved.
        BattleshipHimeEntity host = ModEntities.BATTLESHIP_HIME.get().create(TestHost.level());
        host.setPos(9200, 64, 0);
        TestHost.level().addFreshEntity(host);
        BattleshipHimeMountEntity mount = ModEntities.BATTLESHIP_HIME_MOUNT.get().create(mc.level);
        mount.setPos(9200, 64, 2);
        mc.level.addFreshEntity(mount);
        mount.setHost(host);
        // The player's position is saved so it can be put back after dismounting.
        var at = mc.player.position();
        // Riding is forced so that mount rules cannot refuse the player; the camera must then
        // switch to the host after a tick.
        assertTrue(mc.player.startRiding(mount, true));
        TestHost.tick(1);
        assertSame(host, mc.getCameraEntity());
        mc.player.stopRiding();
        // The position is restored after dismounting, and the camera must return to the player on
        // the next tick.
        mc.player.setPos(at);
        TestHost.tick(1);
        assertSame(mc.player, mc.getCameraEntity());
        mount.discard();
        host.discard();
    }
}
