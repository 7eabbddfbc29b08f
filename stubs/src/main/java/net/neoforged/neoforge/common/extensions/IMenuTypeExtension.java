// Stand-in for the NeoForge API: menu types whose client side is made from extra data sent on opening.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

public interface IMenuTypeExtension<T> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) { return new MenuType<>(factory); }

    /** Makes the client-side menu from the extra data; a plain menu type ignores the data. */
    @SuppressWarnings("unchecked")
    static <T extends AbstractContainerMenu> T create(MenuType<T> type, int windowId, Inventory inventory, RegistryFriendlyByteBuf data) {
        return type.constructor() instanceof IContainerFactory<?> factory ? (T) factory.create(windowId, inventory, data) : type.create(windowId, inventory);
    }
}
