/*
 * Checks that server-side menus open their client screens and that clicks on those screens change
 * server state. The two helpers read the open screen's children by type and click a widget through
 * the screen's own mouse handling, so a test picks a button by its index among widgets of that
 * type. The tests open menus from a block, a ship, three held items and a shipyard, and compare
 * the client screen's menu type with the server player's container. The last test runs the config
 * screen: it moves to one entry, checks the save button's range limit, and saves, after which the
 * value and the file on disk both change. Each test closes the container and clears the screen, so
 * later tests start with no screen open.
 */
package com.brirera.shincolle.client;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.blockentity.VolcanoCoreBlockEntity;
import com.brirera.shincolle.client.screen.ShinColleConfigScreen;
import com.brirera.shincolle.client.screen.ShipEquipmentScreen;
import com.brirera.shincolle.client.screen.VolcanoCoreScreen;
import com.brirera.shincolle.config.ShipVisualConfig;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

/** Menus open their screens, clicks reach the server; the config screen. x 5200-5399. */
class ScreenTest {
    /**
     * Needs a screen to be open; widgets come in the screen's children order, which the fixed
     * indexes used below depend on.
     */
    private static <T extends AbstractWidget> List<T> widgets(Class<T> type) {
        return Minecraft.getInstance().screen.children().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static void click(AbstractWidget widget) {
        // Sends a left click (button 0) one pixel inside the widget's top-left corner, so the
        // screen's own hit test finds the widget.
        Minecraft.getInstance().screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
    }

    @Test
    void aMenuOpensItsScreenWhoseButtonSwitchesTheServerBlock() {
        // The half-block coordinates put the admiral at the centre of a block.
        ServerPlayer admiral = Frames.admiral(5200.5, 0.5);
        BlockPos pos = new BlockPos(5201, 64, 0);
        TestHost.level().setBlockAndUpdate(pos, ModBlocks.VOLCANO_CORE.get().defaultBlockState());
        VolcanoCoreBlockEntity core = (VolcanoCoreBlockEntity) TestHost.level().getBlockEntity(pos);
        boolean on = core.switchedOn();
        // Using the block opens its menu for the admiral, and the client's screen must be the
        // volcano core's.
        TestHost.level().getBlockState(pos).useWithoutItem(TestHost.level(), admiral, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        assertInstanceOf(VolcanoCoreScreen.class, Minecraft.getInstance().screen);
        TestHost.tick(1);
        // The first button's click must reach the server and flip the block entity's switch from
        // the value read before.
        click(widgets(Button.class).get(0));
        assertNotEquals(on, core.switchedOn());
        var ship = Frames.spawn(ModEntities.INAZUMA.get(), 5202, 0);
        ship.setOwnerUUID(admiral.getUUID());
        ship.openCustomInventoryScreen(admiral);
        assertInstanceOf(ShipEquipmentScreen.class, Minecraft.getInstance().screen);
        TestHost.tick(1);
        admiral.closeContainer();
        Minecraft.getInstance().setScreen(null);
        ship.discard();
    }

    @Test
    void itemAndBlockMenusOpenTheScreensOfTheirType() {
        ServerPlayer admiral = Frames.admiral(5300.5, 0.5);
        // Each held item, used in the main hand, must open a menu whose client screen matches it;
        // assertScreenOf closes the menu before the next item is tried.
        for (var item : List.of(ModItems.FLEET_COMMAND, ModItems.RECIPE_PAPER, ModItems.DESK_RADAR)) {
            admiral.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item.get()));
            admiral.getMainHandItem().use(TestHost.level(), admiral, InteractionHand.MAIN_HAND);
            assertScreenOf(admiral);
        }
        admiral.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPos pos = new BlockPos(5302, 64, 0);
        TestHost.level().setBlockAndUpdate(pos, ModBlocks.SMALL_SHIPYARD.get().defaultBlockState());
        TestHost.level().getBlockState(pos).useWithoutItem(TestHost.level(), admiral, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        assertScreenOf(admiral);
        Minecraft.getInstance().setScreen(null);
    }

    private static void assertScreenOf(ServerPlayer admiral) {
        // The screen and the server container are matched by menu type, not by instance, since
        // each side holds its own menu object.
        assertTrue(Minecraft.getInstance().screen instanceof MenuAccess<?> access
                && access.getMenu().getType() == admiral.containerMenu.getType(), String.valueOf(admiral.containerMenu));
        TestHost.tick(1);
        admiral.closeContainer();
    }

    @Test
    void theConfigScreenEditsAndSavesAValue() throws Exception {
        Minecraft mc = Frames.mc();
        // Builds the screen through the factory that the mod container registers as its
        // IConfigScreenFactory extension, with no parent screen.
        mc.setScreen(ModList.get().getModContainerById("shincolle").orElseThrow().getCustomExtension(IConfigScreenFactory.class)
                .orElseThrow().createScreen(ModList.get().getModContainerById("shincolle").orElseThrow(), null));
        assertInstanceOf(ShinColleConfigScreen.class, mc.screen);
        // Typing the file name and then the key, each followed by the fourth button, brings the
        // screen to the nameDistance entry that the save below changes.
        widgets(EditBox.class).get(0).setValue("visual-client");
        click(widgets(Button.class).get(3));
        widgets(EditBox.class).get(0).setValue("nameDistance");
        click(widgets(Button.class).get(3));
        Button save = widgets(Button.class).stream().filter(b -> b.getMessage().getString().equals("Save")).findFirst().orElseThrow();
        // Entering 99 must leave Save inactive, and entering 24 makes it active again.
        widgets(EditBox.class).get(0).setValue("99");
        assertFalse(save.active, "above the maximum of 64");
        widgets(EditBox.class).get(0).setValue("24");
        click(save);
        assertInstanceOf(ShinColleConfigScreen.class, mc.screen);
        assertEquals(24, ShipVisualConfig.NAME_DISTANCE.get());
        // The value is already set after the click, and the file is checked after one tick.
        TestHost.tick(1);
        assertTrue(Files.readString(TestHost.RUN_DIR.resolve("config/shincolle-visual-client.toml")).contains("nameDistance = 24"));
        // Puts nameDistance back to 16 so later tests see the value they expect.
        ShipVisualConfig.NAME_DISTANCE.set(16);
        mc.setScreen(null);
    }
}
