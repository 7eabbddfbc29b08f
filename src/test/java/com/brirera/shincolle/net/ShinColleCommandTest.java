/*
 * Runs /shincolle subcommands through the server's command dispatcher, either as test players via
 * run, whose second argument is 0 for a plain player and 2 where an operator is needed, or as
 * console input. Each test checks the return value, the last translation key sent to the player,
 * and the effect on ships, the AI switch, the debug log, the ship cache or dropped eggs. A return
 * of 0 marks a refused or empty command. Each test discards the entities it spawned.
 */
package com.brirera.shincolle.net;

import static com.brirera.shincolle.net.Net.lastKey;
import static com.brirera.shincolle.net.Net.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.command.ShinColleCommand;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.ShipAiDebugLog;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.ship.ShipCache;
import com.brirera.shincolle.ship.ShipEggs;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The /shincolle subcommands typed by a player or at the console. */
class ShinColleCommandTest {
    @Test
    void infoAndAttrsReportTheNearestShipOrNone() {
        ServerPlayer player = Net.player("Info", 4000);
        // With no ship near the player, info returns 0 and sends no_ship.
        assertEquals(0, run(player, 0, "shincolle info"));
        assertEquals("command.shincolle.no_ship", lastKey(player));
        InazumaEntity ship = Net.ship(player, 4000);
        assertEquals(1, run(player, 0, "shincolle info"));
        assertEquals("command.shincolle.info.attacks", lastKey(player));
        // After the info report, which ends with the attacks line, the player's message list holds
        // 7 entries.
        assertEquals(7, player.messages.size());
        assertEquals(1, run(player, 0, "shincolle attrs 50"));
        assertEquals("command.shincolle.attrs", lastKey(player));
        // attrs with 0 is refused with return 0, while 50 succeeds.
        assertEquals(0, run(player, 0, "shincolle attrs 0"));
        ship.discard();
    }

    @Test
    void consoleTurnsDebugLogOnAndStopsAiWhilePlayersMayNot() {
        // Console input runs with full rights: debug on takes the interval from its argument, and
        // stopai flips the switch each time it is run.
        TestHost.SERVER.handleConsoleInput("shincolle debug on 40");
        assertTrue(ShipAiDebugLog.enabled());
        assertEquals(40, ShipAiDebugLog.intervalTicks());
        TestHost.SERVER.handleConsoleInput("shincolle debug off");
        assertFalse(ShipAiDebugLog.enabled());
        TestHost.SERVER.handleConsoleInput("shincolle stopai");
        assertTrue(ShinColleCommand.isAiStopped());
        TestHost.SERVER.handleConsoleInput("shincolle stopai");
        assertFalse(ShinColleCommand.isAiStopped());
        ServerPlayer player = Net.player("NoOp", 4010);
        // At level 0 the player's stopai returns 0 and leaves the switch off; info from the bare
        // server source also returns 0.
        assertEquals(0, run(player, 0, "shincolle stopai"));
        assertFalse(ShinColleCommand.isAiStopped());
        assertEquals(0, TestHost.SERVER.getCommands().performPrefixedCommand(TestHost.SERVER.createCommandSourceStack(), "shincolle info"));
    }

    @Test
    void listPagesOwnedShipsAndClampsThePage() {
        ServerPlayer player = Net.player("Lister", 4020);
        // An owner with no ships gets list.empty and 0.
        assertEquals(0, run(player, 0, "shincolle list"));
        assertEquals("command.shincolle.list.empty", lastKey(player));
        InazumaEntity[] ships = new InazumaEntity[7];
        for (int i = 0; i < ships.length; i++) ships[i] = Net.ship(player, 4020 + i);
        // Page 9 is clamped rather than refused; the return is the ship count, 7, and the player
        // receives three messages.
        assertEquals(7, run(player, 0, "shincolle list 9"));
        assertEquals(3, player.messages.size());
        for (InazumaEntity ship : ships) ship.discard();
    }

    @Test
    void emoteAndParticleApplyKnownNamesOnly() {
        ServerPlayer player = Net.player("Emoter", 4040);
        InazumaEntity ship = Net.ship(player, 4040);
        // Only known names apply: happy sets HAPPY, while grin and nope return 0 with their
        // unknown key.
        assertEquals(1, run(player, 0, "shincolle emote happy"));
        assertEquals(ShipExpressionState.HAPPY, ship.expression());
        assertEquals(0, run(player, 0, "shincolle emote grin"));
        assertEquals("command.shincolle.emote.unknown", lastKey(player));
        assertEquals(1, run(player, 0, "shincolle particle heart"));
        assertEquals(0, run(player, 0, "shincolle particle nope"));
        assertEquals("command.shincolle.particle.unknown", lastKey(player));
        ship.discard();
    }

    @Test
    void setOwnerAndKillNeedAnOperator() {
        ServerPlayer op = Net.player("Giver", 4060);
        ServerPlayer other = Net.player("Receiver", 4060);
        InazumaEntity ship = Net.ship(op, 4060);
        // Without operator level setowner returns 0 and the owner is unchanged; at level 2 the
        // ship passes to Receiver.
        assertEquals(0, run(op, 0, "shincolle setowner Receiver"));
        assertEquals(op.getUUID(), ship.getOwnerUUID());
        assertEquals(1, run(op, 2, "shincolle setowner Receiver"));
        assertEquals(other.getUUID(), ship.getOwnerUUID());
        // kill takes a kind and a radius: 300 is refused, nagato matches nothing, and INAZUMA in
        // capitals still matches, so the kind is compared without case.
        assertEquals(0, run(op, 2, "shincolle kill inazuma 300"));
        assertEquals(0, run(op, 2, "shincolle kill nagato 4"));
        assertEquals(1, run(op, 2, "shincolle kill INAZUMA 4"));
        assertTrue(ship.isRemoved());
        InazumaEntity near = Net.ship(op, 4070), far = Net.ship(op, 4080);
        // The * kind matches any ship; with radius 12 the ship made at 4070 is removed and the one
        // at 4080 is left.
        assertEquals(1, run(op, 2, "shincolle kill * 12"));
        assertTrue(near.isRemoved());
        assertFalse(far.isRemoved());
        far.discard();
    }

    @Test
    void getRecallsFromTheCacheAndDelForgetsIt() {
        ServerPlayer op = Net.player("Recaller", 4080);
        InazumaEntity ship = Net.ship(op, 4080);
        UUID id = ship.getUUID();
        // The ship is recorded in the cache and then discarded, so get has to rebuild it from the
        // cache alone.
        ShipCache.get(TestHost.SERVER).record(ship);
        ship.discard();
        assertEquals(0, run(op, 2, "shincolle get " + UUID.randomUUID()));
        assertEquals("command.shincolle.get.unknown", lastKey(op));
        // At x 4200 the cached ship is out of reach and get answers far; back at 4080 it restores
        // a live ship under the same UUID.
        op.setPos(4200, 64, 0);
        assertEquals(0, run(op, 2, "shincolle get " + id));
        assertEquals("command.shincolle.get.far", lastKey(op));
        op.setPos(4080, 64, 0);
        assertEquals(1, run(op, 2, "shincolle get " + id));
        assertTrue(TestHost.level().getEntity(id) instanceof InazumaEntity back && back.isAlive());
        // del forgets the cache entry, so a second del on the same id returns 0.
        assertEquals(1, run(op, 2, "shincolle del " + id));
        assertTrue(ShipCache.get(TestHost.SERVER).find(id).isEmpty());
        assertEquals(0, run(op, 2, "shincolle del " + id));
        TestHost.level().getEntity(id).discard();
    }

    @Test
    void clearDropRemovesOnlyFloatingShipEggs() {
        ServerPlayer op = Net.player("Cleaner", 4100);
        ItemEntity floating = ShipEggs.spawnEgg(TestHost.level(), new Vec3(4102, 64, 0), new ItemStack(ModItems.INAZUMA_SPAWN_EGG.get()));
        ItemEntity plain = new ItemEntity(TestHost.level(), 4100, 64, 2, new ItemStack(ModItems.INAZUMA_SPAWN_EGG.get()));
        TestHost.level().addFreshEntity(plain);
        // cleardrop 0 finds nothing; with 16 it removes the egg dropped through ShipEggs.spawnEgg
        // but not a plain item entity holding the same egg item.
        assertEquals(0, run(op, 2, "shincolle cleardrop 0"));
        assertEquals(1, run(op, 2, "shincolle cleardrop 16"));
        assertTrue(floating.isRemoved());
        assertFalse(plain.isRemoved());
        plain.discard();
    }
}
