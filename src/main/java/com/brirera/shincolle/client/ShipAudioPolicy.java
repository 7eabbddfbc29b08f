/*
 * Mutes client sounds that ShipVoicePolicy rejects by their location id. It does this by replacing
 * the event's sound with null.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.sound.ShipVoicePolicy;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

@EventBusSubscriber(modid = "shincolle", value = Dist.CLIENT)
public final class ShipAudioPolicy {
   private ShipAudioPolicy() {
   }

   @SubscribeEvent
   public static void play(PlaySoundEvent event) {
      SoundInstance sound = event.getSound();
      // Sounds already null are skipped; the check uses the full namespaced location string.
      if (sound != null && !ShipVoicePolicy.permitted(sound.getLocation().toString())) {
         event.setSound(null);
      }
   }
}
