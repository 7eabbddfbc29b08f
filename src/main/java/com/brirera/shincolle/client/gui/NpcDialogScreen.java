/*
 * Shows an NPC conversation window whose whole state arrives from the server as one CompoundTag,
 * which the screen only reads and never edits. init builds the buttons for the current page and
 * NPC kind. render draws the portrait, the texts and the per-kind panels from the same tag. Every
 * action button calls act, which sends the NPC id, an action code and a slot index; a new tag can
 * then arrive through update. Page and tab switches run rebuildWidgets, which clears the glowing
 * order button and the job button list before init builds the widgets again. Closing the screen
 * sends a close action.
 */
package com.brirera.shincolle.client.gui;

import com.brirera.shincolle.client.legacy.GuiGraphics;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.npc.NpcDialog;
import com.brirera.shincolle.story.Home;
import com.brirera.shincolle.story.Settlement;
import com.brirera.shincolle.utility.FactionHelper;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/**
 * Dialog screen for NPCs. The server pushes the whole state.
 * Pages: 0 talk, 1 missions, 2 hangar upgrades, 3 plan viewer (opened from a slot on page 0, back returns to 0).
 * The button the player should press next glows.
 */
@Environment(EnvType.CLIENT)
public class NpcDialogScreen extends Screen {

    /**
     * Fixed panel size. init centres it, so on a screen 480 wide x0 = (480 - 440) / 2 = 20, and
     * every other coordinate is an offset from x0 and y0.
     */
    private static final int W = 440, H = 246;
    /**
     * Plain RGB text colours with no alpha byte. They are used for drawString calls, while fills
     * in this class pass full ARGB values.
     */
    private static final int GOLD = 0xFFD24A, WHITE = 0xFFFFFF, GREY = 0x9A9AA6,
            GREEN = 0x7CFC7C, RED = 0xFF7070;
    /**
     * Border and name colour per faction. render clamps the faction to 0..1 before indexing, so a
     * negative value uses the first entry and any value above 1 uses the second.
     */
    private static final int[] FACTION_COLOR = {0xE04050, 0x5AA0FF};

    /**
     * An 11x11 star texture, drawn once per star above the portrait.
     */
    private static final net.minecraft.resources.Identifier STAR = net.minecraft.resources.Identifier.fromNamespaceAndPath("shincolle", "textures/gui/star_gold.png");

    /**
     * The last state pushed by the server. Every read goes through the default-taking getters, so
     * a missing key gives 0, false, an empty string or an empty list, never an exception.
     */
    private CompoundTag data;
    /**
     * 0 talk, 2 upgrades, 3 plan viewer. init and render treat any other value, 1 included, as the
     * mission list.
     */
    private int page = 0;
    /**
     * The button that render pulses gold. Kind-specific builders set it during init, and
     * rebuildWidgets clears it first. render skips it unless it is both visible and active.
     */
    private net.minecraft.client.gui.components.Button order;
    /**
     * Envoy fleet preview models. They are built lazily on the first envoy draw and then reused,
     * with list positions matching the "Fleet" list.
     */
    private java.util.List<LivingEntity> fleet;
    /**
     * The machine preview entity, and the type string it was made from. renderEngineer compares
     * the two so that the entity is only re-created when the type changes, not on every frame.
     */
    private LivingEntity machine;
    private String machineType = "";
    /**
     * Top-left corner of the centred panel. It is set in init and reused by render and clickPlan.
     */
    private int x0, y0;
    /**
     * The upgrade rows start 40 px down and are 32 px apart. upgradeButtons and renderUpgrades
     * share these values, so row k sits at y + 40 + 32k and its button 4 px lower, e.g. row 2 at
     * +104 with its button at +108.
     */
    private static final int MOD_Y = 40, MOD_ROW = 32;
    /**
     * Y offset of the architect tier picker, the engineer machine picker and the plan tabs. Their
     * buttons sit 4 px above it so they line up with the text drawn at that offset.
     */
    private static final int ARCH_CHOOSE_Y = 70;
    /**
     * Number of project slots on tab 1, p0 to p6. planIcon maps 0 to 5 explicitly and sends 6 to
     * its default case.
     */
    private static final int PROJECT_KINDS = 7;
    // selected tab on the plan grid: 0 works, 1 projects
    private int planTab;

    /**
     * The title is left empty. Widgets are created later, when Screen calls init.
     */
    public NpcDialogScreen(CompoundTag data) {
        super(Component.literal(""));
        this.data = data;
    }

    /**
     * Replaces the state and rebuilds the widgets so that enabled flags, labels and tooltips
     * follow the new tag. The current page and plan tab are kept.
     */
    public void update(CompoundTag data) {
        this.data = data;
        rebuildWidgets();
    }

    /** Switches to the given page. */
    public void showPage(int sub) {
        // The value is not checked. Anything other than 0, 2 or 3 shows the mission list.
        page = sub;
        rebuildWidgets();
    }

    /**
     * Display texts are stored in the tag as serialized component JSON. A missing key, an empty
     * string or a parse result of null all give an empty component, so absent text simply draws
     * nothing.
     */
    private Component text(String key) {
        String s = data.getStringOr(key, "");
        if (s.isEmpty()) return Component.empty();
        Component c = com.brirera.shincolle.compat.LegacyEffects.fromJson(s);
        return c == null ? Component.empty() : c;
    }

    /** A nested CompoundTag carries text the same way. */
    private static Component text(CompoundTag t, String key) {
        String s = t.getStringOr(key, "");
        if (s.isEmpty()) return Component.empty();
        Component c = com.brirera.shincolle.compat.LegacyEffects.fromJson(s);
        return c == null ? Component.empty() : c;
    }

    /**
     * Every packet carries three VarInts in this order: the NPC entity id from "Id", the action
     * code, then a slot index. Actions without an index send 0 as the slot.
     */
    private void act(int btn, int slot) {
        FriendlyByteBuf buf = PacketByteBufs.create();
        buf.writeVarInt(data.getIntOr("Id", 0));
        buf.writeVarInt(btn);
        buf.writeVarInt(slot);
        ClientPlayNetworking.send(NpcDialog.ACTION, buf);
    }

    /**
     * True when the NPC kind is captain. Both init and render use it to decide on ally and story
     * buttons.
     */
    private boolean captain() {
        return data.getIntOr("Kind", 0) == NpcDialog.KIND_CAPTAIN;
    }

    /**
     * Builds the widgets for the current page. rx is the right column, 146 px in from the panel
     * edge, past the 130 px portrait at +8. by is the bottom button row, 26 px above the panel
     * bottom. For a 480x300 screen: x0 = 20, y0 = 27, rx = 166, by = 247. The upper button row is
     * always by - 24.
     */
    @Override
    protected void init() {
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        int rx = x0 + 146, by = y0 + H - 26;
        // The upgrade page has only its five upgrade buttons and Back. The plan page has only
        // Back, which returns to page 0.
        if (page == 2) { upgradeButtons(); return; }
        if (page == 3) {
            addRenderableWidget(net.minecraft.client.gui.components.Button
                    .builder(Component.translatable("gui.back"), b -> { page = 0; rebuildWidgets(); })
                    .bounds(x0 + W - 74, y0 + H - 24, 66, 18).build());
            return;
        }
        // Architect, engineer, resident, base leader and envoy return early with their own Bye
        // button. Scientist, leader, captain and every other kind fall through to the shared
        // story, missions and bye row below.
        if (page == 0) {
            int kind = data.getIntOr("Kind", 0);
            if (kind == NpcDialog.KIND_ARCHITECT) {
                architectButtons(rx, by);
                return;
            } else if (kind == NpcDialog.KIND_ENGINEER) {
                engineerButtons(rx, by);
                return;
            } else if (kind == NpcDialog.KIND_RESIDENT) {
                // Residents get the job and collect buttons only when the tag flags a tribute.
                // Their Bye button keeps the usual right-hand position.
                if (data.getBooleanOr("Tribute", false)) tributeButtons(rx, by);
                addRenderableWidget(net.minecraft.client.gui.components.Button
                        .builder(Component.translatable("gui.shincolle:npc.bye"), b -> onClose())
                        .bounds(rx + 192, by, 92, 20).build());
                return;
            } else if (kind == NpcDialog.KIND_BASELEADER) {
                // Barracks: recruit soldiers and train them.
                if (data.contains("RecruitCost")) {
                    var recruit = net.minecraft.client.gui.components.Button
                            .builder(Component.translatable("gui.shincolle:barracks.recruit"),
                                    b -> act(NpcDialog.ACT_RECRUIT, 0))
                            .bounds(rx, by, 92, 20)
                            .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                                    Component.translatable("gui.shincolle:barracks.recruit.tip",
                                    data.getIntOr("RecruitCost", 0))))
                            .build();
                    recruit.active = data.getBooleanOr("CanRecruit", false);
                    addRenderableWidget(recruit);
                    var train = net.minecraft.client.gui.components.Button
                            .builder(Component.translatable("gui.shincolle:barracks.trainbtn"),
                                    b -> act(NpcDialog.ACT_TRAIN, 0))
                            .bounds(rx + 96, by, 92, 20)
                            .tooltip(net.minecraft.client.gui.components.Tooltip.create(text("TrainCost")))
                            .build();
                    train.active = data.getBooleanOr("CanTrain", false);
                    addRenderableWidget(train);
                }

                addRenderableWidget(net.minecraft.client.gui.components.Button
                        .builder(Component.translatable("gui.shincolle:npc.bye"), b -> onClose())
                        .bounds(rx + 192, by, 92, 20).build());
                return;
            } else if (kind == NpcDialog.KIND_ENVOY) {
                // Envoy: sign or refuse the treaty.
                if (data.getBooleanOr("Hers", false)) {
                    var sign = net.minecraft.client.gui.components.Button
                            .builder(Component.translatable("gui.shincolle:envoy.sign"),
                                    b -> act(NpcDialog.ACT_SIGN, 0))
                            .bounds(rx, by - 24, 140, 20).build();
                    addRenderableWidget(sign);
                    addRenderableWidget(net.minecraft.client.gui.components.Button
                            .builder(Component.translatable("gui.shincolle:envoy.refuse"),
                                    b -> act(NpcDialog.ACT_REFUSE, 0))
                            .bounds(rx + 144, by - 24, 140, 20).build());
                    order = sign;
                }

                addRenderableWidget(net.minecraft.client.gui.components.Button
                        .builder(Component.translatable("gui.shincolle:npc.bye"), b -> onClose())
                        .bounds(rx + 192, by, 92, 20).build());
                return;
            } else if (kind == NpcDialog.KIND_SCIENTIST) {
                // The scientist's trade and lab buttons use the upper row, because the lower slot
                // at rx is taken by the story order or drop button added further down.
                var trade = net.minecraft.client.gui.components.Button
                        .builder(Component.translatable("gui.shincolle:npc.trade"), b -> act(NpcDialog.ACT_TRADE, 0))
                        .bounds(rx, by - 24, 92, 20).build();
                trade.active = data.getBooleanOr("CanTrade", false);
                addRenderableWidget(trade);
                var allylab = net.minecraft.client.gui.components.Button
                        .builder(Component.translatable("gui.shincolle:npc.allylab"),
                                b -> act(NpcDialog.ACT_ALLY, 0))
                        .bounds(rx + 96, by - 24, 188, 20).build();
                // The lab button is enabled only while LabState is 0.
                allylab.active = data.getIntOr("LabState", 0) == 0;
                addRenderableWidget(allylab);
            } else if (kind == NpcDialog.KIND_LEADER) {
                // Hire appears only when HireCost is present. The cost is passed into the label as
                // a translation argument.
                if (data.contains("HireCost")) {
                    var hire = net.minecraft.client.gui.components.Button
                            .builder(Component.translatable("gui.shincolle:npc.hire",
                                    data.getIntOr("HireCost", 0)), b -> act(NpcDialog.ACT_HIRE, 0))
                            .bounds(rx, by, 92, 20)
                            .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable("gui.shincolle:npc.hire.tip")))
                            .build();
                    hire.active = data.getBooleanOr("CanHire", false);
                    addRenderableWidget(hire);
                }
            } else if (captain()) {
                var ally = net.minecraft.client.gui.components.Button
                        .builder(Component.translatable("gui.shincolle:npc.ally"), b -> act(NpcDialog.ACT_ALLY, 0))
                        .bounds(rx, by, 92, 20).build();
                // Ally is enabled only while Ally reads 0.
                ally.active = data.getIntOr("Ally", 0) == 0;
                addRenderableWidget(ally);
            } else {
                // The fallback kind gets trade, plus the optional tribute buttons and a wide
                // invite button on the upper row.
                var trade = net.minecraft.client.gui.components.Button
                        .builder(Component.translatable("gui.shincolle:npc.trade"), b -> act(NpcDialog.ACT_TRADE, 0))
                        .bounds(rx, by, 92, 20).build();
                trade.active = data.getBooleanOr("CanTrade", false);
                addRenderableWidget(trade);
                if (data.getBooleanOr("Tribute", false)) tributeButtons(rx, by);
                if (data.getBooleanOr("CanInvite", false)) {
                    addRenderableWidget(net.minecraft.client.gui.components.Button
                            .builder(Component.translatable("gui.shincolle:npc.invite"),
                                    b -> act(NpcDialog.ACT_INVITE, 0))
                            .bounds(rx, by - 24, 188, 20)
                            .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                                    Component.translatable("gui.shincolle:npc.invite.tip")))
                            .build());
                }
            }
            // The scientist's story button goes on the lower row, 92 wide. An order already held
            // (StoryHas) shows Drop instead of Order, and only a new order is marked to glow.
            if (kind == NpcDialog.KIND_SCIENTIST) {
                if (data.getBooleanOr("StoryHas", false)) {
                    addRenderableWidget(net.minecraft.client.gui.components.Button
                            .builder(Component.translatable("gui.shincolle:npc.orderdrop.short"), b -> act(NpcDialog.ACT_DROP, 0))
                            .bounds(rx, by, 92, 20).build());
                } else if (data.getBooleanOr("StoryGives", false)) {
                    order = addRenderableWidget(net.minecraft.client.gui.components.Button
                            .builder(Component.translatable("gui.shincolle:npc.order"), b -> act(NpcDialog.ACT_ORDER, 0))
                            .bounds(rx, by, 92, 20).build());
                }
            }
            // Leaders and captains put the same story choice on the upper row at double width, 188
            // px.
            if (kind == NpcDialog.KIND_LEADER || captain()) {
                if (data.getBooleanOr("StoryHas", false)) {
                    addRenderableWidget(net.minecraft.client.gui.components.Button
                            .builder(Component.translatable("gui.shincolle:npc.orderdrop"), b -> act(NpcDialog.ACT_DROP, 0))
                            .bounds(rx, by - 24, 188, 20).build());
                } else if (data.getBooleanOr("StoryGives", false)) {
                    order = addRenderableWidget(net.minecraft.client.gui.components.Button
                            .builder(Component.translatable("gui.shincolle:npc.order"), b -> act(NpcDialog.ACT_ORDER, 0))
                            .bounds(rx, by - 24, 188, 20).build());
                }
            }
            // The missions button stays enabled for an unfriendly NPC as long as the Active list
            // is not empty, so missions already taken can still be reached.
            var missions = net.minecraft.client.gui.components.Button
                    .builder(Component.translatable("gui.shincolle:npc.missions"), b -> { page = 1; rebuildWidgets(); })
                    .bounds(rx + 96, by, 92, 20).build();
            missions.active = data.getBooleanOr("Friendly", false)
                    || !data.getListOrEmpty("Active").isEmpty();
            addRenderableWidget(missions);
            addRenderableWidget(net.minecraft.client.gui.components.Button
                    .builder(Component.translatable("gui.shincolle:npc.bye"), b -> onClose())
                    .bounds(rx + 192, by, 92, 20).build());
            return;
        }
        // Mission page. Offer rows start at y0 + 36 with a 33 px pitch, and active rows start at
        // y0 + 152 with a 22 px pitch. render uses the same offsets, so the buttons land beside
        // their text.
        ListTag offers = data.getListOrEmpty("Offers");
        ListTag active = data.getListOrEmpty("Active");
        // With MaxActive missing it defaults to 0, so full is true and every Accept is disabled.
        // Example: 3 active with MaxActive 3 also gives full.
        boolean full = active.size() >= data.getIntOr("MaxActive", 0);
        int y = y0 + 36;
        for (int i = 0; i < offers.size(); i++) {
            // The list index is copied into a final local for the lambda and sent as the slot, so
            // the server identifies the offer by its position in "Offers".
            final int k = i;
            CompoundTag o = offers.getCompoundOrEmpty(i);
            var accept = net.minecraft.client.gui.components.Button
                    .builder(Component.translatable(o.getBooleanOr("Taken", false) ? "gui.shincolle:npc.taken" : "gui.shincolle:npc.accept"), b -> act(NpcDialog.ACT_ACCEPT, k))
                    .bounds(x0 + W - 70, y + 4, 62, 16).build();
            // Accept is disabled when the offer is taken or the active list is full. A taken offer
            // also changes its label.
            accept.active = !o.getBooleanOr("Taken", false) && !full;
            addRenderableWidget(accept);
            y += 33;
        }
        y = y0 + 152;
        for (int i = 0; i < active.size(); i++) {
            final int k = i;
            CompoundTag o = active.getCompoundOrEmpty(i);
            var turnin = net.minecraft.client.gui.components.Button
                    .builder(Component.translatable("gui.shincolle:npc.turnin"), b -> act(NpcDialog.ACT_TURNIN, k))
                    .bounds(x0 + W - 118, y + 1, 54, 16).build();
            // Turn-in needs the mission both done and marked Here. render draws an "elsewhere"
            // note for missions that are done but not here.
            turnin.active = o.getBooleanOr("Done", false) && o.getBooleanOr("Here", false);
            addRenderableWidget(turnin);
            // The ✕ abandon button is always enabled and sends the active-list index.
            addRenderableWidget(net.minecraft.client.gui.components.Button
                    .builder(Component.literal("\u2715"), b -> act(NpcDialog.ACT_ABANDON, k))
                    .bounds(x0 + W - 60, y + 1, 18, 16)
                    .tooltip(net.minecraft.client.gui.components.Tooltip
                            .create(Component.translatable("gui.shincolle:npc.abandon"))).build());
            y += 22;
        }
        addRenderableWidget(net.minecraft.client.gui.components.Button
                .builder(Component.translatable("gui.back"), b -> { page = 0; rebuildWidgets(); })
                .bounds(x0 + W - 74, y0 + H - 24, 66, 18).build());
    }

    /**
     * Only the architect's own NPC ("Mine") offers actions. At CAMP stage these are deliver, build
     * and a tier picker; at BUILT stage they are check, move and two plan tabs. Any other case
     * gets only Bye.
     */
    private void architectButtons(int rx, int by) {
        int stage = data.getIntOr("Stage", 0);
        if (data.getBooleanOr("Mine", false) && stage == Home.CAMP) {
            var give = net.minecraft.client.gui.components.Button
                    .builder(Component.translatable("gui.shincolle:arch.give"),
                            b -> act(NpcDialog.ACT_GIVE, 0))
                    .bounds(rx, by - 24, 140, 20).build();
            give.active = data.getBooleanOr("CanGive", false);
            addRenderableWidget(give);
            var build = net.minecraft.client.gui.components.Button
                    .builder(Component.translatable("gui.shincolle:arch.build"),
                            b -> act(NpcDialog.ACT_BUILD, 0))
                    .bounds(rx + 144, by - 24, 140, 20).build();
            // Build is enabled only while "Now" is positive.
            build.active = data.getIntOr("Now", 0) > 0;
            addRenderableWidget(build);
            // The arrows send the absolute tier wanted, not a step. With want 2 and max 4, ◀ sends
            // 1 and ▶ sends 3. At want 1 ◀ is disabled, and at want 4 ▶ is disabled.
            int want = data.getIntOr("NextTier", 1), max = data.getIntOr("MaxTier", 4);
            int sy = y0 + ARCH_CHOOSE_Y - 4;
            var less = net.minecraft.client.gui.components.Button
                    .builder(Component.literal("◀"), b -> act(NpcDialog.ACT_WANT, want - 1))
                    .bounds(rx + 58, sy, 16, 16).build();
            less.active = want > 1;
            addRenderableWidget(less);
            var more = net.minecraft.client.gui.components.Button
                    .builder(Component.literal("▶"), b -> act(NpcDialog.ACT_WANT, want + 1))
                    .bounds(rx + 214, sy, 16, 16).build();
            more.active = want < max;
            addRenderableWidget(more);
            // Delivery takes priority for the glow. If neither delivery nor build is possible,
            // nothing glows.
            order = give.active ? give : build.active ? build : null;
        } else if (data.getBooleanOr("Mine", false) && stage == Home.BUILT) {
            addRenderableWidget(net.minecraft.client.gui.components.Button
                    .builder(Component.translatable("gui.shincolle:arch.check"),
                            b -> act(NpcDialog.ACT_CHECK, 0))
                    .bounds(rx, by - 24, 188, 20).build());
            addRenderableWidget(net.minecraft.client.gui.components.Button
                    .builder(Component.translatable("gui.shincolle:arch.move"),
                            b -> act(NpcDialog.ACT_MOVE, 0))
                    .bounds(rx + 192, by - 24, 92, 20)
                    .tooltip(net.minecraft.client.gui.components.Tooltip
                            .create(Component.translatable("gui.shincolle:arch.move.tip")))
                    .build());
            // Two tabs: works and projects.
            for (int t = 0; t < 2; t++) {
                // The tab index is copied for the lambda. Switching tabs only changes local state
                // and rebuilds; no packet is sent.
                final int tab = t;
                var tabBtn = net.minecraft.client.gui.components.Button
                        .builder(Component.translatable("gui.shincolle:plan.tab." + t),
                                b -> { planTab = tab; rebuildWidgets(); })
                        .bounds(rx + t * 96, y0 + ARCH_CHOOSE_Y - 4, 92, 14).build();
                // The selected tab is shown by disabling its own button.
                tabBtn.active = planTab != t;
                addRenderableWidget(tabBtn);
            }
        }
        addRenderableWidget(net.minecraft.client.gui.components.Button
                .builder(Component.translatable("gui.shincolle:npc.bye"), b -> onClose())
                .bounds(rx + 192, by, 92, 20).build());
    }

    /**
     * Splits on the "Done" flag. A finished hangar offers new-hangar, mod and remote buttons; an
     * unfinished one offers delivery and a machine picker. Both branches need "Mine".
     */
    private void engineerButtons(int rx, int by) {
        if (data.getBooleanOr("Mine", false) && data.getBooleanOr("Done", false)) {
            // NewState 0 enables the new-hangar button. Any other value disables it, and the value
            // also picks the tooltip key, e.g. 2 gives "hangar.new.tip.2".
            int state = data.getIntOr("NewState", 0);
            var more = net.minecraft.client.gui.components.Button
                    .builder(Component.translatable("gui.shincolle:hangar.new",
                            data.getIntOr("Hangars", 1), data.getIntOr("MaxHangars", 10)),
                            b -> act(NpcDialog.ACT_NEWHANGAR, 0))
                    .bounds(rx, by - 24, 140, 20)
                    .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                            Component.translatable("gui.shincolle:hangar.new.tip." + state)))
                    .build();
            more.active = state == 0;
            addRenderableWidget(more);
            if (data.getBooleanOr("CanUpgrade", false)) {
                addRenderableWidget(net.minecraft.client.gui.components.Button
                        .builder(Component.translatable("gui.shincolle:hangar.mods"), b -> { page = 2; rebuildWidgets(); })
                        .bounds(rx + 144, by - 24, 140, 20)
                        .tooltip(net.minecraft.client.gui.components.Tooltip
                                .create(Component.translatable("gui.shincolle:hangar.mods.tip")))
                        .build());
            }
            if (data.getBooleanOr("NeedRemote", false)) {
                var remote = net.minecraft.client.gui.components.Button
                        .builder(Component.translatable("gui.shincolle:hangar.remote"), b -> act(NpcDialog.ACT_REMOTE, 0))
                        .bounds(rx, by, 92, 20)
                        .tooltip(net.minecraft.client.gui.components.Tooltip
                                .create(Component.translatable("gui.shincolle:remote.tip")))
                        .build();
                addRenderableWidget(remote);
                // The remote button glows when one is needed. order was cleared by rebuildWidgets,
                // so nothing earlier in this branch competes with it.
                order = remote;
            }
        }

        if (data.getBooleanOr("Mine", false) && !data.getBooleanOr("Done", false)) {
            var give = net.minecraft.client.gui.components.Button
                    .builder(Component.translatable("gui.shincolle:hangar.give"), b -> act(NpcDialog.ACT_GIVE, 0))
                    .bounds(rx, by - 24, 140, 20).build();
            give.active = data.getBooleanOr("CanGive", false);
            addRenderableWidget(give);
            // An unfinished hangar points the player at delivery when delivery is possible.
            if (give.active) order = give;
            // cycle through the machine kinds
            if (data.getBooleanOr("CanChoose", false)) {
                int kind = data.getIntOr("MachineKind", -1);
                // The picker wraps in both directions. With 3 machines: kind -1 gives less 2 and
                // more 0; kind 0 gives 2 and 1; kind 2 gives 1 and 0. An empty list counts as 1,
                // so both arrows send 0.
                int max = Math.max(1, data.getListOrEmpty("Machines").size());
                int sy = y0 + ARCH_CHOOSE_Y - 4;
                int less = kind <= 0 ? max - 1 : kind - 1, more = kind >= 0 && kind < max - 1 ? kind + 1 : 0;
                addRenderableWidget(net.minecraft.client.gui.components.Button
                        .builder(Component.literal("◀"), b -> act(NpcDialog.ACT_WANT, less))
                        .bounds(rx + 66, sy, 16, 16).build());
                var next = net.minecraft.client.gui.components.Button
                        .builder(Component.literal("▶"), b -> act(NpcDialog.ACT_WANT, more))
                        .bounds(rx + 214, sy, 16, 16).build();
                addRenderableWidget(next);
                if (kind < 0) order = next; // nothing chosen yet: point at the picker
            }
        }

        addRenderableWidget(net.minecraft.client.gui.components.Button
                .builder(Component.translatable("gui.shincolle:npc.bye"), b -> onClose())
                .bounds(rx + 192, by, 92, 20).build());
    }

    /**
     * Five mod slots. Levels come from the "Mods" int array, with missing positions read as level
     * 0. The matching "ModNext" entry holds Need, Carry and the cost item.
     */
    private void upgradeButtons() {
        int[] mods = data.getIntArray("Mods").orElse(new int[0]);
        ListTag next = data.getListOrEmpty("ModNext");
        // In creative mode the buttons are enabled whatever the player carries.
        boolean creative = minecraft != null && minecraft.player != null && minecraft.player.isCreative();
        for (int k = 0; k < 5; k++) {
            final int kk = k;
            int lv = k < mods.length ? mods[k] : 0;
            CompoundTag c = next.getCompoundOrEmpty(k);
            // Level 5 is the cap. At the cap the label changes and the button stays disabled.
            boolean max = lv >= 5;
            var b = net.minecraft.client.gui.components.Button
                    .builder(Component.translatable(max ? "gui.shincolle:mod.max" : "gui.shincolle:mod.up"),
                            btn -> act(NpcDialog.ACT_UPGRADE, kk))
                    .bounds(x0 + W - 80, y0 + MOD_Y + k * MOD_ROW + 4, 72, 18).build();
            // Need defaults to 1 here, so a slot with no ModNext entry and nothing carried stays
            // disabled.
            b.active = !max && (c.getIntOr("Carry", 0) >= c.getIntOr("Need", 1) || creative);
            addRenderableWidget(b);
        }
        addRenderableWidget(net.minecraft.client.gui.components.Button
                .builder(Component.translatable("gui.back"), b -> { page = 0; rebuildWidgets(); })
                .bounds(x0 + W - 74, y0 + H - 24, 66, 18).build());
    }

    /** Effect text of a hangar mod at the given level. */
    private static Component modEffect(int k, int lv) {
        // Effect values grow linearly with level. At lv 3: slot 0 gives 21, slot 1 gives 15, slot
        // 2 gives 80 and (600 - 240) / 20 = 18, slot 3 gives 45, slot 4 gives 12 and 75. Slot 4 at
        // level 0 or below uses its own "none" key, and any k above 3 falls to that last case.
        return switch (k) {
            case 0 -> Component.translatable("gui.shincolle:mod.effect.0", 7 * lv);
            case 1 -> Component.translatable("gui.shincolle:mod.effect.1", 5 * lv);
            case 2 -> Component.translatable("gui.shincolle:mod.effect.2",
                    50 + 10 * lv, (600 - 80 * lv) / 20);
            case 3 -> Component.translatable("gui.shincolle:mod.effect.3", 15 * lv);
            default -> lv <= 0 ? Component.translatable("gui.shincolle:mod.effect.4.none")
                    : Component.translatable("gui.shincolle:mod.effect.4", 6 + 2 * lv, 30 + 15 * lv);
        };
    }

    /**
     * Draws the upgrade page. The title names the chosen machine from "Machines" at "MachineKind".
     * An out-of-range index or an empty Type shows the "none" text instead of looking up a
     * registry entry.
     */
    private void renderUpgrades(GuiGraphics g, int rx, int rw, int y) {
        ListTag kinds = data.getListOrEmpty("Machines");
        int kind = data.getIntOr("MachineKind", -1);
        String type = kind >= 0 && kind < kinds.size() ? kinds.getCompoundOrEmpty(kind).getStringOr("Type", "") : "";
        Component name = type.isEmpty() ? Component.translatable("gui.shincolle:hangar.none")
                : BuiltInRegistries.ENTITY_TYPE.getValue(net.minecraft.resources.Identifier.parse(type)).getDescription();
        g.drawString(font, Component.translatable("gui.shincolle:mod.title", name), rx, y + 10, GOLD);
        g.fill(rx, y + 22, rx + rw, y + 23, 0x60FFFFFF);
        int lvl = data.getIntOr("OwnerLevel", 0);
        // The owner level line passes lvl, 2·lvl and 3·lvl as arguments, e.g. level 4 gives 4, 8
        // and 12.
        g.drawString(font, Component.translatable("gui.shincolle:mod.level",
                lvl, 2 * lvl, 3 * lvl), rx, y + 27, GREY);

        int[] mods = data.getIntArray("Mods").orElse(new int[0]);
        ListTag next = data.getListOrEmpty("ModNext");
        // The text width leaves 84 px on the right for the 72 px upgrade button placed at W - 80.
        int tw = rw - 84;
        for (int k = 0; k < 5; k++) {
            int lv = k < mods.length ? mods[k] : 0;
            int ry = y + MOD_Y + k * MOD_ROW;
            CompoundTag c = next.getCompoundOrEmpty(k);
            // A missing cost item id falls back to air, so an empty ModNext entry draws no icon.
            Item item = BuiltInRegistries.ITEM.getValue(
                    net.minecraft.resources.Identifier.parse(c.getStringOr("Item", "minecraft:air")));
            g.fill(rx, ry, rx + rw, ry + MOD_ROW - 3, 0x30FFFFFF);
            g.renderItem(new ItemStack(item), rx + 2, ry + 6);

            // One filled dot per reached level and a hollow dot for the rest, e.g. lv 2 gives "
            // ●●○○○".
            StringBuilder pips = new StringBuilder(" ");
            for (int i = 0; i < 5; i++) pips.append(i < lv ? '\u25CF' : '\u25CB');
            g.drawString(font, Component.translatable("gui.shincolle:mod." + k).append(pips.toString()),
                    rx + 22, ry + 2, GOLD);

            g.drawString(font, font.plainSubstrByWidth(modEffect(k, lv).getString(), tw),
                    rx + 22, ry + 12, WHITE);
            // Cost is drawn only below the cap. It turns green once Carry reaches Need, which
            // matches the button rule outside creative mode.
            if (lv < 5) {
                int need = c.getIntOr("Need", 0), carry = c.getIntOr("Carry", 0);
                String cost = Component.translatable("gui.shincolle:mod.cost", need, carry).getString();
                g.drawString(font, font.plainSubstrByWidth(cost, tw), rx + 22, ry + 21,
                        carry >= need ? GREEN : GREY);
            }
        }
    }

    /**
     * Draws the engineer panel only for the player's own hangar. It shows a cached preview model
     * of the chosen machine, a progress bar, and then either a finished note or the material still
     * needed.
     */
    private void renderEngineer(GuiGraphics g, int rx, int rw, int y) {
        if (!data.getBooleanOr("Mine", false)) return;
        int cy = y + ARCH_CHOOSE_Y;
        ListTag kinds = data.getListOrEmpty("Machines");
        int kind = data.getIntOr("MachineKind", -1);
        String type = kind >= 0 && kind < kinds.size() ? kinds.getCompoundOrEmpty(kind).getStringOr("Type", "") : "";
        if (!type.equals(machineType)) {
            // Rebuild the preview model when the machine type changes.
            machineType = type;
            machine = null;
            // Any failure while creating the preview is swallowed and leaves machine null, so the
            // name falls back to the "none" text and no model is drawn.
            if (!type.isEmpty() && minecraft != null && minecraft.level != null) {
                try {
                    var made = BuiltInRegistries.ENTITY_TYPE.getValue(net.minecraft.resources.Identifier.parse(type))
                            .create(minecraft.level, EntitySpawnReason.LOAD);
                    if (made instanceof LivingEntity live) machine = LegacyEntities.display(live);
                } catch (Throwable ignored) {}
            }
        }
        g.drawString(font, Component.translatable("gui.shincolle:hangar.yours"), rx, cy, GREY);
        Component which = Component.translatable("gui.shincolle:hangar.which",
                data.getIntOr("HangarNo", 1), data.getIntOr("Hangars", 1));
        g.drawString(font, which, rx + rw - font.width(which), cy - 12, GREY);
        Component name = machine != null ? machine.getType().getDescription()
                : Component.translatable("gui.shincolle:hangar.none");
        g.drawCenteredString(font, name, rx + 148, cy, GOLD);
        if (machine != null) {
            // The model is scaled to about 64 px tall and clamped to 5..18, with heights under 0.5
            // treated as 0.5. A 2.0 tall machine gives 32, clamped to 18; an 8.0 tall one gives 8.
            int scale = (int) Math.max(5, Math.min(18, 64 / Math.max(0.5f, machine.getBbHeight())));
            // The scissor box keeps the rotating model inside a 70 px strip on the right of the
            // panel.
            g.enableScissor(rx + rw - 70, cy + 12, rx + rw, y + H - 54);
            try {
                com.brirera.shincolle.client.legacy.LegacyClient.entityFollowsMouse(g, rx + rw - 35, y + H - 58, scale, -10, -6, machine);
            } catch (Throwable ignored) {}
            g.disableScissor();
        }
        int ly = cy + 22;
        int stage = data.getIntOr("Stage", 0);
        // Stages defaults to 5 and is never below 1, so the stage text always has a positive
        // total.
        int stages = Math.max(1, data.getIntOr("Stages", 5));
        int pr = data.getIntOr("Progress", 0);
        g.fill(rx, ly, rx + 200, ly + 6, 0x60FFFFFF);
        // The bar is 200 px wide, with Progress clamped to 0..100 and doubled. Progress 37 fills
        // 74 px, gold while unfinished and green when Done.
        g.fill(rx, ly, rx + 2 * Math.max(0, Math.min(100, pr)), ly + 6, data.getBooleanOr("Done", false) ? 0xFF7CFC7C : 0xFFFFD24A);
        g.drawString(font, Component.translatable("gui.shincolle:hangar.stage",
                Math.min(stages, stage + 1), stages, pr), rx, ly + 10, WHITE);
        ly += 26;
        if (data.getBooleanOr("Done", false)) {
            g.drawString(font, Component.translatable("gui.shincolle:hangar.done"), rx, ly, GREEN);
            return;
        }
        if (kind < 0) return; // no machine chosen yet
        Item item = BuiltInRegistries.ITEM.getValue(
                net.minecraft.resources.Identifier.parse(data.getStringOr("Item", "minecraft:air")));
        int need = data.getIntOr("Need", 0), have = data.getIntOr("Have", 0), carry = data.getIntOr("Carry", 0);
        g.renderItem(new ItemStack(item), rx, ly - 4);
        g.drawString(font, Component.translatable("gui.shincolle:hangar.need",
                item.getName(item.getDefaultInstance()), have, need), rx + 20, ly, WHITE);
        ly += 16;
        // what the player carries against what is still missing
        g.drawString(font, Component.translatable("gui.shincolle:hangar.carry",
                carry, Math.max(0, need - have)), rx, ly, carry > 0 ? GREY : RED);
        if (data.getBooleanOr("Helped", false)) {
            ly += 12;
            g.drawString(font, Component.translatable("gui.shincolle:hangar.helped"), rx, ly, GREEN);
        }
    }
    /**
     * Draws the treaty offer only while "Hers" is set. Below it is the enemy fleet, in at most
     * three columns, each with a model, a count and a label.
     */
    private void renderEnvoy(GuiGraphics g, int rx, int rw, int y) {
        if (!data.getBooleanOr("Hers", false)) return;
        int ly = y + 66;
        g.drawString(font, Component.translatable("gui.shincolle:envoy.yes"), rx, ly, GREEN);
        int left = data.getIntOr("Left", 0);
        // Left is in seconds and shown as m:ss. 125 becomes "2:05", and 9 becomes "0:09" because a
        // zero is padded in when the remainder is under 10.
        Component time = Component.translatable("gui.shincolle:envoy.left",
                left / 60 + ":" + (left % 60 < 10 ? "0" : "") + left % 60);
        g.drawString(font, time, rx + rw - font.width(time), ly, GREY);
        g.drawString(font, Component.translatable("gui.shincolle:envoy.yes.1",
                data.getIntOr("Days", 1)), rx + 8, ly + 11, WHITE);
        g.drawString(font, Component.translatable("gui.shincolle:envoy.yes.2"), rx + 8, ly + 21, GREY);

        ly += 38;
        g.drawString(font, Component.translatable("gui.shincolle:envoy.no"), rx, ly, RED);
        ListTag units = data.getListOrEmpty("Fleet");
        // The models are built on the first draw and kept. A later update with a different "Fleet"
        // list does not rebuild them.
        if (fleet == null) fleet = fleetModels(units);
        // The panel width is split among up to three units. With rw 286 and 2 units each column is
        // 143 wide; an empty list divides by 1 and draws nothing.
        int cw = rw / Math.max(1, Math.min(3, units.size()));
        for (int i = 0; i < units.size() && i < 3; i++) {
            CompoundTag u = units.getCompoundOrEmpty(i);
            int cx = rx + cw * i + cw / 2, base = ly + 64;
            LivingEntity e = i < fleet.size() ? fleet.get(i) : null;
            if (e != null) {
                // Models are scaled to about 46 px tall and clamped to 6..26.
                int scale = (int) Math.max(6, Math.min(26, 46 / Math.max(0.5f, e.getBbHeight())));
                g.enableScissor(rx + cw * i, ly + 10, rx + cw * (i + 1), base + 2);
                try {
                    com.brirera.shincolle.client.legacy.LegacyClient.entityFollowsMouse(g, cx, base, scale, -20, -8, e);
                } catch (Throwable ignored) {}
                g.disableScissor();
            }
            int rank = u.getIntOr("Rank", 0);
            // Top ranks show their type; the rest only captains or soldiers.
            Component what = rank >= 9 && e != null
                    ? e.getType().getDescription()
                    : Component.translatable(rank >= 2
                            ? "gui.shincolle:envoy.captains" : "gui.shincolle:envoy.soldiers");
            g.drawCenteredString(font, Component.literal("×" + u.getIntOr("Count", 0)), cx, base + 4,
                    rank >= 9 ? RED : WHITE);
            g.drawCenteredString(font, font.plainSubstrByWidth(what.getString(), cw - 4),
                    cx, base + 14, GREY);
        }
    }

    /** Display models for the enemy fleet, one per unit. */
    private java.util.List<LivingEntity> fleetModels(ListTag units) {
        // Returns one entry per unit, with null wherever the model could not be made, so indices
        // stay aligned with "Fleet". Without a client level the list is empty, and renderEnvoy
        // then skips every model.
        java.util.List<LivingEntity> out = new java.util.ArrayList<>();
        if (minecraft == null || minecraft.level == null) return out;
        int faction = data.getIntOr("EnemyFaction", 0);
        // The random is seeded from the NPC id, so the soldier looks are repeatable for that NPC
        // rather than changing each time the list is built.
        java.util.Random r = new java.util.Random(data.getIntOr("Id", 0) * 31L + 7L);
        for (int i = 0; i < units.size(); i++) {
            CompoundTag u = units.getCompoundOrEmpty(i);
            LivingEntity e = null;
            try {
                var made = BuiltInRegistries.ENTITY_TYPE
                        .getValue(net.minecraft.resources.Identifier.parse(u.getStringOr("Type", "")))
                        .create(minecraft.level, EntitySpawnReason.LOAD);
                if (made instanceof com.brirera.shincolle.entity.soldier.EntitySoldierMob s) {
                    // A soldier's look starts as a faction-based random value, is then set to
                    // male, and gets officer gear at rank 2 or above, marine gear below.
                    long look = com.brirera.shincolle.entity.soldier.SoldierLook.random(r, faction);
                    look = com.brirera.shincolle.entity.soldier.SoldierLook.set(look, com.brirera.shincolle.entity.soldier.SoldierLook.GENDER, com.brirera.shincolle.entity.soldier.SoldierLook.MALE);
                    look = com.brirera.shincolle.entity.soldier.SoldierLook.set(look, com.brirera.shincolle.entity.soldier.SoldierLook.GEAR,
                            u.getIntOr("Rank", 0) >= 2 ? com.brirera.shincolle.entity.soldier.SoldierLook.GEAR_OFFICER : com.brirera.shincolle.entity.soldier.SoldierLook.GEAR_MARINE);
                    s.setLookWorldgen(look);
                }
                if (made instanceof LivingEntity live)
                    e = com.brirera.shincolle.compat.LegacyEntities.display(live);
            } catch (Throwable ok) {}
            out.add(e);
        }
        return out;
    }

    /**
     * Draws the architect panel for the player's own NPC. At CAMP it shows the tier name and wood
     * and stone progress. At BUILT it shows the two-column plan grid with hover tooltips and the
     * suggested next plan.
     */
    private void renderArchitect(GuiGraphics g, int rx, int rw, int y, int mouseX, int mouseY) {
        if (!data.getBooleanOr("Mine", false)) return;
        int stage = data.getIntOr("Stage", 0);
        int ly = y + 84;
        if (stage == Home.CAMP) {
            int cy = y + ARCH_CHOOSE_Y;
            g.drawString(font, Component.translatable("gui.shincolle:arch.yours"), rx, cy, GREY);
            // The house label key is built from NextTier, the same value the arrow buttons step.
            Component house = Component.translatable("gui.shincolle:arch.house." + data.getIntOr("NextTier", 1));
            g.drawCenteredString(font, house, rx + 144, cy, GOLD);
            ly = cy + 22;
            // wood and stone delivered against what the house needs
            int hw = data.getIntOr("Wood", 0), nw = data.getIntOr("NeedWood", 0);
            int hs = data.getIntOr("Stone", 0), ns = data.getIntOr("NeedStone", 0);
            g.renderItem(new ItemStack(Items.OAK_LOG), rx, ly - 4);
            // The have count is capped at the need, so surplus never shows. Wood 40 against 32
            // reads "32/32" in green.
            g.drawString(font, Component.translatable("gui.shincolle:arch.wood", Math.min(hw, nw), nw),
                    rx + 20, ly, hw >= nw ? GREEN : WHITE);
            ly += 18;
            g.renderItem(new ItemStack(Items.COBBLESTONE), rx, ly - 4);
            g.drawString(font, Component.translatable("gui.shincolle:arch.stone", Math.min(hs, ns), ns),
                    rx + 20, ly, hs >= ns ? GREEN : WHITE);
            ly += 16;
            g.drawString(font, Component.translatable("gui.shincolle:arch.carry",
                    data.getIntOr("CarryWood", 0), data.getIntOr("CarryStone", 0)), rx, ly, GREY);
            ly += 12;
            // The shortfall per material is floored at 0. 40 wood against 64 needed gives 24, and
            // the ready line appears only when both shortfalls are 0.
            int missW = Math.max(0, nw - hw), missS = Math.max(0, ns - hs);
            g.drawString(font, missW == 0 && missS == 0
                            ? Component.translatable("gui.shincolle:arch.readyto", house)
                            : Component.translatable("gui.shincolle:arch.missing", missW, missS),
                    rx, ly, missW == 0 && missS == 0 ? GREEN : WHITE);
        } else if (stage == Home.BUILT) {
            String next = nextPlan();
            int cw = (rw - 4) / 2;
            java.util.List<Component> tip = null;
            // Tab 0 shows one slot per WORK_ICONS entry (w0..w5); tab 1 shows PROJECT_KINDS slots
            // (p0..p6).
            int n = planTab == 0 ? WORK_ICONS.length : PROJECT_KINDS;
            for (int k = 0; k < n; k++) {
                String id = (planTab == 0 ? "w" : "p") + k;
                boolean has = planDone(id);
                // Two columns with 21 px rows. Slot k = 3 lands in column 1, row 1: cx = rx + cw +
                // 4, cy = ly + 23. clickPlan repeats this exact geometry for hit testing.
                int cx = rx + (k % 2) * (cw + 4), cy = ly + 2 + (k / 2) * 21;
                g.fill(cx, cy, cx + cw, cy + 19, has ? 0x4040A040 : 0x30FFFFFF);
                // highlight the suggested next plan
                boolean glow = id.equals(next);
                // Colour priority: the suggested plan gets a gold double outline, finished plans
                // green, the rest a faint white.
                int oc = glow ? 0xFFFFD24A : (has ? 0xFF7CFC7C : 0x50FFFFFF);
                g.renderOutline(cx, cy, cw, 19, oc);
                if (glow) g.renderOutline(cx - 1, cy - 1, cw + 2, 21, oc);
                g.renderItem(planIcon(id), cx + 2, cy + 2);
                g.drawString(font, font.plainSubstrByWidth(
                        (has ? "✔ " : "") + planName(id).getString(), cw - 24), cx + 22, cy + 6, has ? GREEN : WHITE);
                // Only the hovered slot builds a tooltip. It is drawn after the whole grid so that
                // it sits above the other slots.
                if (mouseX >= cx && mouseX < cx + cw && mouseY >= cy && mouseY < cy + 19) {
                    final int kk = k;
                    tip = java.util.List.of(planName(id).copy().withStyle(net.minecraft.ChatFormatting.GOLD),
                            Component.translatable((planTab == 0 ? "gui.shincolle:work.gives." : "gui.shincolle:project.gives.") + kk),
                            Component.translatable("gui.shincolle:plan.open").withStyle(net.minecraft.ChatFormatting.GRAY));
                }
            }
            if (next != null) g.drawString(font,
                    font.plainSubstrByWidth(Component.translatable("gui.shincolle:plan.next", planName(next)).getString(), rw),
                    rx, y + 54, GOLD);
            if (tip != null) g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
    }

    /** Plan shown on page 3, such as "w0" or "p3". */
    private String plan = "";
    /**
     * Suggested build order: the works in a fixed order, then projects p0 to p6. nextPlan returns
     * the first one not done, or null once all are done.
     */
    private static final String[] ADVICE = {"w4", "w0", "w2", "w1", "w5", "w3", "p0", "p1", "p2", "p3", "p4", "p5", "p6"};

    /**
     * Ids are a letter and one digit. A work k counts as done when Works[k] is positive. A project
     * k is read from bit k of the int "Machines", so Machines = 10 (binary 1010) marks p1 and p3
     * done.
     */
    private boolean planDone(String id) {
        int k = id.charAt(1) - '0';
        if (id.charAt(0) == 'w') {
            int[] works = data.getIntArray("Works").orElse(new int[0]);
            return k < works.length && works[k] > 0;
        }
        return (data.getIntOr("Machines", 0) & (1 << k)) != 0;
    }

    /** First unfinished plan in the suggested order. */
    private String nextPlan() {
        for (String id : ADVICE) if (!planDone(id)) return id;
        return null;
    }

    private Component planName(String id) {
        // Only the digit and the w/p letter matter. Works and projects use separate translation
        // key families.
        int k = id.charAt(1) - '0';
        return id.charAt(0) == 'w'
                ? Component.translatable("gui.shincolle:work." + k)
                : Component.translatable("gui.shincolle:project." + k);
    }

    private net.minecraft.world.item.ItemStack planIcon(String id) {
        // Works use WORK_ICONS by index. Projects 0 to 5 map to blocks, and 6 or any other digit
        // falls to the teleporter.
        int k = id.charAt(1) - '0';
        if (id.charAt(0) == 'w') return new net.minecraft.world.item.ItemStack(WORK_ICONS[k]);
        Block block = switch (k) {
            case 0 -> ModBlocks.SMALL_SHIPYARD.get();
            case 1 -> ModBlocks.BlockHealingCapsule;
            case 2 -> ModBlocks.CRANE.get();
            case 3 -> ModBlocks.COMPRESSED_GRUDGE_BLOCK.get();
            case 4 -> ModBlocks.ADMIRAL_DESK.get();
            case 5 -> ModBlocks.BlockFlightStation;
            default -> ModBlocks.BlockTeleporter;
        };
        return new net.minecraft.world.item.ItemStack(block.asItem());
    }

    /** Which plans have a drawing to open: works always, projects only p3, p5 and p6. */
    private static boolean drawn(String id) {
        return id.charAt(0) == 'w' || id.equals("p3") || id.equals("p5") || id.equals("p6");
    }

    /** A click in the slot grid opens that plan. */
    private boolean clickPlan(double mx, double my) {
        // Plan slots are drawn, not widgets, so clicks are hit-tested here. The guard repeats the
        // conditions under which renderArchitect draws the grid. The geometry is the same: rw =
        // 286, cw = (286 - 4) / 2 = 141, rows start at y0 + 86.
        if (page != 0 || data.getIntOr("Kind", 0) != NpcDialog.KIND_ARCHITECT || data.getIntOr("Stage", 0) != Home.BUILT
                || !data.getBooleanOr("Mine", false)) return false;
        int rx = x0 + 146, rw = W - 154, cw = (rw - 4) / 2, ly = y0 + 84;
        int n = planTab == 0 ? WORK_ICONS.length : PROJECT_KINDS;
        for (int k = 0; k < n; k++) {
            int cx = rx + (k % 2) * (cw + 4), cy = ly + 2 + (k / 2) * 21;
            if (mx >= cx && mx < cx + cw && my >= cy && my < cy + 19) {
                // Stores the clicked id and moves to the plan page, whose widgets consist only of
                // Back to page 0.
                plan = (planTab == 0 ? "w" : "p") + k;
                page = 3;
                rebuildWidgets();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so the tab and action buttons are never also treated as
        // plan-slot hits.
        if (super.mouseClicked(event, doubleClick)) return true;
        return clickPlan(event.x(), event.y());
    }

    /** Opens the plan page for the given id. */
    public void showPlan(String id) {
        // Opens the plan page directly. The id must follow the same two-character form, because
        // renderPlan reads its second character as a digit.
        plan = id;
        page = 3;
        rebuildWidgets();
    }

    /** Plan page: the drawing or recipe, then what the plan needs and gives. */
    private void renderPlan(GuiGraphics g, int rx, int rw, int y) {
        // Picks one of three layouts. A drawing with a 10-entry recipe shows a scaled drawing with
        // the recipe beside it. A drawing without one shows the full 256x128 image. A plan with no
        // drawing shows a framed box with the recipe or a large icon. The need text (up to 5
        // lines) and gives text (up to 2 lines) follow in every case.
        String id = plan;
        int k = id.charAt(1) - '0';
        boolean work = id.charAt(0) == 'w';
        g.drawString(font, Component.translatable("gui.shincolle:plan.title", planName(id)), rx, y + 10, GOLD);
        g.fill(rx, y + 22, rx + rw, y + 23, 0x60FFFFFF);
        int iy = y + 28;
        // Works never have a recipe. For projects, "Recipes" holds a list per id of ten item ids:
        // nine grid slots, then the result.
        ListTag recipe = work ? new ListTag() : data.getCompoundOrEmpty("Recipes").getListOrEmpty(id);
        // drawing scaled down with the crafting recipe beside it
        if (drawn(id) && recipe.size() == 10) {
            int dw = 170, dh = 85;
            var ps = g.pose();
            ps.pushPose();
            ps.translate(rx, iy, 0);
            // The 256x128 texture is scaled by 170/256 and 85/128, both about 0.66, so the drawing
            // keeps its proportions at 170x85.
            ps.scale(dw / 256f, dh / 128f, 1f);
            g.blit(net.minecraft.resources.Identifier.fromNamespaceAndPath("shincolle",
                    "textures/gui/plans/" + id + ".png"), 0, 0, 0, 0, 256, 128, 256, 128);
            ps.popPose();
            // The 54 px grid is centred against the 85 px drawing: (85 - 54) / 2 = 15 px down.
            recipe(g, recipe, rx + dw + 8, iy + (dh - 54) / 2, rw - dw - 8);
            iy += dh + 4;
        } else if (drawn(id)) {
            // The full-size drawing is centred in the column. With rw 286 it starts 15 px in and
            // runs 1 px past the column's right edge.
            int ix = rx + (rw - 256) / 2;
            g.blit(net.minecraft.resources.Identifier.fromNamespaceAndPath("shincolle",
                    "textures/gui/plans/" + id + ".png"), ix, iy, 0, 0, 256, 128, 256, 128);
            // These three works get "top" and "side" labels over the left and right halves of the
            // drawing, at x + 1 and x + 129.
            if (id.equals("w0") || id.equals("w1") || id.equals("w4")) {
                Component a1 = Component.translatable("gui.shincolle:plan.top");
                Component a2 = Component.translatable("gui.shincolle:plan.side");
                g.fill(ix + 1, iy + 1, ix + 7 + font.width(a1), iy + 12, 0xB0102246);
                g.fill(ix + 129, iy + 1, ix + 135 + font.width(a2), iy + 12, 0xB0102246);
                g.drawString(font, a1, ix + 4, iy + 3, 0xFFFFFFFF);
                g.drawString(font, a2, ix + 132, iy + 3, 0xFFFFFFFF);
            }
            iy += 132;
        } else {
            g.fill(rx, iy, rx + rw, iy + 60, 0xFF102246);
            g.renderOutline(rx, iy, rw, 60, 0xFF78AAE6);
            if (recipe.size() == 10) {
                recipe(g, recipe, rx + (rw - 104) / 2, iy + 3, 104);
            } else {
                var ps = g.pose();
                ps.pushPose();
                // A 16 px icon scaled by 3 is 48 px wide, so shifting it 24 px left of centre
                // centres it in the box.
                ps.translate(rx + rw / 2f - 24, iy + 6, 0);
                ps.scale(3f, 3f, 1f);
                g.renderItem(planIcon(id), 0, 0);
                ps.popPose();
            }
            iy += 64;
            g.drawString(font, Component.translatable("gui.shincolle:plan.block"), rx, iy, 0xFFB0D0FF);
            iy += 12;
        }
        // what it needs, what it does
        Component need = work ? Component.translatable("gui.shincolle:work.need." + k)
                : Component.translatable("gui.shincolle:project.need." + k);
        Component gives = work ? Component.translatable("gui.shincolle:work.gives." + k)
                : Component.translatable("gui.shincolle:project.gives." + k);
        // Both texts are wrapped to the column width. Lines beyond 5 for need and 2 for gives are
        // dropped.
        java.util.List<net.minecraft.util.FormattedCharSequence> l1 = font.split(need, rw);
        java.util.List<net.minecraft.util.FormattedCharSequence> l2 = font.split(gives, rw);
        for (int i = 0; i < l1.size() && i < 5; i++) g.drawString(font, l1.get(i), rx, iy + i * 10, WHITE);
        iy += Math.min(5, l1.size()) * 10 + 2;
        for (int i = 0; i < l2.size() && i < 2; i++) g.drawString(font, l2.get(i), rx, iy + i * 10, GREEN);

        if (planDone(id)) g.drawString(font, Component.translatable("gui.shincolle:plan.done"),
                rx + rw - font.width(Component.translatable("gui.shincolle:plan.done")), y + 10, GREEN);
    }

    /** A 3x3 crafting grid and its result. */
    private void recipe(GuiGraphics g, ListTag list, int x, int y, int w) {
        // Slots are 16 px on an 18 px pitch, so the grid is 52 px inside a 56 px backdrop. The
        // result sits 72 px to the right, scaled 1.75 (about 28 px) inside a 32 px box. Empty ids
        // leave their slot blank.
        g.fill(x - 1, y - 1, x + 55, y + 55, 0x60FFFFFF);
        for (int i = 0; i < 9; i++) {
            int sx = x + (i % 3) * 18, sy = y + (i / 3) * 18;
            g.fill(sx, sy, sx + 16, sy + 16, 0x80000000);
            String itemId = list.getStringOr(i, "");
            if (!itemId.isEmpty()) g.renderItem(planStack(itemId), sx, sy);
        }
        g.drawString(font, "→", x + 61, y + 23, GOLD);
        int ox = x + 72;
        g.fill(ox, y + 11, ox + 32, y + 43, 0x80000000);
        var ps = g.pose();
        ps.pushPose();
        ps.translate(ox + 2, y + 13, 0);
        ps.scale(1.75f, 1.75f, 1f);
        g.renderItem(planStack(list.getStringOr(9, "")), 0, 0);
        ps.popPose();
    }

    private static net.minecraft.world.item.ItemStack planStack(String id) {
        // tryParse gives null for a malformed id, and an unknown id gives an empty stack, so a bad
        // recipe entry draws nothing.
        net.minecraft.resources.Identifier key = net.minecraft.resources.Identifier.tryParse(id);
        if (key == null) return net.minecraft.world.item.ItemStack.EMPTY;
        return BuiltInRegistries.ITEM.getOptional(key)
                .map(net.minecraft.world.item.ItemStack::new)
                .orElse(net.minecraft.world.item.ItemStack.EMPTY);
    }

    // icons for the works tab
    private static final net.minecraft.world.item.Item[] WORK_ICONS = {
            net.minecraft.world.item.Items.BED.pick(net.minecraft.world.item.DyeColor.RED),
            net.minecraft.world.item.Items.SMITHING_TABLE,
            net.minecraft.world.item.Items.COMPOSTER,
            net.minecraft.world.item.Items.BELL,
            net.minecraft.world.item.Items.OAK_DOOR,
            net.minecraft.world.item.Items.TARGET,
    };

    /**
     * Vertical offset of the tribute section. Job buttons sit 12 px below the title, and
     * renderTribute starts its status text 36 px below the title, past the buttons.
     */
    private static final int TRIBUTE_Y = 80;
    /**
     * Kept so that renderJobIcons can paint each job icon onto its blank button. It is cleared in
     * rebuildWidgets and again at the start of tributeButtons.
     */
    private final java.util.List<net.minecraft.client.gui.components.Button> jobButtons = new java.util.ArrayList<>();

    private static net.minecraft.world.item.ItemStack jobIcon(int job, int faction) {
        // The arms job shows grudge for the abyssal faction and ammo for any other. Jobs outside
        // the listed cases show the resonite crystal.
        net.minecraft.world.item.Item item = switch (job) {
            case Settlement.JOB_GARDEN -> net.minecraft.world.item.Items.WHEAT;
            case Settlement.JOB_WOOD -> net.minecraft.world.item.Items.OAK_LOG;
            case Settlement.JOB_STONE -> net.minecraft.world.item.Items.COBBLESTONE;
            case Settlement.JOB_FISH -> net.minecraft.world.item.Items.COD;
            case Settlement.JOB_COOK -> net.minecraft.world.item.Items.BREAD;
            case Settlement.JOB_ARMS -> faction == FactionHelper.ABYSSAL ? com.brirera.shincolle.init.ModItems.GRUDGE.get()
                    : com.brirera.shincolle.init.ModItems.AMMO.get();
            case Settlement.JOB_TRADE -> net.minecraft.world.item.Items.EMERALD;
            default -> com.brirera.shincolle.init.ModItems.ResoniteCrystal;
        };
        return new net.minecraft.world.item.ItemStack(item);
    }

    private static Component jobGives(int job, int faction) {
        // Keys follow the job number, e.g. job 2 gives "tribute.gives.2". Abyssal arms add ".a".
        return Component.translatable("gui.shincolle:tribute.gives." + job
                + (job == Settlement.JOB_ARMS && faction == FactionHelper.ABYSSAL ? ".a" : ""));
    }

    /** Job buttons and the collect button; the job icons are drawn in render. */
    private void tributeButtons(int rx, int by) {
        // Builds one blank 20 px button per job on a 24 px pitch, starting at x0 + 146, the same x
        // as rx. The job icons are painted later in render. Each button's tooltip has the job
        // name, what it gives, an optional special line, and a red reason when "JobCan" holds a
        // non-zero code for that job.
        jobButtons.clear();
        data.getIntOr("Job", 0);
        int special = data.getIntOr("Special", -1);
        int faction = data.getIntOr("TributeFaction", 0);
        int[] can = data.getIntArray("JobCan").orElse(new int[0]);
        int y = y0 + TRIBUTE_Y + 12;
        for (int j = 0; j < Settlement.JOBS; j++) {
            final int k = j;
            int why = j < can.length ? can[j] : 0;
            var tip = Component.translatable("gui.shincolle:tribute.job." + j)
                    .withStyle(net.minecraft.ChatFormatting.GOLD)
                    .append(Component.literal("\n"))
                    .append(jobGives(j, faction).copy().withStyle(net.minecraft.ChatFormatting.WHITE));
            if (j == special) tip.append(Component.literal("\n")).append(Component.translatable("gui.shincolle:tribute.special")
                    .withStyle(net.minecraft.ChatFormatting.YELLOW));
            if (why > 0) tip.append(Component.literal("\n")).append(Component.translatable("gui.shincolle:tribute.cannot." + why)
                    .withStyle(net.minecraft.ChatFormatting.RED));
            var b = net.minecraft.client.gui.components.Button
                    .builder(Component.empty(), btn -> act(NpcDialog.ACT_JOB, k))
                    .bounds(x0 + 146 + j * 24, y, 20, 20)
                    .tooltip(net.minecraft.client.gui.components.Tooltip.create(tip)).build();
            // unavailable jobs stay visible and give the reason in the tooltip
            b.active = why == 0;
            addRenderableWidget(b);
            jobButtons.add(b);
        }
        var take = net.minecraft.client.gui.components.Button
                .builder(Component.translatable("gui.shincolle:tribute.collect"), b -> act(NpcDialog.ACT_TRIBUTE, 0))
                .bounds(rx, by - 24, 140, 20).build();
        // Collect is enabled and glows only while Ready is positive.
        take.active = data.getIntOr("Ready", 0) > 0;
        addRenderableWidget(take);
        if (take.active) order = take;
    }

    /** Current job and tribute status. */
    private void renderTribute(GuiGraphics g, int rx, int rw, int y) {
        // The title sits at TRIBUTE_Y and the status text 36 px lower, below the job buttons. A
        // special-job line is added only when the current job matches "Special".
        int ty = y + TRIBUTE_Y;
        int job = data.getIntOr("Job", 0);
        int faction = data.getIntOr("TributeFaction", 0);
        g.drawString(font, Component.translatable("gui.shincolle:tribute.title"), rx, ty, GOLD); ty += 36;
        g.drawString(font, Component.translatable("gui.shincolle:tribute.job." + job)
                .append(": ").append(jobGives(job, faction)), rx, ty, WHITE);
        if (job == data.getIntOr("Special", -1)) {
            ty += 11;
            g.drawString(font, Component.translatable("gui.shincolle:tribute.special"), rx, ty, GOLD);
        }
        ty += 11;
        int ready = data.getIntOr("Ready", 0);
        g.drawString(font, ready > 0
                ? Component.translatable("gui.shincolle:tribute.ready", ready)
                : Component.translatable("gui.shincolle:tribute.wait"),
                rx, ty, ready > 0 ? GREEN : GREY);
    }

    private void renderJobIcons(GuiGraphics g) {
        // Drawn after the widgets so each icon sits on top of its blank button. Button j holds job
        // j because tributeButtons adds them in job order.
        int job = data.getIntOr("Job", 0);
        int faction = data.getIntOr("TributeFaction", 0);
        for (int j = 0; j < jobButtons.size(); j++) {
            var b = jobButtons.get(j);
            g.renderItem(jobIcon(j, faction), b.getX() + 2, b.getY() + 2);
            // double ring around the current job
            if (j == job) g.renderOutline(b.getX() - 1, b.getY() - 1, b.getWidth() + 2, b.getHeight() + 2, 0xFFFFD24A);
            if (j == job) g.renderOutline(b.getX() - 2, b.getY() - 2, b.getWidth() + 4, b.getHeight() + 4, 0xFFFFD24A);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the dialog is open.
        return false;
    }

    // Widget-bound state is reset before the widgets are rebuilt.
    @Override
    protected void rebuildWidgets() {
        // init sets order only in some branches, so the reference is cleared here to keep a stale
        // button from a previous layout from glowing.
        order = null;
        // The old job buttons are dropped here because the widgets they belonged to are being
        // rebuilt.
        jobButtons.clear();
        super.rebuildWidgets();
    }

    @Override
    public void removed() {
        // The close action is sent on every removal, whether through Bye, Escape or another screen
        // replacing this one.
        act(NpcDialog.ACT_CLOSE, 0);
        super.removed();
    }

    /**
     * Draws in layers: panel and portrait, then the page content, then the widgets, then the job
     * icons and the pulsing outline, so the last two sit on top of the buttons.
     */
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int x = x0, y = y0;
        int faction = data.getIntOr("Faction", 0);
        // The faction is clamped to 0..1 before indexing, so any other value still yields a
        // colour.
        int fc = FACTION_COLOR[Math.max(0, Math.min(1, faction))];

        g.fill(x, y, x + W, y + H, 0xE6101420);
        g.fill(x, y, x + W, y + 1, 0xFFFFD24A);
        g.fill(x, y + H - 1, x + W, y + H, 0xFFFFD24A);

        // portrait
        int px = x + 8, py = y + 8, pw = 130, ph = 200;
        g.fill(px, py, px + pw, py + ph, 0xFF070910);
        g.fill(px, py, px + pw, py + 1, 0xFF000000 | fc);
        g.fill(px, py + ph - 1, px + pw, py + ph, 0xFF000000 | fc);
        // The portrait is the live client entity with the NPC's id. If that entity is not loaded
        // or is not a LivingEntity, the portrait box stays empty.
        Entity e = minecraft.level == null ? null : minecraft.level.getEntity(data.getIntOr("Id", 0));
        if (e instanceof LivingEntity le) {
            float h = Math.max(1f, le.getBbHeight());
            // The model is fitted to about 78 px tall, with heights under 1 treated as 1. A 1.8
            // tall NPC gets scale 43.
            int scale = (int) (78 / h);
            int cx = px + pw / 2, cy = py + ph - 22;
            g.enableScissor(px + 1, py + 1, px + pw - 1, py + ph - 1);
            // hide the name tag and the badge while the portrait is drawn
            float lx = Math.max(-40, Math.min(40, (cx - mouseX) * 0.35f));
            float ly = Math.max(-20, Math.min(20, (cy - scale * h * 0.85f - mouseY) * 0.25f));
            com.brirera.shincolle.client.render.OriginalBadge.suppress = true;
            boolean tag = le.isCustomNameVisible();
            le.setCustomNameVisible(false);
            // The finally block restores the badge flag and the name tag even if drawing throws.
            try {
                com.brirera.shincolle.client.legacy.LegacyClient.entityFollowsMouse(g, cx, cy, scale, lx, ly, le);
            } finally {
                com.brirera.shincolle.client.render.OriginalBadge.suppress = false;
                le.setCustomNameVisible(tag);
            }
            g.disableScissor();
        }
        // stars above the portrait
        int stars = data.getIntOr("Stars", 0);
        if (stars > 0) {
            // Stars are 12 px apart, centred on the portrait. Three stars start 18 px left of
            // centre, at -18, -6 and +6.
            int sx = px + pw / 2 - stars * 6;
            for (int i = 0; i < stars; i++)
                g.blit(STAR, sx + i * 12, py + 6, 0, 0, 11, 11, 11, 11);
        }
        Component name = text("Name");
        g.drawCenteredString(font, name, px + pw / 2, y + H - 32, WHITE);
        g.drawCenteredString(font, FactionHelper.factionName(faction), px + pw / 2, y + H - 20, fc);

        int rx = x + 146, rw = W - 154;
        if (page == 2) {
            renderUpgrades(g, rx, rw, y);
        } else if (page == 3) {
            renderPlan(g, rx, rw, y);
        } else if (page == 0) {
            g.drawString(font, text("Title"), rx, y + 10, GOLD);
            g.fill(rx, y + 22, rx + rw, y + 23, 0x60FFFFFF);
            g.drawWordWrap(font, text("Line"), rx, y + 30, rw, WHITE);

            // Text below the talk line starts at y + 110, or at y + 96 when the barracks guard
            // list is drawn. The later sections each advance ly.
            int ly = y + 110;
            boolean tributer = data.getBooleanOr("Tribute", false);
            boolean architect = data.getIntOr("Kind", 0) == NpcDialog.KIND_ARCHITECT;
            // workers show no reputation or mission count
            boolean worker = architect || data.getIntOr("Kind", 0) == NpcDialog.KIND_ENGINEER || data.getIntOr("Kind", 0) == NpcDialog.KIND_RESIDENT
                    || data.getIntOr("Kind", 0) == NpcDialog.KIND_BASELEADER || data.getBooleanOr("Tribute", false);
            if ((data.getIntOr("Kind", 0) == NpcDialog.KIND_BASELEADER) && data.contains("Guards")) {
                Component gs = text("Guards");
                ly = y + 96;
                g.drawWordWrap(font, Component.translatable("gui.shincolle:barracks.guards",
                        gs.getString().isEmpty() ? Component.translatable("gui.shincolle:barracks.nobody") : gs),
                        rx, ly, rw, WHITE);
                // ly is moved past the guard text by counting its wrapped lines at 9 px each, plus
                // 3 px of spacing.
                ly += font.split(Component.translatable("gui.shincolle:barracks.guards", gs), rw).size() * 9 + 3;
                if (data.contains("Fallen"))
                    g.drawWordWrap(font, Component.translatable("gui.shincolle:barracks.fallen", text("Fallen")),
                            rx, ly, rw, GREY);
            }
            if (architect) renderArchitect(g, rx, rw, y, mouseX, mouseY);
            if (tributer) renderTribute(g, rx, rw, y);
            if (data.getIntOr("Kind", 0) == NpcDialog.KIND_ENVOY) renderEnvoy(g, rx, rw, y);
            if (data.getIntOr("Kind", 0) == NpcDialog.KIND_ENGINEER) renderEngineer(g, rx, rw, y);

            // Captains and scientists get an ally hint, with 32 px reserved below it.
            if (captain() || data.getIntOr("Kind", 0) == NpcDialog.KIND_SCIENTIST) {
                g.drawWordWrap(font, text("AllyHint"), rx, ly, rw, GREY);
                ly += 32;
            }

            if (!worker && data.getBooleanOr("Friendly", false)) {
                g.drawString(font, Component.translatable("gui.shincolle:npc.rep",
                        data.getIntOr("Rep", 0)), rx, ly, GREEN);
                ly += 12;
                // trust bar with a marker at the level she needs
                int tr = Math.min(100, data.getIntOr("Trust", 0));
                int need = data.getIntOr("TrustNeed", 0);
                g.drawString(font, Component.translatable("gui.shincolle:npc.trust", tr),
                        rx, ly, GOLD);
                int bx = rx + 90, bw = rw - 94;
                g.fill(bx, ly + 1, bx + bw, ly + 8, 0xFF20242E);
                g.fill(bx, ly + 1, bx + bw * tr / 100, ly + 8, tr >= need ? 0xFF7CFC7C : 0xFFFFD24A);
                int mx = bx + bw * need / 100;
                g.fill(mx, ly - 1, mx + 1, ly + 10, 0xFFFFFFFF);
                ly += 12;
            }
            int n = data.getListOrEmpty("Active").size();
            if (!worker && n > 0) {
                g.drawString(font, Component.translatable("gui.shincolle:npc.activecount",
                        n, data.getIntOr("MaxActive", 0)), rx, ly, GREY);
            }
            // For a held story order, the required item count comes from the local player's
            // inventory. The text column is narrowed by the icon and count width, and only the
            // first 2 wrapped lines are drawn.
            if (data.getBooleanOr("StoryHas", false)) {
                Component order = Component.translatable("gui.shincolle:npc.storynow",
                        text("Story"), data.getIntOr("StoryDist", 0));
                int ow = rw;
                if (data.contains("StoryItem") && minecraft.player != null) {
                    net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(
                            BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier
                                    .parse(data.getStringOr("StoryItem", ""))));
                    int have = minecraft.player.getInventory().countItem(stack.getItem());
                    int need = data.getIntOr("StoryCount", 0);
                    int ix = rx + rw - 16, iy = y + H - 70;
                    g.renderItem(stack, ix, iy);
                    String c = have + "/" + need;
                    int cw = font.width(c);
                    g.drawString(font, c, ix - 4 - cw, iy + 4, have >= need ? GREEN : WHITE);
                    ow = rw - 24 - cw;
                }
                java.util.List<net.minecraft.util.FormattedCharSequence> lines = font.split(order, ow);
                for (int i = 0; i < lines.size() && i < 2; i++)
                    g.drawString(font, lines.get(i), rx, y + H - 69 + i * 10, GOLD);
            }
        } else {
            // Mission list. Offers start at y + 36 every 33 px and active missions at y + 152
            // every 22 px, matching the buttons placed in init. Descriptions are cut to rw - 76 so
            // they stop before the Accept column.
            g.drawString(font, Component.translatable("gui.shincolle:npc.offers"), rx, y + 10, GOLD);
            g.fill(rx, y + 22, rx + rw, y + 23, 0x60FFFFFF);
            ListTag offers = data.getListOrEmpty("Offers");
            int oy = y + 36;
            if (offers.isEmpty())
                g.drawWordWrap(font, Component.translatable("gui.shincolle:npc.nooffers"), rx, oy, rw, GREY);
            for (int i = 0; i < offers.size(); i++) {
                CompoundTag o = offers.getCompoundOrEmpty(i);
                g.drawString(font, text(o, "Title"), rx, oy, WHITE);
                g.drawString(font, font.plainSubstrByWidth(text(o, "Desc").getString(), rw - 76),
                        rx, oy + 10, GREY);
                g.drawString(font, text(o, "Reward"), rx, oy + 20, GREEN);
                oy += 33;
            }
            ListTag active = data.getListOrEmpty("Active");
            g.drawString(font, Component.translatable("gui.shincolle:npc.active",
                    active.size(), data.getIntOr("MaxActive", 0)), rx, y + 140, GOLD);
            int ay = y + 152;
            for (int i = 0; i < active.size(); i++) {
                CompoundTag o = active.getCompoundOrEmpty(i);
                boolean done = o.getBooleanOr("Done", false);
                // Titles are cut 128 px short of the column, leaving room for the turn-in and ✕
                // buttons.
                String title = font.plainSubstrByWidth(text(o, "Title").getString(), rw - 128);
                g.drawString(font, title, rx, ay + 1, done ? GREEN : WHITE);
                Component prog = text(o, "Progress");
                g.drawString(font, prog, rx, ay + 10, done ? GREEN : GREY);
                if (done && !o.getBooleanOr("Here", false))
                    g.drawString(font, Component.translatable("gui.shincolle:npc.elsewhere"),
                            rx + 60, ay + 10, RED);
                ay += 22;
            }
        }

        // Calls Screen's own extractRenderState to draw the widgets. Everything drawn after this
        // line appears above the buttons.
        super.extractRenderState(g.extractor(), mouseX, mouseY, partial);

        // job icons on top of their buttons
        if (page == 0 && !jobButtons.isEmpty()) renderJobIcons(g);

        // pulse the suggested button
        if (order != null && order.visible && order.active) {
            // The pulse repeats every 1200 ms, with alpha between 90 and 220. At t = 0.25 the sine
            // is 1 and alpha is 220; at t = 0.75 alpha is 90. The alpha is shifted into the top
            // byte over the gold RGB.
            float t = (System.currentTimeMillis() % 1200) / 1200f;
            int a = 90 + (int) (130 * (0.5f + 0.5f * Mth.sin(t * (float) (Math.PI * 2))));
            int c = (a << 24) | 0xFFD24A;
            g.renderOutline(order.getX() - 2, order.getY() - 2, order.getWidth() + 4, order.getHeight() + 4, c);
            g.renderOutline(order.getX() - 1, order.getY() - 1, order.getWidth() + 2, order.getHeight() + 2, c);
        }
    }

    /** Screen drawing goes through extractRenderState; draw through the legacy graphics wrapper. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Wraps the extractor in the legacy GuiGraphics and draws everything through render.
        // render calls the superclass extractRenderState rather than this override, so the two do
        // not recurse.
        render(new GuiGraphics(graphics), mouseX, mouseY, partialTick);
    }
}
