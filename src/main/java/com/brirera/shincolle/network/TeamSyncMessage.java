/*
 * Server-to-client snapshot of all teams and the team cooldown, handed to ClientTeams as one
 * record. encode writes the cooldown first and then the team list, and decode must read in exactly
 * that order.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.client.ClientTeams;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Carries the team list, with each team's name, leader name, allies and bans,
 * and the team cooldown to a client.
 */
public record TeamSyncMessage(List<TeamView> teams, int cooldownTicks) {

    public record TeamView(UUID id, String name, String leaderName,
                           List<UUID> allies, List<UUID> banned) {
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(cooldownTicks);
        // Each team is written as its UUID, name and leader name, then two length-prefixed UUID
        // lists; for example, a team with 2 allies and no bans writes the counts 2 and 0.
        buf.writeCollection(teams, (out, team) -> {
            out.writeUUID(team.id());
            out.writeUtf(team.name());
            out.writeUtf(team.leaderName());
            out.writeCollection(team.allies(), (b, id) -> b.writeUUID(id));
            out.writeCollection(team.banned(), (b, id) -> b.writeUUID(id));
        });
    }

    public static TeamSyncMessage decode(FriendlyByteBuf buf) {
        int cooldown = buf.readVarInt();
        List<TeamView> teams = buf.readCollection(ArrayList::new, in -> new TeamView(
                in.readUUID(), in.readUtf(), in.readUtf(),
                in.readCollection(ArrayList::new, b -> b.readUUID()),
                in.readCollection(ArrayList::new, b -> b.readUUID())));
        return new TeamSyncMessage(teams, cooldown);
    }

    void handle(IPayloadContext context) {
        ClientTeams.accept(this);
    }
}
