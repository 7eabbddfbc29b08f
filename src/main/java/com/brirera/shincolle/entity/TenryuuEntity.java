/*
 * Tenryuu's skill is a teleport-slash state machine stepped by tickLegacySkill with counting-down
 * ticks. Phase 1 repeats 7-tick slashes, each starting with a teleport to a free block about six
 * blocks from the target and a charge toward it. Phase 2 teleports straight above the target,
 * hovers, then drops for a final strike. findSkillTeleportPosition supplies both kinds of spot by
 * testing the entity's moved bounding box, and the skill ends early if no spot fits. The current
 * dash velocity is kept in skillMotion between calls and saved.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.combat.CruiserSkillProfile;
import com.brirera.shincolle.entity.combat.ShipAttackEffects;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.init.ModSounds;
import com.brirera.shincolle.particle.CruiserSkillVisuals;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TenryuuEntity extends CruiserSkillShipEntity {
    /**
     * Velocity of the current dash. beginSlash sets it to 1.25 blocks per tick toward the target,
     * and the phase-2 teleport sets it to a straight downward speed.
     */
    private Vec3 skillMotion = Vec3.ZERO;

    public TenryuuEntity(EntityType<? extends TenryuuEntity> entityType, Level level) {
        super(entityType, level, ShipDefinitions.TENRYUU);
    }

    @Override
    protected int initialPhaseTicks() {
        // The length of each phase-1 slash. It is also the tick at which each slash begins.
        return 7;
    }

    @Override
    protected int initialAttackCount(int skillLevel) {
        return attackCountForLevel(skillLevel);
    }

    public static int attackCountForLevel(int skillLevel) {
        return CruiserSkillProfile.tenryuuAttackCount(skillLevel);
    }

    protected double skillContactRadius() {
        return 2.0;
    }

    /**
     * 1.2× for the final strike and 0.3× for each contact tick of a slash.
     */
    protected float skillDamageMultiplier(boolean finalStrike) {
        return finalStrike ? 1.2F : 0.3F;
    }

    @Override
    protected void tickLegacySkill(LivingEntity target) {
        // On the first tick of every phase-1 slash, the entity teleports and aims. With no free
        // spot, the whole skill ends.
        if (skillTicks() == initialPhaseTicks() && skillPhase() == 1 && !beginSlash(target)) {
            finishLegacySkill();
            return;
        }
        if (skillPhase() == 2 && skillTicks() == 9) {
            Optional<Vec3> teleportTarget = findSkillTeleportPosition(target, true);
            if (teleportTarget.isEmpty()) {
                finishLegacySkill();
                return;
            }
            Vec3 position = teleportTarget.get();
            moveTo(position.x, position.y, position.z, getYRot(), getXRot());
            // Falls a quarter of the height gap per tick, so a spot 8 blocks above gives -2 per
            // tick.
            skillMotion = new Vec3(0, -Math.abs(position.y - target.getY()) * 0.25, 0);
        }

        // All phase-1 ticks move. In phase 2 only ticks 7 and below move, so ticks 9 and 8 hover
        // after the teleport.
        boolean moving = skillPhase() == 1
                || skillTicks() <= 7;
        // Tick 6 comes in both phases, so every slash and the drop play these sounds.
        if (skillTicks() == 6) {
            playLegacySkillSound(SoundEvents.ENDER_DRAGON_GROWL, 1.0F, getVoicePitch());
            playLegacySkillSound(ModSounds.SHIP_JET.get(), 1.0F, getVoicePitch());
        }
        if (skillPhase() == 2 && skillTicks() == 3) {
            playLegacySkillSound(ModSounds.SHIP_AP_ATTACK.get(), 1.1F, getVoicePitch() * 0.6F);
        }
        if (skillTicks() == 3) {
            // The dash visual is pushed ahead along the motion and raised to 40% of the body
            // height.
            ShipAttackEffects.cruiserSkill(this, CruiserSkillVisuals.Effect.TENRYUU_DASH,
                    position().add(skillMotion.x * 2, getBbHeight() * 0.4 + skillMotion.y * 2.5,
                            skillMotion.z * 2), skillMotion);
        }
        if (skillPhase() == 2) {
            ShipAttackEffects.cruiserSkill(this, CruiserSkillVisuals.Effect.AURA, position(), Vec3.ZERO);
        }
        // Setting zero when not moving stops leftover velocity, so the entity hangs in place.
        setDeltaMovement(moving ? skillMotion : Vec3.ZERO);

        float damage = (float) effectiveAttackDamage(AttackType.HEAVY_SHELL);
        if (moving) {
            // Contact hits use a vertical extent of 1.5, and the final multiplier applies
            // throughout phase 2.
            hurtSkillTargets(skillContactRadius(), 1.5, damage * skillDamageMultiplier(skillPhase() == 2));
        }
        if (decrementSkillTicks() > 0) {
            return;
        }
        // While more than 2 remain, one is used and a new 7-tick slash starts. At 2 or below, the
        // drop phase begins. Starting from 4 remaining gives slashes at 4, 3 and 2, then the drop.
        if (skillPhase() == 1 && skillRemaining() > 2) {
            setSkillRemaining(skillRemaining() - 1);
            setSkillState(1, 7, skillRemaining());
        } else if (skillPhase() == 1) {
            setSkillState(2, 9, 1);
        } else {
            finishLegacySkill();
        }
    }

    /**
     * Returns false without changing anything when no spot fits. Otherwise it moves, faces the
     * target and sets the charge velocity immediately.
     */
    private boolean beginSlash(LivingEntity target) {
        Optional<Vec3> teleportTarget = findSkillTeleportPosition(target, false);
        if (teleportTarget.isEmpty()) {
            return false;
        }
        Vec3 position = teleportTarget.get();
        moveTo(position.x, position.y, position.z, getYRot(), getXRot());
        Vec3 direction = target.position().subtract(position()).normalize();
        // Same yaw convention as elsewhere: atan2(-x, z), with 0 facing +Z.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        setYRot(yaw);
        setYHeadRot(yaw);
        yBodyRot = yaw;
        skillMotion = direction.scale(1.25);
        setDeltaMovement(skillMotion);
        return true;
    }

    @Override
    protected void onSkillContactHit(LivingEntity target) {
        if (!target.isPushable()) {
            return;
        }
        // CombatStatsProvider targets get the weaker push of 0.02 along the facing and 0.2 up,
        // instead of 0.05 and 0.4.
        boolean friendlyPlayer = target instanceof CombatStatsProvider;
        double strength = friendlyPlayer ? 0.02 : 0.05;
        double yaw = Math.toRadians(getYRot());
        target.push(-Math.sin(yaw) * strength,
                friendlyPlayer ? 0.2 : 0.4,
                Math.cos(yaw) * strength);
    }

    public Optional<Vec3> findSkillTeleportPosition(LivingEntity target, boolean finalAttack) {
        // Returns empty for a null target or a target in another level.
        if (target == null || target.level() != level()) {
            return Optional.empty();
        }
        // For the final attack, the attempt count is the target's truncated height plus 7, so a
        // 1.8-tall target gets 8 attempts, tried from 7 blocks above its block down to its own
        // block. Otherwise 20 random angles are tried on a 6-block ring. The offset is cast to
        // whole blocks, so candidates land on block centres.
        int attempts = finalAttack ? (int) target.getBbHeight() + 7 : 20;
        for (int i = 0; i < attempts; i++) {
            double angle = getRandom().nextDouble() * Math.PI * 2.0;
            Vec3 position = finalAttack
                    ? new Vec3(target.blockPosition().getX() + 0.5, target.blockPosition().getY() + attempts - i - 1,
                    target.blockPosition().getZ() + 0.5)
                    : new Vec3(target.blockPosition().getX() + 0.5 + (int) (Math.cos(angle) * 6.0),
                    target.blockPosition().getY(),
                    target.blockPosition().getZ() + 0.5 + (int) (Math.sin(angle) * 6.0));
            // Shifts the current bounding box to the candidate. The first candidate inside build
            // height and the world border, in a loaded chunk and free of block collisions is
            // returned.
            AABB bounds = getBoundingBox().move(position.subtract(position()));
            if (!(bounds.minY < level().getMinBuildHeight())
                    && !(bounds.maxY > level().getMaxBuildHeight())
                    && level().getWorldBorder().isWithinBounds(bounds)
                    && level().hasChunkAt(BlockPos.containing(position))
                    && !level().getBlockCollisions(this, bounds).iterator().hasNext()) {
                return Optional.of(position);
            }
        }
        // Every attempt was rejected.
        return Optional.empty();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putDouble("TenryuuSkillMotionX", skillMotion.x);
        compound.putDouble("TenryuuSkillMotionY", skillMotion.y);
        compound.putDouble("TenryuuSkillMotionZ", skillMotion.z);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        double x = compound.getDouble("TenryuuSkillMotionX");
        double y = compound.getDouble("TenryuuSkillMotionY");
        double z = compound.getDouble("TenryuuSkillMotionZ");
        // Missing keys read as 0. Any non-finite component resets the motion to zero.
        skillMotion = Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                ? new Vec3(x, y, z) : Vec3.ZERO;
    }
}
