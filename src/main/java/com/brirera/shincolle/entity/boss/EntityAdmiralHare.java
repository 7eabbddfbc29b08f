/*
 * Runs the rabbit boss's fight, one move per combat call. tickTimers lowers four cooldowns and
 * combat starts the first ready move in a fixed priority: rally, then slam, then barrage, then
 * salvo. Each move then sets its own cooldown, shorter when enraged(). The salvo and the slam run
 * their damaging steps later through schedule, so those steps look up the target again when they
 * fire.
 */
package com.brirera.shincolle.entity.boss;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The rabbit admiral: fires alternating salvos, slams up close, barrages from range, and
 * periodically rallies, healing itself and strengthening nearby allies. */
public class EntityAdmiralHare extends EntityBoss {

    /**
     * Cooldowns drop by one per tickTimers call and a move is ready at 0. The starting values hold
     * back the first salvo, rally and barrage; for example, the first rally waits 200 calls.
     * slamCd starts at 0, so a slam is ready at once.
     */
    private int salvoCd = 60;
    private int slamCd;
    private int rallyCd = 200;
    private int barrageCd = 140;

    public EntityAdmiralHare(EntityType<? extends EntityAdmiralHare> type, Level level) {
        super(type, level, 1, 950f, 18, 0.2, 16, BossEvent.BossBarColor.BLUE);
    }

    @Override public float modelScale() { return 0.09375f; }
    @Override public int front() { return 1; }
    @Override protected float[] modelBox() { return new float[] {37, 100, 20}; }

    @Override protected void tickTimers() {
        if (salvoCd > 0) salvoCd--;
        if (slamCd > 0) slamCd--;
        if (rallyCd > 0) rallyCd--;
        if (barrageCd > 0) barrageCd--;
    }

    @Override protected void combat(LivingEntity target, double dist, boolean sees) {
        // Movement runs before the busy check, so the boss keeps closing in even while a move is
        // still playing out.
        approach(target, dist, sees, 18, 1.0);
        if (busy()) return;

        // Only one move starts per call, and the first ready branch wins. With a target between 6
        // and 9 away and both moves ready, the slam is chosen over the barrage.
        if (rallyCd <= 0) {
            rally();
            rallyCd = enraged() ? 240 : 400;
        } else if (slamCd <= 0 && dist < 9) {
            power(1, target);
            slamCd = enraged() ? 35 : 50;
        } else if (barrageCd <= 0 && dist > 6) {
            power(0, target);
            barrageCd = enraged() ? 180 : 260;
        } else if (salvoCd <= 0 && sees && dist < 56) {
            event(0);
            playSound(SoundEvents.BEACON_POWER_SELECT, 2.5f, 1.2f);
            // Four shells alternate left, right, left, right at schedule delays 6, 8, 11 and 13,
            // and each one aims at whatever target is current when it fires.
            schedule(6, () -> salvo(-1));
            schedule(8, () -> salvo(1));
            schedule(11, () -> salvo(-1));
            schedule(13, () -> salvo(1));
            salvoCd = enraged() ? 65 : 100;
        }
    }

    @Override protected void power(int kind, LivingEntity t) {
        if (kind == 0) { // barrage
            event(1);
            playSound(SoundEvents.BELL_BLOCK, 3f, 0.5f);
            barrage(t, enraged() ? 8 : 6, 14f);
        } else { // slam shockwave
            event(0);
            // The shockwave is deferred 14 schedule steps after the windup event.
            schedule(14, () -> shockwave(7.5, 17f, 1.8f));
        }
    }

    /** One shell from the right or left launcher. */
    private void salvo(int side) {
        // The target is read again because salvo runs later through schedule; if there is none by
        // then, this shell is skipped.
        LivingEntity t = getTarget();
        if (t == null) return;
        shell(t, side * 26.5, 73, 20.5, 1.7f, enraged() ? 15f : 12f, 2.6f, 1.5f,
                Items.FIRE_CHARGE, true);
        if (level() instanceof ServerLevel sl) {
            // This is the same model point as the shell's origin, so the flash appears at the
            // launcher that fired.
            Vec3 muzzle = modelPoint(side * 26.5, 73, 20.5);
            sl.sendParticles(ParticleTypes.EXPLOSION, muzzle.x, muzzle.y, muzzle.z, 1, 0, 0, 0, 0);
        }
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 2f, 0.7f);
    }

    /** Heal a little and strengthen nearby allies. */
    private void rally() {
        event(1);
        playSound(SoundEvents.BELL_BLOCK, 3f, 0.7f);
        playSound(SoundEvents.PLAYER_LEVELUP, 2f, 0.6f);
        // Heals 4% of max health, e.g. 40 for a max of 1000. This runs on both sides, before the
        // server-only check below.
        heal(getMaxHealth() * 0.04f);
        if (!(level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, getX(), getY() + 7.5, getZ(),
                80, 2.0, 1.2, 2.0, 0.3);
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(24))) {
            if (e == this || isFoe(e) || !isAlliedTo(e)) continue;
            e.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 200, 1));
            e.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 200, 0));
        }
    }
}
