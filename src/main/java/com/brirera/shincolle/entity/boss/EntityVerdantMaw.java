/*
 * Defines a close-to-mid range boss that starts at most one attack per combat call, in this order:
 * delayed bite, poison breath, fang line, then a delayed acid volley. combat sets four cooldowns
 * and tickTimers counts them down to zero. The bite and volley run from scheduled tasks that read
 * the current target again.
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

/**
 * Verdant Maw.
 * <p>
 * Attacks:
 *  - acid spit:   slime shell volley from both sides
 *  - bite:        close-range hit with wither
 *  - breath:      poison breath cone
 *  - fang line:   line of fangs toward the target
 */
public class EntityVerdantMaw extends EntityBoss
{
    private int acidCd = 60;
    private int biteCd;
    private int breathCd = 140;
    private int fangCd = 90;

    public EntityVerdantMaw(EntityType<? extends EntityVerdantMaw> type, Level level)
    {
        super(type, level, 0, 900f, 14d, 0.24d, 18d, BossEvent.BossBarColor.GREEN);
    }

    @Override public float modelScale() { return 0.09375f; }

    @Override public float[] portrait() { return new float[] {0.66f, 0.62f}; }

    @Override
    public int front() { return 1; }

    @Override
    protected float[] modelBox()
    {
        return new float[] {34f, 88f, 22f};
    }

    @Override
    protected void tickTimers()
    {
        if (acidCd > 0) acidCd--;
        if (biteCd > 0) biteCd--;
        if (breathCd > 0) breathCd--;
        if (fangCd > 0) fangCd--;
    }

    @Override
    protected void combat(LivingEntity t, double d, boolean sees)
    {
        approach(t, d, sees, 14d, 1.1);
        if (busy()) return;

        // The bite comes first, so within 9 it blocks the breath even when both are ready. The
        // breath range (under 13) also overlaps the fang-line range (over 5), and there the breath
        // wins.
        if (biteCd <= 0 && d < 9d)
        {
            event(0);
            roarSound(SoundEvents.RAVAGER_ROAR, 2f, 0.6f);
            // The bite lands 14 later and still hits up to 10.5, which is 1.5 beyond its starting
            // range.
            schedule(14, this::bite);
            biteCd = enraged() ? 28 : 40;
        }
        else if (breathCd <= 0 && sees && d < 13d)
        {
            power(0, t);
            breathCd = enraged() ? 160 : 220;
        }
        else if (fangCd <= 0 && d > 5d && d < 22d)
        {
            power(1, t);
            fangCd = enraged() ? 90 : 140;
        }
        else if (acidCd <= 0 && sees && d < 44d)
        {
            event(0);
            schedule(14, this::spit);
            acidCd = enraged() ? 55 : 80;
        }
    }

    @Override
    protected void power(int k, LivingEntity t)
    {
        if (k == 0)
        {
            // poison breath cone
            event(0);
            breath(0, 42, 16, 40, enraged() ? 6f : 4f,
                ParticleTypes.SNEEZE, MobEffects.POISON);
        }
        else
        {
            // fang line toward the target
            fangLine(t, enraged() ? 16 : 12);
        }
    }

    private void bite()
    {
        LivingEntity t = getTarget();
        if (t == null || distanceTo(t) > 10.5 || !isFoe(t)) return;
        t.hurt(damageSources().mobAttack(this), enraged() ? 22f : 18f);
        t.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 0), this);
        playSound(SoundEvents.EVOKER_FANGS_ATTACK, 2f, 0.6f);
        if (level() instanceof ServerLevel sl)
            sl.sendParticles(ParticleTypes.SQUID_INK, t.getX(), t.getY() + 1, t.getZ(), 20,
                0.4, 0.5, 0.4, 0.05);
    }

    /** Per side: one heavy slime shell plus lighter scattered ones. */
    private void spit()
    {
        LivingEntity t = getTarget();
        if (t == null) return;
        // Both sides fire from mirrored points (±29, 57, 21.5): one heavy lob, then 2 light shells
        // (3 when enraged), so a volley totals 6 or 8 shells.
        for (int side : new int[]{-1, 1})
        {
        	// heavy lob
        	shell(t, side * 29, 57, 21.5, 1.3f, 9f, 0f, 1.5f, Items.SLIME_BALL, 1, true);
            for (int k = 0; k < (enraged() ? 3 : 2); k++)
                shell(t, side * 29, 57, 21.5, 1.1f, 4f, 0f, 9f, Items.SLIME_BALL, 1, false);
        }
        playSound(SoundEvents.SLIME_ATTACK, 2.5f, 0.5f);
    }
}
