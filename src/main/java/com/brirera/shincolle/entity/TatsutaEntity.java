/*
 * Tatsuta's cruiser skill is a three-phase state machine stepped by tickLegacySkill, using the
 * parent's phase, tick and remaining counters, with ticks counting down. Phase 1 stands still
 * briefly and then charges at the target along a stored velocity. Phase 2 rises in place, hitting
 * nearby targets on every tick and using up one pass every 8 ticks. Phase 3 aims one block below
 * the target and fires a piercing beam before finishing. The charge vector and the final aim are
 * kept in fields between calls and written to NBT, so a saved entity can resume mid-skill.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.combat.CruiserSkillProfile;
import com.brirera.shincolle.entity.combat.ShipAttackEffects;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.projectile.TatsutaBeamEntity;
import com.brirera.shincolle.init.ModSounds;
import com.brirera.shincolle.particle.CruiserSkillVisuals;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TatsutaEntity extends CruiserSkillShipEntity {
    /**
     * Phase-1 charge velocity. It is zeroed at tick 10 and set at tick 8.
     */
    private Vec3 skillMotion = Vec3.ZERO;
    /**
     * Unit aim for the final beam, set at phase-3 tick 15. It stays zero until then, and a zero
     * value means no beam is fired.
     */
    private Vec3 finalDirection = Vec3.ZERO;

    public TatsutaEntity(EntityType<? extends TatsutaEntity> entityType, Level level) {
        super(entityType, level, ShipDefinitions.TATSUTA);
    }

    @Override
    protected int initialPhaseTicks() {
        // Matches the tick-10 reset at the start of phase 1.
        return 10;
    }

    @Override
    protected double skillRetargetRadius() {
        return 16.0;
    }

    @Override
    protected int initialAttackCount(int skillLevel) {
        return attackCountForLevel(skillLevel);
    }

    /**
     * Static so callers can get the pass count without an instance.
     */
    public static int attackCountForLevel(int skillLevel) {
        return CruiserSkillProfile.tatsutaAttackCount(skillLevel);
    }

    protected double whirlwindRiseSpeed() {
        return 0.3;
    }

    @Override
    protected void tickLegacySkill(LivingEntity target) {
        // Computed once per call and scaled per use: 0.5× for the whirlwind and 1.5× for the beam.
        float damage = (float) effectiveAttackDamage(AttackType.HEAVY_SHELL);
        if (skillPhase() == 1) {
            // Ticks 10 and 9 apply a zero velocity, so the entity pauses before the charge.
            if (skillTicks() == 10) {
                skillMotion = Vec3.ZERO;
            }
            if (skillTicks() == 8) {
                // 14% of the offset per tick, applied over ticks 8 to 1. Eight ticks add up to
                // 1.12 times the offset before drag, so the charge carries slightly past the
                // target.
                skillMotion = target.position().subtract(position()).scale(0.14);
            }
            if (skillTicks() == 8) {
                faceSkillDirection(skillMotion);
            }
            // The dash visual is placed two motion steps ahead at 70% of the body height. Hostile
            // cruisers stretch its velocity by 0.8 per scale level, so level 2 gives 3.1×.
            if (skillTicks() == 6) {
                ShipAttackEffects.cruiserSkill(
                        this, CruiserSkillVisuals.Effect.TATSUTA_DASH,
                        position().add(skillMotion.scale(2)).add(0, getBbHeight() * 0.7, 0),
                        skillMotion.scale(1.5 + (isHostileCruiser() ? scaleLevel() * 0.8 : 0.0))
                );
            }
            setDeltaMovement(skillMotion);
        } else if (skillPhase() == 2) {
            setDeltaMovement(0, whirlwindRiseSpeed(), 0);
            // Even ticks only, which halves the particle rate.
            if ((skillTicks() & 1) == 0) {
                spawnWhirlwindParticles();
            }
            // Every 8th tick plays the sounds, clears the hit list and uses up one pass. With
            // phase 2 starting at 25 ticks, this fires at ticks 24, 16 and 8. For example, 3
            // remaining drops to 2 at tick 24 and to 1 at tick 16, which ends the phase.
            if (skillTicks() % 8 == 0) {
                playLegacySkillSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, getVoicePitch() * 1.1F);
                playLegacySkillSound(ModSounds.SHIP_JET.get(), 1.0F, getVoicePitch());
                resetSkillHitTargets();
                setSkillRemaining(skillRemaining() - 1);
                if (skillRemaining() <= 1) {
                    hurtSkillTargets(4.0, 3.0, damage * 0.5F);
                    // Returning here skips the countdown below, so phase 3 starts with its full 15
                    // ticks.
                    setSkillState(3, 15, 1);
                    return;
                }
            }
            // Hits every remaining phase-2 tick, not just when a pass is used up.
            hurtSkillTargets(4.0, 3.0, damage * 0.5F);
        } else if (skillPhase() == 3) {
            // A small upward velocity keeps the entity hovering while it aims.
            setDeltaMovement(0, 0.1, 0);
            if (skillTicks() == 15) {
                // Aims one block below the target's feet position, from the entity's own position.
                finalDirection = target.position().subtract(position()).add(0, -1, 0).normalize();
                faceSkillDirection(finalDirection);
            }
            // The beam fires at tick 6, and the sound and final particles follow at tick 4.
            if (skillTicks() == 6) {
                strikePiercingLine(damage * 1.5F);
            }
            if (skillTicks() == 4) {
                playLegacySkillSound(ModSounds.SHIP_AP_ATTACK.get(), 1.1F, getVoicePitch() * 0.6F);
            }
            if (skillTicks() == 4) {
                spawnFinalAttackParticles();
            }
        }
        // When the countdown reaches 0, phase 1 moves to phase 2 with 25 ticks and keeps the
        // remaining count. Phase 2 moves to phase 3 with 15 ticks, and phase 3 finishes the skill.
        if (decrementSkillTicks() > 0) {
            return;
        }
        if (skillPhase() == 1) {
            setSkillState(2, 25, skillRemaining());
        } else if (skillPhase() == 2) {
            setSkillState(3, 15, 1);
        } else {
            finishLegacySkill();
        }
    }

    private void spawnWhirlwindParticles() {
        ShipAttackEffects.cruiserSkill(this, CruiserSkillVisuals.Effect.AURA, position(), Vec3.ZERO);
    }

    private void spawnFinalAttackParticles() {
        // The final effect is placed 10 blocks along the aim, at 70% of the body height.
        ShipAttackEffects.cruiserSkill(this, CruiserSkillVisuals.Effect.TATSUTA_FINAL,
                position().add(finalDirection.scale(10)).add(0, getBbHeight() * 0.7, 0), finalDirection.scale(1.5));
    }

    private void strikePiercingLine(float damage) {
        // Guards against a zero aim, such as before phase 3 has set one, so no beam with zero
        // velocity is spawned.
        if (finalDirection.lengthSqr() < 1.0E-8) {
            return;
        }
        TatsutaBeamEntity beam = new TatsutaBeamEntity(level(), this);
        beam.configure(damage, combatStats().accuracy(), 24.0);
        // Launched from 75% of the body height at 3 blocks per tick along the aim.
        beam.setPos(getX(), getY() + getBbHeight() * 0.75, getZ());
        beam.setDeltaMovement(finalDirection.scale(3.0));
        level().addFreshEntity(beam);
    }

    private void faceSkillDirection(Vec3 direction) {
        // atan2(-x, z) gives Minecraft yaw, where 0 faces +Z. For example, direction (1, 0, 0)
        // gives -90°, which faces +X.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        setYRot(yaw);
        setYHeadRot(yaw);
        yBodyRot = yaw;
    }

    @Override
    protected void onSkillContactHit(LivingEntity target) {
        if (target.isPushable()) {
            // Targets that are CombatStatsProvider instances get half the upward push, 0.25
            // instead of 0.5.
            target.push(0, target instanceof CombatStatsProvider ? 0.25 : 0.5, 0);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        saveVector(compound, "TatsutaCharge", skillMotion);
        saveVector(compound, "TatsutaFinal", finalDirection);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        skillMotion = loadVector(compound, "TatsutaCharge");
        // The aim is normalised again on load, so a saved value comes back as a unit vector or
        // zero.
        finalDirection = loadVector(compound, "TatsutaFinal").normalize();
    }

    private static void saveVector(CompoundTag compound, String key, Vec3 value) {
        compound.putDouble(key + "X", value.x);
        compound.putDouble(key + "Y", value.y);
        compound.putDouble(key + "Z", value.z);
    }

    private static Vec3 loadVector(CompoundTag compound, String key) {
        double x = compound.getDouble(key + "X");
        double y = compound.getDouble(key + "Y");
        double z = compound.getDouble(key + "Z");
        // Missing keys read as 0, which gives a zero vector. Any non-finite component also falls
        // back to zero.
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) ? new Vec3(x, y, z) : Vec3.ZERO;
    }
}
