/*
 * Checks the payloads of ShinColleNetwork over the in-memory connection between the test server
 * and client. It covers the set of registered ids, and checks that server-to-client messages
 * change client state or add particles. It also checks that client-to-server messages take effect
 * only when their checks pass. Every assertion comes right after its send, so handling finishes
 * inside the send call. Tests restore what they change, such as the marriage count, selected
 * fleet, held item and player position, and discard their entities.
 */
package com.brirera.shincolle.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.client.ClientFleet;
import com.brirera.shincolle.client.ClientTargetList;
import com.brirera.shincolle.network.CruiserSkillEffectMessage;
import com.brirera.shincolle.network.LightGunEffectMessage;
import com.brirera.shincolle.network.SwordSweepMessage;
import com.brirera.shincolle.particle.CruiserSkillVisuals;
import com.brirera.shincolle.particle.LightGunBurst;
import com.brirera.shincolle.particle.ShipLaser;
import com.brirera.shincolle.entity.command.ShipTargetLists;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.network.MarkerMessage;
import com.brirera.shincolle.network.PointerKeyMessage;
import com.brirera.shincolle.network.RingStateMessage;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.network.ShipBehaviorSettingMessage;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.network.ShipLaserMessage;
import com.brirera.shincolle.network.TargetListEditMessage;
import com.brirera.shincolle.network.TargetListMessage;
import com.brirera.shincolle.player.AdmiralCapabilities;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The 22 payloads registered at the start, sent through the in-memory connection and handled on the other side. */
class PayloadTest {
    @Test
    void twentyTwoPayloadsAreRegisteredAndAnUnregisteredMessageIsRefused() {
        ServerPlayer local = Net.local();
        var ids = ShinColleNetwork.payloadIds();
        // There must be exactly 22 ids, each in the shincolle namespace and known to
        // NetworkRegistry.
        assertEquals(22, ids.size());
        for (ResourceLocation id : ids) assertTrue(id.getNamespace().equals("shincolle") && NetworkRegistry.isRegistered(id), id.toString());
        assertTrue(ids.contains(ResourceLocation.fromNamespaceAndPath("shincolle", "light_gun_effect")));
        // A plain String is not a registered payload and is refused with IllegalArgumentException;
        // a laser message with NaN as its last argument is refused when it is built.
        assertThrows(IllegalArgumentException.class, () -> ShinColleNetwork.sendTo(local, "not a message"));
        assertThrows(IllegalArgumentException.class, () -> new ShipLaserMessage(ShipLaser.Kind.values()[0], 1, UUID.randomUUID(), 2, UUID.randomUUID(), Double.NaN));
    }

    @Test
    void serverPayloadsReachTheClientHandlers() {
        ServerPlayer local = Net.local();
        var clientData = AdmiralCapabilities.get(Minecraft.getInstance().player).orElseThrow();
        int marriages = clientData.marriageCount();
        // marriages + 3 must show up on the client, and the second send puts the original count
        // back.
        ShinColleNetwork.sendTo(local, new RingStateMessage(marriages + 3, true, false));
        assertEquals(marriages + 3, clientData.marriageCount());
        ShinColleNetwork.sendTo(local, new RingStateMessage(marriages, true, false));
        ShinColleNetwork.sendTo(local, new TargetListMessage(List.of("minecraft:zombie")));
        assertEquals(List.of("minecraft:zombie"), ClientTargetList.types());
        int particles = Integer.parseInt(Minecraft.getInstance().particleEngine.countParticles());
        // The move marker sent near the player must add at least one particle on the client.
        ShinColleNetwork.sendNear(local.serverLevel(), local.getX(), local.getY(), local.getZ(), 16, MarkerMessage.atBlock(local.blockPosition(), MarkerMessage.MOVE));
        assertTrue(Integer.parseInt(Minecraft.getInstance().particleEngine.countParticles()) > particles);
    }

    @Test
    void combatEffectPayloadsDrawOnTheClient() {
        ServerPlayer local = Net.local();
        var ship = com.brirera.shincolle.init.ModEntities.TENRYUU.get().create(local.level());
        // The ship at x 4460 and the target at 4466 are six blocks apart on x.
        ship.setPos(4460, 64, 2);
        local.level().addFreshEntity(ship);
        var target = Net.ship(null, 4466);
        var engine = Minecraft.getInstance().particleEngine;
        Vec3 at = ship.position();
        // The particle count is read again before each message, so each effect must add particles
        // on its own.
        for (Object effect : List.of(
                new ShipLaserMessage(ShipLaser.Kind.TWIN_RED, ship.getId(), ship.getUUID(), target.getId(), target.getUUID(), 1.5),
                new SwordSweepMessage(ship.getId(), ship.getUUID(), true, true),
                new CruiserSkillEffectMessage(CruiserSkillVisuals.Effect.CHARGE, ship.getId(), ship.getUUID(), at, new Vec3(1, 0, 0)),
                new LightGunEffectMessage(LightGunBurst.Effect.IMPACT, at, new Vec3(1, 0, 0)))) {
            int before = Integer.parseInt(engine.countParticles());
            ShinColleNetwork.sendTo(local, effect);
            assertTrue(Integer.parseInt(engine.countParticles()) > before, effect.toString());
        }
        ship.discard();
        target.discard();
    }

    @Test
    void clientPayloadsAreHandledOnTheServer() {
        ServerPlayer local = Net.local();
        ShipTargetLists lists = ShipTargetLists.get(local.server);
        // toggle adds skeleton to the list, the edit message toggles it off again, and the emptied
        // list is sent back to the client.
        lists.toggle(local.getUUID(), "minecraft:skeleton");
        ShinColleNetwork.sendToServer(new TargetListEditMessage("minecraft:skeleton"));
        assertTrue(lists.list(local.getUUID()).isEmpty());
        assertEquals(List.of(), ClientTargetList.types());
        var roster = AdmiralCapabilities.get(local).orElseThrow().fleetRoster();
        int fleet = roster.selectedFleet();
        // Without the pointer staff in the main hand, the fleet choice is ignored.
        ShinColleNetwork.sendToServer(new PointerKeyMessage(PointerKeyMessage.SELECT_FLEET, (fleet + 1) % 9));
        assertEquals(fleet, roster.selectedFleet());
        local.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.POINTER_STAFF.get()));
        // Fleet 9 is refused even with the staff. (fleet + 1) % 9 keeps the next choice within 0
        // to 8, so fleet 8 gives 0.
        ShinColleNetwork.sendToServer(new PointerKeyMessage(PointerKeyMessage.SELECT_FLEET, 9));
        assertEquals(fleet, roster.selectedFleet());
        ShinColleNetwork.sendToServer(new PointerKeyMessage(PointerKeyMessage.SELECT_FLEET, (fleet + 1) % 9));
        assertEquals((fleet + 1) % 9, roster.selectedFleet());
        // The new selection is also sent back to the client.
        assertEquals((fleet + 1) % 9, ClientFleet.fleet().fleet());
        // The old fleet and an empty hand are restored for later tests.
        roster.selectFleet(fleet);
        local.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void behaviorSettingFromTheOpenShipMenuIsSavedOnTheShip() {
        ServerPlayer local = Net.local();
        var ship = Net.ship(local, 4470);
        Vec3 was = local.position();
        // The player stands at the ship's x while its menu is open and goes back to was at the
        // end.
        local.setPos(4470, 64, 0);
        ship.openCustomInventoryScreen(local);
        int menu = local.containerMenu.containerId;
        int flee = ShipBehaviorSettings.Setting.FLEE_HP.ordinal();
        ShinColleNetwork.sendToServer(new ShipBehaviorSettingMessage(menu, flee, 101));
        // A menu id one off from the open menu must be ignored, so FLEE_HP is not 40 afterwards;
        // only the send with the open menu's id sets it to 40.
        ShinColleNetwork.sendToServer(new ShipBehaviorSettingMessage(menu + 1, flee, 40));
        assertTrue(ship.behaviorSettings().value(ShipBehaviorSettings.Setting.FLEE_HP) != 40);
        ShinColleNetwork.sendToServer(new ShipBehaviorSettingMessage(menu, flee, 40));
        assertEquals(40, ship.behaviorSettings().value(ShipBehaviorSettings.Setting.FLEE_HP));
        local.closeContainer();
        local.setPos(was.x, was.y, was.z);
        ship.discard();
    }
}
