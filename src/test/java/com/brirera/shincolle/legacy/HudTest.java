/*
 * Builds NBT tags by hand and sends them to the local player on the HUD and waypoint channels, the
 * same way a server would. It then reads back what one HUD frame draws through the recording
 * helper. Notices and radar sweeps go through their own server calls instead. The machine-card and
 * radar cases spawn gravity-free zombies near x 9300 as their subject entities and discard them
 * afterwards.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.Frames;
import com.brirera.shincolle.client.MachineClient;
import com.brirera.shincolle.client.NoticeClient;
import com.brirera.shincolle.compat.LegacyEffects;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.compat.net.ServerPlayNetworking;
import com.brirera.shincolle.net.Net;
import com.brirera.shincolle.story.Hangar;
import com.brirera.shincolle.story.Notice;
import com.brirera.shincolle.story.Radar;
import com.brirera.shincolle.story.StoryHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** Machine cards, notice, radar and waypoint pin: server packets fill the legacy HUD. x 9300. */
class HudTest {
    private static void send(Identifier channel, CompoundTag tag) {
        // The tag is written as NBT into a fresh buffer and sent to the local player, so the
        // client handler decodes it just as it would a real server packet.
        FriendlyByteBuf buf = PacketByteBufs.create();
        buf.writeNbt(tag);
        ServerPlayNetworking.send(Net.local(), channel, buf);
    }

    private static Zombie zombie(double x) {
        // Created in the server test level at y 64 with gravity off, so it stays at the given x
        // while the HUD is checked.
        Zombie zombie = EntityType.ZOMBIE.create(TestHost.level());
        zombie.setPos(x, 64, 0);
        zombie.setNoGravity(true);
        TestHost.level().addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void machineCardsShowTheSentMachinesAndAnEmptyListClearsThem() {
        Frames.mc();
        Zombie machine = zombie(9300);
        CompoundTag one = new CompoundTag();
        // A card entry holds the entity's network id, a number and a mode; mode 1 with number 2
        // must show as the follow-mode label carrying 2.
        one.putInt("Id", machine.getId());
        one.putInt("No", 2);
        one.putInt("Mode", 1);
        ListTag near = new ListTag();
        near.add(one);
        CompoundTag tag = new CompoundTag();
        tag.put("Near", near);
        send(Hangar.HUD, tag);
        assertEquals(1, MachineClient.shown());
        assertTrue(LegacyClientSteps.hud().contains(Component.translatable("gui.shincolle:remote.mode.follow", 2).getString()), "a card in follow mode");
        // A tag with no Near list at all must clear every card, bringing the shown count from 1 to
        // 0.
        send(Hangar.HUD, new CompoundTag());
        assertEquals(0, MachineClient.shown());
        machine.discard();
    }

    @Test
    void noticePopsUpUnlessTheHudIsHidden() {
        Minecraft mc = Frames.mc();
        Notice.send(Net.local(), Component.literal("Fleet lost"), Component.literal("Regroup at the harbour"), null, 0xFF0000);
        assertTrue(NoticeClient.showing());
        assertTrue(LegacyClientSteps.hud().containsAll(List.of("Fleet lost", "Regroup at the harbour")));
        // With the GUI hidden the notice is still active but must not be drawn; the option is
        // reset afterwards for later tests.
        mc.options.hideGui = true;
        assertFalse(LegacyClientSteps.hud().contains("Fleet lost"));
        mc.options.hideGui = false;
    }

    @Test
    void radarSweepShowsThePlaqueAndLightsTheFoes() {
        Frames.mc();
        Zombie foe = zombie(9310);
        // A sweep must do two things: put glowing on each listed foe on the server, and make the
        // client draw the radar plaque.
        Radar.sweep(Net.local(), List.of(foe));
        assertTrue(foe.hasEffect(net.minecraft.world.effect.MobEffects.GLOWING));
        // The recorder keeps only texture paths without their namespace, which is why the path
        // alone is compared.
        assertTrue(LegacyClientSteps.hud().contains("textures/gui/radar.png"));
        foe.discard();
    }

    @Test
    void waypointTitleShowsInItsDimensionOnly() {
        Minecraft mc = Frames.mc();
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Active", true);
        tag.putInt("X", 9320);
        // The nether differs from the client's current dimension, so the first send must not draw
        // the label.
        tag.putString("Dim", "minecraft:the_nether");
        // The label travels as a JSON text component inside the tag, not as plain text.
        tag.putString("Label", LegacyEffects.toJson(Component.literal("Scout the reef")));
        send(StoryHelper.WAYPOINT, tag);
        assertFalse(LegacyClientSteps.hud().contains("Scout the reef"));
        // The client's own dimension id is sent next, so the same pin must now show its label.
        tag.putString("Dim", mc.level.dimension().location().toString());
        send(StoryHelper.WAYPOINT, tag);
        assertTrue(LegacyClientSteps.hud().contains("Scout the reef"));
        // The pin is switched off at the end so it does not appear in later HUD frames.
        tag.putBoolean("Active", false);
        send(StoryHelper.WAYPOINT, tag);
    }
}
