package com.brirera.shincolle.client;

import com.brirera.shincolle.client.gui.BondScreen;
import com.brirera.shincolle.client.gui.MachineRemoteScreen;
import com.brirera.shincolle.client.legacy.GuiGraphics;
import com.brirera.shincolle.client.legacy.LegacyClient;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.story.Hangar;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Machine commander, client half: receives machine snapshots, opens or updates the command
 * screen, and shows nearby machines as cards on a small HUD.
 */
@Environment(EnvType.CLIENT)
public final class MachineClient {

	/** How many nearby machines the HUD has room for. */
	private static final int MAX = 3;
	private static final int FACE = 34;
	private static final int CARD_W = 118;
	private static final int GAP = 4;

	/** Portrait framing used by event scenes; 0 = use each boss's portrait default. */
	public static float sceneSeen = 0;

	/**
	 * Each entry is {entityId, class number, ship mode}. The array is only ever replaced whole,
	 * never changed in place, so the HUD always reads one complete snapshot.
	 */
	private static int[][] near = new int[0][]; // {entityId, class number, ship mode}
	/**
	 * Starts far in the past so the 3000 ms window in hud() has already run out before the first
	 * update.
	 */
	private static long nearAt = -100000;

	private MachineClient() {}

	public static void init() {
		ClientPlayNetworking.registerGlobalReceiver(Hangar.REMOTE, (mc, handler, buf, sender) -> {
			net.minecraft.nbt.CompoundTag t = buf.readNbt();
			// The tag is read on the network thread. Screen changes are handed to the client
			// thread.
			mc.execute(() -> {
				if (t == null || mc.player == null) return;
				net.minecraft.client.gui.screens.Screen current = mc.gui.screen();
				// A screen that is already open is updated in place instead of being rebuilt, so
				// its state survives repeated snapshots.
				if (current instanceof MachineRemoteScreen s)
					s.update(t);
				else
					mc.gui.setScreen(new MachineRemoteScreen(t));
			});
		});

		ClientPlayNetworking.registerGlobalReceiver(Hangar.HUD, (mc, handler, buf, sender) -> {
			net.minecraft.nbt.CompoundTag t = buf.readNbt();
			mc.execute(() -> {
				// A missing tag gives an empty list, which clears the HUD.
				net.minecraft.nbt.ListTag l = t == null ? new net.minecraft.nbt.ListTag()
						: t.getListOrEmpty("Near");
				int[][] a = new int[l.size()][];
				for (int i = 0; i < l.size(); i++) {
					net.minecraft.nbt.CompoundTag c = l.getCompoundOrEmpty(i);
					// Missing fields read as 0. Mode 0 is drawn as guard.
					a[i] = new int[]{c.getIntOr("Id", 0), c.getIntOr("No", 0), c.getIntOr("Mode", 0)};
				}
				near = a;
				nearAt = System.currentTimeMillis();
			});
		});

		LegacyClient.hud("machines", MachineClient::hud);
	}

	/** Shows the given machines on the HUD, numbered in order, the first one in follow mode. */
	public static void scene(int[] ids) {
		int[][] a = new int[ids.length][];
		// The first machine gets mode 1 (follow) and the rest get mode 0 (guard). Class numbers
		// start at 1.
		for (int i = 0; i < ids.length; i++) a[i] = new int[]{ids[i], i + 1, i == 0 ? 1 : 0};
		near = a;
		nearAt = System.currentTimeMillis();
	}

	/** How many machines the HUD currently holds. */
	public static int shown() {
		// This counts every held entry, including those beyond the MAX cards actually drawn.
		return near.length;
	}

	// ---- HUD: a vertical stack of cards at the left edge ---------------------
	private static void hud(GuiGraphics g, float partial) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null || near.length == 0) return;
		// Cards vanish 3000 ms after the last update, so they stay up only while updates keep
		// arriving.
		if (System.currentTimeMillis() - nearAt > 3000) return;
		int n = Math.min(MAX, near.length);
		int h = FACE + 4;
		// Stack height, centred vertically. For example, n=3 gives 3*38 + 2*4 = 122.
		int total = n * h + (n - 1) * GAP;
		int x = 4;
		int y = mc.getWindow().getGuiScaledHeight() / 2 - total / 2;
		for (int i = 0; i < n; i++, y += h + GAP) {
			net.minecraft.world.entity.Entity e = mc.level.getEntity(near[i][0]);
			// A missing or dead entity leaves an empty slot, because y still advances in the loop
			// header.
			if (!(e instanceof net.minecraft.world.entity.LivingEntity le) || !le.isAlive()) continue;
			card(g, mc, le, near[i][1], near[i][2], x, y);
		}
	}

	private static void card(GuiGraphics g, Minecraft mc, net.minecraft.world.entity.LivingEntity le,
			int no, int mode, int x, int y) {
		int frame = mode == 1 ? 0xFFFFD24A /* follow, gold */
				: 0xFF808898 /* stay or guard, grey */;
		// Card body with a framed portrait box.
		g.fill(x, y, x + CARD_W, y + FACE + 4, 0xA0101420);
		g.fill(x + 2, y + 2, x + 2 + FACE, y + 2 + FACE, 0xFF070910);
		g.renderOutline(x + 1, y + 1, FACE + 2, FACE + 2, frame);
		// Face: the model framed by the boss's portrait values, or a default for other
		// creatures. An active scene overrides both.
		float bh = Math.max(1f, le.getBbHeight());
		float[] fr = le instanceof com.brirera.shincolle.entity.boss.EntityBoss b
				? b.portrait() : new float[]{0.45f, 0.82f};
		float seen = sceneSeen > 0 ? sceneSeen : fr[0];
		float face = sceneSeen > 0 ? 0.5f : fr[1];
		// Scale floors at 2.
		int scale = (int) Math.max(2, FACE / (seen * bh));
		// Moves the feet below the box centre by the fraction `face` of the scaled body height.
		int feet = y + 2 + FACE / 2 + Math.round(bh * scale * face);
		// Clips the model to the portrait box.
		g.enableScissor(x + 2, y + 2, x + 2 + FACE, y + 2 + FACE);
		BondScreen.model(g, x + 2 + FACE / 2, feet, scale, 0, 0, le);
		g.disableScissor();
		// Text column: name / class+mode / health.
		int tx = x + FACE + 7;
		int tw = CARD_W - FACE - 10;
		Component name = Component.literal(mc.font.plainSubstrByWidth(le.getType().getDescription().getString(), tw));
		g.drawString(mc.font, name, tx, y + 4, 0xFFFFFFFF);
		Component what = Component.translatable(
				mode == 1 ? "gui.shincolle:remote.mode.follow"
						: mode == 2 ? "gui.shincolle:remote.mode.stay"
								: "gui.shincolle:remote.mode.guard.short", no);
		// Mode 1 is follow, 2 is stay, and anything else is guard. The class number fills the
		// translation's argument.
		g.drawString(mc.font, what, tx, y + 15, mode == 1 ? 0xFFFFD24A : 0xFFA0A0B0);
		// Health bar, with the boss shield drawn over it.
		float f = Math.max(0, Math.min(1, le.getHealth() / Math.max(1, le.getMaxHealth())));
		int c = f > 0.5f ? 0xFF6CE07C : f > 0.25f ? 0xFFFFD24A : 0xFFFF5050;
		g.fill(tx, y + FACE - 6, tx + tw, y + FACE - 1, 0xFF20242E);
		g.fill(tx, y + FACE - 6, tx + Math.round(tw * f), y + FACE - 1, c);
		// shield() is multiplied by the bar width, so it is read as a fraction. It covers only the
		// top 3 px of the bar.
		if (le instanceof com.brirera.shincolle.entity.boss.EntityBoss bs && bs.shield() > 0)
			g.fill(tx, y + FACE - 6, tx + Math.round(tw * bs.shield()), y + FACE - 3, 0xFFFFE040);
	}

}
