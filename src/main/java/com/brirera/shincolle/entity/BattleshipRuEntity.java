package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatRates;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.projectile.HeavyShellEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Battleship Ru Class: heavy-cannon barrage and daylight luck.
 *  After a heavy shell attack, extra shells follow every 4 ticks, each dropping from
 *  8 blocks above a point up to 2 blocks off the target position (dmg * 0.2 each). */
public final class BattleshipRuEntity extends PlayableShipEntity {
    /**
     * Saved to NBT so a barrage in progress resumes after reload.
     */
    private int barrageShots;
    private int barrageDelay;
    private double barrageX;
    private double barrageY;
    private double barrageZ;

    public BattleshipRuEntity(EntityType<? extends BattleshipRuEntity> type, Level level) {
        super(type, level, ShipDefinitions.BATTLESHIP_RU);
    }

    @Override public CombatRates combatRates() {
        return super.combatRates().plus(new CombatRates(0.05D, 0.05D, 0.05D));
    }

    /** A successful HEAVY_SHELL attack starts a barrage of 5 + floor(0.035 * level) extra shells
     *  aimed at the target's position at that moment. */
    @Override public boolean fireSpecialAttack(AttackType type, Entity target) {
        // A new barrage starts only when none is pending. Heavy attacks during a barrage take the
        // normal path and leave it untouched. Level 100 gives 5 + 3 = 8 shells.
        if (type == AttackType.HEAVY_SHELL && this.barrageShots <= 0) {
            // No barrage unless the base attack succeeded.
            if (!super.fireSpecialAttack(type, target)) return false;
            this.barrageShots = 5 + (int) Math.floor(0.035D * this.getShipLevel());
            this.barrageDelay = 4;
            this.barrageX = target.getX();
            this.barrageY = target.getEyeY();
            this.barrageZ = target.getZ();
            return true;
        }
        return super.fireSpecialAttack(type, target);
    }

    /** During the day with the ring effect enabled, grants 150 ticks of Luck; returns 1 if applied. */
    public int applyDaylightLuck() {
        // Amplifier is level / 140. A 150-tick effect renewed every 128 ticks stays on all day.
        if (!this.level().isDay() || !this.isRingEffectEnabled()) return 0;
        this.addEffect(new MobEffectInstance(MobEffects.LUCK, 150, this.getShipLevel() / 140, false, false));
        return 1;
    }

    @Override public void aiStep() {
        super.aiStep();
        if (!this.level().isClientSide() && this.tickCount % 128 == 0) this.applyDaylightLuck();
        // The delay counts down before the check, so with delay 4 the shell fires on the fourth
        // tick. A loaded delay of 0 fires on the next tick.
        if (this.level().isClientSide() || this.barrageShots <= 0 || --this.barrageDelay > 0) return;

        HeavyShellEntity shell = new HeavyShellEntity(this.level(), this);
        // Each shell deals 0.2 of the heavy attack damage.
        shell.configure(this.effectiveAttackDamage(AttackType.HEAVY_SHELL) * 0.2D, this.combatStats().accuracy(),
                this.effectiveAttackRange(AttackType.HEAVY_SHELL));
        // Offset the impact point by up to 2 blocks and fire straight at it from 8 blocks above.
        double ox = (this.getRandom().nextDouble() - 0.5D) * 4.0D;
        double oz = (this.getRandom().nextDouble() - 0.5D) * 4.0D;
        shell.setPos(this.barrageX + ox, this.barrageY + 8.0D, this.barrageZ + oz);
        // Shells spawn up to 2 blocks off in x and z, 8 blocks up. The direction (-ox, -8, -oz)
        // points each one back at the captured position.
        shell.shoot(-ox, -8.0D, -oz, 1.25F, 0.0F);
        this.level().addFreshEntity(shell);
        this.barrageShots--;
        this.barrageDelay = 4;
    }

    public int barrageShotsRemaining() { return this.barrageShots; }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("RuBarrageShots", this.barrageShots);
        tag.putDouble("RuBarrageX", this.barrageX);
        tag.putDouble("RuBarrageY", this.barrageY);
        tag.putDouble("RuBarrageZ", this.barrageZ);
        tag.putInt("RuBarrageDelay", this.barrageDelay);
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Negative saved values are clamped to 0, and missing tags read as 0, which means no
        // barrage.
        this.barrageShots = Math.max(0, tag.getInt("RuBarrageShots"));
        this.barrageX = tag.getDouble("RuBarrageX");
        this.barrageY = tag.getDouble("RuBarrageY");
        this.barrageZ = tag.getDouble("RuBarrageZ");
        this.barrageDelay = Math.max(0, tag.getInt("RuBarrageDelay"));
    }
}
