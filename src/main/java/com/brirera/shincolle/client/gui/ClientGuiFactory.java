package com.brirera.shincolle.client.gui;

import com.brirera.shincolle.client.legacy.LegacyContainerScreen;
import com.brirera.shincolle.client.screen.AdmiralDeskScreen;
import com.brirera.shincolle.client.screen.CraneScreen;
import com.brirera.shincolle.client.screen.FleetCommandScreen;
import com.brirera.shincolle.client.screen.LargeShipyardScreen;
import com.brirera.shincolle.client.screen.RecipePaperScreen;
import com.brirera.shincolle.client.screen.ShipEquipmentScreen;
import com.brirera.shincolle.client.screen.SmallShipyardScreen;
import com.brirera.shincolle.client.screen.VolcanoCoreScreen;
import com.brirera.shincolle.compat.LegacyContainer;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.blockentity.AdmiralDeskBlockEntity;
import com.brirera.shincolle.blockentity.SmallShipyardBlockEntity;
import com.brirera.shincolle.blockentity.VolcanoCoreBlockEntity;
import com.brirera.shincolle.blockentity.LargeShipyardBlockEntity;
import com.brirera.shincolle.menu.AdmiralDeskMenu;
import com.brirera.shincolle.menu.CraneMenu;
import com.brirera.shincolle.menu.FleetCommandMenu;
import com.brirera.shincolle.menu.LargeShipyardMenu;
import com.brirera.shincolle.menu.RecipePaperMenu;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.menu.SmallShipyardMenu;
import com.brirera.shincolle.menu.VolcanoCoreMenu;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Client-side screen lookup for legacy container menus by GUI id: each id is a machine with its own menu, so the
 * screen of that menu opens, on a client menu over the live entity or tile. An unknown id or a mismatched
 * menu opens a screen that closes itself.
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
    public static AbstractContainerScreen<?> create(LegacyContainer menu, Inventory inv, Component title) {
        Player player = inv.player;
        Level world = player.level();
        int x = menu.guiX;
        int y = menu.guiY;
        int z = menu.guiZ;
        switch (menu.guiId) {
        case 0: {
            // guiX holds the entity id, not a coordinate.
            Entity ent = world.getEntity(x);
            // A world object of another kind falls through to the self-closing screen.
            if (ent instanceof PlayableShipEntity ship) {
                return new ShipEquipmentScreen(new ShipEquipmentMenu(menu.containerId, inv, ship), inv, title);
            }
            break;
        }
        case 1: {
            BlockEntity tile = world.getBlockEntity(new BlockPos(x, y, z));
            if (tile instanceof SmallShipyardBlockEntity yard) {
                return new SmallShipyardScreen(new SmallShipyardMenu(menu.containerId, inv, yard), inv, title);
            }
            break;
        }
        case 2: {
            BlockEntity tile = world.getBlockEntity(new BlockPos(x, y, z));
            if (tile instanceof LargeShipyardBlockEntity heavy) {
                return new LargeShipyardScreen(new LargeShipyardMenu(menu.containerId, inv, heavy), inv, title);
            }
            break;
        }
        case 3: {
            BlockPos pos = new BlockPos(x, y, z);
            // When no desk tile is at the position, the desk opens portable with guiX as its
            // function instead of 0.
            boolean portable = !(world.getBlockEntity(pos) instanceof AdmiralDeskBlockEntity);
            return new AdmiralDeskScreen(new AdmiralDeskMenu(menu.containerId, inv, pos, portable,
                    portable ? x : 0), inv, title);
        }
        // No case handles id 4, so it gets the self-closing screen.
        case 5:
            return new FleetCommandScreen(FleetCommandMenu.clientMenu(menu.containerId, inv, null), inv, title);
        case 6: {
            BlockEntity tile = world.getBlockEntity(new BlockPos(x, y, z));
            if (tile instanceof CraneBlockEntity crane) {
                return new CraneScreen(new CraneMenu(menu.containerId, inv, crane), inv, title);
            }
            break;
        }
        case 7: {
            BlockEntity tile = world.getBlockEntity(new BlockPos(x, y, z));
            if (tile instanceof VolcanoCoreBlockEntity vc) {
                return new VolcanoCoreScreen(new VolcanoCoreMenu(menu.containerId, inv, vc), inv, title);
            }
            break;
        }
        case 8: {
            // Uses whatever item is held in the main hand when the screen opens.
            return new RecipePaperScreen(new RecipePaperMenu(menu.containerId, inv, InteractionHand.MAIN_HAND), inv, title);
        }
        default:
            break;
        }
        // initGui closes the fallback screen at once.
        return new LegacyContainerScreen<LegacyContainer>(menu, inv, title) {
            @Override
            public void initGui() {
                this.onClose(); // unknown or mismatched gui -> just close
            }

            @Override
            protected void drawGuiContainerBackgroundLayer(float partialTicks, int mouseX, int mouseY) {
            }
        };
    }
}
