/*
 * Defines a heavy ranged boss whose combat step has two stages. First comes a stomp or flak shot,
 * checked before the busy gate. Then at most one of beam, rocket wave or turret broadside starts.
 * combat sets five cooldowns and tickTimers counts them down to zero. Broadside barrels and
 * rockets fire from scheduled tasks that read the target again, so a lost target skips those
 * shots.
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
 * Naval Dreadnought.
 * <p>
 * Attacks:
 *  - broadside:    turret barrels fire heavy shells in sequence
 *  - point flak:   light shells, more when the target is airborne
 *  - funnel beam:  beam from a single emitter
 *  - rockets:      staggered waves of homing rockets
 *  - stomp:        ground shockwave at close range
 */
public class EntityNavalDreadnought extends EntityBoss
{
    private int salvoCd = 60;
    private int flakCd = 30;
    private int stompCd;
    private int beamCd = 160;
    private int missileCd = 100;

    public EntityNavalDreadnought(EntityType<? extends EntityNavalDreadnought> type, Level level)
    {
        super(type, level, 1, 1100f, 20d, 0.16d, 18d, BossEvent.BossBarColor.BLUE);
    }

    @Override public float modelScale() { return 0.09375f; }

    @Override public float[] portrait() { return new float[] {0.50f, 0.70f}; }

    @Override
    public int front() { return -1; }

    @Override
    protected float[] modelBox()
    {
        return new float[] {37f, 95f, 40f};
    }

    /** Single beam emitter. */
    @Override
    public double[][] beamSources()
    {
        return new double[][] {{0, 64, -27}};
    }

    @Override
    protected void tickTimers()
    {
        if (salvoCd > 0) salvoCd--;
        if (flakCd > 0) flakCd--;
        if (stompCd > 0) stompCd--;
        if (beamCd > 0) beamCd--;
        if (missileCd > 0) missileCd--;
    }

    @Override
    protected void combat(LivingEntity t, double d, boolean sees)
    {
        approach(t, d, sees, 22d, 1.0);

        // stomp and flak are checked before the busy gate
        if (stompCd <= 0 && d < 9d)
        {
            shockwave(7.5, 15f, 1.6f);
            stompCd = enraged() ? 35 : 50;
            // The stomp returns here, so it starts nothing else that call. Flak does not return,
            // so a flak shot and one ranged attack can begin in the same call.
            return;
        }
        else if (flakCd <= 0 && sees && d < 32d && !beaming())
        {
            // Flak is held back only while beaming, not while busy, so it can fire while a
            // broadside or rocket wave is still running.
            flak(t);
            flakCd = enraged() ? 20 : 32;
        }

        if (beaming() || busy()) return;

        if (beamCd <= 0 && sees && d > 8d && d < 44d)
        {
            power(0, t);
            beamCd = enraged() ? 200 : 280;
        }
        else if (missileCd <= 0 && d > 8d)
        {
            // Unlike the beam and broadside, rockets need no line of sight.
            power(1, t);
            missileCd = enraged() ? 140 : 200;
        }
        else if (salvoCd <= 0 && sees && d > 6d && d < 60d)
        {
            event(0);
            playSound(SoundEvents.BEACON_POWER_SELECT, 2.5f, 0.8f);
            // turrets fire as a train, one barrel at a time
            schedule(10, () -> barrel(0));
            // Barrels 0, 1 and 2 fire at delays 10, 13 and 15, one barrel call each.
            schedule(13, () -> barrel(1));
            schedule(15, () -> barrel(2));
            salvoCd = enraged() ? 75 : 110;
        }
    }

    @Override
    protected void power(int k, LivingEntity t)
    {
        if (k == 0)
        {
            // funnel beam
            beam(1, 26, 48, enraged() ? 7f : 5f, 0.9f);
        }
        else
        {
            // homing rockets, alternating sides, 4 ticks apart
            for (int i = 0; i < (enraged() ? 6 : 4); i++)
            {
                // The loop index is copied for the lambda, which may capture only effectively
                // final locals.
                final int ii = i;
                // The delays are 0, 4, 8, 12, plus 16 and 20 when enraged.
                schedule(i * 4, () ->
                {
                    LivingEntity tt = getTarget();
                    if (tt == null) return;
                    // Even indices launch from the left and odd ones from the right, so a wave of
                    // 4 sends two from each side.
                    final int side = ii % 2 == 0 ? -1 : 1;
                    Vec3 m = modelPoint(side * 14, 92, 6);
                    // The first aim point is 2 outward and 6 above the launch point; home then
                    // gets the target read at launch time.
                    EntityBossShell.fire(this, m.x, m.y, m.z,
                        m.x + side * 2.0, m.y + 6, m.z, 0.8f, 9f, 2.4f, 6f,
                        Items.FIREWORK_ROCKET).home(tt, 0.09f);
                    playSound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 2f, 0.5f);
                });
            }
        }
    }

    /** One mirrored pair of barrels; k selects the barrel (0..2). */
    private void barrel(int k)
    {
        LivingEntity t = getTarget();
        if (t == null) return;
        final double[] xs = {-30.4, -24.0, -17.6};
        for (int s : new int[]{-1, 1})
        {
            // Left barrels take xs[k] and right ones the negated entry from the other end. k = 0
            // gives -30.4 and 17.6, k = 1 gives -24.0 and 24.0, and k = 2 gives -17.6 and 30.4, so
            // the three calls use all six positions once.
            final double x = s < 0 ? xs[k] : -xs[2 - k];
            shell(t, x, 58, -44.7, 1.8f, enraged() ? 17f : 14f, 3.2f, 1.4f,
                Items.FIRE_CHARGE, true);
            if (level() instanceof ServerLevel sl)
            {
                Vec3 m = modelPoint(x, 58, -44.7);
                sl.sendParticles(ParticleTypes.EXPLOSION, m.x, m.y, m.z, 1, 0, 0, 0, 0);
            }
        }
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 2.8f, 0.5f);
    }

    /** Light flak shells, more of them when the target is airborne. */
    private void flak(LivingEntity t)
    {
        // The target counts as airborne only when off the ground and more than 3 above the boss;
        // standing on a high ledge counts as grounded.
        boolean air = !t.onGround() && t.getY() > getY() + 3;
        int n = air ? 6 : 3;
        for (int k = 0; k < n; k++)
        {
            // Sides alternate starting from the left, so 3 shells split two left and one right,
            // and 6 split three and three.
            int side = k % 2 == 0 ? -1 : 1;
            shell(t, side * 30, 48, -5.5, 2.4f, 4f, 0f, 5f, Items.IRON_NUGGET, false);
        }
        playSound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.8f, 0.9f);
    }
}
