/*
 * Caches the latest team sync on the client and answers team questions relative to the local
 * player. accept stores a copy of the teams, the cooldown length and the game time it arrived. own
 * finds the team whose id equals the local player's UUID, and isAlly and isBanned check that
 * team's lists. With no player or no matching team, own is null and both checks give false.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.network.TeamSyncMessage;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class ClientTeams {
    private static List<TeamSyncMessage.TeamView> teams = List.of();
    private static int cooldownTicks;
    private static long receivedAt;

    private ClientTeams() {
    }

    public static void accept(TeamSyncMessage message) {
        teams = List.copyOf(message.teams());
        cooldownTicks = message.cooldownTicks();
        receivedAt = gameTime();
    }

    public static List<TeamSyncMessage.TeamView> teams() {
        return teams;
    }

    public static TeamSyncMessage.TeamView team(UUID id) {
        // Linear search by id; gives null when no team matches.
        for (TeamSyncMessage.TeamView team : teams)
            if (team.id().equals(id)) return team;
        return null;
    }

    public static UUID self() {
        return Minecraft.getInstance().player == null ? null : Minecraft.getInstance().player.getUUID();
    }

    public static TeamSyncMessage.TeamView own() {
        return self() == null ? null : team(self());
    }

    public static boolean isAlly(UUID other) {
        TeamSyncMessage.TeamView own = own();
        return own != null && own.allies().contains(other);
    }

    public static boolean isBanned(UUID other) {
        TeamSyncMessage.TeamView own = own();
        return own != null && own.banned().contains(other);
    }

    public static int cooldownTicks() {
        // Counts down from the arrival time without further messages: 100 ticks received at time
        // 1000 reads 40 at time 1060, and never goes below 0.
        return (int) Math.max(0, cooldownTicks - (gameTime() - receivedAt));
    }

    private static long gameTime() {
        // Gives 0 with no level loaded, so a message accepted then counts from time 0.
        return Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime();
    }
}
