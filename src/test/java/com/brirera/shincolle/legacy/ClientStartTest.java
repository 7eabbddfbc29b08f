/*
 * Checks what the client entry point sets up: the Y and 9 key bindings in the game options, a
 * global receiver for each of the four proxy channels, and the transport plane's renderer. The
 * second test covers the gui helpers, where setting the HUD flag twice keeps it set and clearing
 * it shows the HUD again. The third opens the legacy menu with a gui id and block position, and an
 * id of 1 at a small shipyard gives its screen while id 4 leaves no screen open.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.BondClient;
import com.brirera.shincolle.client.CommanderPanelClient;
import com.brirera.shincolle.client.Frames;
import com.brirera.shincolle.client.legacy.LegacyClient;
import com.brirera.shincolle.client.render.RenderTransportPlane;
import com.brirera.shincolle.client.screen.SmallShipyardScreen;
import com.brirera.shincolle.compat.LegacyContainer;
import com.brirera.shincolle.entity.other.EntityTransportPlane;
import com.brirera.shincolle.handler.GuiHandler;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.proxy.CommonProxy;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The client entry point wires keys, channels, renderers and the legacy menu; gui helpers, legacy GUI ids. x 9100. */
class ClientStartTest {
    @Test
    void clientStartRegistersKeysChannelsAndRenderers() {
        Minecraft mc = Frames.mc();
        assertEquals(GLFW.GLFW_KEY_Y, BondClient.KEY.getKey());
        assertEquals(GLFW.GLFW_KEY_9, CommanderPanelClient.KEY.getKey());
        // Both keys have to be in the option key list as well, not just bound, or they would not
        // be usable in game.
        assertTrue(List.of(mc.options.keyMappings).containsAll(List.of(BondClient.KEY, CommanderPanelClient.KEY)));
        for (var channel : List.of(CommonProxy.channelE, CommonProxy.channelP, CommonProxy.channelG, CommonProxy.channelI))
            assertTrue(ClientPlayNetworking.getGlobalReceivers().contains(channel.getChannel()));
        // The plane's type is found from its class through ModEntity, and an instance is needed
        // because the renderer is looked up per entity.
        EntityTransportPlane plane = ModEntity.type(EntityTransportPlane.class).create(TestHost.level());
        assertInstanceOf(RenderTransportPlane.class, mc.getEntityRenderDispatcher().getRenderer(plane));
    }

    @Test
    void guiHelpersReachTheScreenAndSetTheHudFlagOnlyOnAChange() {
        Minecraft mc = Frames.mc();
        mc.gui.setScreen(new ConfirmScreen(b -> {}, Component.empty(), Component.empty()));
        // A screen set through the gui helper is the same object the client holds as its current
        // screen.
        assertSame(mc.screen, mc.gui.screen());
        LegacyClient.setHudHidden(true);
        // Setting the flag a second time to the same value keeps hideGui true.
        LegacyClient.setHudHidden(true);
        assertTrue(mc.options.hideGui);
        LegacyClient.setHudHidden(false);
        assertFalse(mc.gui.hud.isHidden());
    }

    @Test
    void legacyGuiIdOpensTheMachineScreenAndAnUnknownIdClosesItself() {
        Minecraft mc = Frames.mc();
        BlockPos pos = new BlockPos(9100, 64, 0);
        TestHost.level().setBlockAndUpdate(pos, ModBlocks.SMALL_SHIPYARD.get().defaultBlockState());
        LegacyContainer menu = GuiHandler.LEGACY_MENU.create(3, mc.player.getInventory());
        // Gui id 1 with the shipyard's coordinates opens the small shipyard screen for the block
        // placed there.
        menu.setGuiData(1, pos.getX(), pos.getY(), pos.getZ());
        assertTrue(MenuScreens.open(menu, mc, Component.empty()));
        assertInstanceOf(SmallShipyardScreen.class, mc.screen);
        LegacyContainer unknown = GuiHandler.LEGACY_MENU.create(4, mc.player.getInventory());
        // Id 4 is not recognised, so opening it ends with no screen at all.
        unknown.setGuiData(4, 0, 0, 0);
        MenuScreens.open(unknown, mc, Component.empty());
        assertNull(mc.screen);
    }
}
