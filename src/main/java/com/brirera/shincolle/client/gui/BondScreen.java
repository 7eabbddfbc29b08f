/*
 * A client screen for a single bond, drawn from the CompoundTag it holds. There are two pages: a
 * state page with a model preview, vitals and command buttons, and an upgrades page. Each button
 * sends an action id through act. The server's answer comes back as a new tag through update,
 * which rebuilds the widgets only when a value they depend on changed. While the upgrades page
 * shows, tick keeps the Buy buttons in step with the player's inventory. The framework calls
 * extractRenderState, which wraps its extractor in the legacy GuiGraphics and hands off to render.
 */
package com.brirera.shincolle.client.gui;

import com.brirera.shincolle.client.BondClient;
import com.brirera.shincolle.client.legacy.GuiGraphics;
import com.brirera.shincolle.client.legacy.LegacyClient;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.story.Bond;
import com.brirera.shincolle.story.BondUpgrades;
import com.brirera.shincolle.story.StoryHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Bond control screen: a state page with a model preview, a status column and command buttons, and an upgrades page.
 */
@Environment(EnvType.CLIENT)
public class BondScreen extends Screen {
    private static final int W = 300;
    private static final int H = 220;
    private static final int GOLD = 0xFFD24A, WHITE = 0xFFFFFF, GREY = 0x9A9AA6, GREEN = 0x7CFC7C, RED = 0xFF6060;
    private static final int STATE = 0, UPGRADES = 1;
    /**
     * Row layout of the upgrades page: rows start 38 px below the panel top and repeat every 40
     * px. initUpgrades, renderUpgrades and rowTip all place things with these values, so changing
     * one moves all three together.
     */
    private static final int ROW_Y = 38, ROW_H = 40;

    /**
     * Latest state tag; update replaces it whole, and render and tick read it fresh on every call.
     */
    private CompoundTag data;
    /**
     * Top-left corner of the centred panel, recomputed on every init.
     */
    private int x0, y0;
    /** Which page of this screen is showing; kept across widget rebuilds. */
    private int page = STATE;
    /**
     * One Buy button per upgrade kind. The slots stay null while the state page is showing, so
     * tick and rowTip skip them.
     */
    private final Button[] buy = new Button[4];

    public BondScreen(CompoundTag data) {
        super(Component.translatable("gui.shincolle:bond.title"));
        this.data = data;
    }

    /** Apply a state update from the server for this open screen. Rebuilds widgets only when a value they show changed. */
    public void update(CompoundTag tag) {
        // A tag without Has set to true is ignored, and the previous state stays on screen.
        if (!tag.getBooleanOr("Has", false)) return;
        // Only these values feed button labels or active flags, so only they force a rebuild.
        // Level, Hp and similar values are read by render every frame and need no rebuild.
        boolean rebuild = tag.getBooleanOr("Stored", false) != data.getBooleanOr("Stored", false)
            || tag.getBooleanOr("Back", false) != data.getBooleanOr("Back", false)
            || tag.getBooleanOr("Sitting", false) != data.getBooleanOr("Sitting", false)
            || tag.getBooleanOr("Feed", false) != data.getBooleanOr("Feed", false)
            || !Arrays.equals(up(tag), up(data));
        // The new tag is stored before the rebuild so that init reads the new values.
        this.data = tag;
        if (rebuild) rebuildWidgets();
    }

    private static int[] up(CompoundTag tag) {
        // Normalises the Up array to exactly four levels. A missing array or one of another
        // length, say three ints, becomes [0,0,0,0], so callers can index 0..3 safely.
        int[] a = tag.getIntArray("Up").orElse(new int[0]);
        return a.length == 4 ? a : new int[4];
    }

    /** Send one bond action to the server. */
    public static void act(int act, boolean extinguish) {
        FriendlyByteBuf b = PacketByteBufs.create();
        // The packet is the action id as a VarInt followed by the boolean, and the server must
        // read them in that order. Every call in this screen passes false.
        b.writeVarInt(act);
        b.writeBoolean(extinguish);
        ClientPlayNetworking.send(Bond.ACTION, b);
    }

    /** Draw a living entity model facing the mouse, without its name tag. */
    public static void model(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY, LivingEntity living) {
        EntityRenderDispatcher d = Minecraft.getInstance().getEntityRenderDispatcher();
        Entity keepEntity = d.crosshairPickEntity;
        boolean keepName = living.isCustomNameVisible();
        // Clearing the crosshair target and hiding the custom name stops the renderer from drawing
        // a name tag over the preview.
        d.crosshairPickEntity = null;
        living.setCustomNameVisible(false);
        try {
            LegacyClient.entityFollowsMouse(graphics, x, y, scale, mouseX, mouseY, living);
        } catch (Throwable ignored) {
            // A renderer failure leaves the model blank.
        } finally {
            // Runs even if rendering threw, so the entity and the dispatcher always get their
            // earlier values back.
            living.setCustomNameVisible(keepName);
            d.crosshairPickEntity = keepEntity;
        }
    }

    /** Switch to the upgrades page. */
    public void showUpgrades() {
        page = UPGRADES;
        rebuildWidgets();
    }

    @Override
    protected void init() {
        // Centres the 300×220 panel; for example, a 400 px wide screen gives x0 = 50.
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        // Clears the old Buy buttons so a state-page rebuild leaves none behind.
        Arrays.fill(buy, null);
        if (page == UPGRADES) {
            initUpgrades();
            return;
        }

        // The command row sits 26 px above the panel bottom. bx = x0 + 118 matches the rx of the
        // status column in render.
        int by = y0 + H - 26, bx = x0 + 118;
        boolean out = !data.getBooleanOr("Stored", false);

        // Store the ship while it is out, deploy it while stored; deploying is blocked while it is on its way back.
        Button toggle = Button.builder(Component.translatable(out ? "gui.shincolle:bond.store"
            : "gui.shincolle:bond.deploy"), b -> act(out ? Bond.ACT_STORE : Bond.ACT_DEPLOY, false))
            .bounds(bx, by, 60, 20).build();
        // Store is always allowed while the ship is out. Deploy is greyed out while Back is set.
        toggle.active = out || !data.getBooleanOr("Back", false);
        addRenderableWidget(toggle);
        Button sit = Button.builder(Component.translatable(data.getBooleanOr("Sitting", false)
            ? "gui.shincolle:bond.follow" : "gui.shincolle:bond.sit"), b -> act(Bond.ACT_SIT, false))
            .bounds(bx + 64, by, 60, 20).build();
        // Sit or follow only makes sense while the ship is deployed.
        sit.active = out;
        addRenderableWidget(sit);
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
            .bounds(bx + 128, by, 46, 20).build());

        // The callback ignores the new on/off value and only sends the toggle action. The server's
        // reply changes Feed, which rebuilds this button with the real state.
        addRenderableWidget(CycleButton.onOffBuilder(data.getBooleanOr("Feed", false)).create(
            bx, y0 + 144, 174, 20, Component.translatable("gui.shincolle:bond.feed"),
            (b, on) -> act(Bond.ACT_FEED, false)));

        // Upgrade levels bought so far, out of the twelve available.
        int got = 0;
        // Sums the four levels. The total of 12 is four kinds times the three levels each row
        // shows.
        for (int u : up(data)) got += u;
        addRenderableWidget(Button.builder(Component.translatable("gui.shincolle:bond.upgrades", got, 12)
            .withStyle((UnaryOperator<Style>) s -> s.withColor(GOLD)), b -> showUpgrades())
            .bounds(bx, y0 + 168, 174, 20).build());
    }

    /** Upgrades page: four rows, each with a Buy button that enables itself when every requirement holds. */
    private void initUpgrades() {
        for (int k = 0; k < 4; k++) {
            int kind = k;
            // kind is a per-iteration copy so the lambda captures a fixed index; each kind sends
            // ACT_UPGRADE plus its index.
            buy[k] = Button.builder(Component.translatable("gui.shincolle:bond.up.buy"), b -> act(Bond.ACT_UPGRADE + kind, false))
                .bounds(x0 + W - 64, y0 + ROW_Y + k * ROW_H + 2, 56, 14).build();
            addRenderableWidget(buy[k]);
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> {
            // Going back only changes the page; rebuildWidgets then runs init for the state page.
            page = STATE;
            rebuildWidgets();
        }).bounds(x0 + W - 58, y0 + H - 26, 50, 20).build());
        // Sets labels, active flags and tooltips at once instead of waiting for the next tick.
        tick();
    }

    /** Refreshes each Buy button's state, label, and the tooltip saying what is missing. */
    @Override
    public void tick() {
        super.tick();
        // Buy state needs the player's inventory, so nothing is refreshed without a player or off
        // the upgrades page.
        if (page != UPGRADES || minecraft == null || minecraft.player == null) return;
        int[] up = up(data);
        // Counts as out only when it is not stored and the server sent a Level.
        boolean out = !data.getBooleanOr("Stored", false) && data.contains("Level");
        int lvl = data.getIntOr("Level", 0);
        for (int k = 0; k < 4; k++) {
            Button b = buy[k];
            if (b == null) continue;
            // why is null when the upgrade can be bought; otherwise it is a reason key that
            // selects the tooltip below.
            String why = BondUpgrades.why(minecraft.player, up, k, lvl, out);
            b.active = why == null;
            b.setMessage(Component.translatable(up[k] >= 3 ? "gui.shincolle:bond.up.done"
                : "gui.shincolle:bond.up.buy"));
            // The level reason shows the required level, clamping the index at 2 so that a row
            // already at level 3 reads NEED[2] rather than NEED[3].
            Component tip = why == null
                ? Component.translatable("gui.shincolle:bond.up.ready", name(k), up[k] + 1)
                : "level".equals(why)
                ? Component.translatable("gui.shincolle:bond.up.why.level", BondUpgrades.NEED[Math.min(up[k], 2)])
                : Component.translatable("gui.shincolle:bond.up.why." + why);
            b.setTooltip(Tooltip.create(tip));
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player game running so the ship keeps moving while the screen is open.
        return false;
    }

    private void bar(GuiGraphics g, int x, int y, int w, Component label, float v, float max, int color) {
        g.drawString(font, label, x, y, GREY);
        String n = String.valueOf((int) v);
        g.drawString(font, n, x + w - font.width(n), y, WHITE);
        g.fill(x, y + 10, x + w, y + 14, 0xFF20242E);
        // The fill is w times v/max, clamped to 0..1, with max floored at 1 so a max of 0 cannot
        // divide by zero. For example, w=174, v=300 and max=600 fill 87 px. The alpha byte is ORed
        // in because the colours are given as RGB.
        g.fill(x, y + 10, x + (int) (w * Math.max(0, Math.min(1, v / Math.max(1, max)))), y + 14, 0xFF000000 | color);
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int x = x0, y = y0;
        g.fill(x, y, x + W, y + H, 0xE6101420); // panel
        g.fill(x, y, x + W, y + 1, 0xFFFFD24A); // gold frame
        g.fill(x, y + H - 1, x + W, y + H, 0xFFFFD24A);

        if (page == UPGRADES) {
            renderUpgrades(g);
            // Widgets are drawn after the rows so the Buy buttons sit on top of their row
            // backgrounds.
            super.extractRenderState(g.extractor(), mouseX, mouseY, partial); // widgets draw over the rows (the BUY buttons live there)
            // Drawn last so the row tooltip covers everything else.
            rowTip(g, mouseX, mouseY);
            return;
        }

        // Model panel (left) with a framed box; state text instead when the ship entity is not loaded.
        int px = x + 8, py = y + 8, pw = 102, ph = H - 16;
        g.fill(px, py, px + pw, py + ph, 0xFF070910);
        g.renderOutline(px, py, pw, ph, 0xFFFFD24A);
        // An Id of 0 means no entity; an id that is not loaded also yields null.
        Entity e = minecraft.level != null && data.getIntOr("Id", 0) != 0
            ? minecraft.level.getEntity(data.getIntOr("Id", 0)) : null;
        if (e instanceof LivingEntity le) {
            int cx = px + pw / 2, cy = py + ph - 22;
            // Scales the model to about 74 px tall: a 1.8-block entity gives 41. The 0.6 floor
            // caps tiny entities at 123.
            int scale = (int) (74 / Math.max(0.6f, le.getBbHeight()));
            // Clips the model to the inside of the gold outline.
            g.enableScissor(px + 1, py + 1, px + pw - 1, py + ph - 1);
            // The model turns toward the cursor.
            model(g, cx, cy, scale, cx - mouseX, (cy - 40) - mouseY, le);
            g.disableScissor();
        } else {
            // Without a living entity, the text depends on Back: the ship is on its way, or it is
            // stored.
            g.drawWordWrap(font, Component.translatable(data.getBooleanOr("Back", false)
                ? "gui.shincolle:bond.coming" : "gui.shincolle:bond.kept"), px + 8, py + ph / 2 - 8, pw - 16, GREY);
        }

        // Status column (right): nameplate, level, vitals, ammo, function key, give hint.
        int rx = x + 118, rw = W - (rx - x) - 8, ry = y + 10;
        g.drawString(font, title, rx, ry, GREY);
        ry += 12;
        Component name = name();
        // The name is drawn 1.3× larger; push and pop keep that scale from affecting the lines
        // below.
        g.pose().pushPose();
        g.pose().translate(rx, ry, 0);
        g.pose().scale(1.3f, 1.3f, 1);
        g.drawString(font, name, 0, 0, GOLD);
        g.pose().popPose();
        ry += 16;

        // Vitals appear only when the server sent a Level. Otherwise the column just adds a 4 px
        // gap.
        if (data.contains("Level")) {
            g.drawString(font, Component.translatable("gui.shincolle:bond.level", data.getIntOr("Level", 0)), rx, ry, WHITE);
            ry += 12;
            bar(g, rx, ry, rw, Component.translatable("gui.shincolle:bond.hp"),
                data.getFloatOr("Hp", 0), data.getFloatOr("MaxHp", 0), 0xE04050);
            ry += 17;
            bar(g, rx, ry, rw, Component.translatable("gui.shincolle:bond.grudge"),
                data.getIntOr("Grudge", 0), 12000, 0xA060E0);
            ry += 17;
            bar(g, rx, ry, rw, Component.translatable("gui.shincolle:bond.ammo"),
                data.getIntOr("Light", 0), 600, 0xE0C040);
            ry += 17;
            bar(g, rx, ry, rw, Component.translatable("gui.shincolle:bond.heavy"),
                data.getIntOr("Heavy", 0), 150, 0xE08030);
            ry += 19;
        } else {
            ry += 4;
        }

        // The currently bound ability key.
        g.drawString(font, Component.translatable("gui.shincolle:bond.ability", key()), rx, ry, GOLD);
        ry += 10;
        g.drawString(font, Component.translatable("gui.shincolle:bond.give"), rx, ry, GREY);

        // Widgets are drawn after the panel text.
        super.extractRenderState(g.extractor(), mouseX, mouseY, partial);
    }

    private Component name() {
        // The stored name goes through StoryHelper.text; the translated default is used when Name
        // is absent.
        return data.contains("Name") ? StoryHelper.text(data.getStringOr("Name", ""))
            : Component.translatable("gui.shincolle:bond.name");
    }

    private static String key() {
        // Falls back to "R" while the key mapping is not set.
        return BondClient.KEY == null ? "R" : BondClient.KEY.getTranslatedKeyMessage().getString();
    }

    /** Display name of an upgrade kind. */
    private static Component name(int kind) {
        return Component.translatable("gui.shincolle:bond.up." + kind);
    }

    private static Component effect(int kind, int lv) {
        // A level of 0 or less has no effect text; any kind other than 0–2 uses the kind-3 text.
        if (lv <= 0) return Component.translatable("gui.shincolle:bond.up.none");
        return switch (kind) {
            case 0 -> Component.translatable("gui.shincolle:bond.up.eff.0", key(), seconds(BondUpgrades.cooldown(lv)));
            case 1 -> Component.translatable("gui.shincolle:bond.up.eff.1", BondUpgrades.armor(lv));
            case 2 -> Component.translatable("gui.shincolle:bond.up.eff.2", BondUpgrades.repairEvery(lv));
            default -> Component.translatable("gui.shincolle:bond.up.eff.3", BondUpgrades.radarReach(lv), BondUpgrades.radarEvery(lv));
        };
    }

    /** Ticks as seconds, e.g. "90" or "7.5"; Spanish gets a decimal comma. */
    private static String seconds(int ticks) {
        float s = ticks / 20f;
        // Whole numbers drop the decimal: 1800 ticks gives "90" and 150 ticks gives "7.5", which
        // becomes "7,5" for any language code starting with es.
        String n = s == (int) s ? String.valueOf((int) s) : String.valueOf(s);
        String lang = Minecraft.getInstance().options.languageCode;
        return lang != null && lang.startsWith("es") ? n.replace('.', ',') : n;
    }

    /** Draws the upgrades page: header and the four rows; the widgets are drawn afterwards. */
    private void renderUpgrades(GuiGraphics g) {
        int x = x0, y = y0;
        g.pose().pushPose();
        g.pose().translate(x + 10, y + 8, 0);
        g.pose().scale(1.3f, 1.3f, 1);
        g.drawString(font, Component.translatable("gui.shincolle:bond.up.title"), 0, 0, GOLD);
        g.pose().popPose();

        // Header: the ship's name and level, or why nothing can be bought.
        boolean out = !data.getBooleanOr("Stored", false) && data.contains("Level");
        Component who = out
            ? name().copy().append(Component.literal("  ")).append(Component.translatable("gui.shincolle:bond.level", data.getIntOr("Level", 0)))
            : Component.translatable("gui.shincolle:bond.up.why.out");
        // Right-aligned against the panel's inner edge; red when the ship is not out.
        g.drawString(font, who, x + W - 10 - font.width(who), y + 10, out ? WHITE : RED);
        g.drawString(font, Component.translatable("gui.shincolle:bond.up.hint"), x + 10, y + 24, GREY);

        int[] up = up(data);
        int lvl = data.getIntOr("Level", 0);
        // The materials array is indexed by the same m as the cost array and the inventory count.
        ItemStack[] mats = BondUpgrades.materials();
        for (int k = 0; k < 4; k++) {
            int ry = y + ROW_Y + k * ROW_H;
            int lv = up[k];
            // The fill stops 3 px short of ROW_H, leaving a gap between rows that rowTip treats as
            // outside every row.
            g.fill(x + 6, ry, x + W - 6, ry + ROW_H - 3, 0x60202838);
            g.renderItem(BondUpgrades.icon(k), x + 10, ry + 11);

            int nx = x + 32;
            g.drawString(font, name(k), nx, ry + 5, lv > 0 ? GOLD : WHITE);
            // One pip per level, filled for the levels bought.
            int px = nx + font.width(name(k)) + 6;
            for (int i = 0; i < 3; i++) {
                g.fill(px + i * 8, ry + 6, px + i * 8 + 6, ry + 12, i < lv ? 0xFFFFD24A : 0xFF3A3F4C);
            }
            MutableComponent eff = effect(k, lv).copy();
            // Below the maximum the row shows current → next effect; at level 3 the max label
            // wraps the current effect.
            if (lv < 3) {
                eff.append(Component.literal(" → "))
                    .append(effect(k, lv + 1).copy().withStyle((UnaryOperator<Style>) s -> s.withColor(WHITE)));
            } else {
                eff = Component.translatable("gui.shincolle:bond.up.max", effect(k, lv));
            }
            g.drawString(font, eff, nx, ry + 17, GREY);

            // Materials for the next level, as held / needed.
            if (lv < 3) {
                // Costs are for the next level, lv + 1, which is at most 3 here.
                int[] cost = BondUpgrades.cost(k, lv + 1);
                int cx = nx;
                for (int m = 0; m < 4; m++) {
                    g.pose().pushPose();
                    g.pose().translate(cx, ry + 26, 0);
                    g.pose().scale(0.75f, 0.75f, 1);
                    g.renderItem(mats[m], 0, 0);
                    g.pose().popPose();
                    int have = minecraft.player == null ? 0 : BondUpgrades.count(minecraft.player, m);
                    // Only the displayed count is capped at 999; the green or red check uses the
                    // real count.
                    String s = Math.min(have, 999) + "/" + cost[m];
                    g.drawString(font, s, cx + 13, ry + 28, have >= cost[m] ? GREEN : RED);
                    // The next material starts after its 13 px icon slot, its text and a 5 px gap.
                    cx += 13 + font.width(s) + 5;
                }
                // Ship level required for the next upgrade.
                int need = BondUpgrades.NEED[lv];
                g.drawString(font, Component.translatable("gui.shincolle:bond.up.need", need), cx + 2, ry + 28,
                    out && lvl >= need ? GREEN : RED);
            }
        }
    }

    /** Row description tooltip while hovering a row outside its Buy button. */
    private void rowTip(GuiGraphics g, int mouseX, int mouseY) {
        int x = x0, y = y0;
        // Same horizontal bounds as the row backgrounds.
        if (mouseX < x + 6 || mouseX >= x + W - 6) return;
        for (Button b : buy) {
            if (b != null && b.isHovered()) return; // the button's own tooltip explains its state, not the row's
        }
        // floorDiv makes a point above the first row negative: mouseY = y + 30 gives floorDiv(-8,
        // 40) = -1, which the bounds check then rejects. Plain division would round that to row 0.
        int k = Math.floorDiv(mouseY - (y + ROW_Y), ROW_H);
        // Also rejects the 3 px gap at the bottom of each row.
        if (k < 0 || k >= 4 || (mouseY - (y + ROW_Y) - k * ROW_H) >= ROW_H - 3) return;
        // Wraps the description at 220 px before showing it.
        List<FormattedCharSequence> lines = new ArrayList<>(font.split(Component.translatable("gui.shincolle:bond.up.tip." + k), 220));
        g.renderTooltip(font, lines, mouseX, mouseY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // Each frame wraps the framework's extractor in the legacy GuiGraphics so render can use
        // the older drawing calls.
        render(new GuiGraphics(g), mouseX, mouseY, partial);
    }
}
