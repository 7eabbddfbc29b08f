package com.brirera.shincolle.client.gui;

import com.brirera.shincolle.client.gui.inventory.ContainerCrane;
import com.brirera.shincolle.client.gui.inventory.ContainerDesk;
import com.brirera.shincolle.client.gui.inventory.ContainerFormation;
import com.brirera.shincolle.client.gui.inventory.ContainerLargeShipyard;
import com.brirera.shincolle.client.gui.inventory.ContainerRecipePaper;
import com.brirera.shincolle.client.gui.inventory.ContainerShipInventory;
import com.brirera.shincolle.client.gui.inventory.ContainerSmallShipyard;
import com.brirera.shincolle.client.gui.inventory.ContainerVolCore;
import com.brirera.shincolle.client.legacy.LegacyContainerScreen;
import com.brirera.shincolle.compat.LegacyContainer;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.blockentity.AdmiralDeskBlockEntity;
import com.brirera.shincolle.blockentity.SmallShipyardBlockEntity;
import com.brirera.shincolle.blockentity.VolcanoCoreBlockEntity;
import com.brirera.shincolle.blockentity.LargeShipyardBlockEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Client-side screen lookup for legacy container menus by GUI id. Entities and tiles resolve from the live world; an
 * unknown id or a mismatched menu opens a screen that closes itself.
 */
@Environment(EnvType.CLIENT)
public final class ClientGuiFactory {

    /**
     * Static lookup only; no instances.
     */
    private ClientGuiFactory() {}

    /**
     * The meaning of guiX/Y/Z depends on guiId. Id 0 carries an entity id in guiX, and 1, 2, 3, 6
     * and 7 carry a block position.
     */
    public static LegacyContainerScreen create(LegacyContainer menu, Inventory inv, Component title) {
        Player player = inv.player;
        Level world = player.level();
        int x = menu.guiX;
        int y = menu.guiY;
        int z = menu.guiZ;
        switch (menu.guiId) {
        case 0: {
            // guiX holds the entity id, not a coordinate.
            Entity ent = world.getEntity(x);
            // Both the menu class and the world object must match. If either does not, control
            // falls through to the self-closing screen.
            if (menu instanceof ContainerShipInventory cont && ent instanceof PlayableShipEntity ship) {
                return new GuiShipInventory(cont, inv, ship);
            }
            break;
        }
        case 1: {
            BlockEntity tile = world.getBlockEntity(new BlockPos(x, y, z));
            if (menu instanceof ContainerSmallShipyard cont && tile instanceof SmallShipyardBlockEntity yard) {
                return new GuiSmallShipyard(cont, inv, yard);
            }
            break;
        }
        case 2: {
            BlockEntity tile = world.getBlockEntity(new BlockPos(x, y, z));
            if (menu instanceof ContainerLargeShipyard cont && tile instanceof LargeShipyardBlockEntity heavy) {
                return new GuiLargeShipyard(cont, inv, heavy);
            }
            break;
        }
        case 3: {
            BlockEntity tile = world.getBlockEntity(new BlockPos(x, y, z));
            if (menu instanceof ContainerDesk cont) {
                // When no desk tile is at the position, the screen opens with a null tile and
                // receives guiX as its last argument instead of 0.
                return tile instanceof AdmiralDeskBlockEntity desk
                        ? new GuiDesk(cont, player, desk, 0)
                        : new GuiDesk(cont, player, null, x);
            }
            break;
        }
        // No case handles id 4, so it gets the self-closing screen.
        case 5:
            if (menu instanceof ContainerFormation cont) {
                return new GuiFormation(cont, player);
            }
            break;
        case 6: {
            BlockEntity tile = world.getBlockEntity(new BlockPos(x, y, z));
            if (menu instanceof ContainerCrane cont && tile instanceof CraneBlockEntity crane) {
                return new GuiCrane(cont, inv, crane);
            }
            break;
        }
        case 7: {
            BlockEntity tile = world.getBlockEntity(new BlockPos(x, y, z));
            if (menu instanceof ContainerVolCore cont && tile instanceof VolcanoCoreBlockEntity vc) {
                return new GuiVolCore(cont, inv, vc);
            }
            break;
        }
        case 8: {
            if (menu instanceof ContainerRecipePaper cont) {
                // Uses whatever item is selected in the hotbar when the screen opens.
                return new GuiRecipePaper(cont, player, player.getInventory().getSelectedItem());
            }
            break;
        }
        default:
            break;
        }
        // The fallback needs a formation container. It reuses the menu when it already is one,
        // otherwise it builds one on the same containerId. initGui then closes the screen at once.
        return new GuiFormation(menu instanceof ContainerFormation f ? f : new ContainerFormation(menu.containerId), player) {
            @Override
            public void initGui() {
                this.onClose(); // unknown or mismatched gui -> just close
            }
        };
    }
}
