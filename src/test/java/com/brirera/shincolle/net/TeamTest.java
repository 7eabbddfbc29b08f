/*
 * Drives team actions as chat commands and as a TeamActionMessage from the client. It then checks
 * three views of them: the server's ShipTeams record, the ClientTeams copy synced to the client,
 * and TeamRelations between ships of different owners. Refusals return 0 and leave a team.result
 * key naming the reason. Net.tick(41) waits out the action cooldown before a disband.
 */
package com.brirera.shincolle.net;

import static com.brirera.shincolle.net.Net.keys;
import static com.brirera.shincolle.net.Net.lastKey;
import static com.brirera.shincolle.net.Net.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.ClientTeams;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.init.ModEntities;
import com.mojang.authlib.GameProfile;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.network.TeamActionMessage;
import com.brirera.shincolle.team.ShipTeams;
import com.brirera.shincolle.team.TeamRelations;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Team commands, the desk's team action, the client's team view and relations. */
class TeamTest {
    @Test
    void createRenameDisbandWithCooldownAndBadName() {
        ServerPlayer player = Net.player("Leader", 4200);
        // A one-letter name is refused, while names may contain spaces, as Blue Fleet shows.
        assertEquals(0, run(player, 0, "shincolle team create A"));
        assertEquals("command.shincolle.team.result.bad_name", lastKey(player));
        assertEquals(1, run(player, 0, "shincolle team create Blue Fleet"));
        assertEquals("command.shincolle.team.ok.create", lastKey(player));
        // A player already in a team can't create another.
        assertEquals(0, run(player, 0, "shincolle team create Again"));
        assertEquals("command.shincolle.team.result.already_in_team", lastKey(player));
        assertEquals(1, run(player, 0, "shincolle team rename Red Fleet"));
        assertEquals(1, run(player, 0, "shincolle team"));
        // Plain team reports info, allies and banned, in that order.
        assertEquals(List.of("command.shincolle.team.info", "command.shincolle.team.allies", "command.shincolle.team.banned"), keys(player));
        // Disbanding right after the rename is blocked by the cooldown; 41 ticks later it goes
        // through and the player has no team.
        assertEquals(0, run(player, 0, "shincolle team disband"));
        assertEquals("command.shincolle.team.result.cooldown", lastKey(player));
        Net.tick(41);
        assertEquals(1, run(player, 0, "shincolle team disband"));
        assertNull(ShipTeams.get(TestHost.SERVER).team(player.getUUID()));
        assertEquals(0, run(player, 0, "shincolle team"));
        assertEquals("command.shincolle.team.none", lastKey(player));
    }

    @Test
    void allyAndBanOtherTeamsThenListAndRelationsFollow() {
        ServerPlayer alice = Net.player("Alice", 4220);
        ServerPlayer bob = Net.player("Bob", 4222);
        run(alice, 0, "shincolle team create Alpha");
        // ally needs the named player to have a team, and naming oneself gives same_team.
        assertEquals(0, run(alice, 0, "shincolle team ally Bob"));
        assertEquals("command.shincolle.team.result.no_such_team", lastKey(alice));
        run(bob, 0, "shincolle team create Bravo");
        assertEquals(0, run(alice, 0, "shincolle team ally Alice"));
        assertEquals("command.shincolle.team.result.same_team", lastKey(alice));
        InazumaEntity aliceShip = Net.ship(alice, 4220);
        InazumaEntity bobShip = Net.ship(bob, 4222);
        // A ban applies both ways at once and blocks ally until unban.
        assertEquals(1, run(alice, 0, "shincolle team ban Bob"));
        assertTrue(TeamRelations.isBanned(aliceShip, bobShip) && TeamRelations.isBanned(bobShip, aliceShip));
        assertEquals(0, run(alice, 0, "shincolle team ally Bob"));
        assertEquals("command.shincolle.team.result.banned", lastKey(alice));
        assertEquals(1, run(alice, 0, "shincolle team unban Bob"));
        assertEquals(1, run(alice, 0, "shincolle team ally Bob"));
        // An alliance is one-sided: Alice's ship counts Bob's as an ally, but not the reverse.
        assertTrue(TeamRelations.isAlly(aliceShip, bobShip));
        assertFalse(TeamRelations.isAlly(bobShip, aliceShip));
        // list returns at least the two teams; each message's args hold the team name first and a
        // relation component third, here ally for Bravo.
        assertTrue(run(alice, 0, "shincolle team list") >= 2);
        assertTrue(alice.messages.stream().map(m -> ((TranslatableContents) m.getContents()).getArgs())
                .anyMatch(a -> a[0].equals("Bravo") && ((Component) a[2]).getContents() instanceof TranslatableContents r && r.getKey().endsWith("relation.ally")));
        assertEquals(1, run(alice, 0, "shincolle team unally Bob"));
        assertFalse(TeamRelations.isAlly(aliceShip, bobShip));
        // A hostile ship counts as banned toward Alice's ship and is allied with itself but not
        // with hers.
        var hostile = ModEntities.INAZUMA_MOB.get().create(TestHost.level());
        assertTrue(TeamRelations.isBanned(hostile, aliceShip) && TeamRelations.isAlly(hostile, hostile));
        assertFalse(TeamRelations.isAlly(hostile, aliceShip));
        aliceShip.discard();
        bobShip.discard();
    }

    @Test
    void loginRefreshesARenamedLeaderOnEveryClient() {
        ServerPlayer before = Net.player("OldName", 4260);
        run(before, 0, "shincolle team create Renamed Fleet");
        // Rejoining under the same UUID with a new profile name updates the stored leader name on
        // the server and in the client view.
        TestHost.SERVER.getPlayerList().remove(before);
        ServerPlayer after = new ServerPlayer(TestHost.SERVER, TestHost.level(), new GameProfile(before.getUUID(), "NewName"));
        TestHost.SERVER.getPlayerList().placeNewPlayer(after);
        assertEquals("NewName", ShipTeams.get(TestHost.SERVER).team(after.getUUID()).leaderName());
        assertEquals("NewName", ClientTeams.team(after.getUUID()).leaderName());
    }

    @Test
    void deskTeamActionIsHandledOnTheServerAndSyncedToTheClient() {
        // The server-side player matching the client's own player, so messages the client sends
        // act for it.
        ServerPlayer local = TestHost.SERVER.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
        ShinColleNetwork.sendToServer(TeamActionMessage.named(TeamActionMessage.Action.CREATE, "Desk Fleet"));
        assertEquals("Desk Fleet", ShipTeams.get(TestHost.SERVER).team(local.getUUID()).name());
        assertEquals("Desk Fleet", ClientTeams.own().name());
        // Creating starts a cooldown the client can see; another player's new team is synced to
        // this client too.
        assertTrue(ClientTeams.cooldownTicks() > 0);
        ServerPlayer other = Net.player("Charlie", 4240);
        run(other, 0, "shincolle team create Charlie Fleet");
        assertEquals("Charlie Fleet", ClientTeams.team(other.getUUID()).name());
        // After 41 ticks the desk's disband is accepted and the client's own team clears.
        Net.tick(41);
        ShinColleNetwork.sendToServer(TeamActionMessage.named(TeamActionMessage.Action.DISBAND, ""));
        assertNull(ClientTeams.own());
    }
}
