package com.brirera.shincolle.network;

import com.brirera.shincolle.menu.ShipEquipmentMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent by the client when a behavior setting changes in the ship equipment menu.
 * The server applies it only while that same menu is still open.
 */
public record ShipBehaviorSettingMessage(int containerId, int setting, int value) {

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeVarInt(setting);
        buffer.writeVarInt(value);
    }

    public static ShipBehaviorSettingMessage decode(FriendlyByteBuf buffer) {
        return new ShipBehaviorSettingMessage(buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt());
    }

    void handle(IPayloadContext context) {
        // This payload is registered only for the server direction, so the player here is the
        // sending ServerPlayer.
        ServerPlayer player = (ServerPlayer) context.player();
        if (player != null) {
            apply(player);
        }
    }

    /**
     * Returns false when the sender has no ShipEquipmentMenu open or has another menu id open, as
     * after closing and reopening. The setting and value are checked only by setBehaviorSetting.
     */
    public boolean apply(ServerPlayer player) {
        return player.containerMenu instanceof ShipEquipmentMenu menu
                && menu.containerId == containerId
                && menu.setBehaviorSetting(player, setting, value);
    }
}
