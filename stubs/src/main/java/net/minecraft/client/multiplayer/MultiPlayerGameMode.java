// Stand-in for the game API: sends the local player's container clicks to the server; in single player it applies
// them to the server player's open menu at once.
package net.minecraft.client.multiplayer;

import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Supplier<ServerPlayer> serverPlayer;

    public MultiPlayerGameMode(Supplier<ServerPlayer> serverPlayer) { this.serverPlayer = serverPlayer; }

    private AbstractContainerMenu serverMenu(int containerId) {
        ServerPlayer player = serverPlayer.get();
        AbstractContainerMenu menu = player == null ? null : player.containerMenu;
        return menu != null && menu.containerId == containerId && menu.stillValid(player) ? menu : null;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = serverMenu(containerId);
        if (menu != null && menu.clickMenuButton(serverPlayer.get(), buttonId)) menu.broadcastChanges();
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        AbstractContainerMenu menu = serverMenu(containerId);
        if (menu != null) {
            // The click goes directly to the server player's menu here, unlike the game, which
            // sends it to the server in a packet.
            menu.clicked(slotId, button, clickType, serverPlayer.get());
            menu.broadcastChanges();
        }
        if (player.containerMenu != null && player.containerMenu != menu && player.containerMenu.containerId == containerId) {
            player.containerMenu.clicked(slotId, button, clickType, player);
        }
    }

    /** Uses the item in the hand on the server player, then on the local one. */
    public net.minecraft.world.InteractionResult useItem(Player player, net.minecraft.world.InteractionHand hand) {
        ServerPlayer server = serverPlayer.get();
        // The server-side use runs directly here instead of being sent as a packet, as the game
        // does.
        if (server != null) server.getItemInHand(hand).use(server.level(), server, hand);
        return player.getItemInHand(hand).use(player.level(), player, hand).getResult();
    }

    public void releaseUsingItem(Player player) {
        ServerPlayer server = serverPlayer.get();
        if (server != null) server.releaseUsingItem();
        player.releaseUsingItem();
    }
}
