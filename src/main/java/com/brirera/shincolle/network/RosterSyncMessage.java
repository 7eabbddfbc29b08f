/*
 * Builds and sends the client a summary of the admiral's selected fleet: six member slots, a
 * bitmask of selected slots, the formation and the fleet name. ClientFleet receives it.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.client.ClientFleet;
import com.brirera.shincolle.player.AdmiralFleetRoster;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** server -> client digest of the selected admiral fleet. */
public record RosterSyncMessage(int fleet, List<Optional<UUID>> members, int selectedMask, int formation, String name) {
    public static RosterSyncMessage of(AdmiralFleetRoster roster) {
        int fleet = roster.selectedFleet(); List<Optional<UUID>> members = new ArrayList<>(); int mask = 0;
        // Each selected slot sets its own bit. With slots 0 and 2 selected, the mask is 0b101,
        // which is 5.
        for (int slot = 0; slot < 6; slot++) { members.add(roster.member(fleet, slot)); if (roster.isSelected(fleet, slot)) mask |= 1 << slot; }
        return new RosterSyncMessage(fleet, members, mask, roster.formation(fleet), roster.name(fleet));
    }
    /**
     * Tests a single slot's bit, so selected(2) is true for a mask of 5.
     */
    public boolean selected(int slot) { return (selectedMask & (1 << slot)) != 0; }
    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(fleet); buf.writeVarInt(members.size());
        // Each slot writes a presence flag, followed by a UUID only when the slot is filled.
        for (Optional<UUID> id : members) { buf.writeBoolean(id.isPresent()); id.ifPresent(buf::writeUUID); }
        buf.writeVarInt(selectedMask); buf.writeVarInt(formation); buf.writeUtf(name, 250);
    }
    public static RosterSyncMessage decode(FriendlyByteBuf buf) {
        // The member count is taken from the buffer, not fixed at six.
        int fleet = buf.readVarInt(); int count = buf.readVarInt(); List<Optional<UUID>> members = new ArrayList<>(count);
        for (int i = 0; i < count; i++) members.add(buf.readBoolean() ? Optional.of(buf.readUUID()) : Optional.empty());
        return new RosterSyncMessage(fleet, members, buf.readVarInt(), buf.readVarInt(), buf.readUtf(250));
    }
    void handle(IPayloadContext ctx) { ClientFleet.accept(this); }
}
