/*
 * Shows a server-sent machine list on the left and the selected machine's model, status and
 * command buttons on the right. The tag passed to the constructor or to update drives everything:
 * init derives each button's enabled state and tooltip from the selected entry and from the
 * menu-level Station, Charge, Resonite and Pad values. Clicking a button sends the selected
 * machine's number and an action code on Hangar.REMOTE_ACT. Selection is kept as the entry's "No"
 * value rather than a list index, and current() falls back to the first entry when nothing
 * matches.
 */
package com.brirera.shincolle.client.gui;

import com.brirera.shincolle.client.legacy.GuiGraphics;
import com.brirera.shincolle.compat.LegacyEffects;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.story.Hangar;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;

/**
 * The machine remote: the registered machines listed on the left, the selected
 * machine's status and commands on the right.
 */
@Environment(EnvType.CLIENT)
public class MachineRemoteScreen extends Screen {

    /**
     * Panel width and height, and the list row height; clicking and drawing both use ROW, so a
     * row's click area matches where it is drawn.
     */
    private static final int W = 380, H = 232, ROW = 18;

    /**
     * Replaced whole by update; never edited in place.
     */
    private CompoundTag menu;
    /**
     * Holds the selected machine's "No", not a list position; -1 means nothing is chosen yet, and
     * current() then picks the first entry.
     */
    private int sel = -1;
    /**
     * Panel corner, recomputed in init on every rebuild; click hit-testing and drawing both read
     * it.
     */
    private int x0, y0;

    /** Display entities by type id, built lazily for machines the client has not loaded. */
    private final Map<String, LivingEntity> models = new HashMap<>();

    public MachineRemoteScreen(CompoundTag menu) {
        super(Component.translatable("item.shincolle:MachineRemote"));
        this.menu = menu;
    }

    /**
     * Rebuilding re-runs init, so button states follow the new data; sel is kept, so a machine
     * that is still listed stays selected.
     */
    public void update(CompoundTag menu) {
        this.menu = menu;
        rebuildWidgets();
    }

    private ListTag machines() {
        return menu.getListOrEmpty("Machines");
    }

    /**
     * Finds the entry whose "No" equals sel by linear scan; returns null only for an empty list.
     */
    private CompoundTag current() {
        var l = machines();
        for (int i = 0; i < l.size(); i++) if (l.getCompoundOrEmpty(i).getIntOr("No", -1) == sel) return
                l.getCompoundOrEmpty(i);
        // Remember the first one rather than showing nothing.
        if (l.isEmpty()) return null;
        // Writing sel here makes later sends and highlights target the fallback entry.
        sel = l.getCompoundOrEmpty(0).getIntOr("No", -1);
        return l.getCompoundOrEmpty(0);
    }

    /**
     * Writes the selected number first and the action second, both as var-ints; that order is the
     * packet's layout.
     */
    private void send(int act) {
        var p = PacketByteBufs.create();
        p.writeVarInt(sel);
        p.writeVarInt(act);
        ClientPlayNetworking.send(Hangar.REMOTE_ACT, p);
    }

    /**
     * "Name" holds a JSON text component; an empty string or a null parse result gives an empty
     * component.
     */
    private static Component name(CompoundTag c) {
        String j = c.getStringOr("Name", "");
        Component t = j.isEmpty() ? null : LegacyEffects.fromJson(j);
        return t == null ? Component.empty() : t;
    }

    @Override
    protected void init() {
        // Centres the panel; on a screen smaller than W or H the corner goes negative.
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        // Right column x and top of the button grid; the three button rows sit 22 px apart at by,
        // by+22 and by+44.
        final int rx = x0 + 186, by = y0 + 116;

        addRenderableWidget(Button.builder(Component.translatable("gui.shincolle:npc.bye"),
                b -> onClose()).bounds(x0 + W - 98, y0 + H - 26, 90, 20).build());

        // With no machines only the close button is added.
        CompoundTag cur = current();
        if (cur == null) return;
        boolean done = cur.getBooleanOr("Done", false);
        int mode = cur.getIntOr("Mode", 0);
        int dist = cur.getIntOr("Dist", -1);   // -1 = out of range
        int home = cur.getIntOr("HomeDist", -1);

        // Follow needs a known distance of at most 96; a distance of 100 disables it and switches
        // the tooltip to the far text.
        boolean near = dist >= 0 && dist <= 96;

        Button follow = Button.builder(Component.translatable("gui.shincolle:remote.follow"),
                b -> send(Hangar.ACT_FOLLOW)).bounds(rx, by, 90, 20)
                .tooltip(Tooltip.create(Component.translatable(
                        near ? "gui.shincolle:remote.follow.tip" : "gui.shincolle:remote.far.tip")))
                .build();
        // Each command button is disabled while the machine is still building and while it is
        // already in that mode (follow 1, stay 2, guard 0, hold 3, matching state()).
        follow.active = done && near && mode != 1;
        addRenderableWidget(follow);

        Button stay = Button.builder(Component.translatable("gui.shincolle:remote.stay"),
                b -> send(Hangar.ACT_STAY)).bounds(rx + 94, by, 90, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.shincolle:remote.stay.tip")))
                .build();
        stay.active = done && mode != 2;
        addRenderableWidget(stay);

        // Guard needs the home within range; an unknown home distance does not block it.
        boolean walk = home < 0 || home <= 96;

        Button guard = Button.builder(Component.translatable("gui.shincolle:remote.guard"),
                b -> send(Hangar.ACT_GUARD)).bounds(rx, by + 22, 90, 20)
                .tooltip(Tooltip.create(Component.translatable(
                        walk ? "gui.shincolle:remote.guard.tip" : "gui.shincolle:remote.homefar.tip")))
                .build();
        // Mode 0 is guard, so guard is disabled when already guarding; a HomeDist of -1 still
        // counts as in range.
        guard.active = done && walk && mode != 0;
        addRenderableWidget(guard);

        // Unlike guard/follow, no range check on the home; it only has to be known.
        Button hold = Button.builder(Component.translatable("gui.shincolle:remote.hold"),
                b -> send(Hangar.ACT_HOLD)).bounds(rx + 94, by + 22, 90, 20)
                .tooltip(Tooltip.create(Component.translatable(
                        home >= 0 ? "gui.shincolle:remote.hold.tip" : "gui.shincolle:remote.far.tip")))
                .build();
        hold.active = done && home >= 0 && mode != 3;
        addRenderableWidget(hold);

        // Recall needs a station of level 1 or more and a charge of 50.
        int res = menu.getIntOr("Resonite", 0);
        // Creative only waives the resonite check; station level and charge still apply.
        boolean creative = minecraft != null && minecraft.player != null && minecraft.player.isCreative();
        int st = menu.getIntOr("Station", -1), ch = menu.getIntOr("Charge", 0);
        // The tooltip names the first failing check in order: no station (-1), level below 1,
        // charge below 50. Station 2 with charge 30 gives the nocharge text with 30 and 50.
        Component whyRec = st < 0 ? Component.translatable("gui.shincolle:remote.nostation")
                : st < 1 ? Component.translatable("gui.shincolle:remote.stationlevel", 1)
                : ch < 50 ? Component.translatable("gui.shincolle:remote.nocharge", ch, 50)
                : Component.translatable("gui.shincolle:remote.recall.tip");
        // Recall takes the right slot of the third row; the left slot goes to either send-to-me or
        // bring, and exactly one of those is added.
        Button rec = Button.builder(Component.translatable("gui.shincolle:remote.recall"),
                b -> send(Hangar.ACT_RECALL)).bounds(rx + 94, by + 44, 90, 20)
                .tooltip(Tooltip.create(whyRec)).build();
        rec.active = done && st >= 1 && ch >= 50;
        addRenderableWidget(rec);

        // Without a pad, the machine is sent to the player instead.
        if (!menu.contains("Pad")) {
            // Send-to-me is priced from "SendCost", while bring reads "Cost".
            int cost = cur.getIntOr("SendCost", 0);
            // Same chain as recall but with a charge threshold of 100, followed by a resonite
            // check against the cost that creative skips.
            Component whyMap = st < 0 ? Component.translatable("gui.shincolle:remote.nostation")
                    : st < 1 ? Component.translatable("gui.shincolle:remote.stationlevel", 1)
                    : ch < 100 ? Component.translatable("gui.shincolle:remote.nocharge", ch, 100)
                    : res < cost && !creative
                            ? Component.translatable("gui.shincolle:remote.noresonite", cost)
                            : Component.translatable("gui.shincolle:remote.tome.tip", cost);
            // Clicking sends the action and closes the screen at once, without waiting for any
            // reply.
            Button tome = Button.builder(
                    Component.translatable("gui.shincolle:remote.tome", cost),
                    b -> { send(Hangar.ACT_TO_ME); onClose(); })
                    .bounds(rx, by + 44, 90, 20)
                    .tooltip(Tooltip.create(whyMap)).build();
            tome.active = done && st >= 1 && ch >= 100 && (res >= cost || creative);
            addRenderableWidget(tome);
        }

        // Greyed out until the machine is done and fits the pad.
        if (menu.contains("Pad")) {
            int cost = cur.getIntOr("Cost", 0);
            // Only an exact 1 counts as fitting; any other value, or a missing key, does not.
            boolean fits = cur.getIntOr("Fits", 0) == 1;
            // Order of reasons: not done, does not fit (Need is passed for both format arguments),
            // not enough resonite; otherwise the bring tip with the cost.
            Component why = !done ? Component.translatable("gui.shincolle:remote.notdone")
                    : !fits ? Component.translatable("gui.shincolle:remote.nofit",
                            cur.getIntOr("Need", 0), cur.getIntOr("Need", 0))
                    : res < cost && !creative
                            ? Component.translatable("gui.shincolle:remote.noresonite", cost)
                            : Component.translatable("gui.shincolle:remote.bring.tip", cost);
            Button bring = Button.builder(
                    Component.translatable("gui.shincolle:remote.bring", cost),
                    b -> { send(Hangar.ACT_BRING); onClose(); })
                    .bounds(rx, by + 44, 90, 20)
                    .tooltip(Tooltip.create(why)).build();
            bring.active = done && fits && (res >= cost || creative);
            addRenderableWidget(bring);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so a button press never changes the selection.
        if (super.mouseClicked(event, doubleClick)) return true;
        double mx = event.x(), my = event.y();
        var l = machines();
        int lx = x0 + 8, ly = y0 + 26;
        // The hit area is LIST_W wide and as tall as the rows present. A click 40 px below the
        // list top gives 40 / 18 = 2, the third row.
        if (mx >= lx && mx < lx + LIST_W && my >= ly && my < ly + l.size() * ROW) {
            int i = (int) ((my - ly) / ROW);
            if (i < 0 || i >= l.size()) return false;
            // Selects by the row's "No", then rebuilds so the buttons reflect the new machine.
            sel = l.getCompoundOrEmpty(i).getIntOr("No", -1);
            rebuildWidgets();
            return true;
        }
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // Dims the whole screen behind the panel with a darker gradient towards the bottom.
        graphics.fillGradient(0, 0, width, height, 0x60000000, 0x80000000);
    }

    private static final int LIST_W = 170;

    /**
     * A building machine shows its Progress; otherwise the Mode picks the text, and 0 or any
     * unknown value reads as guard with "No" as its argument. abbrev picks the short guard key
     * used in list rows.
     */
    private static Component state(CompoundTag c, boolean abbrev) {
        if (!c.getBooleanOr("Done", false)) {
            return Component.translatable("gui.shincolle:remote.mode.building",
                    c.getIntOr("Progress", 0));
        }
        return switch (c.getIntOr("Mode", 0)) {
            case 1 -> Component.translatable("gui.shincolle:remote.mode.follow");
            case 2 -> Component.translatable("gui.shincolle:remote.mode.stay");
            case 3 -> Component.translatable("gui.shincolle:remote.mode.hold");
            default -> Component.translatable(
                    abbrev ? "gui.shincolle:remote.mode.guard.short" : "gui.shincolle:remote.mode.guard",
                    c.getIntOr("No", 1));
        };
    }

    /** Building and follow show gold, stay aqua, hold green and guard grey, so the
     *  status colour carries the mode at a glance. */
    private static int stateColor(CompoundTag c) {
        if (!c.getBooleanOr("Done", false)) return GOLD;
        return switch (c.getIntOr("Mode", 0)) {
            case 1 -> GOLD;
            case 2 -> AQUA;
            case 3 -> GREEN;
            default -> GREY;
        };
    }

    /** Health as a coloured bar — green over half, gold to a quarter, red below. */
    private static void health(GuiGraphics g, int x, int y, int w, int h, float f) {
        // Clamps f to 0..1 before filling. A 166 px list bar at 0.4 fills round(66.4) = 66 px in
        // gold.
        f = Math.max(0f, Math.min(1f, f));
        g.fill(x, y, x + w, y + h, 0xFF20242E);
        g.fill(x, y, x + Math.round(w * f), y + h,
                f > 0.5f ? 0xFF6CE07C : f > 0.25f ? GOLD : 0xFFFF5050);
    }

    /** The machine's live entity when the client has it loaded, otherwise a cached
     *  display entity of its type. */
    private LivingEntity model(CompoundTag c) {
        // Null when there is no client level, so no model is drawn.
        if (minecraft == null || minecraft.level == null) return null;
        // Prefers the loaded, living entity with the stored network id.
        if (c.contains("Id") && minecraft.level.getEntity(c.getIntOr("Id", 0)) instanceof LivingEntity le
                && le.isAlive()) return le;
        String type = c.getStringOr("Type", "");
        if (type.isEmpty()) return null;
        // Cached per type string; HashMap.computeIfAbsent stores nothing when the function returns
        // null, so a failed type is tried again on each frame.
        return models.computeIfAbsent(type, t -> {
            // Any throwable while parsing the id or creating the entity gives null instead of
            // breaking the frame.
            try {
                Entity made = BuiltInRegistries.ENTITY_TYPE
                        .getValue(Identifier.parse(t))
                        .create(minecraft.level, EntitySpawnReason.LOAD);
                return made instanceof LivingEntity le ? LegacyEntities.display(le) : null;
            } catch (Throwable e) {
                return null;
            }
        });
    }

    private static final int GOLD = 0xFFFFD24A, WHITE = 0xFFFFFFFF, GREY = 0xFFA0A0B0, GREEN = 0xFF7CFC7C,
            RED = 0xFFFF7070, AQUA = 0xFF70E0F0;

    @Override
    public void extractRenderState(GuiGraphicsExtractor ex, int mouseX, int mouseY, float partial) {
        // Wraps the extractor so the legacy drawing calls below can be used.
        GuiGraphics g = new GuiGraphics(ex);
        int x = x0, y = y0;
        g.fill(x, y, x + W, y + H, 0xE6101420);
        g.fill(x, y, x + W, y + 1, GOLD);
        g.fill(x, y + H - 1, x + W, y + H, GOLD);
        g.drawString(font, Component.translatable("gui.shincolle:remote.title"), x + 8, y + 8, GOLD);
        var l = machines();
        // Shows the entry count over a fixed cap of 10.
        Component head = Component.translatable("gui.shincolle:remote.count", l.size(), 10);
        g.drawString(font, head, x + W - 8 - font.width(head), y + 8, GREY);
        g.fill(x + 8, y + 20, x + W - 8, y + 21, 0x60FFFFFF);

        // With no machines only the message and the widgets are drawn.
        if (l.isEmpty()) {
            g.drawWordWrap(font, Component.translatable("gui.shincolle:remote.none"), x + 8, y + 30,
                    W - 16, GREY);
            super.extractRenderState(ex, mouseX, mouseY, partial);
            return;
        }

        // Called before the row loop so that the fallback selection is already stored when rows
        // decide which one to highlight.
        CompoundTag cur = current();
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.getCompoundOrEmpty(i);
            int rx = x + 8, ry = y + 26 + i * ROW;
            boolean picked = c.getIntOr("No", -1) == sel;
            // Same bounds as the click test in mouseClicked.
            boolean hover = mouseX >= rx && mouseX < rx + LIST_W && mouseY >= ry && mouseY < ry + ROW;
            if (picked || hover) {
                g.fill(rx, ry, rx + LIST_W, ry + ROW - 1, picked ? 0x50FFD24A : 0x25FFFFFF);
            }
            Component st = state(c, true);
            int sw = font.width(st);
            // The name is cut to leave room for the status text plus 8 px.
            String nm = c.getIntOr("No", 0) + ". " + name(c).getString();
            g.drawString(font, font.plainSubstrByWidth(nm, LIST_W - sw - 8), rx + 2, ry + 2,
                    picked ? WHITE : 0xFFD8D8E0);
            g.drawString(font, st, rx + LIST_W - 2 - sw, ry + 2, stateColor(c));
            // Health bars appear only for finished machines; a missing Health reads as full.
            if (c.getBooleanOr("Done", false)) {
                health(g, rx + 2, ry + 12, LIST_W - 4, 2, c.getFloatOr("Health", 1f));
            }
        }

        // Divider between the list and the detail column.
        g.fill(x + 180, y + 26, x + 181, y + H - 32, 0x40FFFFFF);
        if (cur == null) {
            super.extractRenderState(ex, mouseX, mouseY, partial);
            return;
        }

        int px = x + 186;
        int pw = 80, ph = 86;
        g.fill(px, y + 26, px + pw, y + 26 + ph, 0xFF070910);
        // Outline turns gold while following and grey in every other mode.
        int guard = cur.getIntOr("Mode", 0) != 1 ? 0xFF505868 : GOLD;
        g.renderOutline(px, y + 26, pw, ph, guard);
        LivingEntity le = model(cur);
        if (le != null) {
            // Scales the model to fill the 78 px inner height: a bounding-box height of 1.95 gives
            // 40, and heights below 1 count as 1, with a floor of 4.
            float bh = Math.max(1f, le.getBbHeight());
            int scale = (int) Math.max(4f, (ph - 8) / bh);
            // Clips the model to inside the frame's outline.
            g.enableScissor(px + 1, y + 26 + 1, px + pw - 1, y + 26 + ph - 1);
            BondScreen.model(g, px + pw / 2, y + 26 + ph - 4, scale, 0, 0, le);
            g.disableScissor();
        }

        int tx = px + pw + 6, tw = x + W - 8 - tx, ty = y + 26;
        // Wraps the name to the text column, 10 px per line, and pushes the lines below it down.
        for (var line : font.split(name(cur), tw)) {
            g.drawString(font, line, tx, ty, GOLD);
            ty += 10;
        }
        g.drawString(font, Component.translatable("gui.shincolle:remote.hangar", cur.getIntOr("No", 1)),
                tx, ty + 2, GREY);
        g.drawString(font, state(cur, false), tx, ty + 14, stateColor(cur));
        if (cur.getBooleanOr("Done", false)) {
            float hp = cur.getFloatOr("Health", 1f);
            health(g, tx, ty + 27, tw, 5, hp);
            // Percentage is hp × 100 rounded; 0.754 shows 75.
            g.drawString(font, Component.translatable("gui.shincolle:remote.health", Math.round(hp * 100)),
                    tx, ty + 35, WHITE);
        }
        int dist = cur.getIntOr("Dist", -1);
        // A known distance is shown in grey; otherwise the packed "At" position is decoded to X
        // and Z and shown in red; with neither, nothing is shown.
        Component where = dist >= 0
                ? Component.translatable("gui.shincolle:remote.dist", dist)
                : cur.contains("At")
                        ? Component.translatable("gui.shincolle:remote.away",
                                BlockPos.of(cur.getLongOr("At", 0L)).getX(),
                                BlockPos.of(cur.getLongOr("At", 0L)).getZ())
                        : Component.empty();
        g.drawWordWrap(font, where, tx, ty + 47, tw, dist >= 0 ? GREY : RED);

        int hy = y + 184;
        // Footer: pad info if a pad is present, otherwise the station level with a 186 px charge
        // bar, otherwise station0 or nopad text.
        if (menu.contains("Pad")) {
            g.drawWordWrap(font, Component.translatable("gui.shincolle:remote.pad",
                    menu.getIntOr("Pad", 0), menu.getIntOr("Pad", 0)), x + 186, hy, 186, GREEN);
        } else if (menu.getIntOr("Station", -1) >= 1) {
            int ch = menu.getIntOr("Charge", 0);
            g.drawString(font, Component.translatable("gui.shincolle:remote.station",
                    menu.getIntOr("Station", 0), ch), x + 186, hy, AQUA);
            g.fill(x + 186, hy + 11, x + W - 8, hy + 15, 0xFF20242E);
            // Charge is clamped to 0..100 and scaled to 186 px; a charge of 50 fills 93 px.
            g.fill(x + 186, hy + 11, x + 186 + 186 * Math.max(0, Math.min(100, ch)) / 100,
                    hy + 15, AQUA);
        } else {
            g.drawWordWrap(font, Component.translatable(menu.getIntOr("Station", -1) == 0
                    ? "gui.shincolle:remote.station0" : "gui.shincolle:remote.nopad"),
                    x + 186, hy, 186, GREY);
        }

        // Called last so the buttons draw over the panel.
        super.extractRenderState(ex, mouseX, mouseY, partial);
    }
}
