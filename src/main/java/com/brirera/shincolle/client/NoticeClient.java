/*
 * Shows one server-sent notice at a time as a HUD panel near the top center. The receiver
 * overwrites the static title, line, entity id and color and restarts the clock, so a new notice
 * replaces the current one. Each frame, hud works out opacity and a slide offset from the elapsed
 * time, sizes the panel from the wrapped text, and adds a swaying portrait when the entity id
 * resolves to a living entity.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.client.legacy.GuiGraphics;
import com.brirera.shincolle.client.legacy.LegacyClient;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.story.Notice;
import com.brirera.shincolle.story.StoryHelper;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Renders the pop-up notices: a panel that slides in near the top-center, holds, and fades.
 * Priority is simply last-writer.
 */
@Environment(EnvType.CLIENT)
public final class NoticeClient {

	private static final long SHOW = 6500;
	/**
	 * Fade-in and fade-out spans inside SHOW, so full opacity holds from 300 to 5600 ms.
	 */
	private static final long IN = 300, OUT = 900;

	private static Component title = Component.empty(), line = Component.empty();
	private static int entity, color = 0xFFD24A;
	/**
	 * Starts far in the past so nothing is drawn before the first notice arrives.
	 */
	private static long shownAt = -100000;

	private NoticeClient() {}

	/** Whether a notice is still on screen. */
	public static boolean showing() {
		return System.currentTimeMillis() - shownAt <= SHOW;
	}

	public static void init() {
		ClientPlayNetworking.registerGlobalReceiver(Notice.ID, (mc, handler, buf, sender) -> {
			net.minecraft.nbt.CompoundTag t = buf.readNbt();
			mc.execute(() -> {
				if (t == null) return;
				title = StoryHelper.text(t.getStringOr("Title", ""));
				line = StoryHelper.text(t.getStringOr("Line", ""));
				entity = t.getIntOr("Entity", 0);
				// A missing color reads as 0; only the low 24 bits are used later.
				color = t.getIntOr("Color", 0);
				shownAt = System.currentTimeMillis();
			});
		});

		LegacyClient.hud("notice", NoticeClient::hud);
	}

	private static void hud(GuiGraphics g, float partial) {
		Minecraft mc = Minecraft.getInstance();
		long t = System.currentTimeMillis() - shownAt;
		if (t > SHOW || mc.gui.hud.isHidden() || mc.level == null) return;
		// Example: t=150 gives 0.5 while fading in; t=6000 gives (6500-6000)/900, about 0.56.
		float a = t < IN ? t / (float) IN : t > SHOW - OUT ? (SHOW - t) / (float) OUT : 1f;
		a = Math.max(0, Math.min(1, a));
		// An id of 0 or below, or one not loaded in this level, means no portrait and the narrow
		// margin.
		net.minecraft.world.entity.Entity who = entity > 0 ? mc.level.getEntity(entity) : null;
		// Room for the portrait when the notice names a living entity.
		int side = who instanceof net.minecraft.world.entity.LivingEntity ? 58 : 16;
		// Wrap width is the screen width minus margins, clamped to 80..300 pixels.
		List<FormattedCharSequence> lines = mc.font.split(line, Math.max(80,
				Math.min(300, g.guiWidth() - side - 32)));
		int lw = 0;
		for (FormattedCharSequence l : lines) lw = Math.max(lw, mc.font.width(l));
		int tw = (int) (mc.font.width(title) * 1.5f);
		int pw = side + Math.max(tw, lw) + 16;
		// At least 50 tall; with three lines it is 34+30=64.
		int ph = Math.max(50, 34 + lines.size() * 10);
		int x0 = (g.guiWidth() - pw) / 2, y0 = g.guiHeight() / 5;
		y0 -= (int) ((1 - a) * 8); // slide down into place
		// Panel with a colored top rule.
		g.fill(x0, y0, x0 + pw, y0 + ph, ((int) (a * 240) << 24) | 0x101420);
		g.fill(x0, y0, x0 + pw, y0 + 2, ((int) (a * 255) << 24) | (color & 0xFFFFFF));
		int tx = x0 + 10;
		if (who instanceof net.minecraft.world.entity.LivingEntity le) {
			float turn = (float) Math.sin(t / 700.0) * 40f;
			// Fits the model to about 34 pixels high; heights below 0.6 are treated as 0.6, which
			// caps the scale at 56.
			int scale = (int) (34f / Math.max(0.6f, le.getBbHeight()));
			g.enableScissor(x0 + 2, y0 + 2, x0 + 54, y0 + ph);
			com.brirera.shincolle.client.gui.BondScreen.model(g, x0 + 28, y0 + ph - 6,
					scale, turn, -8, le);
			g.disableScissor();
			tx = x0 + 58;
		}
		// Text alpha never drops below 8, even when a is 0.
		int alpha = Math.max(8, (int) (a * 255)) << 24;
		g.pose().pushPose();
		g.pose().translate(tx, y0 + 10, 0);
		g.pose().scale(1.5f, 1.5f, 1f);
		g.drawString(mc.font, title, 0, 0, alpha | (color & 0xFFFFFF));
		g.pose().popPose();
		for (int i = 0; i < lines.size(); i++)
			g.drawString(mc.font, lines.get(i), tx, y0 + 30 + i * 10, alpha | 0xFFFFFF);
	}
}
