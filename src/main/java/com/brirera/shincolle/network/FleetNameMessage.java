/*
 * Renames a fleet at a client's request. The new name is applied only while the sender still has
 * that exact fleet command menu open and the fleet is selected both in the menu and in the stored
 * roster. After renaming, the ships of that fleet refresh their name labels and the roster is
 * synced back to the player.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.entity.command.PointerCommands;
import com.brirera.shincolle.menu.FleetCommandMenu;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.FleetEntityResolver;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Replaces the selected fleet name only while the same fleet command menu is open. */
public record FleetNameMessage(int containerId, int fleet, String name) {
    /**
     * The name is limited to 250 characters on both the write and the read.
     */
    public void encode(FriendlyByteBuf buf) { buf.writeVarInt(containerId); buf.writeVarInt(fleet); buf.writeUtf(name, 250); }
    public static FleetNameMessage decode(FriendlyByteBuf buf) {
        return new FleetNameMessage(buf.readVarInt(), buf.readVarInt(), buf.readUtf(250));
    }
    void handle(IPayloadContext ctx) {
        ServerPlayer player = (ServerPlayer) ctx.player();
        // Matching the container id drops a rename that arrives after the menu was closed or
        // replaced.
        if (player == null || !(player.containerMenu instanceof FleetCommandMenu menu)
                || menu.containerId != containerId || !menu.stillValid(player) || menu.selectedFleet() != fleet) return;
        AdmiralCapabilities.get(player).ifPresent(admiral -> {
            var roster = admiral.fleetRoster();
            if (roster.selectedFleet() != fleet) return;
            roster.setName(fleet, name);
            // Only members that resolve to a loaded ship refresh their labels; the others are
            // skipped.
            for (var resolution : FleetEntityResolver.resolveFleet(player.serverLevel(), roster, player.getUUID(), fleet)) {
                resolution.resolvedShip().ifPresent(ship -> ship.refreshNameLabels());
            }
            PointerCommands.syncRoster(player);
        });
    }
}
