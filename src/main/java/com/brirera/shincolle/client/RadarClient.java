package com.brirera.shincolle.client;

import com.brirera.shincolle.client.legacy.GuiGraphics;
import com.brirera.shincolle.client.legacy.LegacyClient;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.story.Radar;
import com.mojang.math.Axis;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Radar HUD: the contacts the server sends are plotted around the player with the player's
 * facing up, within a 64-block range (farther ones are held at the rim). The sweep spins once a
 * second, and the whole display fades out four seconds after the last update.
 */
@Environment(EnvType.CLIENT)
public final class RadarClient {

	private static final Identifier TEX = Identifier.fromNamespaceAndPath("shincolle", "textures/gui/radar.png");
	private static final long SHOW = 4000, FADE = 600;
	private static final int R = 38, RANGE = 64;

	/**
	 * at holds two entries per contact. target and notable are indexed by contact, i / 2.
	 */
	private static double[] at = new double[0]; // x,z pairs
	private static boolean[] target = new boolean[0]; // marked target: drawn as a gold cross
	private static boolean[] notable = new boolean[0]; // notable contact: pulsing pink pip
	private static long shownAt = -100000;

	private RadarClient() {}

	public static void init() {
		ClientPlayNetworking.registerGlobalReceiver(Radar.ID, (mc, handler, buf, sender) -> {
			// The packet is read fully on the network thread into fresh arrays. All three are
			// swapped in together on the client thread.
			int n = buf.readVarInt();
			double[] a = new double[n * 2];
			boolean[] it = new boolean[n];
			boolean[] pink = new boolean[n];
			for (int i = 0; i < n; i++) {
				a[i * 2] = buf.readDouble();
				a[i * 2 + 1] = buf.readDouble();
				byte kind = buf.readByte();
				// Kind 1 is the marked target, kind 2 is notable, and any other value is a plain
				// contact.
				it[i] = kind == 1;
				pink[i] = kind == 2;
			}
			mc.execute(() -> {
				at = a;
				target = it;
				notable = pink;
				shownAt = System.currentTimeMillis();
			});
		});

		LegacyClient.hud("radar", RadarClient::hud);
	}

	private static void hud(GuiGraphics g, float partial) {
		long age = System.currentTimeMillis() - shownAt;
		// age < 0 covers the clock moving backwards.
		if (age < 0 || age > SHOW) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return;
		// Fades over the final 600 ms. For example, age 3700 gives 0.5.
		float alpha = age > SHOW - FADE ? (SHOW - age) / (float) FADE : 1f;
		int cx = 46, cy = 46;
		// The plaque: a static half of the texture plus a spinning sweep from the other half.
		// The rotation is cosmetic (pure clock).
		g.setColor(1, 1, 1, alpha);
		// The left 128x128 half of the 256x128 texture, drawn at 76x76.
		g.blit(TEX, cx - R, cy - R, R * 2, R * 2, 0, 0, 128, 128, 256, 128);
		GuiGraphics.Pose ps = g.pose();
		ps.pushPose();
		ps.translate(cx, cy, 0);
		// One full turn every 1000 ms.
		ps.rotate(Axis.ZP.rotation(age % 1000 / 1000f * (float) Math.PI * 2f));
		g.blit(TEX, -R, -R, R * 2, R * 2, 128, 0, 128, 128, 256, 128);
		ps.popPose();
		g.setColor(1, 1, 1, 1);
		// Forward/right axes from the player's yaw, so contacts are plotted relative to facing.
		float yaw = mc.player.getYRot() * ((float) Math.PI / 180f);
		// Minecraft's facing at yaw 0 is +z. Right is the forward vector turned 90 degrees, so yaw
		// 0 gives forward (0,1) and right (-1,0).
		double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
		double rx = -Mth.cos(yaw), rz = -Mth.sin(yaw);
		int a = ((int) (alpha * 255)) << 24;
		// Position and distance of the marked target; td stays -1 when there is none.
		int tx = Integer.MIN_VALUE, ty = 0, td = -1;
		// i + 1 < length ignores a trailing unpaired value.
		for (int i = 0; i + 1 < at.length; i += 2) {
			double dx = at[i] - mc.player.getX(), dz = at[i + 1] - mc.player.getZ();
			double fwd = dx * fx + dz * fz, right = dx * rx + dz * rz;
			double d = Math.sqrt(fwd * fwd + right * right);
			// 34/64 ≈ 0.53 px per block. A contact at 64 blocks lands 34 px out, 4 px inside the
			// rim.
			double k = (R - 4.0) / RANGE;
			boolean beyond = d > RANGE; // held at the rim: the readout still reports its true range
			if (beyond) {
				// Only the plotted position is clamped. d keeps the true distance for the caption.
				fwd = fwd / d * RANGE;
				right = right / d * RANGE;
			}
			// Screen y grows downward, so forward is subtracted.
			int x = cx + (int) Math.round(right * k), y = cy - (int) Math.round(fwd * k);
			boolean it = i / 2 < target.length && target[i / 2];
			if (it) {
				// If several contacts are marked, the last one wins.
				tx = x;
				ty = y;
				// Truncated to whole blocks.
				td = (int) d;
			} else if (i / 2 < notable.length && notable[i / 2]) {
				// Notable contact: a pink pip pulsing between two sizes.
				int s = 2 + (int) ((age / 300) % 2);
				g.fill(x - s - 1, y - s - 1, x + s + 1, y + s + 1, a | 0x6a1050);
				g.fill(x - s, y - s, x + s, y + s, a | 0xff60d0);
				g.fill(x - 1, y - 1, x + 1, y + 1, a | 0xffd0f4);
			} else {
				// Plain contacts: small when held at the rim or when a target is marked,
				// otherwise a larger pip with a dark rim.
				boolean small = beyond || target.length > 0 && hasTarget();
				if (small)
					g.fill(x - 1, y - 1, x + 1, y + 1, a | 0xff6060);
				else {
					g.fill(x - 2, y - 2, x + 2, y + 2, a | 0x801010);
					g.fill(x - 1, y - 1, x + 1, y + 1, a | 0xff4040);
				}
			}
		}
		// The marked target: a pulsing gold cross with a dark outline.
		if (tx != Integer.MIN_VALUE) {
			int s = 3 + (int) ((age / 250) % 2);
			int gold = a | 0xffd040, dark = a | 0x604000;
			g.fill(tx - s - 1, ty - 1, tx + s + 2, ty + 2, dark);
			g.fill(tx - 1, ty - s - 1, tx + 2, ty + s + 2, dark);
			g.fill(tx - s, ty, tx + s + 1, ty + 1, gold);
			g.fill(tx, ty - s, tx + 1, ty + s + 1, gold);
			g.fill(tx - 1, ty - 1, tx + 2, ty + 2, gold);
		}
		// The player at the center, always white.
		g.fill(cx - 1, cy - 2, cx + 1, cy + 2, a | 0xffffff);
		g.fill(cx - 2, cy, cx + 2, cy + 2, a | 0xffffff);
		// Caption: distance to the marked target, otherwise the contact count.
		net.minecraft.network.chat.Component n = td >= 0
				? net.minecraft.network.chat.Component.translatable("gui.shincolle:radar.target", td)
				: net.minecraft.network.chat.Component.translatable("gui.shincolle:radar.count", at.length / 2);
		g.drawString(mc.font, n, cx - mc.font.width(n) / 2, cy + R + 3,
				a | (td >= 0 ? 0xffd040 : 0x80ffa0), true);
	}

	private static boolean hasTarget() {
		for (boolean b : target)
			if (b) return true;
		return false;
	}
}
