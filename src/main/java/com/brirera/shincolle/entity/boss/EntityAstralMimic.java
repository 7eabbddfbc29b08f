/*
 * Runs the mimic boss's fight and its health-driven teleports. combat picks one ready move per
 * call in the priority tongue, beam, star ring, shards, and delays the tongue, star and shard
 * attacks through schedule. hurtServer tracks how far health has fallen in quarter steps and calls
 * blink once for each newly reached step. That step count is saved and loaded with the entity, so
 * a reload keeps the blinks already spent.
 */
package com.brirera.shincolle.entity.boss;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** The Astral Mimic: fires star shards, lashes with its tongue, casts a beam and a ring of
 * homing orbs, and blinks away as it loses health. */
public class EntityAstralMimic extends EntityBoss {

    private int shardCd = 50;
    private int tongueCd = 40;
    private int beamCd = 140;
    private int starCd = 90;
    /**
     * Highest health tier already answered with a blink, from 0 to 3.
     */
    private int blinks;

    public EntityAstralMimic(EntityType<? extends EntityAstralMimic> type, Level level) {
        super(type, level, 0, 800f, 12, 0.2, 16, BossEvent.BossBarColor.PURPLE);
    }

    @Override public float modelScale() { return 0.09375f; }
    @Override public float[] portrait() { return new float[] {0.42f, 0.93f}; }
    @Override public int front() { return 1; }
    @Override protected float[] modelBox() { return new float[] {34, 85, 28}; }
    @Override public double[][] beamSources() { return new double[][] {{0, 52, 20}}; }

    @Override protected void tickTimers() {
        if (shardCd > 0) shardCd--;
        if (tongueCd > 0) tongueCd--;
        if (beamCd > 0) beamCd--;
        if (starCd > 0) starCd--;
    }

    @Override protected void combat(LivingEntity target, double dist, boolean sees) {
        approach(target, dist, sees, 13, 1.0);
        // While a beam is active or another move is busy, no new move starts, though approach
        // above still runs.
        if (beaming() || busy()) return;

        // The tongue has first pick and needs the target in sight between 4.5 and 15 away. lash
        // runs at delay 12 and chomp at 16, so the bite's 7.5 reach is checked after the pull.
        if (tongueCd <= 0 && dist > 4.5 && dist < 15 && sees) {
            event(0);
            schedule(12, this::lash);
            schedule(16, this::chomp);
            tongueCd = enraged() ? 70 : 110;
        } else if (beamCd <= 0 && sees && dist > 6 && dist < 40) {
            power(0, target);
            beamCd = enraged() ? 180 : 240;
        } else if (starCd <= 0 && dist < 40) {
            power(1, target);
            starCd = enraged() ? 120 : 180;
        } else if (shardCd <= 0 && sees && dist < 44) {
            event(0);
            schedule(14, this::shards);
            shardCd = enraged() ? 45 : 70;
        }
    }

    @Override protected void power(int kind, LivingEntity t) {
        if (kind == 0) { // beam
            beam(2, 22, 44, enraged() ? 7f : 5f, 1.3f);
        } else { // ring of homing star orbs
            int count = enraged() ? 8 : 6;
            for (int i = 0; i < count; i++) {
                // Orbs are spaced evenly round a circle: 6 orbs give 60° steps and 8 give 45°.
                // Each orb is queued 3 schedule steps after the previous one.
                double a = i * Math.PI * 2 / count;
                schedule(i * 3, () -> {
                    // The target is re-read when each orb fires; if it is gone, that orb is
                    // skipped.
                    LivingEntity x = getTarget();
                    if (x == null) return;
                    // Each orb starts on a radius-30 circle in model space at height 40 and is
                    // launched 4 blocks straight up. Homing at turn 0.1 then bends it toward the
                    // target once the shell's life passes 6.
                    Vec3 m = modelPoint(Math.cos(a) * 30, 40, Math.sin(a) * 30);
                    EntityBossShell s = EntityBossShell.fire(this, m.x, m.y, m.z, m.x, m.y + 4, m.z,
                            0.7f, 7f, 0f, 4f, Items.NETHER_STAR, EntityBossShell.ASTRAL);
                    s.home(x, 0.1f);
                });
            }
            playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 3f, 0.5f);
        }
    }

    /** Star shards from both sides. */
    private void shards() {
        LivingEntity t = getTarget();
        if (t == null) return;
        // Runs 3 or 5 rounds, each firing one shell from the left (-24) and one from the right
        // (+24) model point, for 6 or 10 shells in all.
        for (int n = 0; n < (enraged() ? 5 : 3); n++) {
            for (int side : new int[] {-1, 1}) {
                shell(t, side * 24, 58, 24.9, 2f, 6f, 0f, 3.5f,
                        Items.AMETHYST_SHARD, EntityBossShell.ASTRAL, false);
            }
        }
        playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 2.5f, 0.8f);
    }

    /** Tongue lash: pulls the target toward the mouth. */
    private void lash() {
        LivingEntity t = getTarget();
        // The target is checked again because lash runs later. Its reach of 17 is a little wider
        // than the 15 needed to start the move.
        if (t == null || !isFoe(t) || distanceTo(t) > 17) return;
        Vec3 mouth = modelPoint(0, 40, 22);
        // The pull is 1.5 toward the mouth. The vertical part is 0.35 plus a fifth of yank.y,
        // which is at least 0.35 - 0.3 = 0.05, so the push always lifts.
        Vec3 yank = mouth.subtract(t.position()).normalize().scale(1.5);
        t.push(yank.x, 0.35 + yank.y * 0.2, yank.z);
        // Marks the velocity change so it is sent to the client.
        t.hurtMarked = true;
        t.hurt(damageSources().mobAttack(this), 6f);
        playSound(SoundEvents.FROG_TONGUE, 2f, 0.7f);
        if (level() instanceof ServerLevel sl)
            sl.sendParticles(ParticleTypes.END_ROD, t.getX(), t.getY() + 1, t.getZ(),
                    12, 0.3, 0.4, 0.3, 0.05);
    }

    private void chomp() {
        LivingEntity t = getTarget();
        // Only bites if the target is within 7.5 when it runs, which the earlier lash can bring
        // about.
        if (t == null || !isFoe(t) || distanceTo(t) > 7.5) return;
        t.hurt(damageSources().mobAttack(this), enraged() ? 20f : 16f);
        roarSound(SoundEvents.CHEST_CLOSE, 3f, 0.4f);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource src, float amount) {
        boolean hit = super.hurtServer(level, src, amount);
        // Only successful server-side hits on a living mimic count. The tier is 1, 2 or 3 once
        // health falls below 75%, 50% or 25% of max.
        if (hit && !level().isClientSide() && isAlive()) {
            int tier = getHealth() < getMaxHealth() * 0.25f ? 3
                    : getHealth() < getMaxHealth() * 0.5f ? 2
                    : getHealth() < getMaxHealth() * 0.75f ? 1 : 0;
            // A blink happens only when a higher tier is reached. A hit that skips tiers, e.g.
            // from 80% to 40% health, sets tier 2 and blinks once.
            if (tier > blinks) {
                blinks = tier;
                blink();
            }
        }
        return hit;
    }

    /** Blink to a random surface spot near home. */
    private void blink() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Centres on home when set, otherwise on the current block position.
        BlockPos c = home != null ? home : blockPosition();
        // Makes up to 12 random tries 6 to 16 blocks out. A spot whose surface height differs from
        // the centre's Y by more than 4 is rejected, and if every try fails the mimic stays put.
        for (int i = 0; i < 12; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = 6 + random.nextDouble() * 10;
            int x = (int) Math.floor(c.getX() + Math.cos(a) * r);
            int z = (int) Math.floor(c.getZ() + Math.sin(a) * r);
            int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - c.getY()) > 4) continue;
            sl.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 3, getZ(), 80, 2, 3, 2, 0.1);
            // Any running beam is stopped before the teleport.
            stopBeam();
            teleportTo(x + 0.5, y, z + 0.5);
            event(1);
            sl.sendParticles(ParticleTypes.END_ROD, x + 0.5, y + 3, z + 0.5, 80, 2, 3, 2, 0.1);
            playSound(SoundEvents.ENDERMAN_TELEPORT, 3f, 0.6f);
            return;
        }
    }

    @Override public void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putInt("Blinks", blinks);
    }
    @Override public void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        blinks = in.getIntOr("Blinks", 0);
    }
}
