/*
 * Registers the mod's menu types under the "shincolle" namespace through one deferred register.
 * Each entry wraps a menu class's clientMenu factory with IMenuTypeExtension.create, which gives
 * the client a menu built from the extra data the server writes when it opens the screen. The
 * holders stay unbound until register has attached MENUS to the mod event bus, so calling get() on
 * them before registration has run would fail.
 */
package com.brirera.shincolle.init;

import com.brirera.shincolle.menu.AdmiralDeskMenu;
import com.brirera.shincolle.menu.CraneMenu;
import com.brirera.shincolle.menu.FleetCommandMenu;
import com.brirera.shincolle.menu.LargeShipyardMenu;
import com.brirera.shincolle.menu.RecipePaperMenu;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.menu.SmallShipyardMenu;
import com.brirera.shincolle.menu.VolcanoCoreMenu;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(BuiltInRegistries.MENU, "shincolle");

    /**
     * IMenuTypeExtension.create expects a factory taking the window id, the player inventory and a
     * network buffer, so each clientMenu method must keep that signature; the string is the
     * registry path, giving ids such as "shincolle:small_shipyard".
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SmallShipyardMenu>> SMALL_SHIPYARD = MENUS.register("small_shipyard",
        () -> IMenuTypeExtension.create(SmallShipyardMenu::clientMenu));
    public static final DeferredHolder<MenuType<?>, MenuType<ShipEquipmentMenu>> SHIP_EQUIPMENT = MENUS.register("ship_equipment",
        () -> IMenuTypeExtension.create(ShipEquipmentMenu::clientMenu));
    public static final DeferredHolder<MenuType<?>, MenuType<FleetCommandMenu>> FLEET_COMMAND = MENUS.register("fleet_command",
        () -> IMenuTypeExtension.create(FleetCommandMenu::clientMenu));
    public static final DeferredHolder<MenuType<?>, MenuType<AdmiralDeskMenu>> ADMIRAL_DESK = MENUS.register("admiral_desk",
        () -> IMenuTypeExtension.create(AdmiralDeskMenu::clientMenu));
    public static final DeferredHolder<MenuType<?>, MenuType<CraneMenu>> CRANE = MENUS.register("crane",
        () -> IMenuTypeExtension.create(CraneMenu::clientMenu));
    public static final DeferredHolder<MenuType<?>, MenuType<RecipePaperMenu>> RECIPE_PAPER = MENUS.register("recipe_paper",
        () -> IMenuTypeExtension.create(RecipePaperMenu::clientMenu));
    public static final DeferredHolder<MenuType<?>, MenuType<LargeShipyardMenu>> LARGE_SHIPYARD = MENUS.register("large_shipyard",
        () -> IMenuTypeExtension.create(LargeShipyardMenu::clientMenu));
    public static final DeferredHolder<MenuType<?>, MenuType<VolcanoCoreMenu>> VOLCANO_CORE = MENUS.register("volcano_core",
        () -> IMenuTypeExtension.create(VolcanoCoreMenu::clientMenu));

    private ModMenus() {}

    /**
     * Must run once during mod construction, before the registry events fire, or none of these
     * menu types will exist.
     */
    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }
}
