/*
 * Draws the fleet command screen: fleet and formation selectors, a rename box for the selected
 * fleet, and either a list of six fleet members or a table of formation modifiers for one member
 * slot. Arrow buttons send ids 0 to 3 to the server through the inventory-button packet, while the
 * rename flow sends its own FleetNameMessage. Renaming is a small state machine kept in
 * editingFleet: -1 means idle, and any other value is the fleet whose name is being typed.
 * beginRename enters that state, and saveName and endRename leave it. render, send, keyPressed and
 * charTyped each check it, so the box is shown, fed keys and allowed to block fleet switching only
 * while a rename is in progress.
 */
package com.brirera.shincolle.client.screen;

import com.brirera.shincolle.client.ClientFleet;
import com.brirera.shincolle.entity.combat.LegacyShipAttributeTables;
import com.brirera.shincolle.entity.combat.ShipAttributeSnapshot;
import com.brirera.shincolle.menu.FleetCommandMenu;
import com.brirera.shincolle.network.FleetNameMessage;
import com.brirera.shincolle.network.ShinColleNetwork;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class FleetCommandScreen extends AbstractContainerScreen<FleetCommandMenu> {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/gui/fleet_command.png");

    /**
     * The 21 short names are indexed by the same attribute index that renderModifiers passes to
     * value(i), so their order must match the snapshot's.
     */
    private static final String[] ATTRIBUTE_NAMES = {"HP", "ATK L", "ATK H", "AIR L", "AIR H", "DEF", "SPD", "MOV",
            "HIT", "CRI", "DHIT", "THIT", "MISS", "AA", "ASM", "DODGE", "XP", "FUEL", "AMMO", "REGEN", "KB"};

    private boolean showModifiers;
    /**
     * inspectedSlot, 0 to 5, is the member slot whose formation modifiers the table shows.
     */
    private int inspectedSlot;
    private int editingFleet = -1;
    private EditBox nameBox;
    private Button renameButton;

    public FleetCommandScreen(final FleetCommandMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title);
        this.imageWidth = 250;
        this.imageHeight = 210;
        // Putting the inventory label at y 1000 draws it far below the panel, out of sight.
        this.inventoryLabelY = 1000;
    }

    @Override
    protected void init() {
        // init runs again when the window is resized and builds a new hidden name box, so any
        // rename in progress is dropped here to keep the state matching the box.
        this.editingFleet = -1;
        super.init();
        this.addRenderableWidget(button("<", 8, 22, 0));
        this.addRenderableWidget(button(">", 222, 22, 1));
        this.nameBox = new EditBox(this.font, this.leftPos + 33, this.topPos + 24, 132, 16,
                Component.translatable("gui.shincolle.fleet_command.name"));
        this.nameBox.setMaxLength(250);
        this.nameBox.setVisible(false);
        // The box is added with addWidget, not as a renderable, so render draws it by hand only
        // while editing.
        this.addWidget(this.nameBox);
        this.renameButton = this.addRenderableWidget(Button.builder(
                Component.translatable("gui.shincolle.fleet_command.rename"),
                ignored -> {
                    if (this.editingFleet < 0) {
                        beginRename();
                    } else {
                        saveName();
                    }
                }).bounds(this.leftPos + 168, this.topPos + 22, 52, 20).build());
        this.addRenderableWidget(button("<", 8, 48, 2));
        this.addRenderableWidget(button(">", 222, 48, 3));
        this.addRenderableWidget(Button.builder(Component.translatable("gui.shincolle.fleet_command.modifiers"),
                ignored -> this.showModifiers = !this.showModifiers)
                .bounds(this.leftPos + 181, this.topPos + 73, 61, 16).build());
    }

    private Button button(final String label, final int x, final int y, final int id) {
        return Button.builder(Component.literal(label), ignored -> send(id))
                .bounds(this.leftPos + x, this.topPos + y, 20, 20).build();
    }

    private void send(final int id) {
        // Fleet switching is blocked while a name is being edited
        if (this.editingFleet >= 0 && (id == 0
                || id == 1)) {
            return;
        }
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }

    private void beginRename() {
        final int fleet = this.menu.selectedFleet();
        final var sync = ClientFleet.fleet();
        // Renaming only starts once the client holds synced data for the fleet that is selected,
        // since that data supplies the starting name.
        if (sync == null || sync.fleet() != fleet) {
            return;
        }
        this.editingFleet = fleet;
        this.nameBox.setValue(sync.name());
        this.nameBox.setVisible(true);
        this.setFocused(this.nameBox);
        this.nameBox.setFocused(true);
        this.renameButton.setMessage(Component.translatable("gui.shincolle.fleet_command.save"));
    }

    private void saveName() {
        // If the selected fleet changed during editing, the typed name is discarded rather than
        // sent for the wrong fleet.
        if (this.editingFleet != this.menu.selectedFleet()) {
            endRename();
            return;
        }
        ShinColleNetwork.sendToServer(new FleetNameMessage(
                this.menu.containerId, this.editingFleet, this.nameBox.getValue()));
        endRename();
    }

    private void endRename() {
        this.editingFleet = -1;
        this.nameBox.setVisible(false);
        this.nameBox.setFocused(false);
        this.setFocused(null);
        this.renameButton.setMessage(Component.translatable("gui.shincolle.fleet_command.rename"));
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float tick, final int mouseX, final int mouseY) {
        graphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
    }

    @Override
    protected void renderLabels(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        this.fit(graphics, this.title, 8, 6, 234, 0x404040, ShipTextFit.Align.LEFT);
        // While editing, the fleet label is skipped because the name box covers that spot.
        if (this.editingFleet < 0) {
            final int fleet = this.menu.selectedFleet();
            final var sync = ClientFleet.fleet();
            var selected = Component.translatable("gui.shincolle.fleet_command.fleet", fleet + 1);
            // The synced name is appended only when it belongs to the displayed fleet and is not
            // blank; fleets are shown counting from 1.
            if (sync != null && sync.fleet() == fleet && !sync.name().isBlank()) {
                selected = selected.copy().append(" ").append(sync.name());
            }
            this.fit(graphics, selected, 98, 27, 134, 0x404040, ShipTextFit.Align.CENTER);
        }
        this.fit(graphics, Component.translatable("gui.shincolle.fleet_command.formation."
                + this.menu.formation()), this.imageWidth / 2.0F, 53, 190, 0x404040, ShipTextFit.Align.CENTER);
        if (this.showModifiers) {
            renderModifiers(graphics);
            return;
        }
        this.fit(graphics, Component.translatable("gui.shincolle.fleet_command.front_motion"),
                58, 74, 120, 0x404040, ShipTextFit.Align.LEFT);
        for (int slot = 0; slot < 6; slot++) {
            final Component name = memberName(slot);
            this.fit(graphics, Component.translatable("gui.shincolle.fleet_command.member",
                            slot + 1, name, Component.translatable("gui.shincolle.fleet_command.status."
                                    + this.menu.memberStatus(slot))),
                    12, 94 + slot * 18, 230, 0x404040, ShipTextFit.Align.LEFT);
        }
    }

    private void renderModifiers(final GuiGraphics graphics) {
        final var current = LegacyShipAttributeTables.formation(this.menu.formation(), this.inspectedSlot);
        final var neutral = ShipAttributeSnapshot.NEUTRAL_FORMATION;
        this.fit(graphics, Component.translatable("gui.shincolle.fleet_command.modifier_slot",
                this.inspectedSlot + 1), 12, 77, 166, 0x404040, ShipTextFit.Align.LEFT);
        for (int i = 0; i < 21; i++) {
            // Attributes 0 to 10 fill the left column and 11 to 20 the right, 9 pixels per row;
            // attribute 13 lands at x 128, y 115.
            final int x = 12 + i / 11 * 116;
            final int y = 97 + i % 11 * 9;
            final double delta = current.value(i) - neutral.value(i);
            // Attributes whose neutral value is 1.0 are multipliers and shown as percentages
            final boolean multiplier = neutral.value(i) == 1.0D;
            this.fit(graphics, Component.literal(ATTRIBUTE_NAMES[i]), x, y, 36, 0x404040, ShipTextFit.Align.LEFT);
            final int center = x + 57;
            // The bar grows from the centre line, up to 18 pixels either way, with the change
            // capped at 1.0; a change of +0.5 draws 9 green pixels to the right, and a negative
            // one draws red to the left.
            final int width = (int) Math.round(Math.min(1.0D, Math.abs(delta)) * 18.0D);
            graphics.fill(center - 18, y + 2, center + 19, y + 6, 0xFF303030);
            if (width > 0) {
                graphics.fill(delta < 0.0D ? center - width : center, y + 2,
                        delta < 0.0D ? center : center + width, y + 6,
                        delta < 0.0D ? 0xFFD66A66 : 0xFF5FAB75);
            }
            graphics.fill(center, y + 1, center + 1, y + 7, 0xFFEEEEEE);
            // Locale.ROOT keeps a dot as the decimal separator; a multiplier change of 0.15 shows
            // as +15%, any other as +0.15.
            final var value = multiplier
                    ? Component.literal(String.format(Locale.ROOT, "%+.0f%%", delta * 100.0D))
                    : Component.literal(String.format(Locale.ROOT, "%+.2f", delta));
            this.fit(graphics, value, x + 80, y, 32, delta < 0.0D ? 0xA03030 : 0x207040,
                    ShipTextFit.Align.LEFT);
        }
    }

    private void fit(final GuiGraphics graphics, final Component translation, final float x, final float y,
                     final int room, final int color, final ShipTextFit.Align align) {
        ShipTextFit.draw(graphics, this.font, "fleet_command", translation, x, y, room, color, false, align);
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // During a rename the name box gets the click first so it can take focus.
        if (this.editingFleet >= 0 && this.nameBox.mouseClicked(mouseX, mouseY, button)) {
            this.setFocused(this.nameBox);
            return true;
        }
        final double x = mouseX - this.leftPos;
        final double y = mouseY - this.topPos;
        // In the modifier view, clicking the slot heading steps through slots 0 to 5 and wraps,
        // and the click goes no further.
        if (button == 0 && this.showModifiers && x >= 12 && x < 180 && y >= 75 && y < 88) {
            this.inspectedSlot = (this.inspectedSlot + 1) % 6;
            return true;
        }
        if (button == 0 && !this.showModifiers && x >= 12 && x < 240 && y >= 94 && y < 202) {
            // In the member list each row is 18 pixels tall, so a click at y offset 130 gives (130
            // - 94) / 18 = 2, the third member; the click still reaches super for the widgets.
            this.inspectedSlot = Math.min(5, (int) (y - 94) / 18);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(final int key, final int scanCode, final int modifiers) {
        if (this.editingFleet >= 0) {
            // These are the GLFW codes for Enter and keypad Enter, which save, and Escape, which
            // cancels the rename instead of closing the screen.
            if (key == 257 || key == 335) {
                saveName();
                return true;
            }
            if (key == 256) {
                endRename();
                return true;
            }
            if (this.nameBox.isFocused()) {
                // Returning true whenever the box can take input keeps keys out of
                // super.keyPressed, where the inventory key would close the screen mid-edit.
                return this.nameBox.keyPressed(key, scanCode, modifiers) || this.nameBox.canConsumeInput();
            }
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(final char codePoint, final int modifiers) {
        if (this.editingFleet >= 0 && this.nameBox.isFocused()) {
            return this.nameBox.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    private Component memberName(final int slot) {
        if (this.minecraft != null && this.minecraft.level != null) {
            // A member whose entity is not loaded in the client level shows the unknown-member
            // text.
            final var entity = this.minecraft.level.getEntity(this.menu.memberEntityId(slot));
            if (entity != null) {
                return entity.getDisplayName();
            }
        }
        return Component.translatable("gui.shincolle.fleet_command.unknown_member");
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float tick) {
        // If the selected fleet changes while editing, the rename ends before drawing, matching
        // the check in saveName.
        if (this.editingFleet >= 0 && this.editingFleet != this.menu.selectedFleet()) {
            endRename();
        }
        super.render(graphics, mouseX, mouseY, tick);
        if (this.editingFleet >= 0) {
            // The box is drawn after super.render so it sits over the fleet label area.
            this.nameBox.render(graphics, mouseX, mouseY, tick);
        }
        this.renderTooltip(graphics, mouseX, mouseY);
    }
}
