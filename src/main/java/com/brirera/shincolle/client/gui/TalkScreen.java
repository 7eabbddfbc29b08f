package com.brirera.shincolle.client.gui;

import com.brirera.shincolle.client.legacy.GuiGraphics;
import com.brirera.shincolle.compat.LegacyEffects;
import com.brirera.shincolle.compat.LegacyItems;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.story.StoryHelper;
import com.brirera.shincolle.story.Talk;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * The compact dialog panel. Pushed over the running game, so it pauses nothing —
 * the world keeps simulating behind it. The box sits at the bottom of the screen
 * and never covers the view, so terrain stays visible.
 *
 * Lines type out one character at a time. A click during typing jumps to the full
 * line; a click afterwards advances, and after the last line the choices appear as
 * buttons. Choosing one sends its id and closes. Closing any other way sends
 * "close" instead.
 */
@Environment(EnvType.CLIENT)
public class TalkScreen extends Screen {

    private static final int GOLD  = 0xFFFFD24A;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREY  = 0xFFA0A0B0;

    private static final int SPEED    = 45;   // characters per second
    private static final int BOX_H    = 86;
    private static final int FACE     = 70;

    private final Component name;
    private final int npc;        // entity id to render — 0 when the line is nobody's
    private final int serial;     // echoed back on close, 0 when there is none
    private final List<Component> lines = new ArrayList<>();
    private final List<CompoundTag> choices = new ArrayList<>();
    private final CompoundTag visual;

    private int line;
    private long lineAt;
    private boolean whole;  // finished-flag: clicked to reveal the whole current line
    private boolean chose;
    private boolean choicesShown;
    private static final int CELL = 13;

    public TalkScreen(CompoundTag data) {
        super(Component.empty());
        this.name = StoryHelper.text(data.getStringOr("Name", ""));
        this.npc = data.getIntOr("Npc", 0);
        this.serial = data.getIntOr("Serial", 0);
        ListTag ls = data.getListOrEmpty("Lines");
        for (int i = 0; i < ls.size(); i++) lines.add(StoryHelper.text(ls.getStringOr(i, "")));
        // A talk with no lines still gets one empty line, so lines.get(line) never fails and
        // done() is true at once.
        if (lines.isEmpty()) lines.add(Component.empty());
        ListTag cs = data.getListOrEmpty("Choices");
        for (int i = 0; i < cs.size(); i++) choices.add(cs.getCompoundOrEmpty(i));
        this.visual = data.getCompoundOrEmpty("Visual");
        lineAt = System.currentTimeMillis();
    }

    private int boxW() {
        return Math.min(400, width - 16);
    }

    private int x0() {
        return (width - boxW()) / 2;
    }

    private int y0() {
        return height - BOX_H - 8;
    }

    private boolean done() {
        // True only on the last line once all of its plain-text characters are revealed. The
        // buttons wait on this.
        return line >= lines.size() - 1 && shown() >= lines.get(line).getString().length();
    }

    private int shown() {
        if (whole) return Integer.MAX_VALUE;
        // Characters revealed are elapsed ms × 45 / 1000, so 200 ms shows 9 and one second shows
        // 45. A negative elapsed time counts as 0.
        return (int) Math.min(Integer.MAX_VALUE,
                Math.max(0, System.currentTimeMillis() - lineAt) * SPEED / 1000);
    }

    @Override
    protected void init() {
        // Runs on open, on resize and on every rebuildWidgets. Until typing ends it adds no
        // buttons and leaves choicesShown false for tick() to catch.
        if (!done()) return;
        choicesShown = true;
        int[] lay = layout();
        int w = lay[5], x = lay[4];
        // Always at least one button, so a talk without choices can still be closed.
        List<CompoundTag> list = new ArrayList<>(choices);
        if (list.isEmpty()) {
            CompoundTag bye = new CompoundTag();
            bye.putString("Id", "close");
            bye.putString("Label", LegacyEffects.toJson(
                    Component.translatable("gui.shincolle:talk.bye")));
            list.add(bye);
        }
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.get(i);
            // A choice with no Id behaves like the bye button.
            String id = c.getStringOr("Id", "close");
            // Buttons stack upward from the box, 22 px apart. The last one ends 8 px above the box
            // top.
            int y = y0() - 6 - (list.size() - i) * 22;
            Button b = Button.builder(StoryHelper.text(c.getStringOr("Label", "")),
                            btn -> choose(id))
                    .bounds(x, y, w, 20).build();
            if (c.contains("Hint")) {
                b.setTooltip(Tooltip.create(
                        StoryHelper.text(c.getStringOr("Hint", ""))));
            }
            addRenderableWidget(b);
        }
    }

    private static ItemStack stack(String id, int count) {
        // Blank, unparsable or unknown ids give an empty stack. The count is raised to at least 1.
        if (id == null || id.isEmpty()) return ItemStack.EMPTY;
        try {
            return new ItemStack(BuiltInRegistries.ITEM.getValue(
                    Identifier.parse(id)), Math.max(1, count));
        } catch (Exception ignored) {
            return ItemStack.EMPTY;
        }
    }

    /** Where the visual goes — above the box, or, when there is no room above,
     *  beside it or at the top of the screen. */
    private int[] layout() {
        int bw = Math.min(280, boxW() - 40);
        int bx = (width - bw) / 2;
        ListTag give = visual == null ? new ListTag() : visual.getListOrEmpty("Give");
        // A recipe counts only with exactly nine entries, one per grid slot.
        boolean grid = visual != null && visual.getListOrEmpty("Recipe").size() == 9;
        int[] plan = plan();
        // The result is {panelX, panelY, panelW, panelH, buttonX, buttonW}. With nothing to show,
        // only the button column matters.
        if (give.isEmpty() && !grid && plan == null) return new int[]{0, 0, 0, 0, bx, bw};
        int gw = give.size() * 20;
        // A recipe needs 98 px: three 18 px slots plus room for the arrow and the result slot.
        int rw = grid ? 3 * 18 + 44
                : plan != null ? Math.max(plan[0] * 13, font.width(planLabel())) : 0;
        int lw = give.isEmpty() ? 0 : font.width(Component.translatable("gui.shincolle:talk.given"));
        int w = Math.max(Math.max(gw, rw), lw) + 16;
        int h = 8 + (give.isEmpty() ? 0 : 30)
                + (grid ? 60 : plan != null ? plan[1] * 13 + 12 : 0);
        // Matches the button count init() creates, including the lone bye button.
        int rows = Math.max(choices.size(), 1);
        // Leaves the panel's bottom 4 px above the topmost button.
        int y = y0() - 10 - rows * 22 - h;
        if (y >= 4) return new int[]{(width - w) / 2, y, w, h, bx, bw};
        // No room above: sit beside the box, narrower.
        int nw = Math.min(bw, width - w - 8 - 16);
        // Below 120 px the buttons keep their usual column and the panel is pinned to the top
        // edge.
        if (nw >= 120) {
            int sx = (width - (w + 8 + nw)) / 2;
            return new int[]{sx, Math.max(4, y0() - 6 - h), w, h, sx + w + 8, nw};
        }
        return new int[]{(width - w) / 2, 4, w, h, bx, bw};
    }

    /** {columns, rows} for the "Plan" grid, or null when there is none. */
    private int[] plan() {
        if (visual == null) return null;
        ListTag l = visual.getListOrEmpty("Plan");
        int cols = visual.getIntOr("PlanW", 0);
        // A missing or non-positive PlanW means no plan, which also keeps the division below away
        // from zero.
        if (l.isEmpty() || cols <= 0) return null;
        // Rows round up: 10 entries at 4 columns give 3 rows.
        return new int[]{cols, (l.size() + cols - 1) / cols};
    }

    private Component planLabel() {
        return Component.translatable(visual.getBooleanOr("PlanSide", false)
                ? "gui.shincolle:talk.plan.side" : "gui.shincolle:talk.plan.top");
    }

    private void visual(GuiGraphics g) {
        ListTag give = visual.getListOrEmpty("Give");
        ListTag recipe = visual.getListOrEmpty("Recipe");
        boolean grid = recipe.size() == 9;
        int[] plan = plan();
        if (give.isEmpty() && !grid && plan == null) return;
        int gw = give.size() * 20;
        int rw = grid ? 3 * 18 + 44 : 0;
        int[] lay = layout();
        int x = lay[0], y = lay[1], w = lay[2], h = lay[3];
        g.fill(x, y, x + w, y + h, 0xE6101420);
        g.fill(x, y, x + w, y + 1, GOLD);
        int cy = y + 4;
        if (!give.isEmpty()) {
            Component label = Component.translatable("gui.shincolle:talk.given");
            g.drawString(font, label, x + (w - font.width(label)) / 2, cy, GREY);
            int ix = x + (w - gw) / 2 + 2;
            for (int i = 0; i < give.size(); i++) {
                CompoundTag it = give.getCompoundOrEmpty(i);
                ItemStack st = stack(it.getStringOr("Id", ""), it.getIntOr("Count", 1));
                if (it.getIntOr("Meta", 0) != 0 && !st.isEmpty())
                    st = LegacyItems.stack(st.getItem(), st.getCount(), it.getIntOr("Meta", 0));
                g.renderItem(st, ix + i * 20, cy + 11);
                g.renderItemDecorations(font, st, ix + i * 20, cy + 11);
            }
            cy += 30;
        }
        if (grid) {
            int gx = x + (w - rw) / 2;
            g.fill(gx - 1, cy - 1, gx + 55, cy + 55, 0x60FFFFFF);
            for (int i = 0; i < 9; i++) {
                int sx = gx + (i % 3) * 18, sy = cy + (i / 3) * 18;
                g.fill(sx, sy, sx + 16, sy + 16, 0x80000000);
                g.renderItem(stack(recipe.getStringOr(i, ""), 1), sx, sy);
            }
            g.drawString(font, "\u2192", gx + 3 * 18 + 8, cy + 22, GOLD);
            g.fill(gx + 3 * 18 + 22, cy + 17, gx + 3 * 18 + 44, cy + 39, 0x80000000);
            g.renderItem(stack(visual.getStringOr("Result", ""), 1), gx + 3 * 18 + 25, cy + 20);
        } else if (plan != null) {
            Component label = planLabel();
            g.drawString(font, label, x + (w - font.width(label)) / 2, cy, GREY);
            cy += 11;
            ListTag l = visual.getListOrEmpty("Plan");
            int px = x + (w - plan[0] * 13) / 2;
            g.fill(px - 1, cy - 1, px + plan[0] * 13, cy + plan[1] * 13, 0x40FFFFFF);
            for (int i = 0; i < l.size(); i++) {
                int sx = px + (i % plan[0]) * 13, sy = cy + (i / plan[0]) * 13;
                String id = l.getStringOr(i, "");
                // A bed spans two cells, one above the other; it is drawn once, tall.
                boolean bed = id.endsWith("_bed");
                if (bed && i >= plan[0] && l.getStringOr(i - plan[0], "").equals(id))
                    continue;  // the upper cell already shows the bed
                boolean tall = bed && i + plan[0] < l.size()
                        && l.getStringOr(i + plan[0], "").equals(id);
                g.fill(sx, sy, sx + 13 - 1, sy + (tall ? 26 : 13) - 1,
                        id.isEmpty() ? 0x60000000 : tall ? 0x70B03030 : 0x30000000);
                if (!id.isEmpty()) {
                    // Scaled down to fit the small cell.
                    g.pose().pushPose();
                    // A tall cell is 26 px, and offsetting by half a cell centres the item in it.
                    g.pose().translate(sx, sy + (tall ? 6.5f : 0), 0);
                    // 16 px items shrink to 12 px, inside the 12 px filled cell.
                    g.pose().scale(0.75f, 0.75f, 1.0f);
                    g.renderItem(stack(id, 1), 0, 0);
                    g.pose().popPose();
                }
            }
        }
    }

    private void choose(String id) {
        // This flag is shared with leave(), so choosing and then closing sends exactly one packet:
        // the choice, never a trailing "close".
        if (chose) return;
        chose = true;
        FriendlyByteBuf buf = PacketByteBufs.create();
        // The id must fit the 64-character limit given to writeUtf.
        buf.writeUtf(id, 64);
        ClientPlayNetworking.send(Talk.CHOICE, buf);
        onClose();
    }

    private void next() {
        if (done()) return;
        if (shown() < lines.get(line).getString().length()) {
            whole = true;                       // first click: show the line
        } else {
            line++;
            whole = false;
            lineAt = System.currentTimeMillis();
        }
        // Rebuilding here puts the buttons up on the same click rather than on the next tick.
        if (done()) rebuildWidgets();
    }

    // Jumps straight to the end of the talk; it only flags state and sends no "choose" packet.
    public void skipAll() {
        line = lines.size() - 1;
        whole = true;
        // Rebuilt at once so the buttons appear without waiting for a tick.
        rebuildWidgets();
    }

    /**
     * Same count as the buttons init() creates, counting the bye button when there are no choices.
     */
    public int choiceCount() {
        return Math.max(1, choices.size());
    }

    @Override
    public void tick() {
        super.tick();
        // Typing has no click of its own to react to; this is where it notices it
        // finished and puts the buttons up.
        if (done() && !choicesShown) rebuildWidgets();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Buttons get the click first, so pressing a choice never also counts as an advance.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (!done()) { next(); return true; }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Space, Enter and keypad Enter advance only while typing. Afterwards every key, Escape
        // included, goes to the default handling.
        if (!done() && (event.key() == 32 || event.key() == 257 || event.key() == 335)) {
            next();
            return true;
        }
        return super.keyPressed(event);
    }

    // A talk that ends without a choice still tells the server it was closed.
    @Override
    public void onClose() { leave(); super.onClose(); }
    @Override
    public void removed() { leave(); super.removed(); }

    private void leave() {
        // Runs from both onClose and removed. The flag makes the second call, and any call after
        // choose, send nothing.
        if (chose) return;
        chose = true;
        FriendlyByteBuf buf = PacketByteBufs.create();
        // A serial of 7 sends "close#7". With no serial (0), plain "close" goes out.
        buf.writeUtf(serial > 0 ? "close#" + serial : "close", 64);
        ClientPlayNetworking.send(Talk.CHOICE, buf);
    }

    @Override
    public boolean isPauseScreen() {
        return false;   // the world must keep going underneath
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // a low fade rather than a curtain — the point is to see around the panel.
        graphics.fillGradient(0, height - BOX_H - 60, width, height, 0x00000000, 0x90000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ex, int mouseX, int mouseY, float partial) {
        var g = new GuiGraphics(ex);
        int x0 = x0(), y0 = y0(), w = boxW();
        g.fill(x0, y0, x0 + w, y0 + BOX_H, 0xFA101420);
        g.fill(x0, y0, x0 + w, y0 + 1, GOLD);
        g.fill(x0, y0 + BOX_H - 1, x0 + w, y0 + BOX_H, GOLD);

        int fx = x0 + 8, fy = y0 + 8;
        // With no id, no level, or an entity not loaded on the client, the frame is skipped and
        // the text takes the full box width.
        Entity e = minecraft != null && minecraft.level != null && npc != 0
                ? minecraft.level.getEntity(npc) : null;
        if (e != null) {
            g.fill(fx, fy, fx + FACE, fy + FACE, 0xFF070910);
            g.renderOutline(fx, fy, FACE, FACE, GOLD);
        }
        if (e instanceof EntitySoldierMob sm && sm.isWounded()) {
            // A wounded soldier shows a red cross instead of the model.
            int cx = fx + FACE / 2, cy = fy + FACE / 2;
            g.fill(cx - 14, cy - 5, cx + 14, cy + 5, 0xFFE04050);
            g.fill(cx - 5, cy - 14, cx + 5, cy + 14, 0xFFE04050);
        } else if (e instanceof LivingEntity le) {
            // Fits the model's height into 78 px. A 1.95-block entity gets scale 40, and heights
            // under 0.8 count as 0.8.
            int scale = (int) ((FACE + 8) / Math.max(0.8f, le.getBbHeight()));
            int cx = fx + FACE / 2;
            int cy = fy + 6 + (FACE + 8);
            // Scissored to the face so a tall model can't draw over the title.
            g.enableScissor(fx + 1, fy + 1, fx + FACE - 1, fy + FACE - 1);
            BondScreen.model(g, cx, cy, scale, 0f, 0f, le);
            g.disableScissor();
        }
        visual(g);

        int tx = e != null ? fx + FACE + 10 : fx + 6;
        int tw = e != null ? w - FACE - 28 : w - 28;
        g.drawString(font, name, tx, y0 + 9, GOLD);

        Component said = lines.get(Math.min(line, lines.size() - 1));
        String all = said.getString();
        int n = Math.min(all.length(), Math.max(0, shown()));
        // While typing, the partial text is a plain literal, so the line's styling appears only
        // once it is fully shown.
        Component part = n >= all.length() ? said : Component.literal(all.substring(0, n));
        List<FormattedCharSequence> rows = font.split(part, tw);
        // At most five rows fit the box. Any further wrapped text is not drawn.
        for (int i = 0; i < Math.min(5, rows.size()); i++) {
            g.drawString(font, rows.get(i), tx, y0 + 23 + i * 11, WHITE);
        }

        // Blinks 400 ms on and 400 ms off, only when the current line is complete but is not the
        // last.
        if (!done() && n >= all.length() && (System.currentTimeMillis() / 400) % 2 == 0) {
            Component more = Component.translatable("gui.shincolle:talk.next");
            g.drawString(font, more, x0 + w - 8 - font.width(more), y0 + BOX_H - 13, GREY);
        }

        super.extractRenderState(ex, mouseX, mouseY, partial);  // buttons, over the text
    }
}
