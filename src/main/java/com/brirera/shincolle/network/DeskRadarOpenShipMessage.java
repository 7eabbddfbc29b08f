/*
 * A client request, sent from the admiral desk, to open a ship's equipment menu by entity id. The
 * server checks that the desk menu is still open and that the entity is a living ship owned by the
 * sender within 128 blocks. It then opens the equipment menu and writes the ship's entity id into
 * the opening buffer for the client.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.menu.AdmiralDeskMenu;
import com.brirera.shincolle.menu.ShipEquipmentMenu;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DeskRadarOpenShipMessage(int entityId) {
    /**
     * Squared so it compares directly with distanceToSqr: 128 blocks gives 16384.
     */
    private static final double MAX_RANGE_SQR = 128.0D * 128.0D;

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId);
    }

    public static DeskRadarOpenShipMessage decode(FriendlyByteBuf buffer) {
        return new DeskRadarOpenShipMessage(buffer.readVarInt());
    }

    void handle(IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        if (player != null) apply(player);
    }

    /**
     * Returns false with no effect when any check fails, and true once the menu is opened.
     */
    public boolean apply(ServerPlayer player) {
        if (!(player.containerMenu instanceof AdmiralDeskMenu)
                || !(player.level().getEntity(entityId) instanceof PlayableShipEntity ship) || !ship.isAlive()) return false;
        UUID owner = ship.getOwnerUUID();
        // A ship with no owner is refused as well as one owned by someone else.
        if (owner == null || !owner.equals(player.getUUID()) || player.distanceToSqr(ship) > MAX_RANGE_SQR) return false;
        player.openMenu(new SimpleMenuProvider((id, inv, other) -> new ShipEquipmentMenu(id, inv, ship, true), ship.getDisplayName()),
                (Consumer<RegistryFriendlyByteBuf>) buffer -> buffer.writeVarInt(ship.getId()));
        return true;
    }
}
