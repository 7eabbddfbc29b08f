/*
 * Builds seven fixed-look male original soldiers. Each is a nested subclass that supplies an id, a
 * packed look value and one periodic aura. The shared constructor writes the id into minor state
 * 20 as 80 plus the id, and into the look's ORIGINAL slot. On the server, aiStep calls
 * applyAbility every 40 ticks, and each ability picks targets through allies or enemies and
 * applies short effects through effect. Raijin, Kaio and Phantom add their own gates on top of
 * that pulse, and Hayabusa adds a client-side particle trail.
 */
package com.brirera.shincolle.entity.soldier;

import com.brirera.shincolle.capability.FactionData;
import com.brirera.shincolle.compat.LegacyDust;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.utility.CombatHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.TargetHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Original characters with a fixed look and a light aura ability tuned to each one.
 * Their skin ids are 81-87 (minor state 20).
 */
public abstract class EntityMaleOriginal extends EntitySoldier {

    /** Male original ids 81-87. */
    public static boolean isMaleClass(int cls) { return cls > 80 && cls <= 87; }

    /**
     * The subclass number, 1 to 7 for the classes below.
     */
    protected final int originalId;

    protected EntityMaleOriginal(EntityType<? extends EntityMaleOriginal> type, Level world,
            int originalId, long look) {
        super(type, world);
        this.originalId = originalId;
        // For Raijin (id 3) this stores 83, which lies in the 81-87 range that isMaleClass
        // accepts.
        setStateMinor(20, 80 + originalId);    // 81-87 the original skins
        // Base hitbox for every original; Kaio replaces it after this constructor returns.
        setSize(0.65F, 2.0F);
        // Overwrites the ORIGINAL slot of the prebuilt look with the id; the call dispatches to
        // the setLook override below.
        setLook(SoldierLook.set(look, SoldierLook.ORIGINAL, originalId));
    }

    /** Fixed look builder: explicit slots; the original id goes into slot 15 in the constructor. */
    protected static long look(int faction, int skin, int eyeShape, int eye, int eye2, int brows,
            int mouth, int hairStyle, int hairColor, int build, int cheeks, int height, int mark) {
        // Starts from zero, so any slot that look() does not set stays 0; each set returns a new
        // long, and GENDER is always MALE whatever the arguments.
        long c = 0L;
        c = SoldierLook.set(c, SoldierLook.FACTION, faction);
        c = SoldierLook.set(c, SoldierLook.GENDER, SoldierLook.MALE);
        c = SoldierLook.set(c, SoldierLook.SKIN, skin);
        c = SoldierLook.set(c, SoldierLook.EYE_SHAPE, eyeShape);
        c = SoldierLook.set(c, SoldierLook.EYE_COLOR, eye);
        c = SoldierLook.set(c, SoldierLook.EYE_COLOR2, eye2);
        c = SoldierLook.set(c, SoldierLook.EYEBROWS, brows);
        c = SoldierLook.set(c, SoldierLook.MOUTH, mouth);
        c = SoldierLook.set(c, SoldierLook.HAIR_STYLE, hairStyle);
        c = SoldierLook.set(c, SoldierLook.HAIR_COLOR, hairColor);
        c = SoldierLook.set(c, SoldierLook.BUILD, build);
        c = SoldierLook.set(c, SoldierLook.CHEEKS, cheeks);
        c = SoldierLook.set(c, SoldierLook.HEIGHT, height);
        c = SoldierLook.set(c, SoldierLook.MARK, mark);
        return c;
    }

    /**
     * Sends every look change, the constructor's included, straight to setLookOnly instead of the
     * inherited setLook.
     */
    @Override
    public void setLook(long look) { this.setLookOnly(look); }

    @Override
    protected boolean isPlainSoldier() { return false; }

    @Override
    public void calcShipAttributesAddRaw() {}

    @Override
    public void aiStep() {
        super.aiStep();
        // Passes on ticks 7, 47, 87 and so on, one pulse every 40 ticks (2 s at 20 ticks per
        // second); client copies, dead entities and entities with state flag 2 set skip it.
        if (level().isClientSide() || tickCount % 40 != 7 || !isAlive() || getStateFlag(2)) return;
        applyAbility();
    }

    /** The aura, pulsed every 2 s on the server while state flag 2 is clear. */
    protected abstract void applyAbility();

    /** Applies an effect for 3.5 s (refreshed each pulse). */
    protected void effect(LivingEntity e, Holder<MobEffect> effect, int amp) {
        e.addEffect(new MobEffectInstance(effect, 70, amp, true, true));
    }

    /** Nearby owner player and ships owned by the same player. */
    protected List<LivingEntity> allies(double range) {
        // With no owner the filter rejects everything, so an unowned original has no allies; the
        // result may include this entity if it passes the ship test, which is why HarborWarden
        // skips itself.
        UUID owner = LegacyEntities.ownerUUID(this);
        // inflate grows the bounding box by range on each side, so the search area is a box, not a
        // sphere.
        return this.level().getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(range),
                e -> owner != null && ((e instanceof Player p && owner.equals(p.getUUID()))
                    || (e instanceof PlayableShipEntity s && owner.equals(LegacyEntities.ownerUUID(s)))));
    }

    /** Nearby hostile entities that are not of my faction, not surrendered and not friends of my admiral. */
    protected List<LivingEntity> enemies(double range) {
        // Uses the owner's faction from FactionData when both a server and an owner exist,
        // otherwise this entity's own faction; a negative result turns off the same-faction
        // exclusion below.
        int mine = (this.level().getServer() != null && LegacyEntities.ownerUUID(this) != null)
                ? FactionData.get(this.level().getServer()).faction(LegacyEntities.ownerUUID(this))
                : FactionHelper.factionOf(this);
        // Only Enemy or BasicEntityShipHostile entities count; surrendered soldiers, same-faction
        // entities, architects, entities tagged sc_squad and admiral friends are then dropped.
        return this.level().getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(range), e ->
                e.isAlive() && (e instanceof Enemy || e instanceof BasicEntityShipHostile)
                && !(e instanceof ISoldier s && s.isSurrendered())
                && !(mine >= 0 && FactionHelper.factionOf(e) == mine)
                && !(e instanceof EntityArchitect)
                && !e.entityTags().contains("sc_squad")
                && !TargetHelper.isAdmiralFriend(this, e));
    }

    // ======================= the originals =======================

    /** #1 Mikasa: nearby allies gain strength. */
    public static class Mikasa extends EntityMaleOriginal {
        /**
         * Id 1 gives minor state 81; the look arguments follow the parameter order of look().
         */
        public Mikasa(EntityType<? extends Mikasa> type, Level world) { super(type, world, 1, look(1, 1, 0, 4, 4, 3, 3, 4, 0, 2, 0, 3, 0)); }
        public Mikasa(Level world) { this(ModEntity.type(Mikasa.class), world); }
        @Override protected void applyAbility() {
            for (LivingEntity e : allies(12)) effect(e, MobEffects.STRENGTH, 0);
        }
    }

    /** #2 Hayabusa: self speed. */
    public static class Hayabusa extends EntityMaleOriginal {
        public Hayabusa(EntityType<? extends Hayabusa> type, Level world) { super(type, world, 2, look(0, 0, 5, 8, 8, 4, 1, 5, 0, 1, 0, 2, 0)); }
        public Hayabusa(Level world) { this(ModEntity.type(Hayabusa.class), world); }
        @Override protected void applyAbility() { effect(this, MobEffects.SPEED, 1); }

        // a faint red trail on the client
        @Override
        public void aiStep() {
            super.aiStep();
            // Runs only on the client and on about one tick in eight, so the trail stays sparse.
            if (this.level().isClientSide() && this.random.nextInt(8) == 0) {
                // Converts the body yaw from degrees to radians.
                float yaw = this.yBodyRot * 0.017453292F;
                // At yaw 0 this gives sx 0 and sz -0.6, a point 0.6 blocks behind an entity facing
                // positive Z.
                double sx = Math.sin(yaw) * 0.6, sz = -Math.cos(yaw) * 0.6;     // trail behind the back
                // Red dust at scale 0.9, jittered up to 0.3 blocks sideways, placed 0.3 to 1.2
                // blocks above the feet and drifting up at 0.02.
                this.level().addParticle(LegacyDust.of(
                        new Vector3f(0.85F, 0.05F, 0.10F), 0.9F),
                        this.getX() + sx + (this.random.nextDouble() - 0.5) * 0.6,
                        this.getY() + 0.3 + this.random.nextDouble() * 0.9,
                        this.getZ() + sz + (this.random.nextDouble() - 0.5) * 0.6,
                        0, 0.02, 0);
            }
        }
    }

    /** #3 Raijin: lightning strikes the nearest foe. */
    public static class Raijin extends EntityMaleOriginal {
        public Raijin(EntityType<? extends Raijin> type, Level world) { super(type, world, 3, look(1, 1, 5, 4, 4, 2, 2, 1, 0, 1, 0, 2, 0)); }
        public Raijin(Level world) { this(ModEntity.type(Raijin.class), world); }
        @Override protected void applyAbility() {
            // Pulses arrive only where tickCount % 40 is 7, and only every fourth one passes here
            // (ticks 7, 167, 327), giving one strike per 8 s.
            if (tickCount % 160 != 7) return;        // a strike now and then, not every pulse
            // Keeps the enemy with the smallest squared distance; on a tie the first one found
            // wins.
            LivingEntity target = null; double best = Double.MAX_VALUE;
            for (LivingEntity e : enemies(12)) {
                double d = e.distanceToSqr(this);
                if (d < best) { best = d; target = e; }
            }
            if (target == null) return;
            LightningBolt bolt = EntityTypes.LIGHTNING_BOLT
                    .create(this.level(), EntitySpawnReason.EVENT);
            // create can return null, and the damage below is applied whether or not a bolt
            // spawned.
            if (bolt != null) {
                bolt.snapTo(target.getX(), target.getY(), target.getZ());
                bolt.setVisualOnly(true);            // crackle without fire
                this.level().addFreshEntity(bolt);
            }
            // Damage grows with ship level: at level 40 it is 4 + 40 / 20 = 6.0.
            target.hurt(this.damageSources().mobAttack(this), 4.0F + this.getShipLevel() / 20.0F);
        }
    }

    /** #4 Aotaka: makes nearby foes glow. */
    public static class Aotaka extends EntityMaleOriginal {
        public Aotaka(EntityType<? extends Aotaka> type, Level world) { super(type, world, 4, look(1, 1, 2, 12, 12, 1, 0, 3, 2, 1, 0, 2, 0)); }
        public Aotaka(Level world) { this(ModEntity.type(Aotaka.class), world); }
        @Override protected void applyAbility() {
            // Reaches 24 blocks, twice Mikasa's range, marking foes with Glowing I.
            for (LivingEntity e : enemies(24)) effect(e, MobEffects.GLOWING, 0);
        }
    }

    /** #5 Kaio: only when it is not bright outside; self regeneration, nearby foes slowed and weakened. */
    public static class Kaio extends EntityMaleOriginal {
        /**
         * Replaces the base 0.65 by 2.0 hitbox set in the shared constructor.
         */
        public Kaio(EntityType<? extends Kaio> type, Level world) { super(type, world, 5, look(0, 2, 5, 14, 14, 7, 0, 7, 11, 2, 0, 3, 0)); this.setSize(0.75F, 2.3F); }
        public Kaio(Level world) { this(ModEntity.type(Kaio.class), world); }
        @Override protected void applyAbility() {
            // In bright conditions the whole aura is skipped, regeneration included.
            if (this.level().isBrightOutside()) return;
            effect(this, MobEffects.REGENERATION, 1);
            for (LivingEntity e : enemies(8)) { effect(e, MobEffects.SLOWNESS, 0); effect(e, MobEffects.WEAKNESS, 0); }
        }
    }

    /** #6 Harbor Warden: strong resistance for itself, resistance for nearby allies. */
    public static class HarborWarden extends EntityMaleOriginal {
        public HarborWarden(EntityType<? extends HarborWarden> type, Level world) { super(type, world, 6, look(0, 2, 0, 14, 14, 7, 3, 0, 11, 2, 0, 3, 0)); }
        public HarborWarden(Level world) { this(ModEntity.type(HarborWarden.class), world); }
        @Override protected void applyAbility() {
            effect(this, MobEffects.RESISTANCE, 1);
            // Skips itself, so it keeps only the Resistance II applied above.
            for (LivingEntity e : allies(10)) if (e != this) effect(e, MobEffects.RESISTANCE, 0);
        }
    }

    /** #7 Phantom: in water gains strength, and turns invisible while in combat. */
    public static class Phantom extends EntityMaleOriginal {
        public Phantom(EntityType<? extends Phantom> type, Level world) { super(type, world, 7, look(0, 1, 1, 8, 8, 6, 0, 3, 11, 1, 0, 2, 0)); }
        public Phantom(Level world) { this(ModEntity.type(Phantom.class), world); }
        @Override protected void applyAbility() {
            // Out of water, no part of the ability runs.
            if (!this.isInWater()) return;
            // Invisibility applies only while CombatHelper reports combat, but strength applies
            // whenever the entity is in water.
            if (CombatHelper.inCombat(this)) effect(this, MobEffects.INVISIBILITY, 0);
            effect(this, MobEffects.STRENGTH, 0);
            // sendParticles needs a ServerLevel; bubbles show on about one pulse in three, six
            // particles spread 0.3 blocks.
            if (this.level() instanceof ServerLevel lv && this.random.nextInt(3) == 0)
                lv.sendParticles(ParticleTypes.BUBBLE, this.getX(), this.getY() + 0.5, this.getZ(), 6, 0.3, 0.3, 0.3, 0.02);
        }
    }
}
