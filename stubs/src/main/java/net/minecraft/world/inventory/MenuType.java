// Stand-in for the game API: a kind of menu and how the client side makes one.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<CraftingMenu> CRAFTING = net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.MENU, "crafting", new MenuType<>(CraftingMenu::new));

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }

    /** Newer shape: with the feature flags the menu needs (the stand-in has only the vanilla set). */
    public MenuType(MenuSupplier<T> constructor, net.minecraft.world.flag.FeatureFlagSet requiredFeatures) { this(constructor); }

    public MenuSupplier<T> constructor() { return constructor; }

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
