/*
 * Test-only client probe that runs when the system property shincolle.clientProbe is "particles".
 * On each client tick it counts ticks played in a world with no screen open, then runs a fixed
 * script keyed to that count. It sets up the camera, spawns every combat-text particle and a heart
 * emotion particle in front of the player, takes three screenshots, and shuts the client down.
 */
package com.brirera.shincolle.testsupport;

import com.brirera.shincolle.particle.CombatText;
import com.brirera.shincolle.particle.CombatTextParticleOptions;
import com.brirera.shincolle.particle.EmotionParticleOptions;
import com.brirera.shincolle.particle.ShipEmotion;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "shincolle", value = Dist.CLIENT)
public final class ClientParticleProbe {

    /**
     * Read once when the class loads, so setting the property later in the session has no effect.
     */
    private static final boolean ENABLED = "particles".equals(
            System.getProperty("shincolle.clientProbe"));

    /**
     * Counts only ticks that pass the world, player and screen checks, so time spent in menus or
     * loading does not move the script forward.
     */
    private static int ticks;

    private ClientParticleProbe() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!ENABLED) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // A missing level or player would make the player calls below fail, and an open screen
        // would cover the screenshots.
        if (mc.level == null || mc.player == null || mc.screen != null) {
            return;
        }

        ticks++;

        // The GUI is hidden and the player turned 180 degrees and tilted slightly, so the
        // particles are framed without the HUD. The spawn step waits 20 ticks after this.
        if (ticks == 80) {
            mc.options.hideGui = true;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.player.setXRot(-5.0F);
            mc.player.setYRot(mc.player.getYRot() + 180.0F);
        }

        if (ticks == 100) {
            Vec3 eye = mc.player.getEyePosition();
            Vec3 look = mc.player.getLookAngle();
            // (-z, 0, x) turns the look vector 90 degrees in the horizontal plane, giving a
            // sideways axis. The text column goes 0.6 one way and the heart 1.2 the other, both 3
            // blocks ahead.
            Vec3 side = new Vec3(-look.z, 0.0D, look.x).normalize();
            Vec3 textCenter = eye.add(look.scale(3.0D)).add(side.scale(-0.6D));
            Vec3 emotionCenter = eye.add(look.scale(3.0D)).add(side.scale(1.2D));

            for (CombatText kind : CombatText.values()) {
                // The kinds stack downward 0.45 apart, starting 0.5 above the centre: ordinal 0
                // sits at +0.5, ordinal 1 at +0.05, ordinal 2 at -0.4.
                Vec3 pos = textCenter.add(0.0D, 0.5D - 0.45D * kind.ordinal(), 0.0D);
                // The true flag forces the particle to be added whatever the client's particle
                // settings or distance.
                mc.level.addParticle(new CombatTextParticleOptions(kind), true,
                        pos.x, pos.y, pos.z, 0.0D, 0.0D, 0.0D);
            }

            mc.level.addParticle(new EmotionParticleOptions(ShipEmotion.HEART), true,
                    emotionCenter.x, emotionCenter.y, emotionCenter.z, 0.0D, 0.0D, 0.0D);
            LogUtils.getLogger().info("PROBE spawned combat text and heart around {}", textCenter);
        }

        // Three captures 4, 10 and 16 ticks after spawning show the particles at different ages.
        // Each file is named with its tick, for example probe-particles-104.png.
        if (ticks == 104 || ticks == 110 || ticks == 116) {
            Window window = mc.getWindow();
            Screenshot.grab(mc.gameDirectory, "probe-particles-" + ticks + ".png",
                    mc.getMainRenderTarget(),
                    message -> LogUtils.getLogger().info("PROBE screenshot {}", message.getString()));
            LogUtils.getLogger().info("PROBE window {}x{} yaw {} pitch {}",
                    window.getWidth(), window.getHeight(), mc.player.getYRot(), mc.player.getXRot());
        }

        // Stops the client 24 ticks after the last screenshot.
        if (ticks == 140) {
            mc.stop();
        }
    }
}
