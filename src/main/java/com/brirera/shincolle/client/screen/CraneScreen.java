/*
 * Draws the crane's container screen: a row of setting buttons, a right-hand panel with fluid and
 * energy gauges, and tints over filter slots marked negative. Each button sends only its numeric
 * id through the vanilla inventory-button packet and never changes state itself. Every client
 * tick, containerTick reads the menu's synced values and rewrites each button's label, so labels
 * follow the server rather than local clicks. Labels are relabelled by position in renderables, so
 * the order of addRenderableWidget calls in init is what ties each label to its button.
 */
package com.brirera.shincolle.client.screen;

import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.menu.CraneMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class CraneScreen extends AbstractContainerScreen<CraneMenu> {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/gui/crane.png");
    private static final int PANEL_GREY = 0xFFC6C6C6;

    public CraneScreen(final CraneMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title);
        // The 340-pixel width covers the 176-pixel textured area plus the dark resources panel
        // that renderBg fills up to this width.
        this.imageWidth = 340;
        this.imageHeight = 201;
        this.inventoryLabelY = 107;
    }

    @Override
    protected void init() {
        super.init();
        this.addRenderableWidget(button(Component.translatable("gui.shincolle.crane.off"),
                24, 20, 38, 0));
        this.addRenderableWidget(button(Component.translatable("gui.shincolle.crane.load"), 64, 20, 54,
                1));
        this.addRenderableWidget(button(
                Component.translatable("gui.shincolle.crane.stop.0"), 121, 20, 47, 2));
        this.addRenderableWidget(button(Component.translatable("gui.shincolle.crane.nbt",
                Component.translatable("gui.shincolle.crane.off")), 8, 34, 80, 3));
        this.addRenderableWidget(button(Component.translatable("gui.shincolle.crane.tags",
                Component.translatable("gui.shincolle.crane.off")), 90, 34, 78, 4));
        // The four full-width buttons on the right start blank; containerTick gives them their
        // text on the first tick.
        this.addRenderableWidget(
                button(Component.empty(), 184, 24, 148, 5));
        this.addRenderableWidget(
                button(Component.empty(), 184, 44, 148, 6));
        // This button sends id 8 but is added before the id 7 button, so it is renderables index 7
        // (items) and the next is index 8 (redstone).
        this.addRenderableWidget(button(Component.empty(), 184, 64, 148, 8));
        this.addRenderableWidget(button(Component.empty(), 184, 84, 148, 7));
    }

    private Button button(final Component label, final int x, final int y, final int width, final int id) {
        // Each button is 12 pixels high; x and y are offsets from the screen's top-left corner.
        return Button.builder(label, ignored -> send(id))
                .bounds(this.leftPos + x, this.topPos + y, width, 12).build();
    }

    private void send(final int id) {
        // minecraft and gameMode are checked because a click before the screen is attached to a
        // client, or outside a game session, has no one to send to.
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (this.renderables.size() < 5) {
            return;
        }
        ((Button) this.renderables.get(0)).setMessage(Component.translatable(
                this.menu.active() ? "gui.shincolle.crane.on" : "gui.shincolle.crane.off"));
        ((Button) this.renderables.get(1)).setMessage(Component.translatable(switch (this.menu.direction()) {
            case 0 -> "gui.shincolle.crane.load";
            case 1 -> "gui.shincolle.crane.unload";
            default -> "gui.shincolle.crane.both";
        }));
        ((Button) this.renderables.get(2)).setMessage(stopModeLabel(this.menu.stopMode()));
        ((Button) this.renderables.get(3)).setMessage(Component.translatable("gui.shincolle.crane.nbt",
                Component.translatable(this.menu.checkNbt() ? "gui.shincolle.crane.on" : "gui.shincolle.crane.off")));
        ((Button) this.renderables.get(4)).setMessage(Component.translatable("gui.shincolle.crane.tags",
                Component.translatable(this.menu.checkTags() ? "gui.shincolle.crane.on" : "gui.shincolle.crane.off")));
        ((Button) this.renderables.get(5)).setMessage(Component.translatable("gui.shincolle.crane.liquid",
                resourceMode(this.menu.liquidMode())));
        ((Button) this.renderables.get(6)).setMessage(Component.translatable("gui.shincolle.crane.energy",
                resourceMode(this.menu.energyMode())));
        ((Button) this.renderables.get(7)).setMessage(Component.translatable("gui.shincolle.crane.items",
                Component.translatable(this.menu.itemsEnabled() ? "gui.shincolle.crane.on" : "gui.shincolle.crane.off")));
        ((Button) this.renderables.get(8)).setMessage(Component.translatable("gui.shincolle.crane.redstone",
                Component.translatable("gui.shincolle.crane.redstone." + this.menu.redstoneMode())));
    }

    private static Component resourceMode(final int mode) {
        // Modes 1 and 2 map to load and unload; 0 and any unknown value show off.
        return Component.translatable(switch (mode) {
            case 1 -> "gui.shincolle.crane.load";
            case 2 -> "gui.shincolle.crane.unload";
            default -> "gui.shincolle.crane.off";
        });
    }

    private static Component stopModeLabel(final int mode) {
        // Modes 0 to 4 are named stop conditions with their own translation keys; higher modes are
        // timed waits.
        if (mode < 5) {
            return Component.translatable("gui.shincolle.crane.stop." + mode);
        }
        final int ticks = CraneBlockEntity.waitTicks(mode);
        // At 20 ticks per second, a wait under one minute is shown in whole seconds and longer
        // waits in whole minutes, for example 600 ticks gives 30 seconds and 2400 ticks gives 2
        // minutes.
        return ticks < 1200
                ? Component.translatable("gui.shincolle.crane.wait_seconds", ticks / 20)
                : Component.translatable("gui.shincolle.crane.wait_minutes", ticks / 1200);
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float tick, final int mouseX, final int mouseY) {
        // Only the left 176 pixels come from the texture; the right panel is drawn with flat fills
        // below.
        graphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, 176, this.imageHeight);
        // The grey fill covers the button row so it sits on a plain panel.
        graphics.fill(this.leftPos + 23, this.topPos + 20, this.leftPos + 169, this.topPos + 52, PANEL_GREY);
        graphics.fill(this.leftPos + 178, this.topPos,
                this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFF24303E);
        graphics.fill(this.leftPos + 184, this.topPos + 141,
                this.leftPos + 332, this.topPos + 146, 0xFF101820);
        // The multiply is done in long so a large amount times 148 cannot overflow int, and
        // Math.max keeps a zero capacity from dividing by zero; for example 2500 of 10000 mB gives
        // a 37-pixel bar.
        final int fluidWidth = (int) (148L * this.menu.fluidAmount()
                / Math.max(1, this.menu.fluidCapacity()));
        graphics.fill(this.leftPos + 184, this.topPos + 141,
                this.leftPos + 184 + fluidWidth, this.topPos + 146, 0xFF428DC6);
        graphics.fill(this.leftPos + 184, this.topPos + 189,
                this.leftPos + 332, this.topPos + 194, 0xFF101820);
        final int energyWidth = (int) (148L * this.menu.energyAmount()
                / Math.max(1, this.menu.energyCapacity()));
        graphics.fill(this.leftPos + 184, this.topPos + 189,
                this.leftPos + 184 + energyWidth, this.topPos + 194, 0xFFE0B346);
        // Tint filter slots that are set to negative matching
        for (int filter = 0; filter < 18; filter++) {
            if (!this.menu.negative(filter)) {
                continue;
            }
            // Filters 0 to 8 form the load row and 9 to 17 the unload row, 18 pixels apart; filter
            // 10 lands at x offset 26, y offset 96.
            final int x = this.leftPos + 8 + filter % 9 * 18;
            final int y = this.topPos + (filter < 9 ? 65 : 96);
            // The 0x80 alpha makes the red tint translucent so the slot's item stays visible.
            graphics.fill(x, y, x + 16, y + 16, 0x806A2525);
        }
    }

    @Override
    protected void renderLabels(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        this.fit(graphics, this.title, 25, 8, 63, 0x404040);
        this.fit(graphics, Component.translatable("gui.shincolle.crane.resources"), 184, 8, 148, 0xD8E4F0);
        // The fluid name goes through drawClipped instead of fit, so it is cut at the 148-pixel
        // width rather than fitted.
        ShipTextFit.drawClipped(graphics, this.font, "crane",
                this.menu.fluidName(), 184, 106, 148, 0xD8E4F0, false);
        this.fit(graphics, Component.literal(this.menu.fluidAmount() + " mB"), 184, 118, 148, 0xD8E4F0);
        this.fit(graphics, Component.translatable("gui.shincolle.crane.capacity",
                this.menu.fluidCapacity(), "mB"), 184, 130, 148, 0xD8E4F0);
        this.fit(graphics, Component.literal(this.menu.energyAmount() + " FE"), 184, 166, 148, 0xD8E4F0);
        this.fit(graphics, Component.translatable("gui.shincolle.crane.capacity",
                this.menu.energyCapacity(), "FE"), 184, 178, 148, 0xD8E4F0);
        this.fit(graphics, Component.translatable("gui.shincolle.crane.load_filters"), 24, 55, 144, 0x404040);
        this.fit(graphics, Component.translatable("gui.shincolle.crane.unload_filters"), 24, 86, 144, 0x404040);
    }

    private void fit(final GuiGraphics graphics, final Component translation, final float x, final float y,
                     final int room, final int color) {
        // Every label goes through the shared text-fitting helper under the crane key,
        // left-aligned, with room as the widest it may be drawn.
        ShipTextFit.draw(graphics, this.font, "crane", translation, x, y, room, color, false,
                ShipTextFit.Align.LEFT);
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float tick) {
        super.render(graphics, mouseX, mouseY, tick);
        // Tooltips are drawn after super.render so they sit above the widgets and slots.
        this.renderTooltip(graphics, mouseX, mouseY);
    }
}
