package com.brirera.shincolle.handler;

import com.brirera.shincolle.compat.LegacyContainer;
import com.brirera.shincolle.compat.LegacyRL;
import com.brirera.shincolle.entity.PlayableShipEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Legacy GUI ids. Every legacy GUI is a machine that has its own menu (0 ship inventory; 1 small
 * shipyard, 2 large shipyard, 3 desk, 6 crane, 7 volcano core at a block), so openGui opens that
 * menu; {@link #LEGACY_MENU} is the one menu type the legacy containers share.
 */
public class GuiHandler {

    public static MenuType<LegacyContainer> LEGACY_MENU;

    /** Registers the legacy menu type; null until this has run. */
    public static void init() {
        LEGACY_MENU = Registry.register(BuiltInRegistries.MENU, LegacyRL.of("shincolle", "legacy_container"),
                new MenuType<>((id, inv) -> new LegacyContainer(id) {}, FeatureFlags.DEFAULT_FLAGS));
    }

    /** GUI 0 carries the ship's entity id in x; the others a block position. Server side only. */
    public static void openGui(Player player, int guiId, Level world, int x, int y, int z) {
        if (world.isClientSide()) return;
        if (guiId == 0) {
            if (world.getEntity(x) instanceof PlayableShipEntity ship) ship.openCustomInventoryScreen(player);
            return;
        }
        BlockPos pos = new BlockPos(x, y, z);
        world.getBlockState(pos).useWithoutItem(world, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}
