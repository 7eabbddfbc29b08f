package com.brirera.shincolle.client;

import com.brirera.shincolle.client.gui.NpcDialogScreen;
import com.brirera.shincolle.client.render.RenderFactionVillager;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.init.ModNpcs;
import com.brirera.shincolle.npc.NpcDialog;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

/**
 * NPC dialog, client half: installs the villager renderer, opens or updates the dialog screen
 * with the data it receives, and closes it on the server's close flag.
 */
@Environment(EnvType.CLIENT)
public final class NpcDialogClient {

	private NpcDialogClient() {}

	public static void init() {
		EntityRendererRegistry.register(ModNpcs.FACTION_VILLAGER, RenderFactionVillager::new);

		ClientPlayNetworking.registerGlobalReceiver(NpcDialog.DATA, (mc, handler, buf, sender) -> {
			net.minecraft.nbt.CompoundTag tag = buf.readNbt();
			// Screen changes are made on the client thread.
			mc.execute(() -> {
				if (tag == null) return;
				// The close flag only closes a dialog screen. Any other open screen is left alone.
				if (tag.getBooleanOr("Close", false)) {
					if (mc.gui.screen() instanceof NpcDialogScreen) mc.gui.setScreen(null);
					return;
				}
				net.minecraft.client.gui.screens.Screen current = mc.gui.screen();
				if (current instanceof NpcDialogScreen s) s.update(tag);
				else if (mc.gui.screen() == null) mc.gui.setScreen(new NpcDialogScreen(tag));
			});
		});
	}
}
