/*
 * Runs one full ride on a battleship hime, from boarding to dismount, and checks the client side
 * at each step. The server player boards through the rigging, RidingSkills.sync sends the riding
 * state, and RidingSkillInput.state() shows what the client holds. Frame events switch the camera
 * to the ship and back, a GUI event draws the skill HUD into a recording GuiGraphics, and key
 * presses open the ship's equipment or turn the ship view off. The steps must run in this order,
 * because each one depends on the ride, state and screen left by the step before.
 */
package com.brirera.shincolle.client;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.BattleshipHimeEntity;
import com.brirera.shincolle.entity.combat.RidingSkills;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.network.RidingStateMessage;
import com.brirera.shincolle.network.ShinColleNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** Riding a hime: the ship's view, the pick-block toggle, the skill HUD and keys. x 5500-5599. */
class RideTest {
    @Test
    void theRiderSeesFromTheShipWithItsSkillHudAndKeys() {
        Minecraft mc = Frames.mc();
        ServerPlayer admiral = Frames.admiral(5501, 0);
        BattleshipHimeEntity hime = Frames.spawn(ModEntities.BATTLESHIP_HIME.get(), 5500, 0);
        hime.setOwnerUUID(admiral.getUUID());
        // Waits for the 128-tick boundary, as in RenderTest, so the hime is seated before the
        // admiral boards its rigging.
        TestHost.tick(128 - hime.tickCount % 128);
        hime.setOrderedToWait(true);
        Frames.admiral(5501, 0);
        hime.interactRigging(admiral, InteractionHand.MAIN_HAND);
        assertSame(hime, mc.player.getVehicle(), "the client's player boards with its server player");
        RidingSkills.sync(hime, admiral);
        assertNotNull(RidingSkillInput.state(), "riding state received");
        // The message names the hime's id plus one, a different entity, and the client must drop
        // its state rather than keep it for this ride; the sync after it restores the state for
        // the steps below.
        ShinColleNetwork.sendTo(admiral, new RidingStateMessage(hime.getId() + 1, 15, 16, false, new int[4], new int[4], 0, 0));
        assertNull(RidingSkillInput.state(), "a state for another ship is not this ride's");
        RidingSkills.sync(hime, admiral);

        // The camera is the hime only between a frame's Pre and Post events; once Post runs, the
        // view is the player's again.
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
        assertSame(hime, mc.getCameraEntity());
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(DeltaTracker.ONE));
        assertSame(mc.player, mc.getCameraEntity());

        List<ResourceLocation> blits = new ArrayList<>();
        // Records the texture of each seven-argument blit instead of drawing it, so the HUD's draw
        // calls can be counted.
        GuiGraphics graphics = new GuiGraphics(mc, MultiBufferSource.immediate()) {
            @Override
            public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) { blits.add(texture); }
        };
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.ONE));
        assertEquals(4, blits.size(), "two skill icons and the crosshair's two lines");

        // Pressing and releasing the key, then one tick, lets the client handle the key and the
        // server open the menu; both the server container and the client screen are closed
        // afterwards.
        mc.options.keyInventory.setDown(true);
        mc.options.keyInventory.setDown(false);
        TestHost.tick(1);
        assertInstanceOf(ShipEquipmentMenu.class, admiral.containerMenu, "the inventory key opened the ship");
        admiral.closeContainer();
        mc.setScreen(null);

        mc.options.keyPickItem.setDown(true);
        mc.options.keyPickItem.setDown(false);
        TestHost.tick(1);
        // After pick-block turns the ship view off, a new Pre frame event leaves the camera on the
        // player.
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
        assertSame(mc.player, mc.getCameraEntity(), "player view after pick-block");

        admiral.stopRiding();
        assertNull(mc.player.getVehicle());
        // The client's riding state is checked only after a tick that follows the dismount.
        TestHost.tick(1);
        assertNull(RidingSkillInput.state());
        hime.discard();
    }
}
