/*
 * Turns combat results into floating text particles sent from the server. Normal hits show
 * nothing, while critical and multi-hit results show over the attacker. A DODGE failure shows over
 * the defender, and any other failure shows over the attacker.
 */
package com.brirera.shincolle.entity.combat;

import com.brirera.shincolle.particle.CombatText;
import com.brirera.shincolle.particle.CombatTextParticleOptions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** 於伺服器端生成戰鬥結果文字粒子。 */
public final class CombatFeedback {
    private CombatFeedback() {}

    public static void outcome(Entity attacker, CombatOutcome outcome) {
        CombatText text = switch (outcome) {
            case NORMAL -> null;
            case CRITICAL -> CombatText.CRITICAL;
            case DOUBLE_HIT -> CombatText.DOUBLE_HIT;
            case TRIPLE_HIT -> CombatText.TRIPLE_HIT;
        };
        if (text != null) spawn(attacker, text);
    }

    public static void failedHit(Entity attacker, Entity defender, CombatText failure) {
        spawn(failure == CombatText.DODGE ? defender : attacker, failure);
    }

    public static void spawn(Entity host, CombatText text) {
        // Does nothing on the client or with a null host, since only a server level can send
        // particles.
        if (!(host != null && host.level() instanceof ServerLevel server)) return;
        // One particle with no spread or speed, placed at three quarters of the host's hitbox
        // height.
        server.sendParticles(new CombatTextParticleOptions(text),
                host.getX(),
                host.getY() + host.getBbHeight() * 0.75D,
                host.getZ(),
                1, 0, 0, 0, 0);
    }
}
