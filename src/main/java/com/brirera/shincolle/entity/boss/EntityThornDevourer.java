/*
 * Defines a melee boss that closes to within 4 and starts at most one attack per combat call. The
 * roar goes first whenever it is ready, then bite, ground slam, leap and spine fan, chosen by
 * range. combat sets five cooldowns and tickTimers counts them down to zero. Bites run from
 * scheduled tasks and check target, distance and foe status again when they land, so a target that
 * has moved out of reach takes no damage.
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Thorn Devourer.
 * <p>
 * Attacks:
 *  - bite:         close-range hit
 *  - slam:         three ground lanes toward the target
 *  - leap:         jumps at the target and bites on landing
 *  - roar:         slowness + weakness around it, plus a ring of spikes
 *  - spine volley: fan of dripstone darts
 */
public class EntityThornDevourer extends EntityBoss
{
    private int biteCd;
    private int leapCd = 60;
    private int roarCd = 160;
    private int spineCd = 70;
    private int slamCd = 80;

    public EntityThornDevourer(EntityType<? extends EntityThornDevourer> type, Level level)
    {
        super(type, level, 0, 750f, 12d, 0.28d, 18d, BossEvent.BossBarColor.RED);
    }

    @Override public float modelScale() { return 0.09375f; }

    @Override
    public int front() { return -1; }

    @Override
    protected float[] modelBox()
    {
        return new float[] {28f, 62f, 24f};
    }

    @Override
    protected void tickTimers()
    {
        if (biteCd > 0) biteCd--;
        if (leapCd > 0) leapCd--;
        if (roarCd > 0) roarCd--;
        if (spineCd > 0) spineCd--;
        if (slamCd > 0) slamCd--;
    }

    @Override
    protected void combat(LivingEntity t, double d, boolean sees)
    {
        approach(t, d, sees, 4d, 1.25);
        if (busy()) return;

        // The roar has no range or sight condition, so it fires as soon as roarCd reaches zero and
        // blocks every other attack that call.
        if (roarCd <= 0)
        {
            power(1, t);
            roarCd = enraged() ? 180 : 280;
        }
        else if (biteCd <= 0 && d < 6.5)
        {
            // The bite lands 7 later and accepts distances up to 7.5, one more than the 6.5 needed
            // to start it, which leaves room for movement during the wind-up.
            event(0);
            schedule(7, this::bite);
            biteCd = enraged() ? 18 : 26;
        }
        else if (slamCd <= 0 && d > 6d && d < 22d)
        {
            power(0, t);
            slamCd = enraged() ? 80 : 120;
        }
        else if (leapCd <= 0 && d > 8d && d < 18d && sees && onGround())
        {
            // springs at the target: horizontal boost toward it + hop up
            Vec3 dir = t.position().subtract(position());
            // Horizontal speed grows with distance but is capped at 1.8. At 12 away it is 12 ×
            // 0.11 = 1.32, and from about 16.4 away the cap applies. The 0.66 upward speed does
            // not depend on distance.
            Vec3 h = dir.multiply(1, 0, 1).normalize().scale(Math.min(1.8, dir.horizontalDistance() * 0.11));
            setDeltaMovement(h.x, 0.66, h.z);
            // This flags the entity so the new velocity is sent to clients.
            hurtMarked = true;
            event(0);
            schedule(12, this::bite);   // bite on the way down
            leapCd = enraged() ? 60 : 90;
        }
        else if (spineCd <= 0 && sees && d > 8d && d < 34d)
        {
            fan(t);
            spineCd = enraged() ? 50 : 75;
        }
    }

    @Override
    protected void power(int k, LivingEntity t)
    {
        if (k == 0)
        {
            // slam: three ground lanes spread toward the target
            event(2);
            playSound(SoundEvents.RAVAGER_STUNNED, 2.5f, 0.6f);
            // This is the horizontal unit direction to the target; y is dropped before normalising
            // so the lanes run along the ground.
            Vec3 to = t.position().subtract(position()).multiply(1, 0, 1).normalize();
            for (double a : new double[] {-0.28, 0, 0.28})
            {
                // The direction is rotated by a radians in the x–z plane, giving a centre lane and
                // two lanes about 16 degrees to either side.
                Vec3 r = new Vec3(to.x * Math.cos(a) - to.z * Math.sin(a), 0,
                    to.x * Math.sin(a) + to.z * Math.cos(a));
                // Each lane starts 10 blocks out along its own direction rather than at the boss.
                lineWave(position().add(r.scale(10)), 20, 0.75, enraged() ? 12f : 9f,
                    Blocks.BONE_BLOCK.defaultBlockState());
            }
        }
        else
        {
            // roar: ring shock + debuffs, plus a spike ring
            event(1);
            roarSound(SoundEvents.RAVAGER_ROAR, 3f, 0.5f);
            schedule(8, this::roar);
        }
    }

    private void bite()
    {
        LivingEntity t = getTarget();
        if (t == null || distanceTo(t) > 7.5 || !isFoe(t)) return;
        t.hurt(damageSources().mobAttack(this), enraged() ? 22f : 18f);
        playSound(SoundEvents.EVOKER_FANGS_ATTACK, 2f, 0.5f);
    }

    private void roar()
    {
        // The roar runs only on the server, where it spawns particles, queries entities and fires
        // shells.
        if (!(level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.SONIC_BOOM, getX(), getY() + 3, getZ(), 1, 0, 0, 0, 0);
        ringWave(16, 0.8, 0f, 1.9f);
        // Only foes inside the boss's box, grown by 16 in every direction, are affected. Slowness
        // uses amplifier 1 (level II) and weakness amplifier 0 (level I), both for 100 ticks.
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(16)))
        {
            if (!isFoe(e)) continue;
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 1), this);
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0), this);
        }
        // ring of 16 dripstone shells fired outward
        for (int k = 0; k < 16; k++)
        {
            // Angles step by 2π/16, or 22.5 degrees. Each shell starts at radius 18 in modelPoint
            // coordinates and aims 10 further out and 1.5 lower, spreading the ring evenly.
            double a = k * Math.PI * 2.0 / 16.0;
            Vec3 from = modelPoint(Math.cos(a) * 18, 58, Math.sin(a) * 18);
            EntityBossShell.fire(this, from.x, from.y, from.z,
                from.x + Math.cos(a) * 10, from.y - 1.5, from.z + Math.sin(a) * 10,
                1.4f, 6f, 0f, 2f, Items.POINTED_DRIPSTONE, 2);
        }
    }

    /** Fan of dripstone darts spread sideways. */
    private void fan(LivingEntity t)
    {
        int n = enraged() ? 7 : 5;
        for (int k = 0; k < n; k++)
        {
            // Integer n / 2 centres the fan: with n = 5 the offsets are -12, -6, 0, 6 and 12, and
            // with n = 7 they run from -18 to 18.
            shell(t, (k - n / 2) * 6.0, 60, 0, 1.7f, 6f, 0f, 6f,
                Items.POINTED_DRIPSTONE, 2, false);
        }
        playSound(SoundEvents.TRIDENT_THROW.value(), 2.5f, 0.6f);
    }
}
