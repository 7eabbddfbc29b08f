/*
 * Client-to-server team request: create, rename or disband the sender's team, or add or remove an
 * ally or ban toward another player. The named and toward factories fill the field the action does
 * not use with a fixed placeholder, so encode always has values to write. apply dispatches on the
 * action to ShipTeams, then re-syncs team views and returns the result.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.config.ShipTeamConfig;
import com.brirera.shincolle.team.ShipTeams;
import com.brirera.shincolle.team.TeamSync;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TeamActionMessage(Action action, String name, UUID other) {

    /**
     * Shared by encode and decode; writeUtf throws when encoding a name longer than 64 characters.
     */
    private static final int MAX_NAME = 64;

    public enum Action {
        /**
         * Sent by ordinal through writeEnum, so client and server must declare these constants in
         * the same order.
         */
        CREATE, RENAME, DISBAND, ALLY, UNALLY, BAN, UNBAN
    }

    private static final UUID NONE = new UUID(0, 0);

    public static TeamActionMessage named(Action action, String name) {
        return new TeamActionMessage(action, name, NONE);
    }

    public static TeamActionMessage toward(Action action, UUID other) {
        return new TeamActionMessage(action, "", other);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeEnum(action);
        buf.writeUtf(name, MAX_NAME);
        buf.writeUUID(other);
    }

    public static TeamActionMessage decode(FriendlyByteBuf buf) {
        return new TeamActionMessage(buf.readEnum(Action.class), buf.readUtf(MAX_NAME), buf.readUUID());
    }

    void handle(IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        if (player != null) {
            apply(player);
        }
    }

    /** Applies the action for the player through {@link ShipTeams} and re-syncs team views. */
    public ShipTeams.Result apply(ServerPlayer player) {
        ShipTeams teams = ShipTeams.get(player.server);
        // Cooldowns are measured in overworld game time, so they count the same whichever
        // dimension the player is in.
        long now = player.server.overworld().getGameTime();
        int cooldown = ShipTeamConfig.teamCooldownTicks();
        UUID self = player.getUUID();

        // The switch expression covers every constant without a default. Adding an Action fails
        // compilation until it is handled here.
        ShipTeams.Result result = switch (action) {
            case CREATE -> teams.create(self, player.getGameProfile().getName(), name, now, cooldown);
            case RENAME -> teams.rename(self, name);
            case DISBAND -> teams.disband(self, now, cooldown);
            case ALLY -> teams.addAlly(self, other);
            case UNALLY -> teams.removeAlly(self, other);
            case BAN -> teams.addBan(self, other);
            case UNBAN -> teams.removeBan(self, other);
        };
        // on success everybody's view changes; otherwise only the sender is refreshed
        if (result == ShipTeams.Result.OK) {
            TeamSync.sendToAll(player.server);
        } else {
            TeamSync.sendTo(player);
        }
        return result;
    }
}
