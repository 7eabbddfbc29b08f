/*
 * Shows one transporter machine at a time from a server-sent tag. Arrows page through its
 * "Machines" list, and each machine offers a call button per stored capsule, plus a store button
 * when it is the machine the player is at; recall and done are always present. Each action button
 * goes through act, so the screen's only own state is the page index. update swaps in a fresh tag,
 * clamps the page and rebuilds the widgets, so init always lays out from current data, and
 * rendering redraws the card each frame from that same tag.
 */
package com.brirera.shincolle.client.gui;

import com.brirera.shincolle.client.legacy.GuiGraphics;
import com.brirera.shincolle.compat.LegacyEffects;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.utility.TransporterHelper;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * The staff's screen: machines one way, capsules the other. Call / store / recall
 * are all the same gesture toward different machines, so a second machine is
 * another page of the same panel rather than a second interface to learn.
 *
 * Stateless beyond "which page is shown" — the next packet rewrites everything
 * and nothing here has to reconcile.
 */
@Environment(EnvType.CLIENT)
public class TransporterScreen extends Screen {

    private static final int W = 360, H = 230;
    private static final int GOLD  = 0xFFD24A;
    private static final int WHITE = 0xFFFFFF;
    private static final int GREY  = 0x9A9AA6;
    private static final int CYAN  = 0x60E0FF;

    private CompoundTag data;
    private int shown;      // the machine on display
    private int x0, y0;

    public TransporterScreen(CompoundTag data) {
        super(Component.translatable("gui.shincolle:transporter.title"));
        this.data = data;
        // A negative "Here" is raised to 0, but it is not checked against the list size; an index
        // past the end makes machine() return null and the no-machine text shows.
        this.shown = Math.max(0, data.getIntOr("Here", 0));
    }

    public void update(CompoundTag data) {
        this.data = data;
        ListTag ms = data.getListOrEmpty("Machines");
        // Keeps the page inside the new list. For example, shown 3 with a list shrunk to 2 becomes
        // 1, and an empty list gives 0.
        if (shown >= ms.size()) shown = Math.max(0, ms.size() - 1);
        rebuildWidgets();
    }

    /**
     * Writes the type, machine and capsule as VarInts, then the position as a long. Every caller
     * here passes Long.MIN_VALUE for the position, and recall passes -1 for both indices.
     */
    public static void act(int type, int machine, int capsule, long pos) {
        FriendlyByteBuf buf = PacketByteBufs.create();
        buf.writeVarInt(type);
        buf.writeVarInt(machine);
        buf.writeVarInt(capsule);
        buf.writeLong(pos);
        ClientPlayNetworking.send(TransporterHelper.ACTION, buf);
    }

    private CompoundTag machine() {
        ListTag ms = data.getListOrEmpty("Machines");
        // Returns null for an index past the end, including an empty list; init and render both
        // branch on this.
        return shown < ms.size() ? ms.getCompoundOrEmpty(shown) : null;
    }

    @Override
    protected void init() {
        // The origin is recomputed on every init, so a resize recentres the panel; render reads
        // these fields.
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        ListTag ms = data.getListOrEmpty("Machines");
        CompoundTag m = machine();
        int by = y0 + H - 26;
        if (ms.size() > 1) {
            addRenderableWidget(Button.builder(Component.literal("\u25C0"), b -> {
                // Adding size - 1 before the modulo steps back without going negative. From page 0
                // with 3 machines, (0 + 2) % 3 = 2 wraps to the last page.
                shown = (shown + ms.size() - 1) % ms.size();
                rebuildWidgets();
            }).bounds(x0 + 8, y0 + 22, 18, 16).build());
            addRenderableWidget(Button.builder(Component.literal("\u25B6"), b -> {
                shown = (shown + 1) % ms.size();
                rebuildWidgets();
            }).bounds(x0 + W - 26, y0 + 22, 18, 16).build());
        }
        if (m != null) {
            // One call button per stored capsule.
            ListTag cs = m.getListOrEmpty("Capsules");
            // Rows start at y0 + 62 and step by 14, the same as render's ly, so each call button
            // lines up with its capsule's name.
            int y = y0 + 62;
            for (int k = 0; k < cs.size(); k++) {
                final int id = k;
                Button call = Button.builder(Component.translatable("gui.shincolle:transporter.call"),
                        b -> act(TransporterHelper.ACT_SUMMON, shown, id, Long.MIN_VALUE))
                        .bounds(x0 + W - 74, y - 3, 64, 14).build();
                // The button is disabled while the capsule is Pending, the same flag render shows
                // as "coming".
                call.active = !cs.getCompoundOrEmpty(k).getBooleanOr("Pending", false);
                addRenderableWidget(call);
                y += 14;
            }
            // Storing is offered only on the machine the player is at.
            if (shown == data.getIntOr("Here", 0)) {
                Button keep = Button.builder(Component.translatable("gui.shincolle:transporter.store"),
                        b -> act(TransporterHelper.ACT_STORE, shown, 0, Long.MIN_VALUE))
                        .bounds(x0 + 8, by, 130, 20).build();
                // Storing is allowed only while the stored count is below Cap. A missing Cap reads
                // as 0, which disables the button.
                keep.active = cs.size() < m.getIntOr("Cap", 0);
                addRenderableWidget(keep);
            }
        }
        Button recall = Button.builder(Component.translatable("gui.shincolle:transporter.recall"),
                b -> act(TransporterHelper.ACT_RECALL, -1, -1, Long.MIN_VALUE))
                .bounds(x0 + 142, by, 130, 20).build();
        // The server's CanRecall flag alone decides this. The recall button does not depend on the
        // page, so it is added even when no machine exists.
        recall.active = data.getBooleanOr("CanRecall", false);
        addRenderableWidget(recall);
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(x0 + W - 74, by, 66, 20).build());
    }

    @Override
    public boolean isPauseScreen() {
        return false;   // the world keeps running while the screen is open
    }

    /**
     * Called only from extractRenderState, which wraps the extractor in the legacy GuiGraphics.
     */
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int x = x0, y = y0;
        g.fill(x, y, x + W, y + H, 0xE0101420);
        g.fill(x, y, x + W, y + 1, 0xFF60E0FF);
        g.fill(x, y + H - 1, x + W, y + H, 0xFF60E0FF);
        g.drawCenteredString(font, title, x + W / 2, y + 6, CYAN);

        CompoundTag m = machine();
        if (m == null) {
            g.drawWordWrap(font, Component.translatable("gui.shincolle:transporter.nomachine"),
                    x + 12, y + 30, W - 24, GREY);
            // Buttons are still drawn before the early return, so recall and done stay usable with
            // no machine.
            super.extractRenderState(g.extractor(), mouseX, mouseY, partial);
            return;
        }

        BlockPos pos = BlockPos.of(m.getLongOr("Pos", 0L));
        int lv = m.getIntOr("Level", 0);
        ListTag cs = m.getListOrEmpty("Capsules");
        g.drawCenteredString(font, Component.translatable("gui.shincolle:transporter.machine",
                lv, pos.getX(), pos.getY(), pos.getZ()), x + W / 2, y + 26, WHITE);
        // Math.min caps the table index at 3, so level 5 reads the same seconds as level 3.
        g.drawCenteredString(font, Component.translatable("gui.shincolle:transporter.capsules",
                cs.size(), m.getIntOr("Cap", 0), TransporterHelper.SUMMON_SECONDS[Math.min(3, lv)]),
                x + W / 2, y + 38, GREY);

        g.fill(x + 8, y + 52, x + W - 8, y + 53, 0x60FFFFFF);
        int ly = y + 62;
        if (cs.isEmpty()) {
            g.drawWordWrap(font, Component.translatable("gui.shincolle:transporter.empty"),
                    x + 12, ly, W - 24, GREY);
        }
        for (int k = 0; k < cs.size(); k++) {
            CompoundTag c = cs.getCompoundOrEmpty(k);
            Component name = LegacyEffects.fromJson(c.getStringOr("Name", ""));
            // Originals are drawn in gold with a star.
            int color = c.getBooleanOr("Original", false) ? GOLD : WHITE;
            // The Original flag picks both the gold colour and the star prefix. A null name from
            // fromJson is replaced by an empty component.
            g.drawString(font, Component.literal(c.getBooleanOr("Original", false) ? "\u2605 " : "\u2022 ")
                    .append(name == null ? Component.empty() : name), x + 12, ly, color);
            if (c.getBooleanOr("Pending", false)) {
                g.drawString(font, Component.translatable("gui.shincolle:transporter.coming"),
                        x + W - 150, ly, CYAN);
            }
            ly += 14;
        }
        // The widgets are drawn last so they sit over the card fills and text.
        super.extractRenderState(g.extractor(), mouseX, mouseY, partial);   // the buttons, over the card
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ex, int mouseX, int mouseY, float partial) {
        render(new GuiGraphics(ex), mouseX, mouseY, partial);
    }
}
