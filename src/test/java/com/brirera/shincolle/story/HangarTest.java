/*
 * Follows one player through the hangar. A planned home lets the first arrival lay out a site with
 * an engineer. The player asks for a machine in her dialog, hands over material once per stage and
 * receives the remote. The remote then opens its screen and sends a follow order. Client actions
 * are simulated with Story.send, and the site object s is read directly for its state.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.npc.NpcDialog;
import com.brirera.shincolle.utility.FactionHelper;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The engineer lays the first hangar once, builds the chosen machine from five stages of material handed over in her dialog and gives the remote, whose screen data is sent and whose follow command the machine takes. */
class HangarTest {
    @Test
    void engineerBuildsAMachineInStagesAndTheRemoteCommandsIt() {
        ServerPlayer p = Story.player("Mechanic", 7450, false);
        FactionHelper.join(p, 1);
        Home.HomeData.get(TestHost.SERVER).plan(p.getUUID(), p.blockPosition(), "minecraft:overworld", 1);
        assertTrue(Hangar.arrive(p));
        assertFalse(Hangar.arrive(p)); // only the first hangar comes this way
        Hangar.Site s = Hangar.site(p);
        Entity engineer = TestHost.level().getEntity(s.engineer);
        p.setPos(engineer.position());
        // ACT_WANT with choice 0 picks the machine before any material is handed over.
        Story.send(p, NpcDialog.ACTION, engineer.getId(), NpcDialog.ACT_WANT, 0);
        // These stacks are the material the stages draw on; the test relies on the amounts
        // covering all stages.
        for (ItemStack st : new ItemStack[] {new ItemStack(Items.IRON_BLOCK, 28), new ItemStack(Items.REDSTONE_BLOCK, 12),
                new ItemStack(ModItems.ResoniteCrystal, 24), new ItemStack(Items.GOLD_INGOT, 32)}) p.getInventory().add(st);
        // Sends one give action per stage. After the last one, s.done() must be true and exactly
        // one remote must be in the inventory.
        for (int i = 0; i < Hangar.STAGES; i++) Story.send(p, NpcDialog.ACTION, engineer.getId(), NpcDialog.ACT_GIVE, 0);
        assertTrue(s.done(), Story.keys(p).toString());
        assertEquals(1, p.getInventory().countItem(ModItems.MachineRemote));
        // Capturing starts only now, so any REMOTE payload found afterwards comes from using the
        // remote.
        List<CustomPacketPayload> sent = Story.capture(p);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MachineRemote));
        p.getMainHandItem().use(p.level(), p, InteractionHand.MAIN_HAND);
        assertNotNull(Story.last(sent, Hangar.REMOTE));
        // The follow action names the machine by its site number s.no and must switch the site's
        // mode to FOLLOW.
        Story.send(p, Hangar.REMOTE_ACT, s.no, Hangar.ACT_FOLLOW);
        assertEquals(Hangar.FOLLOW, s.mode, Story.keys(p).toString());
    }
}
