/*
 * Client-side commander panel with five tabbed pages, drawn entirely from one CompoundTag snapshot
 * and never from live game state, except the player inventory count on the missions page. init
 * builds the tab row, the page's own buttons and a Done button. render draws the panel frame and
 * the matching page, then lets Screen draw the widgets on top. Each button sends an action id plus
 * one int argument through action(). update swaps in a newer snapshot and rebuilds every widget.
 * The page and topic are static, so they outlive the screen instance, and show() can preset them
 * before the panel is opened. opY and contractY are shared by init and render so that buttons line
 * up with the rows drawn beside them.
 */
package com.brirera.shincolle.client.gui;

import com.brirera.shincolle.client.legacy.GuiGraphics;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.network.CommanderPanelPackets;
import com.brirera.shincolle.story.BaseWorks;
import com.brirera.shincolle.story.Bond;
import com.brirera.shincolle.story.Home;
import com.brirera.shincolle.story.Projects;
import com.brirera.shincolle.story.Settlement;
import com.brirera.shincolle.story.StoryHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.brirera.shincolle.utility.TransporterHelper;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** 司令官パネル(陣営・依頼・ガイド・作戦表・拠点) */
@Environment(EnvType.CLIENT)
public class CommanderScreen extends Screen {

    /**
     * Panel size in pixels. init centres the panel, and every coordinate below is an offset from
     * x0/y0.
     */
    private static final int W = 400;
    private static final int H = 240;
    /**
     * Top of the content area. The tab row runs from y0+17 to y0+31, so content starts 3 px below
     * it.
     */
    private static final int TOP = 34;
    /** 契約一覧の描画開始y(TOPからの相対) */
    private static final int CONTRACTS_AT = 80;
    /** 契約1件の行間 */
    private static final int CONTRACT_ROW = 28;
    /**
     * 24-bit RGB text colours. bar() adds an opaque alpha byte itself before filling.
     */
    private static final int GOLD = 0xFFD24A, WHITE = 0xFFFFFF, GREY = 0x9A9AA6, GREEN = 0x7CFC7C, RED = 0xFF6060;
    /**
     * Indexed directly by faction id, so only ids 0 and 1 have a colour. Index 0 is also reused
     * for the deserter line whatever faction was left.
     */
    private static final int[] FACTION_COLOR = {0xE04050, 0x5AA0FF};
    /**
     * The page ids equal the indices of the tabs array in init, so tab i selects page i. TOPICS is
     * the number of guide topic buttons, not a page id.
     */
    public static final int GENERAL = 0, MISSIONS = 1, GUIDE = 2, TABLE = 3, BASE = 4, TOPICS = 10;

    /** 現在のページ(次に開いた時も保持される) */
    private static int page = GENERAL;
    /**
     * Index of the selected guide topic, from 0 to TOPICS-1. It is static like page and survives
     * reopening.
     */
    private static int topic = 0;

    /**
     * Latest snapshot. Every read uses a getXOr default, so a missing key shows as zero, false or
     * an empty list rather than failing.
     */
    private CompoundTag data;
    /**
     * Top-left corner, recomputed on every init so a window resize recentres the panel.
     */
    private int x0, y0;

    /**
     * Only stores the snapshot. Widgets are not created until Screen calls init.
     */
    public CommanderScreen(CompoundTag data) {
        super(Component.translatable("gui.shincolle:panel.title"));
        this.data = data;
    }

    /** 次に開く時のページとガイドのトピックを設定する */
    public static void show(int p, int t) {
        // Static state only, so the new page and topic take effect at the next init of any panel
        // instance.
        page = p;
        topic = t;
    }

    /** サーバーから返ってきた最新状態で開き直す(アクションの結果反映も兼ねる) */
    public void update(CompoundTag data) {
        // The snapshot must be replaced before rebuildWidgets reruns init, because button
        // visibility and the active flags are read from data there.
        this.data = data;
        rebuildWidgets();
    }

    @Override
    protected void init() {
        // Example: a 854-wide window gives x0 = (854 - 400) / 2 = 227.
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        int fac = data.getIntOr("Faction", 0);
        // An unaffiliated player cannot stay on a faction-only page such as one remembered from an
        // earlier session. This fallback runs before the tabs are built so that the disabled-tab
        // state and the page dispatch below agree.
        if (fac == FactionHelper.NONE && (page == MISSIONS || page == TABLE)) page = GENERAL;
        String[] tabs = {"general", "missions", "guide", "table", "base"};
        // Tab i sits at x0 + 12 + 76i and is 72 wide, so the five tabs span x0+12 to x0+388 inside
        // the 400 px panel.
        for (int i = 0; i < tabs.length; i++) {
            final int t = i;
            Button b = Button.builder(Component.translatable("gui.shincolle:panel.page." + tabs[i]),
                    btn -> { page = t; rebuildWidgets(); })
                    .bounds(x0 + 12 + i * 76, y0 + 17, 72, 14).build();
            // The current tab is disabled to mark it as selected. Missions and Table are also
            // disabled while there is no faction.
            b.active = page != i && !((i == MISSIONS || i == TABLE) && fac == FactionHelper.NONE);
            addRenderableWidget(b);
        }
        // Baseline y of the bottom button row, 26 px above the bottom edge. The Done, join,
        // desert, order and fly buttons all align to it.
        int by = y0 + H - 26;
        if (page == GENERAL) initGeneral(fac, by);
        else if (page == MISSIONS) initMissions(by);
        else if (page == TABLE) initTable();
        else if (page == GUIDE) initGuide();
        else if (page == BASE) initBase();
        // Added last on every page, at the bottom-right corner.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), btn -> onClose())
                .bounds(x0 + W - 74, by, 66, 20).build());
    }

    /**
     * The join and desert buttons are mutually exclusive and depend on the faction. The
     * transporter button and the optional bond button sit one row higher, at by-24.
     */
    private void initGeneral(int fac, int by) {
        if (fac == FactionHelper.NONE) {
            // Any positive RejoinMin disables both join buttons. renderGeneral shows the same
            // value as the waiting time.
            boolean restricting = data.getLongOr("RejoinMin", 0L) > 0;
            // The argument is the faction index, 0 or 1, matching FACTION_COLOR and the two
            // guidance columns drawn in renderGeneral.
            Button a = Button.builder(FactionHelper.factionName(0), btn -> action(CommanderPanelPackets.ACT_JOIN, 0))
                    .bounds(x0 + 8, by, 124, 20).build();
            Button b = Button.builder(FactionHelper.factionName(1), btn -> action(CommanderPanelPackets.ACT_JOIN, 1))
                    .bounds(x0 + 136, by, 124, 20).build();
            a.active = !restricting;
            b.active = !restricting;
            addRenderableWidget(a);
            addRenderableWidget(b);
        } else {
            //離反は長押し+確認で暴発を防ぐ
            addRenderableWidget(new HoldButton(x0 + 8, by, 160, 20,
                    Component.translatable("gui.shincolle:panel.desert").withStyle(ChatFormatting.RED),
                    () -> minecraft.gui.setScreen(new ConfirmScreen(ok -> {
                        // The desert action is sent only on Yes. Both answers return to this same
                        // instance, so a later update() still targets a panel that is on screen.
                        if (ok) action(CommanderPanelPackets.ACT_DESERT, 0);
                        minecraft.gui.setScreen(this);
                    }, Component.translatable("gui.shincolle:panel.desert"),
                            Component.translatable("gui.shincolle:panel.desertconfirm",
                                    FactionHelper.factionName(fac), data.getIntOr("RejoinMinutes", 0))))));
        }
        //転送画面
        addRenderableWidget(Button.builder(Component.translatable("gui.shincolle:transporter.title"),
                btn -> TransporterScreen.act(TransporterHelper.ACT_OPEN, -1, -1, Long.MIN_VALUE))
                .bounds(x0 + W - 108, by - 24, 100, 20).build());
        // A missing Bond tag reads as an empty compound, so Has is false and no bond button
        // appears.
        CompoundTag bond = data.getCompoundOrEmpty("Bond");
        if (bond.getBooleanOr("Has", false)) {
            boolean out = bond.getBooleanOr("Out", false);
            // out is read once while the widgets are built. Both the label and the action (store
            // versus deploy) come from it, so they only change after update() rebuilds the
            // widgets.
            Button dbd = Button.builder(Component.translatable(out ? "gui.shincolle:bond.store" : "gui.shincolle:bond.deploy"),
                    btn -> BondScreen.act(out ? Bond.ACT_STORE : Bond.ACT_DEPLOY, true))
                    .bounds(x0 + 8, by - 24, 72, 20).build();
            //帰還中は呼び戻し不可
            dbd.active = out || !bond.getBooleanOr("Back", false);
            addRenderableWidget(dbd);
        }
    }

    /**
     * The ask and drop buttons are exclusive because they are keyed on whether Order is present.
     * The per-contract drop buttons are added in both cases.
     */
    private void initMissions(int by) {
        //依頼が無い時:依頼を求めるボタン
        if (!data.contains("Order")) {
            addRenderableWidget(Button.builder(Component.literal("➤ ")
                            .append(Component.translatable("gui.shincolle:panel.askorder")),
                    btn -> action(CommanderPanelPackets.ACT_ASK_ORDER, 0)).bounds(x0 + 8, by, 160, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.shincolle:panel.askorder.tip"))).build());
        }
        //依頼放棄/遠方への移動
        if (data.contains("Order")) {
            // The title is read once so the confirm dialog can name the order being dropped.
            Component title = text(data.getCompoundOrEmpty("Order"), "Title");
            addRenderableWidget(Button.builder(Component.translatable("gui.shincolle:panel.orderdrop").withStyle(ChatFormatting.RED),
                    btn -> minecraft.gui.setScreen(new ConfirmScreen(ok -> {
                        if (ok) action(CommanderPanelPackets.ACT_DROP_ORDER, 0);
                        minecraft.gui.setScreen(this);
                    }, Component.translatable("gui.shincolle:panel.orderdrop"),
                            Component.translatable("gui.shincolle:panel.orderdropconfirm", title))))
                    .bounds(x0 + 8, by, 160, 20).build());
            //遠方の依頼:移動ボタン
            if (data.getCompoundOrEmpty("Order").getBooleanOr("Far", false)) {
                addRenderableWidget(Button.builder(Component.literal("✈ ").append(Component.translatable("gui.shincolle:panel.transport")),
                        btn -> action(CommanderPanelPackets.ACT_TRANSPORT, 0)).bounds(x0 + 172, by, 120, 20).build());
            }
        }
        //契約一覧の放棄ボタン
        ListTag contracts = data.getListOrEmpty("Contracts");
        // There is one ✕ button per contract, and its argument is the contract's index in the
        // Contracts list as received. Its y comes from contractY(i), the same row renderMissions
        // draws, so button and text stay paired.
        for (int i = 0; i < contracts.size(); i++) {
            final int c = i;
            addRenderableWidget(Button.builder(Component.literal("✕"), btn -> action(CommanderPanelPackets.ACT_DROP_CONTRACT, c))
                    .bounds(x0 + W - 26, contractY(i), 18, 16)
                    .tooltip(Tooltip.create(Component.translatable("gui.shincolle:npc.abandon"))).build());
        }
    }

    private void initGuide() {
        // The topic buttons stack 20 px apart from TOP. The last one (i = 9) spans y0+214 to
        // y0+232, still inside H = 240, and sits left of the Done button at x0+326.
        for (int i = 0; i < TOPICS; i++) {
            final int t = i;
            Button b = Button.builder(Component.translatable("gui.shincolle:guide.topic." + i), btn -> { topic = t; rebuildWidgets(); })
                    .bounds(x0 + 8, y0 + TOP + i * 20, 118, 18).build();
            // The selected topic's button is disabled as a selection marker.
            b.active = topic != i;
            addRenderableWidget(b);
        }
    }

    /**
     * Both buttons are optional. The fly button depends on FlyHome, and the place-base button only
     * appears for one Plot value.
     */
    private void initBase() {
        //家へ飛ぶ
        int fly = data.getIntOr("FlyHome", 0);
        if (fly > 0) {
            // x = W - 74 - 4 - 140 = 182, which puts the button 4 px left of the Done button on
            // the same row.
            Button f = Button.builder(Component.literal("✈ ").append(Component.translatable("gui.shincolle:airfield.fly")),
                    btn -> action(CommanderPanelPackets.ACT_FLY_HOME, 0)).bounds(x0 + W - 74 - 4 - 140, y0 + H - 26, 140, 20)
                    .tooltip(Tooltip.create(Component.translatable(fly == 1
                            ? "gui.shincolle:airfield.fly.tip" : "gui.shincolle:airfield.fly.near"))).build();
            f.active = fly == 1;
            addRenderableWidget(f);
        }
        //拠点を置ける時だけ:ここに置くボタン
        if (data.getIntOr("Plot", -1) != Home.PLANNED) return;
        // y = TOP + 52 puts the button below the base header and the hint text that renderBase
        // wraps above it.
        addRenderableWidget(Button.builder(Component.literal("📍 ").append(Component.translatable("gui.shincolle:home.here")),
                btn -> action(CommanderPanelPackets.ACT_BASE_HERE, 0)).bounds(x0 + 10, y0 + TOP + 18 + 34, 150, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.shincolle:home.here.tip"))).build());
    }

    /**
     * Builds one pick button per operation card.
     */
    private void initTable() {
        CompoundTag camp = data.getCompoundOrEmpty("Campaign");
        // Operations are only pickable in chapter 8. renderTable uses the same check to show the
        // locked text, so the two must change together.
        if (camp.getIntOr("Chapter", 0) != 8) return;
        ListTag ops = camp.getListOrEmpty("Ops");
        // A single Busy flag disables every pick button at once.
        boolean busy = camp.getBooleanOr("Busy", false);
        for (int i = 0; i < ops.size(); i++) {
            final int o = i;
            Button b = Button.builder(Component.translatable("gui.shincolle:table.pick"), btn -> action(CommanderPanelPackets.ACT_OPERATION, o))
                    .bounds(x0 + W - 80, opY(i) + 7, 70, 20).build();
            b.active = !busy;
            addRenderableWidget(b);
        }
    }

    /** 作戦カードのy(initとrenderで共通使用).4件以上なら間隔を詰める */
    private int opY(int i) {
        // Spacing shrinks only when there are more than 3 cards. With 4 cards at 42 px, the last
        // card would end at y0+224 and overlap the bottom row at y0+214. At 38 px it ends at
        // y0+212.
        int n = data.getCompoundOrEmpty("Campaign").getListOrEmpty("Ops").size();
        return y0 + TOP + 30 + i * (n > 3 ? 38 : 42);
    }

    /** 契約i件目のy(renderと放棄ボタン初期化で共通使用) */
    private int contractY(int i) {
        // Rows start 12 px below the contracts header. Example: i = 0 gives y0+126 and i = 3 gives
        // y0+210. Each 28 px row holds a title, a progress line (+9) and an optional done line
        // (+18).
        return y0 + TOP + CONTRACTS_AT + 12 + i * CONTRACT_ROW;
    }

    /** 長押しで発動するボタン(暴発防止) */
    private static class HoldButton extends Button.Plain {
        /**
         * The hold length is counted in extractContents calls, one step per call, not in ticks or
         * milliseconds.
         */
        private static final int HOLD = 60;
        private final Runnable done;
        /**
         * -1 means idle. A value of 0 or more is the number of steps since the press began.
         */
        private int held = -1;

        HoldButton(int x, int y, int w, int h, Component text, Runnable done) {
            // The vanilla press action is a no-op. The real action runs only through done after a
            // full hold.
            super(x, y, w, h, text, b -> {}, DEFAULT_NARRATION);
            this.done = done;
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) { held = 0; }

        @Override
        public void onRelease(MouseButtonEvent event) { held = -1; }

        @Override
        protected void extractContents(GuiGraphicsExtractor ex, int mx, int my, float pt) {
            super.extractContents(ex, mx, my, pt);
            GuiGraphics g = new GuiGraphics(ex);
            // The counter advances only while the mouse stays on the button, and moving off
            // cancels it. On reaching HOLD it resets before running done, so one hold fires once,
            // and the early return skips drawing a full bar.
            if (held >= 0) {
                if (!isHovered()) { held = -1; }
                else if (++held >= HOLD) { held = -1; done.run(); return; }
                // The bar fills the inner width in proportion to the hold. Example: width 160 with
                // held 30 gives (158 × 0.5) = 79 px.
                int p = (int) ((width - 2) * Math.min(1f, held / (float) HOLD));
                g.fill(getX() + 1, getY() + height - 3, getX() + 1 + p, getY() + height - 1, 0xFFE04050);
            } else if (isHovered()) {
                // The hint tooltip is set only while hovered and not holding.
                setTooltip(Tooltip.create(Component.translatable("gui.shincolle:panel.deserthold")));
            }
        }
    }

    /**
     * Payload is two VarInts, action id first and then the argument. Whatever reads ACTION must
     * decode them in that order.
     */
    private static void action(int action, int arg) {
        FriendlyByteBuf buf = PacketByteBufs.create();
        buf.writeVarInt(action);
        buf.writeVarInt(arg);
        ClientPlayNetworking.send(CommanderPanelPackets.ACTION, buf);
    }

    /**
     * Reads the string under key, falling back to an empty default when absent, and turns it into
     * a Component through StoryHelper.text.
     */
    private static Component text(CompoundTag t, String key) {
        return StoryHelper.text(t.getStringOr(key, ""));
    }

    /**
     * Returning false keeps the game running behind the panel.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Draws a 5-px dark track, then a fill over it. rate is clamped to 0..1, so overshoot and
     * negative values stay inside the track. Example: w = 150 and rate 0.4 give 60 px.
     */
    private void bar(GuiGraphics g, int x, int y, int w, float rate, int color) {
        g.fill(x, y, x + w, y + 5, 0xFF1A1A24);
        g.fill(x, y, x + (int) (w * Math.max(0f, Math.min(1f, rate))), y + 5, 0xFF000000 | color);
    }

    /** 折り返して描画し,次の行のyを返す */
    private int wrap(GuiGraphics g, Component c, int x, int y, int w, int color, int max) {
        // Splits the text to width w and draws at most max lines, 9 px apart. Lines beyond max are
        // dropped. The returned y lets callers chain sections. Example: 3 lines from y = 50 return
        // 77.
        List<FormattedCharSequence> lines = font.split(c, w);
        for (int i = 0; i < lines.size() && i < max; i++) {
            g.drawString(font, lines.get(i), x, y, color);
            y += 9;
        }
        return y;
    }

    /**
     * Page content is drawn first and widgets last, so buttons overlay any text beneath them.
     */
    public void render(GuiGraphics g, int mx, int my, float pt) {
        int x = x0, y = y0;
        //背景と上下の枠線
        g.fill(x, y, x + W, y + H, 0xE0101420);
        g.fill(x, y, x + W, y + 1, 0xFFFFD24A);
        g.fill(x, y + H - 1, x + W, y + H, 0xFFFFD24A);
        g.drawCenteredString(font, title, x + W / 2, y + 6, GOLD);

        // Any page value not listed, including GUIDE, falls through to renderGuide.
        if (page == GENERAL) renderGeneral(g, x, y);
        else if (page == MISSIONS) renderMissions(g, x, y);
        else if (page == TABLE) renderTable(g, x, y);
        else if (page == BASE) renderBase(g, x, y, mx, my);
        else renderGuide(g, x, y);

        // This calls the superclass method, not this class's override, so there is no recursion
        // back into render.
        super.extractRenderState(g.extractor(), mx, my, pt);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ex, int mx, int my, float pt) {
        //旧GuiGraphics互換のラッパー経由で描画する
        render(new GuiGraphics(ex), mx, my, pt);
    }

    /**
     * Draws the left column first, then the right column. Both start at TOP and advance their own
     * y independently.
     */
    private void renderGeneral(GuiGraphics g, int x, int y) {
        CompoundTag d = data;

        //絆
        CompoundTag bond = d.getCompoundOrEmpty("Bond");
        if (bond.getBooleanOr("Has", false)) {
            // The bond name row at H-50 is the same row as the bond button at by-24. The name
            // starts at x+86, just right of that 72-wide button.
            int by = y + H - 50;
            Component bname = text(bond, "Name");
            g.drawString(font, bname, x + 86, by + 6, GOLD);
            if (bond.getBooleanOr("Back", false)) {
                // The "coming" note follows the measured name width plus a 4 px gap.
                g.drawString(font, Component.translatable("gui.shincolle:bond.coming"),
                        x + 90 + font.width(bname), by + 6, GREY);
            }
        }

        int lx = x + 10, ly = y + TOP;
        int level = d.getIntOr("Level", 0);
        //左列:レベル/力/兵数
        g.drawString(font, Component.translatable("gui.shincolle:panel.level",
                level, d.getIntOr("MaxLevel", 0)), lx, ly, WHITE);
        ly += 11;
        // At or above MaxLevel the bar is full and the max-level text replaces the Exp/ExpNext
        // numbers. Otherwise the divisor is at least 1. Example: 30/120 gives a quarter-filled
        // bar.
        boolean maxed = level >= d.getIntOr("MaxLevel", 0);
        bar(g, lx, ly, 150, maxed ? 1f : d.getIntOr("Exp", 0) / (float) Math.max(1, d.getIntOr("ExpNext", 0)), 0x60C0FF);
        ly += 7;
        g.drawString(font, maxed ? Component.translatable("gui.shincolle:panel.maxlevel")
                : Component.translatable("gui.shincolle:panel.exp", d.getIntOr("Exp", 0), d.getIntOr("ExpNext", 0)), lx, ly, GREY);
        ly += 12;
        g.drawString(font, Component.translatable("gui.shincolle:panel.bonus"), lx, ly, GOLD);
        ly += 10;
        // Prints each bonus with one decimal. Speed carries a literal percent sign.
        g.drawString(font, String.format("+%.1f ❤  +%.1f ⚔  +%.1f ⛨  +%.1f%% ➤",
                d.getFloatOr("BonusHp", 0), d.getFloatOr("BonusDmg", 0),
                d.getFloatOr("BonusArmor", 0), d.getFloatOr("BonusSpeed", 0)), lx, ly, WHITE);
        ly += 14;
        g.drawString(font, Component.translatable("gui.shincolle:panel.soldiers",
                d.getIntOr("Soldiers", 0), d.getIntOr("SoldierCap", 0)), lx, ly, WHITE);
        ly += 11;
        Component pw = Component.translatable("gui.shincolle:power", d.getIntOr("Power", 0));
        g.drawString(font, pw, lx, ly, GOLD);
        // The 40-px power bar is scaled so that Power 100 fills it. bar() clamps higher values to
        // full.
        bar(g, lx + font.width(pw) + 6, ly + 2, 40, d.getIntOr("Power", 0) / 100f, GOLD);
        ly += 13;

        //原本一覧:喪失中は帰還までの分数も出す
        ListTag orig = d.getListOrEmpty("Originals");
        g.drawString(font, Component.translatable("gui.shincolle:panel.originals",
                orig.size(), d.getIntOr("OriginalsMax", 0)), lx, ly, GOLD);
        ly += 10;
        // The placeholder line is shown only when the list is empty, so the ly advance happens
        // only once.
        if (orig.isEmpty()) {
            g.drawString(font, Component.translatable("gui.shincolle:panel.nooriginals"), lx + 4, ly, GREY);
            ly += 10;
        }
        for (int i = 0; i < orig.size(); i++) {
            CompoundTag o = orig.getCompoundOrEmpty(i);
            int cls = o.getIntOr("Class", 0);
            g.drawString(font, Component.literal("• ").append(OriginalsHelper.shipName(cls)),
                    lx + 4, ly, WHITE);
            ly += 10;
            // A fallen original adds a second, indented line with its ReturnMin, so each entry
            // takes 10 or 20 px.
            if (o.getBooleanOr("Fallen", false)) {
                g.drawString(font, Component.translatable("gui.shincolle:panel.returning",
                        o.getLongOr("ReturnMin", 0)), lx + 12, ly, GREY);
                ly += 10;
            }
        }
        //次の一手(残りの高さに収まる行数だけ,最低1行)
        if (d.contains("Next")) {
            ly += 6;
            g.drawString(font, Component.literal("➤ ").append(Component.translatable("gui.shincolle:next.title")), lx, ly, GOLD);
            // Lines that fit between the hint's first text line and the bond row are allowed,
            // clamped to 1..4. Example: text starting at y+150 gives (240-54-150)/9 = 4. At y+180
            // it gives 0, so 1 line is still drawn.
            int room = Math.max(1, Math.min(4, (y + H - 54 - (ly + 10)) / 9));
            wrap(g, text(d, "Next"), lx, ly + 10, 176, WHITE, room);
        }

        //右列:陣営/ランク
        int rx = x + 196, ry = y + TOP;
        int faction = d.getIntOr("Faction", 0);
        // The unaffiliated branch shows the desertion and rejoin state. The affiliated branch
        // shows rank, merit and abilities. Both continue into the base section with their own ry.
        if (faction == FactionHelper.NONE) {
            g.drawString(font, FactionHelper.factionName(-1), rx, ry, GREY);
            ry += 11;
            long rejoin = d.getLongOr("RejoinMin", 0);
            // The deserter line is skipped only when Deserted is exactly -1. A missing key reads
            // as 0 and still shows it.
            if (d.getIntOr("Deserted", 0) != -1) {
                g.drawString(font, Component.translatable("gui.shincolle:panel.deserter",
                        FactionHelper.factionName(d.getIntOr("Deserted", 0))), rx, ry, FACTION_COLOR[0]);
                ry += 11;
            }
            g.drawWordWrap(font, rejoin > 0
                    ? Component.translatable("gui.shincolle:panel.rejoinwait", rejoin)
                    : Component.translatable("gui.shincolle:panel.nofaction"), rx, ry, 196, GREY);
            // A fixed 46 px advance reserves room for the wrapped text instead of measuring it.
            ry += 46;
            //無所属ガイダンス(再加入待機中は出さない)
            if (rejoin <= 0) {
                // The two guidance columns are 128 px apart and 124 wide, the same x positions and
                // widths as the two join buttons below them.
                int cy = y + H - 78;
                g.drawString(font, Component.translatable("gui.shincolle:panel.choose"), x + 8, cy, GOLD);
                for (int i = 0; i < 2; i++) {
                    g.drawWordWrap(font, Component.translatable("gui.shincolle:panel.desc." + i),
                            x + 8 + i * 128, cy + 12, 124, FACTION_COLOR[i]);
                }
            }
        } else {
            int rank = d.getIntOr("Rank", 0);
            g.drawString(font, FactionHelper.factionName(faction), rx, ry, FACTION_COLOR[faction]);
            ry += 11;
            g.drawString(font, FactionHelper.rankName(rank), rx, ry, WHITE);
            ry += 11;
            int next = d.getIntOr("RankNext", 0);
            int from = d.getIntOr("RankFrom", 0);
            int merit = d.getIntOr("Merit", 0);
            // Shows progress from RankFrom to RankNext, with RankNext < 0 meaning the top rank and
            // a full bar. Example: from 100, next 300 and merit 160 give 60/200 = 0.3.
            bar(g, rx, ry, 150, next < 0 ? 1f : (merit - from) / (float) Math.max(1, next - from), FACTION_COLOR[faction]);
            ry += 7;
            g.drawString(font, next < 0 ? Component.translatable("gui.shincolle:panel.maxrank")
                    : Component.translatable("gui.shincolle:panel.merit", merit, next), rx, ry, GREY);
            ry += 12;
            //アビリティ(ランク到達で解放)
            g.drawString(font, Component.translatable("gui.shincolle:panel.abilities"), rx, ry, GOLD);
            ry += 10;
            // Shows five abilities per faction. Ability a counts as unlocked once rank is at least
            // a.
            for (int a = 1; a <= 5; a++) {
                boolean got = rank >= a;
                g.drawString(font, Component.literal(got ? "✔ " : "• ")
                                .append(Component.translatable("gui.shincolle:ability." + faction + "." + a)),
                        rx, ry, got ? GREEN : GREY);
                ry += 10;
            }
            ry += 4;
        }

        //拠点
        g.drawString(font, Component.translatable("gui.shincolle:panel.base"), rx, ry, GOLD);
        ry += 10;
        // Without a base, a present Plot key selects the plot text and its absence selects the
        // no-base text.
        if (!d.getBooleanOr("HasBase", false)) {
            g.drawWordWrap(font, Component.translatable(d.contains("Plot")
                    ? "gui.shincolle:panel.plot" : "gui.shincolle:panel.nobase"), rx, ry, 196, GREY);
        } else {
            // Base holds a position packed into one long, unpacked with BlockPos.of.
            BlockPos pos = BlockPos.of(d.getLongOr("Base", 0L));
            g.drawString(font, pos.toShortString(), rx, ry, WHITE);
            ry += 10;
            //次の襲撃 or 条件
            Component raid = d.contains("RaidWave")
                    ? Component.translatable("gui.shincolle:panel.raidnow", d.getIntOr("RaidWave", 0), d.getIntOr("RaidWaves", 0))
                    : level < d.getIntOr("RaidMinLevel", 0)
                    ? Component.translatable("gui.shincolle:panel.raidlevel", d.getIntOr("RaidMinLevel", 0))
                    : Component.translatable("gui.shincolle:panel.raidnext", d.getLongOr("RaidMin", 0L));
            g.drawWordWrap(font, raid, rx, ry, 196, d.contains("RaidWave") ? RED : GREY);
            if (d.contains("Works")) {
                // Advances by the raid text's actual wrapped height plus 2, so the settlement line
                // never overlaps a two-line raid message.
                ry += font.split(raid, 196).size() * 9 + 2;
                g.drawString(font, Component.translatable("gui.shincolle:settle.panel",
                        Settlement.rankName(d.getIntOr("BaseRank", 0)), d.getIntOr("People", 0)), rx, ry, GOLD);
            }
        }
    }

    /** 拠点ページ:設備・計画・警備・住民 */
    private void renderBase(GuiGraphics g, int x, int y, int mx, int my) {
        CompoundTag d = data;
        int lx = x + 10, ly = y + TOP;
        int rx = x + 196, ry = y + TOP;
        g.drawString(font, Component.translatable("gui.shincolle:panel.base"), lx, ly, GOLD);
        ly += 10;
        // The full page needs both HasBase and Works, otherwise only a hint is drawn. offered uses
        // the same Plot test as initBase, so the hint appears together with the place-here button.
        if (!d.getBooleanOr("HasBase", false) || !d.contains("Works")) {
            boolean offered = d.getIntOr("Plot", -1) == Home.PLANNED;
            g.drawWordWrap(font, Component.translatable(offered ? "gui.shincolle:home.here.hint"
                    : d.contains("Plot") ? "gui.shincolle:panel.plot" : "gui.shincolle:panel.nobase"),
                    lx, ly, 380, GREY);
            return;
        }
        //--- 左: 位置 → 襲撃 → 設備 → 計画 ---
        g.drawString(font, BlockPos.of(d.getLongOr("Base", 0L)).toShortString(), lx, ly, WHITE);
        ly += 10;
        Component raid = d.contains("RaidWave")
                ? Component.translatable("gui.shincolle:panel.raidnow", d.getIntOr("RaidWave", 0), d.getIntOr("RaidWaves", 0))
                : d.getIntOr("Level", 0) < d.getIntOr("RaidMinLevel", 0)
                ? Component.translatable("gui.shincolle:panel.raidlevel", d.getIntOr("RaidMinLevel", 0))
                : Component.translatable("gui.shincolle:panel.raidnext", d.getLongOr("RaidMin", 0L));
        // The raid text is capped at two lines, followed by a 6-px gap before the works list.
        ly = wrap(g, raid, lx, ly, 176, d.contains("RaidWave") ? RED : GREY, 2) + 6;

        g.drawString(font, Component.translatable("gui.shincolle:settle.works"), lx, ly, GOLD);
        ly += 11;
        // A missing array means no rows, and at most 6 entries are drawn. A positive value counts
        // as built and is passed to workHas as the grade.
        int[] works = d.getIntArray("Works").orElse(new int[0]);
        for (int i = 0; i < works.length && i < 6; i++) {
            boolean done = works[i] > 0;
            MutableComponent row = Component.literal(done ? "✔ " : "✘ ").append(Component.translatable("gui.shincolle:work." + i));
            if (done) row.append(Component.literal(": ").append(workHas(i, works[i])));
            wrap(g, row, lx, ly, 180, done ? GREEN : GREY, 1);
            //ホバーで条件と効果を表示
            if (mx >= lx && mx < lx + 180 && my >= ly - 1 && my < ly + 10) {
                g.renderComponentTooltip(font, List.of(
                        Component.translatable("gui.shincolle:work." + i).withStyle(ChatFormatting.GOLD),
                        Component.translatable("gui.shincolle:work.need." + i),
                        Component.translatable("gui.shincolle:work.gives." + i).withStyle(ChatFormatting.GREEN)), mx, my);
            }
            ly += 11;
        }

        ly += 3;
        //計画(2列)
        g.drawString(font, Component.translatable("gui.shincolle:project.title"), lx, ly, GOLD);
        ly += 11;
        int machines = d.getIntOr("Machines", 0);
        // Machines is a bitmask where bit i set means project i is done. Seven projects are laid
        // out in two 92-px columns. Example: i = 5 lands in column 1, row 2, at (lx+92, ly+22).
        for (int i = 0; i < 7; i++) {
            boolean done = (machines & (1 << i)) != 0;
            int ix = lx + (i % 2) * 92, iy = ly + (i / 2) * 11;
            wrap(g, Component.literal(done ? "✔ " : "✘ ").append(Projects.name(i)),
                    ix, iy, 90, done ? GREEN : GREY, 1);
            if (mx >= ix && mx < ix + 90 && my >= iy - 1 && my < iy + 10) {
                g.renderComponentTooltip(font, List.of(Projects.name(i).copy().withStyle(ChatFormatting.GOLD),
                        Component.translatable("gui.shincolle:project.need." + i),
                        Component.translatable("gui.shincolle:project.gives." + i).withStyle(ChatFormatting.GREEN)), mx, my);
            }
        }
        // Four project rows (7 entries over 2 columns) × 11 px = 44, plus a 2-px gap.
        ly += 46;
        wrap(g, Component.translatable("gui.shincolle:settle.hover"), lx, ly, 180, GREY, 1);

        //--- 右: 拠点ランク → 兵舎 → 要望 → 住民 → 待機 ---
        g.drawString(font, Component.translatable("gui.shincolle:settle.panel",
                Settlement.rankName(d.getIntOr("BaseRank", 0)),
                d.getIntOr("People", 0)), rx, ry, GOLD);
        ry += 10;
        // Drawn only when at least 3 entries exist. next[0] is the rank passed to rankName, and
        // the whole array goes to Settlement.need.
        int[] next = d.getIntArray("NextRank").orElse(new int[0]);
        if (next.length >= 3) {
            g.drawString(font, Component.translatable("gui.shincolle:settle.next",
                    Settlement.rankName(next[0]), Settlement.need(next)), rx, ry, GREY);
            ry += 10;
        }
        //兵舎(食料不足なら赤)
        int[] garrison = d.getIntArray("Garrison").orElse(new int[0]);
        // Needs 4 entries with entry 3 positive. A positive entry 2 switches to the hungry key and
        // red. Entries 0, 1 and 2 are the text arguments.
        if (garrison.length >= 4 && garrison[3] > 0) {
            Component gar = Component.translatable(garrison[2] > 0
                            ? "gui.shincolle:barracks.panel.hungry" : "gui.shincolle:barracks.panel",
                    garrison[0], garrison[1], garrison[2]);
            ry = wrap(g, gar, rx, ry, 196, garrison[2] > 0 ? RED : WHITE, 1);
        }
        //要望
        if (d.contains("Request")) {
            ry = wrap(g, Component.translatable("gui.shincolle:project.asks",
                    Projects.name(d.getIntOr("Request", 0))), rx, ry, 196, 0x7FD8FF, 1);
        }
        ry += 6;
        //住民(右下まで)
        ListTag res = d.getListOrEmpty("Residents");
        ListTag wait = d.getListOrEmpty("Waiting");
        // Lowest y residents may reach. An extra 20 px is kept free for the wait list when anyone
        // is waiting.
        int resLimit = y + H - 32 - (wait.isEmpty() ? 0 : 20);
        g.drawString(font, Component.translatable("gui.shincolle:settle.residents",
                res.size(), d.getIntOr("ResidentsMax", 0)), rx, ry, GOLD);
        ry += 11;
        if (res.isEmpty()) ry = wrap(g, Component.translatable("gui.shincolle:settle.none"), rx, ry, 190, GREY, 3);
        for (int i = 0; i < res.size(); i++) {
            CompoundTag r = res.getCompoundOrEmpty(i);
            Component line = Component.literal("• ").append(Component.literal(r.getStringOr("Name", "?")).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(": ").append(text(r, "Who")).withStyle(ChatFormatting.GRAY));
            int lines = Math.min(2, font.split(line, 196).size());
            // Each entry reserves its own 1 to 2 lines plus 1 px, and room for a "more" line if
            // others follow. When it would pass the limit, the remaining count is printed and the
            // loop stops. Example: 5 residents cut at i = 3 print "more 2".
            if (ry + lines * 9 + 1 + (i < res.size() - 1 ? 10 : 0) > resLimit) {
                g.drawString(font, Component.translatable("gui.shincolle:settle.more", res.size() - i), rx, ry, GREY);
                ry += 10;
                break;
            }
            ry = wrap(g, line, rx, ry, 196, WHITE, 2) + 1;
        }
        if (!wait.isEmpty()) {
            MutableComponent names = Component.empty();
            // Names are joined with ", " in list order, with "?" for an unnamed entry.
            for (int i = 0; i < wait.size(); i++) {
                if (i > 0) names.append(", ");
                names.append(wait.getCompoundOrEmpty(i).getStringOr("Name", "?"));
            }
            wrap(g, Component.translatable("gui.shincolle:settle.waitlist", names), rx, ry + 5, 196, 0x7FD8FF, 2);
        }
    }

    /**
     * Builds the built-work summary text. The guard count comes from BaseWorks.guards(grade).
     */
    private Component workHas(int i, int grade) {
        int count = BaseWorks.guards(grade);
        // The ".one" key variant is chosen for work 0 when the guard count is 1, and for work 4
        // when the grade is 1. Every other case uses the base key.
        String form = (i == 0 && count == 1) || (i == 4 && grade == 1) ? ".one" : "";
        return Component.translatable("chat.shincolle:work.ok." + i + form, grade, count);
    }

    private void renderMissions(GuiGraphics g, int x, int y) {
        CompoundTag d = data;
        //左:依頼
        int lx = x + 10, ly = y + TOP, lw = 186;
        g.drawString(font, Component.translatable("gui.shincolle:panel.order"), lx, ly, GOLD);
        ly += 12;
        // With no order, up to 4 lines of text are shown, plus a 3-line Next hint when present.
        if (!d.contains("Order")) {
            ly = wrap(g, Component.translatable("gui.shincolle:panel.noorder"), lx, ly, lw, GREY, 4) + 6;
            //依頼が無い時は「次の一手」も出す
            if (d.contains("Next")) {
                g.drawString(font, Component.literal("➤ ").append(Component.translatable("gui.shincolle:next.title")), lx, ly, GOLD);
                wrap(g, text(d, "Next"), lx, ly + 10, lw, WHITE, 3);
            }
        } else {
            CompoundTag o = d.getCompoundOrEmpty("Order");
            // Title is capped at 2 lines and description at 7. Each wrap returns the y for the
            // next block.
            ly = wrap(g, text(o, "Title"), lx, ly, lw, WHITE, 2) + 2;
            ly = wrap(g, text(o, "Desc"), lx, ly, lw, GREY, 7) + 4;
            //納品依頼の携行数
            if (o.contains("Item") && minecraft.player != null) {
                // Counts how many of the required item the player carries. The count turns green
                // once it is at least Count.
                ItemStack req = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(o.getStringOr("Item", ""))));
                int have = minecraft.player.getInventory().countItem(req.getItem());
                int need = o.getIntOr("Count", 0);
                // The 16-px icon is drawn 3 px above the text row. The 16 px advance covers the
                // icon height.
                g.renderItem(req, lx, ly - 3);
                g.drawString(font, Component.translatable("gui.shincolle:panel.orderitem", have, need),
                        lx + 20, ly + 1, have >= need ? GREEN : WHITE);
                ly += 16;
            }
            //距離(別次元なら遠方表示)
            g.drawString(font, o.getBooleanOr("SameDim", false)
                    ? Component.translatable("gui.shincolle:panel.orderdist", o.getIntOr("Dist", 0))
                    : Component.translatable("gui.shincolle:panel.orderfar"), lx, ly, WHITE);
            ly += 10;
            if (o.contains("Left")) {
                g.drawString(font, Component.translatable("gui.shincolle:battle.left", o.getIntOr("Left", 0)), lx, ly, RED);
                ly += 10;
            }
            if (o.contains("Prog")) {
                g.drawString(font, Component.translatable("gui.shincolle:panel.orderprog", o.getIntOr("Prog", 0)), lx, ly, GREEN);
                ly += 10;
            }
            ly = wrap(g, Component.translatable("gui.shincolle:panel.ordergiver", text(o, "Giver")), lx, ly, lw, GREY, 2);
            ly = wrap(g, Component.translatable("gui.shincolle:panel.orderreward", o.getIntOr("Emeralds", 0), o.getIntOr("Merit", 0), o.getIntOr("Exp", 0)), lx, ly, lw, GREEN, 2);
            // The falls line is the last block, so no ly advance follows it.
            if (o.getIntOr("Deaths", 0) > 0) {
                g.drawString(font, Component.translatable("gui.shincolle:panel.orderfalls",
                        o.getIntOr("Deaths", 0), o.getIntOr("MaxDeaths", 0)), lx, ly, RED);
            }
        }

        //右:キャンペーン+ティア+契約
        int rx = x + 206, ry = y + TOP, rw = 186;
        CompoundTag camp = d.getCompoundOrEmpty("Campaign");
        int ch = camp.getIntOr("Chapter", 0);
        // The chapter block is drawn only for a nonzero Chapter. Its progress bar appears only
        // when Need is positive, so the divisor is never zero.
        if (ch != 0) {
            g.drawString(font, Component.translatable("gui.shincolle:chapter.n",
                    camp.getIntOr("Number", 0), Component.translatable("gui.shincolle:chapter." + ch)), rx, ry, GOLD);
            ry += 11;
            ry = wrap(g, text(camp, "Goal"), rx, ry, rw, WHITE, 2) + 1;
            if (camp.getIntOr("Need", 0) > 0) {
                bar(g, rx, ry, rw - 4, camp.getIntOr("Prog", 0) / (float) camp.getIntOr("Need", 1), GREEN);
                ry += 8;
            }
            ry += 2;
        }
        int tier = d.getIntOr("Tier", 0);
        g.drawString(font, Component.translatable("gui.shincolle:panel.tier", tier), rx, ry, GOLD);
        ry += 11;
        // The tier description appears only outside a chapter, with tier clamped to 0..4 for the
        // key.
        if (ch == 0) ry = wrap(g, Component.translatable("gui.shincolle:panel.tier." + Math.max(0, Math.min(4, tier))), rx, ry, rw, WHITE, 3) + 2;
        g.drawString(font, Component.translatable("gui.shincolle:panel.done", d.getIntOr("Done", 0)), rx, ry, GREY);
        ry += 10;
        // NotReady takes precedence over the next-tier hint. Neither advances ry, because the
        // contracts start at a fixed y.
        if (d.getBooleanOr("NotReady", false)) wrap(g, Component.translatable("gui.shincolle:panel.notready"), rx, ry, rw, GREY, 2);
        else if (d.getIntOr("TierNext", 0) > 0) wrap(g, Component.translatable("gui.shincolle:panel.tiernext",
                d.getIntOr("TierNext", 0), FactionHelper.rankName(tier + 1)), rx, ry, rw, GREY, 2);

        // The contracts header sits at a fixed offset, not after the blocks above. contractY and
        // the ✕ buttons depend on the same CONTRACTS_AT.
        int cy = y + TOP + CONTRACTS_AT;
        ListTag contracts = d.getListOrEmpty("Contracts");
        g.drawString(font, Component.translatable("gui.shincolle:panel.contracts",
                contracts.size(), d.getIntOr("ContractsMax", 0)), rx, cy, GOLD);
        if (contracts.isEmpty()) wrap(g, Component.translatable("gui.shincolle:panel.nocontracts"), rx, cy + 12, rw, GREY, 5);
        for (int i = 0; i < contracts.size(); i++) {
            CompoundTag o = contracts.getCompoundOrEmpty(i);
            int qy = contractY(i);
            boolean done = o.getBooleanOr("Done", false);
            // Cutting to rw-24 leaves room for the ✕ button. The text ends by x+368 while the
            // button starts at x+374.
            g.drawString(font, font.plainSubstrByWidth(text(o, "Title").getString(), rw - 24), rx, qy, done ? GREEN : WHITE);
            g.drawString(font, font.plainSubstrByWidth(text(o, "Progress").getString(), rw - 24), rx, qy + 9, done ? GREEN : GREY);
            if (done) {
                Component to = Component.translatable("gui.shincolle:panel.contractdone",
                        FactionHelper.factionName(o.getIntOr("QFaction", 0)));
                // The done line is at qy+18, below the 16-px button, so it may use nearly the full
                // width.
                g.drawString(font, font.plainSubstrByWidth(to.getString(), rw - 4), rx, qy + 18, GOLD);
            }
        }
    }

    /** 作戦表(第8章で解放) */
    private void renderTable(GuiGraphics g, int x, int y) {
        CompoundTag c = data.getCompoundOrEmpty("Campaign");
        int lx = x + 10, ly = y + TOP, lw = W - 20;
        g.drawString(font, Component.translatable("gui.shincolle:table.title"), lx, ly, GOLD);
        ly += 12;
        // Locked unless in chapter 8, the same condition initTable uses before adding pick
        // buttons.
        if (c.getIntOr("Chapter", 0) != 8) {
            wrap(g, Component.translatable("gui.shincolle:table.locked"), lx, ly, lw, GREY, 3);
            return;
        }
        long calm = c.getLongOr("CalmLeft", 0);
        long threat = c.getLongOr("ThreatLeft", 0);
        long peace = c.getLongOr("PeaceLeft", 0);
        // Ticks are converted to whole minutes rounded up, at 1200 ticks per minute and at least
        // 1. Example: 1300 gives 2. Priority is threat, then peace, then calm, otherwise alert.
        Component weather = threat > 0
                ? Component.translatable("gui.shincolle:table.threat", Math.max(1, (threat + 1199) / 1200))
                : peace > 0 ? Component.translatable("gui.shincolle:table.peace", Math.max(1, (peace + 1199) / 1200))
                : calm > 0 ? Component.translatable("gui.shincolle:table.calm", Math.max(1, (calm + 1199) / 1200))
                : Component.translatable("gui.shincolle:table.alert");
        // The status is right-aligned in the title row above. It is gold during a threat, green in
        // peace or calm, and red on alert.
        g.drawString(font, weather, x + W - 10 - font.width(weather), ly - 12,
                threat > 0 ? GOLD : peace > 0 || calm > 0 ? GREEN : RED);
        Component enemy = Component.translatable("gui.shincolle:table.enemylevel", c.getIntOr("EnemyLevel", 0));
        g.drawString(font, enemy, x + W - 10 - font.width(enemy), ly, GREY);
        boolean busy = c.getBooleanOr("Busy", false);
        g.drawString(font, Component.translatable(busy
                ? "gui.shincolle:table.busy" : "gui.shincolle:table.choose"), lx, ly, busy ? GREY : WHITE);

        ListTag ops = c.getListOrEmpty("Ops");
        if (ops.isEmpty()) wrap(g, Component.translatable(c.getBooleanOr("Drawing", false)
                ? "gui.shincolle:table.drawing" : "gui.shincolle:table.none"), lx, ly + 14, lw, GREY, 3);
        for (int i = 0; i < ops.size(); i++) {
            CompoundTag o = ops.getCompoundOrEmpty(i);
            int oy = opY(i);
            // The card background stops at W-86, leaving the right-hand column for the pick
            // buttons at W-80.
            g.fill(lx - 2, oy - 2, x + W - 86, oy + 34, 0x28FFFFFF);
            g.renderItem(opIcon(o), lx + 2, oy + 8);
            int tx = lx + 24, tw = 280;
            g.drawString(font, fit(text(o, "Title").getString(), tw), tx, oy + 1, WHITE);
            // Risk defaults to 1 and is clamped to 0..3. A value of 0 shows the no-risk text,
            // otherwise filled then empty stars. Example: 2 gives ★★☆.
            int risk = Math.max(0, Math.min(3, o.getIntOr("Risk", 1)));
            Component stars = risk == 0 ? Component.translatable("gui.shincolle:table.norisk")
                    : Component.literal("★".repeat(risk) + "☆".repeat(3 - risk));
            // A missing Dist reads as -1 and selects the far variant without a distance.
            int dist = o.getIntOr("Dist", -1);
            Component where = dist >= 0 ? Component.translatable("gui.shincolle:table.where", dist, stars)
                    : Component.translatable("gui.shincolle:table.wherefar", stars);
            g.drawString(font, where, tx, oy + 12, risk >= 3 ? RED : risk == 2 ? GOLD : GREY);
            g.drawString(font, Component.translatable("gui.shincolle:table.reward",
                    o.getIntOr("Emeralds", 0), o.getIntOr("Merit", 0)), tx, oy + 23, GREEN);
        }
    }

    /** 幅に収まらなければ末尾を…にして1行に収める */
    private String fit(String line, int width) {
        // A line that fits is returned unchanged. Otherwise it is cut to the width minus the
        // ellipsis width and "…" is appended, so the result still fits.
        if (font.width(line) <= width) return line;
        return font.plainSubstrByWidth(line, width - font.width("…")) + "…";
    }

    /** 作戦カードのアイコン(アイテム指定のある作戦はそのアイテム,他は種類ごとの固定アイテム) */
    private static ItemStack opIcon(CompoundTag o) {
        int k = o.getIntOr("Op", 0);
        // Only op kinds 2 and 3 use their own Item. Any other kind, or those kinds without Item,
        // use the switch, where unlisted kinds fall back to a barrel.
        if (o.contains("Item") && (k == 2 || k == 3)) {
            Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(o.getStringOr("Item", "minecraft:barrel")));
            return new ItemStack(it);
        }
        return new ItemStack(switch (k) {
            case 0 -> Items.IRON_SWORD;
            case 1 -> Items.CHEST;
            case 4 -> Items.SHIELD;
            case 5 -> Items.BANNER.red();
            case 6 -> Items.TNT;
            case 7 -> Items.BANNER.white();
            case 8 -> Items.ANVIL;
            case 9 -> Items.BELL;
            case 10 -> Items.GOLDEN_SWORD;
            case 11 -> Items.NETHERITE_SWORD;
            case 12 -> Items.CROSSBOW;
            case 13 -> Items.WITHER_SKELETON_SKULL;
            default -> Items.BARREL;
        });
    }

    /** ガイド:選択中トピックの本文 */
    private void renderGuide(GuiGraphics g, int x, int y) {
        // The text column starts at x+134, just right of the 118-wide topic buttons at x+8.
        int gx = x + 134, gy = y + TOP, gw = W - 142;
        g.drawString(font, Component.translatable("gui.shincolle:guide.topic." + topic), gx, gy, GOLD);
        g.fill(gx, gy + 11, gx + gw, gy + 12, 0x60FFFFFF);
        // Up to 18 lines: 18 × 9 = 162 px from y+50 ends at y+212, above the bottom button row.
        wrap(g, Component.translatable("gui.shincolle:guide.text." + topic), gx, gy + 16, gw, WHITE, 18);
    }
}
