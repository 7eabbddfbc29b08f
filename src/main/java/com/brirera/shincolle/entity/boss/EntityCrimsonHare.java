/*
 * Defines a ranged boss. Each combat call starts at most one attack, in priority order: a close
 * stomp, then twin beams at mid range, then a delayed volley of shoulder shells and side salvos.
 * combat sets three cooldowns after an attack, and tickTimers counts them down to zero. Volley
 * shots run later from scheduled tasks, so each one looks up the current target again and skips
 * firing if there is none.
 */
package com.brirera.shincolle.entity.boss;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Crimson Hare.
 * <p>
 * Attacks:
 *  - shoulder volley: paired heavy shells, then a 4-round salvo from each side
 *  - twin beams:      beam from two emitters
 *  - ground stomp:    shockwave burst at close range
 */
public class EntityCrimsonHare extends EntityBoss
{
    public static final float SCALE = 0.0625f;

    public static final float MAX_HEALTH = 700f;

    /**
     * These are cooldowns counted in tickTimers calls, and an attack is allowed once its counter
     * reaches zero; the non-zero starting values hold back the volley and beam after spawning,
     * while the stomp starts ready.
     */
    private int volleyCd = 60;
    private int stompCd;
    private int beamCd = 120;

    public EntityCrimsonHare(EntityType<? extends EntityCrimsonHare> type, Level level)
    {
        super(type, level, 1, MAX_HEALTH, 16d, 0.22d, 14d, BossEvent.BossBarColor.RED);
    }

    @Override public float modelScale() { return SCALE; }

    @Override public float[] portrait() { return new float[] {0.45f, 0.76f}; }

    @Override
    public int front() { return 1; }

    @Override
    protected float[] modelBox()
    {
        return new float[] {36f, 110f, 18f};
    }

    /** Twin beam emitters. */
    @Override
    public double[][] beamSources()
    {
        return new double[][] {{-10.5, 134.0, 6.0}, {10.5, 134.0, 6.0}};
    }

    @Override
    protected void onWake()
    {
        super.onWake();
        // This runs after the base wake logic and replaces the spawn value of 60 with 40, so the
        // first volley comes sooner after waking.
        volleyCd = 40;
    }

    @Override
    protected void tickTimers()
    {
        if (stompCd > 0) stompCd--;
        if (volleyCd > 0) volleyCd--;
        if (beamCd > 0) beamCd--;
    }

    @Override
    protected void combat(LivingEntity t, double d, boolean sees)
    {
        approach(t, d, sees, 20d, 1.0);
        if (beaming() || busy()) return;

        // Branch order is the priority: with d = 6 and both stomp and volley ready, only the stomp
        // fires and resets stompCd to 45 (30 when enraged). The stomp needs no line of sight.
        if (stompCd <= 0 && d < 8d)
        {
            power(1, t);
            stompCd = enraged() ? 30 : 45;
        }
        else if (beamCd <= 0 && sees && d > 8d && d < 44d)
        {
            // The beam range starts above 8, where the stomp range ends, so at exactly d = 8
            // neither runs and the call falls through to the volley check.
            power(0, t);
            beamCd = enraged() ? 200 : 280;
        }
        else if (volleyCd <= 0 && sees && d < 52d)
        {
            event(0);
            playSound(SoundEvents.BEACON_POWER_SELECT, 2.5f, 1.4f);
            // heavy paired shells on tick 11, then a 4-round salvo from each side
            schedule(11, this::fireHeavy);
            // The left salvo follows the heavy pair by 2 and the right by 5. The cooldown is set
            // at wind-up, not after the last shot.
            schedule(13, () -> fireBattery(-1));
            schedule(16, () -> fireBattery( 1));
            volleyCd = enraged() ? 60 : 95;
        }
    }

    @Override
    protected void power(int k, LivingEntity t)
    {
        if (k == 0)
        {
            // twin beams
            event(0);
            beam(0, 24, 44, enraged() ? 8f : 6f, 1.1f);
        }
        else
        {
            // ground stomp
            shockwave(6.5, 14f, 1.6f);
        }
    }

    /** Twin heavy guns at the shoulders. */
    private void fireHeavy()
    {
        LivingEntity t = getTarget();
        if (t == null) return;
        for (int s : new int[]{-1, 1})   // left shoulder, right shoulder
        {
            shell(t, s * 10.5, 126, 18, 1.6f, enraged() ? 18f : 15f, 3f, 1.2f,
                Items.FIRE_CHARGE, true);
            Vec3 m = modelPoint(s * 10.5, 126, 18);
            if (level() instanceof ServerLevel sl)
                sl.sendParticles(ParticleTypes.EXPLOSION, m.x, m.y, m.z, 1, 0, 0, 0, 0);
        }
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 2.5f, 0.6f);
    }

    /** 4-round salvo of iron shells from one side. */
    private void fireBattery(int side)
    {
        LivingEntity t = getTarget();
        if (t == null) return;
        // Each side gets a 2 by 2 grid: i % 2 picks x = 37.5 or 43.5 and i / 2 picks y = 52 or 58,
        // so i = 0..3 give (37.5, 52), (43.5, 52), (37.5, 58), (43.5, 58), mirrored by side.
        for (int i = 0; i < 4; i++)
            shell(t, side * (37.5 + (i % 2) * 6.0), 52 + (i / 2) * 6.0, 24, 2.2f, 5f, 0f, 4.5f,
                Items.IRON_NUGGET, false);
        playSound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 2f, 0.6f);
    }
}
