/*
 * Builds and drives a client-side recipe panel placed a fixed offset beside a host screen. The
 * host calls init once to get the widgets to add, then calls tick to refresh button labels,
 * enablement and tooltips from the Machine's current state, and calls the draw methods, click and
 * hovered for painting and mouse input. Every user action becomes a Machine.send call, and the
 * panel keeps no selection of its own: it re-reads selected, buildType, have and output from the
 * Machine each time, so the server side's answer shows up on the next tick or frame.
 */
package com.brirera.shincolle.client.gui;

import com.brirera.shincolle.client.legacy.GuiGraphics;
import com.brirera.shincolle.client.legacy.LegacyFont;
import com.brirera.shincolle.compat.LegacyItems;
import com.brirera.shincolle.crafting.Workshop;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.utility.CalcHelper;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * The builder panel drawn beside a workshop screen.
 *
 * <p>One recipe is chosen at a time, from a category strip on top. Below it are the recipe's costs
 * and build time, the build and repeat controls, and an upgrade bar for the piece in the output slot.
 */
@Environment(EnvType.CLIENT)
public final class WorkshopPanel {

    /** Message types sent through {@link Machine#send}: selection, build toggle, upgrade. */
    public static final int SELECT = 0;
    public static final int BUILD = 1;
    public static final int UPGRADE = 2;

    /**
     * Panel width and height in pixels, used for the frame, the button widths and the centring of
     * text and icons.
     */
    public static final int W = 128;
    public static final int H = 186;

    private static final int GOLD = 0xFFD24A;
    private static final int WHITE = 0xFFFFFF;
    private static final int GREY = 0xA0A0B0;
    private static final int GREEN = 0x7CFC7C;
    private static final int RED = 0xFF6060;

    /**
     * Icons are 16 pixels wide, so the 18-pixel pitch leaves a 2-pixel gap between them in the
     * strip.
     */
    private static final int ICONS_Y = 22;
    private static final int PITCH = 18;

    /** The machine on the other end of the buttons. */
    public interface Machine {
        /**
         * Index into Workshop.entries(big); readers wrap it with floorMod, so negative or
         * too-large values still pick a recipe.
         */
        int selected();

        int buildType();

        /**
         * Slot 0 to 3, in the same order as the materials array.
         */
        int have(int slot);

        ItemStack output();

        /** What the upgrade costs, or {@code null} if there is none. */
        int[] upgradeCost();

        int buildSpeed();

        void send(int type, int value);
    }

    private final Machine m;
    /**
     * Passed to every Workshop lookup to choose which recipe lists this panel uses.
     */
    private final boolean big;
    /**
     * Horizontal offset of the panel from the host's left edge.
     */
    private final int px;

    private Button build;
    private Button upgrade;
    private Checkbox repeat;

    /** What the checkbox asks for; only sent to the machine while building. */
    private boolean wantRepeat;

    private int left;
    private int top;

    public WorkshopPanel(Machine m, boolean big, int px) {
        this.m = m;
        this.big = big;
        this.px = px;
    }

    /** Creates the panel's widgets and returns them for the host to add. */
    public List<AbstractWidget> init(Font font, int left, int top) {
        this.left = left;
        this.top = top;
        int x = left + px;
        java.util.List<AbstractWidget> out = new java.util.ArrayList<>();

        out.add(Button.builder(Component.literal("◀"), b -> category(-1))
                .bounds(x + 4, top + 4, 14, 14).build());
        out.add(Button.builder(Component.literal("▶"), b -> category(+1))
                .bounds(x + W - 4 - 14, top + 4, 14, 14).build());

        // once building (type 2 or 4), the same button cancels
        build = Button.builder(Component.empty(), b -> {
                    int bt = m.buildType();
                    // Build types 2 and 4 count as building, so pressing then sends 0; otherwise
                    // it sends 4 when the checkbox is ticked and 2 when not.
                    m.send(BUILD, bt != 2 && bt != 4 ? wantRepeat ? 4 : 2 : 0);
                }).bounds(x + 4, top + 121, W - 8, 14).build();
        out.add(build);

        // Seeds the checkbox from the machine so that a screen reopened during a repeating build
        // shows it ticked.
        wantRepeat = m.buildType() == 4;
        repeat = Checkbox.builder(Component.translatable("gui.shincolle:workshop.repeat"), font)
                .pos(x + 4, top + 138).selected(wantRepeat)
                .onValueChange((cb, on) -> {
                    wantRepeat = on;
                    int bt = m.buildType();
                    // While idle the choice is only stored, to be used by the next build press;
                    // while building it switches mode at once.
                    if (bt == 2 || bt == 4) {
                        m.send(BUILD, on ? 4 : 2);
                    }
                }).build();
        repeat.setTooltip(Tooltip.create(Component.translatable("gui.shincolle:workshop.repeat.tip")));
        out.add(repeat);

        upgrade = Button.builder(Component.empty(), b -> m.send(UPGRADE, 0))
                .bounds(x + 4, top + 165, W - 8, 14).build();
        out.add(upgrade);

        // Sets the labels and states right away so the widgets are not blank until the host's
        // first tick.
        tick();
        return out;
    }

    private Workshop.Recipe chosen() {
        java.util.List<Workshop.Recipe> l = Workshop.entries(big);
        if (l.isEmpty()) return null;
        // With 5 recipes, a selected value of -1 gives index 4 and 7 gives index 2.
        return l.get(Math.floorMod(m.selected(), l.size()));
    }

    /** Steps to the neighbouring category and selects its first recipe. */
    private void category(int dir) {
        java.util.List<Integer> cats = Workshop.categories(big);
        Workshop.Recipe r = chosen();
        if (cats.isEmpty() || r == null) return;
        // indexOf gives -1 for a category not in the list, so stepping forward lands on index 0;
        // with 3 categories, index 2 plus 1 wraps to 0.
        int c = cats.get(Math.floorMod(cats.indexOf(r.category()) + dir, cats.size()));
        java.util.List<Integer> in = Workshop.inCategory(big, c);
        if (!in.isEmpty()) m.send(SELECT, in.get(0));
    }

    public void tick() {
        // Called from init after the widgets exist; any earlier call finds them null and does
        // nothing.
        if (build == null) return;               // not built yet

        int bt = m.buildType();
        boolean building = bt == 2 || bt == 4;
        build.setMessage(Component.translatable(
                building ? "gui.shincolle:workshop.stop" : "gui.shincolle:workshop.make"));

        Workshop.Recipe r = chosen();
        // While building the button stays enabled so the build can always be cancelled.
        build.active = building || (r != null && enough(r.cost()));
        build.setTooltip(building ? null : Tooltip.create(
                Component.translatable(build.active ? "gui.shincolle:workshop.make.tip"
                                                    : "gui.shincolle:workshop.make.need")));
        // Toggling runs the checkbox listener, which updates wantRepeat and resends the mode the
        // machine already reports, keeping the checkbox in step with it.
        if (building && repeat.selected() != (bt == 4)) repeat.onPress(null);

        // ---- the upgrade bar, read off what is in the output slot now ----
        ItemStack out = m.output();
        Workshop.Recipe piece = Workshop.of(out, big);
        int[] cost = m.upgradeCost();

        // Output that Workshop.of does not recognise hides the upgrade button and skips the rest
        // of the method.
        upgrade.visible = piece != null;
        if (piece == null) return;

        int nx = Workshop.next(piece.id(), big);
        int[] model = Workshop.model(piece.id(), big);

        upgrade.active = cost != null && enough(cost);
        upgrade.setMessage(cost == null
                ? Component.translatable("gui.shincolle:workshop.best")
                : nx >= 0
                    ? Component.translatable("gui.shincolle:workshop.upgrade.model", model[0] + 2, model[1])
                    : Component.translatable("gui.shincolle:workshop.upgrade", Workshop.level(out) + 1));

        if (cost == null) {
            upgrade.setTooltip(null);
            return;
        }
        MutableComponent tip = Component.empty();
        if (nx >= 0) {
            tip.append(out.getHoverName()).append(" → ")
                    .append(Workshop.piece(nx, big).result().getHoverName().copy()
                            .withStyle(s -> s.withColor(GOLD)));
        } else {
            tip.append(Component.translatable("gui.shincolle:workshop.upgrade.rank",
                    Workshop.level(out), Workshop.level(out) + 1,
                    Math.round(12.0F)));
        }
        ItemStack[] mats = materials();
        for (int k = 0; k < 4; k++) {
            int have = m.have(k);
            // Each row is green only when the held count covers that material's cost.
            int color = have >= cost[k] ? GREEN : RED;
            tip.append("\n").append(Component.literal(cost[k] + " ").append(mats[k].getHoverName())
                    .append(" (" + have + ")").withStyle(s -> s.withColor(color)));
        }
        upgrade.setTooltip(Tooltip.create(tip));
    }

    private boolean enough(int[] cost) {
        // Entries of zero or less are skipped, so a material the recipe does not need never blocks
        // it; the array must hold at least 4 entries.
        for (int k = 0; k < 4; k++) if (cost[k] > 0 && m.have(k) < cost[k]) return false;
        return true;
    }

    /** The four materials the cost rows name, one stack each. */
    public static ItemStack[] materials() {
        return new ItemStack[] {
                new ItemStack(ModItems.GRUDGE.get()),
                LegacyItems.stack(ModItems.ABYSSIUM.get(), 1, 0),
                LegacyItems.stack(ModItems.AMMO.get(), 1, 0),
                LegacyItems.stack(ModItems.POLYMETAL.get(), 1, 0),
        };
    }

    // --- drawing --------------------------------------------------------------------------------

    /** Panel frame, drawn before the widgets. */
    public void drawBackground(GuiGraphics g) {
        if (g == null) return;
        int x0 = left + px, y0 = top, x1 = x0 + W, y1 = y0 + H;
        g.fill(x0, y0, x1, y1, 0xF0101420);
        g.fill(x0, y0, x1, y0 + 1, 0xFFFFD24A);   // gold rim
        g.fill(x0, y1 - 1, x1, y1, 0xFFFFD24A);
        // Divider line drawn above the upgrade button row, which starts at y 165.
        g.fill(x0 + 4, y0 + 159, x1 - 4, y0 + 160, 0x60FFD24A);
    }

    /** Text and icons, positioned relative to the host's left edge. */
    public void drawForeground(GuiGraphics g, Font font) {
        Workshop.Recipe r = chosen();
        if (g == null || r == null) return;
        // Coordinates here start at px rather than left + px, because this pass draws relative to
        // the host's left edge.
        int x = px;

        // ---- category name ----
        String cat = I18n.get("gui.shincolle:workshop.cat." + r.category());
        LegacyFont.drawString(font, cat, x + W / 2 - font.width(cat) / 2, 7, GOLD);

        // ---- the icon strip of this category, the chosen one outlined ----
        java.util.List<Integer> in = Workshop.inCategory(big, r.category());
        // Wrapped the same way as chosen, with a minimum of 1 to avoid a modulo by zero, so the
        // outline lands on the recipe actually shown.
        int sel = Math.floorMod(m.selected(), Math.max(1, Workshop.entries(big).size()));
        int ix = iconsX(in.size());
        for (int i = 0; i < in.size(); i++) {
            int cx = ix + i * PITCH;
            if (in.get(i) == sel) g.renderOutline(cx - 2, ICONS_Y - 2, 20, 20, 0xFFFFD24A);
            else g.fill(cx - 1, ICONS_Y - 1, cx + 17, ICONS_Y + 17, 0x40FFFFFF);
            g.renderItem(Workshop.entries(big).get(in.get(i)).result(), cx, ICONS_Y);
        }

        // ---- recipe name + model ----
        ItemStack st = r.result();
        String name = LegacyFont.fit(font, st.getHoverName().getString(), W - 8);
        LegacyFont.drawString(font, name, x + W / 2 - font.width(name) / 2, 43, WHITE);

        int[] model = Workshop.model(r.id(), big);
        // Uses a second key when model[1] is above 1.
        String line = model[1] > 1
                ? I18n.get("gui.shincolle:workshop.line", model[1], 5)
                : I18n.get("gui.shincolle:workshop.line1", 5);
        line = LegacyFont.fit(font, line, W - 8);
        LegacyFont.drawString(font, line, x + W / 2 - font.width(line) / 2, 53, GREY);

        // ---- cost rows: the item as a picture, the count against what is here ----
        ItemStack[] mats = materials();
        for (int k = 0; k < 4; k++) {
            int y = 64 + k * 11;
            g.pose().pushPose();
            g.pose().translate(x + 6, y - 1, 0);
            g.pose().scale(10f / 16f, 10f / 16f, 1f);
            g.renderItem(mats[k], 0, 0);
            g.pose().popPose();

            int have = m.have(k);
            String s = have + " / " + r.cost()[k];
            LegacyFont.drawString(font, s, x + 20, y, have >= r.cost()[k] ? GREEN : RED);
        }

        // ---- estimated build time, at the host's build speed ----
        int secs = (int) ((float) r.power() / Math.max(1, m.buildSpeed()) * 0.05F);
        String t = I18n.get("gui.shincolle:workshop.time", CalcHelper.getTimeFormated(secs));
        LegacyFont.drawString(font, t, x + 6, 109, 0xC0C0C0);

        // ---- when there is nothing to upgrade, why ----
        if (Workshop.of(m.output(), big) == null) {
            java.util.List<net.minecraft.util.FormattedCharSequence> lines = font.split(
                    Component.translatable("gui.shincolle:workshop.upgrade.none"), W - 8);
            for (int i = 0; i < Math.min(2, lines.size()); i++)
                g.drawString(font, lines.get(i), x + 4, 165 + i * 9, GREY);
        }
    }

    /**
     * Centres n icons whose strip is n * 18 - 2 pixels wide, leaving out the last gap; for n = 3
     * that is 52 pixels, placed 38 pixels into the panel.
     */
    private int iconsX(int n) { return px + (W - (n * PITCH - 2)) / 2; }

    /** The recipe index of the icon under the cursor, or {@code -1}. */
    private int under(double mx, double my) {
        Workshop.Recipe r = chosen();
        if (r == null) return -1;
        java.util.List<Integer> in = Workshop.inCategory(big, r.category());
        // Adds left because the mouse comes in screen coordinates, unlike the drawing pass.
        int ix = left + iconsX(in.size());
        int iy = top + ICONS_Y;
        if (my < iy || my >= iy + 16 || mx < ix) return -1;
        // Column from the 18-pixel pitch; the check below drops the last 2 pixels of each step so
        // the gaps between icons do not count as hits.
        int i = (int) ((mx - ix) / PITCH);
        return i < in.size() && mx - ix - i * PITCH < 16 ? in.get(i) : -1;
    }

    public boolean click(double mx, double my) {
        int i = under(mx, my);
        if (i < 0) return false;
        // Clicking the recipe already chosen sends nothing but still consumes the click.
        if (i != m.selected()) m.send(SELECT, i);
        return true;
    }

    /** The item to put behind a tooltip, empty for none. */
    public ItemStack hovered(double mx, double my) {
        int i = under(mx, my);
        if (i >= 0) return Workshop.entries(big).get(i).result();
        // Besides the icons, the 10-pixel row with the recipe name, drawn at y 43, also shows the
        // result's tooltip.
        int x = left + px, y = top + 42;
        Workshop.Recipe r = chosen();
        return r != null && mx >= x && mx < x + W && my >= y && my < y + 10 ? r.result() : ItemStack.EMPTY;
    }
}
