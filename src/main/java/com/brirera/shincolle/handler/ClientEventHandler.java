package com.brirera.shincolle.handler;

import com.brirera.shincolle.client.legacy.Keyboard;
import com.brirera.shincolle.entity.LegacyHimeMountEntity;
import com.brirera.shincolle.proxy.ClientProxy;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side per-tick handling: key input polling, mount camera and HUD registration.
 */
@Environment(EnvType.CLIENT)
public class ClientEventHandler {

	public static void init() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Both handlers below use the client player without null checks, so the tick is
			// skipped until a player and a level exist.
			if (client.player == null || client.level == null) return;
			onKeyInput();
			updateMountCamera(client);
		});
		// The ship skill icons are drawn by client/RidingSkillHud.
	}

	/**
    	 * key input process
    	 */
	private static void onKeyInput() {
		Player player = ClientProxy.getClientPlayer();
		// The pointer and OP tool keys are read by client/PointerInput and item/OpToolItem, the
		// ship skill keys by client/RidingSkillInput.

		//debug key
		if(ClientProxy.debugCooldown <= 0 && com.brirera.shincolle.config.ShipRuntimeConfig.debugMode()) {
			// Holding left ctrl adds 0.09 to the 0.01 step, so one press moves a field by 0.10
			// instead of 0.01.
			float extraStep = Keyboard.isKeyDown(29) ? 0.09F : 0F;	//left ctrl: bigger step
			boolean altHeld = Keyboard.isKeyDown(56);	//left alt: edit field4/field5
			float d = 0F;
			int f = 0;

			//arrow keys: up/down edit field1/field4, right/left edit field2/field5
			if(Keyboard.isKeyDown(200)) {
				d = 0.01F + extraStep;
				f = 1;
			}
			else if(Keyboard.isKeyDown(208)) {
				d = -0.01F - extraStep;
				f = 1;
			}
			else if(Keyboard.isKeyDown(205)) {
				d = 0.01F + extraStep;
				f = 2;
			}
			else if(Keyboard.isKeyDown(203)) {
				d = -0.01F - extraStep;
				f = 2;
			}

			if(f == 1) {
				if(altHeld) ClientProxy.field4 += d;
				else ClientProxy.field1 += d;
				// The check above skips further edits while the cooldown stays above zero, so a
				// held key does not change the field every tick.
				ClientProxy.debugCooldown = 2;
				player.sendSystemMessage(Component.literal(altHeld ? "f4 "+String.format("%.2f", ClientProxy.field4) : "f1 "+String.format("%.2f", ClientProxy.field1)));
			}
			else if(f == 2) {
				if(altHeld) ClientProxy.field5 += d;
				else ClientProxy.field2 += d;
				ClientProxy.debugCooldown = 2;
				player.sendSystemMessage(Component.literal(altHeld ? "f5 "+String.format("%.2f", ClientProxy.field5) : "f2 "+String.format("%.2f", ClientProxy.field2)));
			}
		}
	}

	/**
	 * client ticking: mount camera / player view
	 */
	private static void updateMountCamera(Minecraft mc) {
		Player player = mc.player;

		//riding a mount with a host and not in player view: view from the host
		if(player.getVehicle() instanceof LegacyHimeMountEntity mount && mount.host != null && !ClientProxy.isViewPlayer) {
			// The flag makes setCameraEntity run once, on switching to the host view, not on every
			// tick.
			if(!ClientProxy.isViewChanged) {
				mc.setCameraEntity(mount.host);
				ClientProxy.isViewChanged = true;
			}

			//sync the camera entity's rotation with the player
			Entity camera = mc.getCameraEntity();

			// Current and previous rotations are both copied so the host's view follows where the
			// player looks and interpolates between frames. Nothing is copied when the camera is
			// still the player.
			if(camera instanceof LivingEntity living && camera != player) {
				living.yBodyRot  = player.yBodyRot;
				living.yHeadRot  = player.yHeadRot;
				living.yBodyRotO = player.yBodyRotO;
				living.yHeadRotO = player.yHeadRotO;
				camera.setXRot(player.getXRot());
				camera.setYRot(player.getYRot());
				camera.xRotO = player.xRotO;
				camera.yRotO = player.yRotO;
			}
		}
		//otherwise return the view to the player
		else {
			// Dismounting, a missing host or player view all land here. The camera is reset only
			// once, on the tick the view was changed.
			if(ClientProxy.isViewChanged) {
				mc.setCameraEntity(player);
				ClientProxy.isViewChanged = false;
			}
		}
	}
}
