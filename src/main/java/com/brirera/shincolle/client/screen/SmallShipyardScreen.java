/*
 * Container screen for a small shipyard menu, with two modes chosen by menu.legacy(). The legacy
 * mode draws an older texture with a fuel gauge, an animated build-type slot, time-left and
 * warning text, and it takes clicks on two fixed regions. The other mode adds arrow and recipe
 * buttons that cycle through SmallConstructionRecipes.all(), and it shows fuel, a progress bar and
 * the selected recipe's materials. Each action reaches the server only as an id passed to
 * handleInventoryButtonClick. All labels go through ShipTextFit under the key "small_shipyard".
 */
package com.brirera.shincolle.client.screen;

import com.brirera.shincolle.construction.ConstructionMaterials;
import com.brirera.shincolle.construction.LegacyConstruction;
import com.brirera.shincolle.construction.SmallConstructionRecipe;
import com.brirera.shincolle.construction.SmallConstructionRecipes;
import com.brirera.shincolle.menu.SmallShipyardMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class SmallShipyardScreen extends AbstractContainerScreen<SmallShipyardMenu> {

    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/gui/small_shipyard.png");
    private static final ResourceLocation LEGACY_BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/gui/small_shipyard_legacy.png");
    private static final int FUEL_BAR_HEIGHT = 31;

    /**
     * This is a client-only index into SmallConstructionRecipes.all() that starts at 0; it reaches
     * the server only when the recipe button sends it. init and renderLabels read it in non-legacy
     * mode, so the list must hold at least one recipe there.
     */
    private int selectedRecipe;
    /**
     * This field stays null in legacy mode, because init returns before creating buttons; only the
     * arrow buttons, which exist solely outside legacy mode, touch it.
     */
    private Button recipeButton;
    /**
     * A fractional animation counter that only renderLegacyBg advances.
     */
    private float tickGui;

    public SmallShipyardScreen(SmallShipyardMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The height is set here, before super.init positions the screen from imageHeight; legacy
        // mode keeps the default inventory label row.
        if (menu.legacy()) {
            imageHeight = 164;
        } else {
            imageHeight = 224;
            inventoryLabelY = 137;
        }
    }

    @Override
    protected void init() {
        super.init();
        if (menu.legacy()) {
            // Legacy mode has no widgets; its two controls are handled as raw regions in
            // mouseClicked.
            return;
        }

        addRenderableWidget(Button.builder(Component.literal("<"), button -> select(-1))
                .bounds(leftPos + 8, topPos + 79, 20, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal(">"), button -> select(1))
                .bounds(leftPos + 148, topPos + 79, 20, 20)
                .build());
        recipeButton = addRenderableWidget(Button.builder(recipeName(), button -> sendRecipe())
                .bounds(leftPos + 30, topPos + 79, 116, 20)
                .build());
    }

    private void select(int delta) {
        int size = SmallConstructionRecipes.all().size();
        // floorMod wraps in both directions: with 5 recipes, 0−1 becomes 4 and 4+1 becomes 0. The
        // button label is then refreshed to match.
        selectedRecipe = Math.floorMod(selectedRecipe + delta, size);
        recipeButton.setMessage(recipeName());
    }

    private Component recipeName() {
        return selected().outputStack().getHoverName();
    }

    private SmallConstructionRecipe selected() {
        return SmallConstructionRecipes.all().get(selectedRecipe);
    }

    private void sendRecipe() {
        sendButton(SmallShipyardMenu.recipeButtonId(selectedRecipe));
    }

    private void sendButton(int id) {
        // When there is no client or game mode the click is dropped without any message.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (menu.legacy()) {
            double relativeX = mouseX - leftPos;
            double relativeY = mouseY - topPos;
            // Both regions are inclusive and span y 16–36; x 122–141 sends id 0 and x 142–162
            // sends id 1. An x such as 141.5 hits neither and falls through to normal slot
            // handling.
            if (relativeY >= 16.0D && relativeY <= 36.0D) {
                if (relativeX >= 122.0D && relativeX <= 141.0D) {
                    sendButton(0);
                    return true;
                }
                if (relativeX >= 142.0D && relativeX <= 162.0D) {
                    sendButton(1);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected void renderBg(GuiGraphics gui, float partialTick, int mouseX, int mouseY) {
        if (menu.legacy()) {
            renderLegacyBg(gui, partialTick);
            return;
        }

        gui.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight);

        // This mode scales the gauge against a fixed 460800, while legacy mode uses
        // menu.maxPower().
        int fuelHeight = fuelBarHeight(460800);
        // The gauge is bottom-anchored at y 48 and grows upward, using source v 47−height; at full
        // height, 31, it draws from y 17 with v 16.
        gui.blit(BACKGROUND, leftPos + 10, topPos + 48 - fuelHeight, 176, 47 - fuelHeight, 12, fuelHeight);

        int progressWidth = progressBarWidth();
        int progressX = leftPos + 8;
        int progressY = topPos + 122;
        // A dark 160×6 frame is filled inset by 1px; the progress width is capped at 158, so the
        // fill stays inside the frame.
        gui.fill(progressX, progressY, progressX + 160, progressY + 6, 0xFF14181D);
        gui.fill(progressX + 1, progressY + 1, progressX + 1 + progressWidth, progressY + 5, 0xFF55C878);
    }

    private void renderLegacyBg(GuiGraphics gui, float partialTick) {
        // Advances the build animation frame counter each rendered frame.
        tickGui += 0.125F;
        gui.blit(LEGACY_BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight);

        int fuelHeight = fuelBarHeight(menu.maxPower());
        if (fuelHeight > 0) {
            gui.blit(LEGACY_BACKGROUND, leftPos + 10, topPos + 48 - fuelHeight, 176, 47 - fuelHeight, 12, fuelHeight);
        }

        int buildType = menu.buildType();
        // Ship types use the slot at x 123 and all others the slot at 143. Types 1 and 2 draw a
        // static icon, while loop types cycle six 18px frames; at 0.125 per frame the image
        // changes every 8 rendered frames, and tickGui 10 gives frame 4, v 137.
        int slotX = LegacyConstruction.isShip(buildType) ? 123 : 143;
        if (buildType == 1 || buildType == 2) {
            gui.blit(LEGACY_BACKGROUND, leftPos + slotX, topPos + 17, 176, 47, 18, 18);
        } else if (LegacyConstruction.isLoop(buildType)) {
            int frame = (int) tickGui % 6;
            gui.blit(LEGACY_BACKGROUND, leftPos + slotX, topPos + 17, 176, 65 + 18 * frame, 18, 18);
        }
    }

    private int fuelBarHeight(int maximumPower) {
        int remaining = menu.powerRemaining();
        if (remaining <= 0 || maximumPower <= 0) {
            return 0;
        }
        // The long product keeps remaining·31 from overflowing an int; remaining 230400 against
        // 460800 gives 15, and the result is capped at 31 if remaining exceeds the maximum.
        return (int) Math.min(FUEL_BAR_HEIGHT, (long) remaining * FUEL_BAR_HEIGHT / maximumPower);
    }

    private int progressBarWidth() {
        int duration = menu.durationTicks();
        if (duration <= 0) {
            return 0;
        }
        // progress 50 of 200 ticks gives 50·158/200 = 39px; a zero duration draws no fill.
        return Math.min(158, menu.progressTicks() * 158 / duration);
    }

    @Override
    protected void renderLabels(GuiGraphics gui, int mouseX, int mouseY) {
        if (menu.legacy()) {
            fit(gui, title, imageWidth / 2.0F, titleLabelY, 160, 0x404040, ShipTextFit.Align.CENTER);
            String time = LegacyConstruction.timeLeft(
                    menu.powerGoal(), menu.powerConsumed(), menu.buildSpeed());
            fit(gui, Component.literal(time), 71.0F, 51.0F, 60, 0x404040, ShipTextFit.Align.CENTER);

            // A missing material, shown when powerGoal ≤ 0, takes precedence over the fuel
            // warning, which appears when remaining power cannot cover one buildSpeed.
            Component warning = null;
            if (menu.powerGoal() <= 0) {
                warning = Component.translatable("gui.shincolle.nomaterial");
            } else if (menu.powerRemaining() <= menu.buildSpeed()) {
                warning = Component.translatable("gui.shincolle.nofuel");
            }
            if (warning != null) {
                fit(gui, warning, 80.0F, 67.0F, 150, 0xFF3333, ShipTextFit.Align.CENTER);
            }
            return;
        }

        fit(gui, title, titleLabelX, titleLabelY, 160, 0x404040, ShipTextFit.Align.LEFT);
        fit(gui, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 160, 0x404040, ShipTextFit.Align.LEFT);

        fit(
                gui,
                Component.translatable("gui.shincolle.small_shipyard.power", menu.powerRemaining()),
                8.0F,
                64.0F,
                120,
                0x404040,
                ShipTextFit.Align.LEFT);
        // Materials come from the recipe selected on the client, not from anything the server
        // reports.
        ConstructionMaterials materials = selected().materials();
        // The index is shown 1-based in a 36px slot, so a long "n/total" shrinks rather than
        // overflowing.
        fit(
                gui,
                Component.translatable(
                        "gui.shincolle.small_shipyard.recipe_index",
                        selectedRecipe + 1,
                        SmallConstructionRecipes.all().size()),
                132.0F,
                64.0F,
                36,
                0x404040,
                ShipTextFit.Align.LEFT);
        fit(
                gui,
                Component.translatable(
                        "gui.shincolle.small_shipyard.materials_primary",
                        materials.grudge(),
                        materials.abyssium()),
                8.0F,
                103.0F,
                160,
                0x404040,
                ShipTextFit.Align.LEFT);
        fit(
                gui,
                Component.translatable(
                        "gui.shincolle.small_shipyard.materials_secondary",
                        materials.ammo(),
                        materials.polymetal()),
                8.0F,
                113.0F,
                160,
                0x404040,
                ShipTextFit.Align.LEFT);
    }

    private void fit(
            GuiGraphics gui,
            Component text,
            float x,
            float y,
            int available,
            int color,
            ShipTextFit.Align align) {
        ShipTextFit.draw(gui, font, "small_shipyard", text, x, y, available, color, false, align);
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        super.render(gui, mouseX, mouseY, partialTick);
        // The hover area spans x 10–22 and y 18–48, with exclusive bounds; while hovered it
        // replaces the normal slot tooltip, so only one tooltip is drawn per frame.
        if (menu.legacy()
                && mouseX > leftPos + 9
                && mouseX < leftPos + 23
                && mouseY > topPos + 17
                && mouseY < topPos + 49) {
            // Hovering the legacy fuel gauge shows the raw remaining power.
            gui.renderTooltip(font, Component.literal(String.valueOf(menu.powerRemaining())), mouseX, mouseY);
        } else {
            renderTooltip(gui, mouseX, mouseY);
        }
    }
}
