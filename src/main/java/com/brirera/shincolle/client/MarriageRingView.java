/*
 * Keeps the last ring state message on the client and uses it to widen water and lava fog. accept
 * stores the message and copies its marriage count into the local player's admiral data. Logging
 * out, or rendering fog with no player, clears the stored state.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.config.MarriageRingConfig;
import com.brirera.shincolle.network.RingStateMessage;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.RingAbilities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "shincolle", value = Dist.CLIENT)
public final class MarriageRingView {
    private static RingStateMessage state;

    private MarriageRingView() {
    }

    public static void accept(RingStateMessage message) {
        state = message;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) AdmiralCapabilities.get(player)
                .ifPresent(data -> data.syncMarriageCount(message.marriages()));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        state = null;
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.RenderFog event) {
        if (Minecraft.getInstance().player == null) {
            state = null;
            return;
        }
        // && binds tighter than ||, so this returns for missing, absent or inactive ring state, or
        // for any fog type other than water and lava.
        if (state == null || !state.present() || !state.active()
                || event.getType() != FogType.WATER && event.getType() != FogType.LAVA) return;
        // The multiplier comes from the marriage count and the fog config; 1 or less leaves the
        // normal fog untouched.
        float scale = RingAbilities.visibilityMultiplier(state.marriages(), MarriageRingConfig.fog());
        if (scale <= 1) return;
        // Cancelling makes the scaled fog distances take effect.
        event.scaleNearPlaneDistance(scale);
        event.scaleFarPlaneDistance(scale);
        event.setCanceled(true);
    }
}
