// Stand-in for the game API: a living entity with health (synched), attributes, effects, equipment, damage and plain walking physics.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public int hurtTime, hurtDuration, deathTime, swingTime, noActionTime;
    public float attackAnim, oAttackAnim;
    public boolean swinging;
    public float xxa, yya, zza;
    protected boolean jumping;
    private float speed;
    private int noJumpDelay;
    protected float lastHurt;
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    protected boolean dead;
    private LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTimestamp, lastHurtMobTimestamp;
    private float absorptionAmount;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    public final net.minecraft.world.entity.WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        setHealth(getMaxHealth());
        this.yHeadRot = this.yBodyRot = getYRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE).add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.JUMP_STRENGTH)
                .add(Attributes.WATER_MOVEMENT_EFFICIENCY);
    }

    // ---- attributes and health ----

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }

    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }

    public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0F, getMaxHealth())); }

    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    /**
     * Unlike the game, no NeoForge heal event runs that could change or cancel the amount.
     */
    public void heal(float amount) {
        float health = getHealth();
        if (health > 0.0F) setHealth(health + amount);
    }

    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    public float getAbsorptionAmount() { return absorptionAmount; }

    public void setAbsorptionAmount(float amount) { absorptionAmount = Mth.clamp(amount, 0.0F, (float) getAttributeValue(Attributes.MAX_ABSORPTION)); }

    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }

    @Override
    public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose).scale(getScale()); }

    public EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }

    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }

    public boolean isBaby() { return false; }

    @Override
    protected double getDefaultGravity() { return getAttributeValue(Attributes.GRAVITY); }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    /**
     * Always false here; the game decides from the entity type's can-breathe-under-water tag.
     */
    public boolean canBreatheUnderwater() { return false; }

    // ---- effects ----

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            onEffectAdded(effect, source);
            return true;
        }
        if (old.update(effect)) {
            onEffectUpdated(old, true, source);
            return true;
        }
        return false;
    }

    /**
     * Accepts every effect here; the game refuses some effects for some entity types and lets a
     * NeoForge event veto them.
     */
    public boolean canBeAffected(MobEffectInstance effect) { return true; }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        onEffectRemoved(removed);
        return true;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffectInstance effect : List.copyOf(activeEffects.values())) removeEffect(effect.getEffect());
        return true;
    }

    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
        effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
        effect.getEffect().value().onEffectStarted(this, effect.getAmplifier());
        setInvisible(hasEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY));
    }

    protected void onEffectUpdated(MobEffectInstance effect, boolean reapply, Entity source) {
        if (reapply) {
            effect.getEffect().value().removeAttributeModifiers(attributes);
            effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
        }
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        effect.getEffect().value().removeAttributeModifiers(attributes);
        setInvisible(hasEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY));
    }

    protected void tickEffects() {
        Iterator<Holder<MobEffect>> it = activeEffects.keySet().iterator();
        while (it.hasNext()) {
            MobEffectInstance effect = activeEffects.get(it.next());
            if (!effect.tick(this, () -> {})) {
                it.remove();
                onEffectRemoved(effect);
            }
        }
    }

    // ---- equipment ----

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public abstract HumanoidArm getMainArm();

    public static EquipmentSlot getSlotForHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public void swing(InteractionHand hand) { swing(hand, false); }

    /** Newer shape: the swing with its animation (the stand-in animates none). */
    public void swing(InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation, boolean updateSelf) { swing(hand, updateSelf); }

    /**
     * The hand and updateSelf are ignored: no swinging arm is recorded and no animation packet
     * goes to watching clients, unlike the game.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        if (!swinging || swingTime < 0) {
            swingTime = -1;
            swinging = true;
        }
    }

    public InteractionHand getUsedItemHand() { return usedItemHand; }

    public ItemStack eat(Level level, ItemStack food, net.minecraft.world.food.FoodProperties properties) {
        for (net.minecraft.world.food.FoodProperties.PossibleEffect effect : properties.effects()) {
            if (random.nextFloat() < effect.probability()) addEffect(effect.effect());
        }
        food.consume(1, this);
        return food;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    /**
     * Unlike the game, no NeoForge use-start event can cancel the use or change its duration, and
     * clients are not told of the use.
     */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            usedItemHand = hand;
            useItemRemaining = stack.getUseDuration(this);
        }
    }

    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }

    /** The newer era's name of getAttackAnim. */
    public float getSwingAnimation(float partialTick) { return getAttackAnim(partialTick); }

    public float getAttackAnim(float partialTick) {
        float delta = attackAnim - oAttackAnim;
        if (delta < 0.0F) delta++;
        return oAttackAnim + delta * partialTick;
    }

    /**
     * Fixed false here; the game reports true while the entity has a sleeping position.
     */
    public boolean isSleeping() { return false; }

    /**
     * Fixed false here; the game reads the entity's shared fall-flying flag.
     */
    public boolean isFallFlying() { return false; }

    // ---- combat ----

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtByPlayer(Player player) {
        lastHurtByPlayer = player;
        lastHurtByPlayerTime = tickCount;
    }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtMob(Entity entity) {
        lastHurtMob = entity instanceof LivingEntity living ? living : null;
        lastHurtMobTimestamp = tickCount;
    }

    public LivingEntity getKillCredit() {
        return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob;
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player player && level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL) && target.canBeSeenAsEnemy();
    }

    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }

    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ()), to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        return to.distanceTo(from) <= 128.0D && level().clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType()
                == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /**
     * Unlike the game, there is no shield blocking, no helmet reduction against falling blocks and
     * no extra freezing damage.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) return false;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && hasEffect(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE)) return false;
        noActionTime = 0;
        net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent incoming = net.neoforged.neoforge.common.CommonHooks.onLivingIncomingDamage(this, source, amount);
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        boolean full = true;
        if (invulnerableTime > 10.0F && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            full = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) setLastHurtByMob(living);
        if (attacker instanceof Player player) setLastHurtByPlayer(player);
        if (full && attacker != null) {
            double dx = attacker.getX() - getX(), dz = attacker.getZ() - getZ();
            knockback(0.4D, dx, dz);
        }
        if (isDeadOrDying()) die(source);
        else if (full) playHurtSound(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        amount = getDamageAfterMagicAbsorb(source, getDamageAfterArmorAbsorb(source, amount));
        float original = amount;
        amount = net.neoforged.neoforge.common.CommonHooks.onLivingDamagePre(this, source, amount);
        float afterAbsorption = Math.max(amount - getAbsorptionAmount(), 0.0F);
        setAbsorptionAmount(getAbsorptionAmount() - (amount - afterAbsorption));
        if (afterAbsorption != 0.0F) setHealth(getHealth() - afterAbsorption);
        net.neoforged.neoforge.common.CommonHooks.onLivingDamagePost(this, source, original, afterAbsorption);
    }

    /** Armor and toughness reduce damage as the game's combat rules do. */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        // Worn armor loses no durability here, and enchantments do not change how well armor
        // works, unlike the game.
        float armor = getArmorValue(), toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        if (armor <= 0.0F || source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) return amount;
        float reduction = Mth.clamp(armor - amount / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F);
        return amount * (1.0F - reduction / 25.0F);
    }

    /** Resistance takes off a fifth of the damage per level (not for falling out of the world). */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        // Protection enchantments give no further reduction here, unlike the game.
        MobEffectInstance resistance = getEffect(net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE);
        if (resistance == null || source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)) return amount;
        return Math.max(amount * (25 - (resistance.getAmplifier() + 1) * 5) / 25.0F, 0.0F);
    }

    /** The last damage taken, forgotten 40 ticks later. */
    public DamageSource getLastDamageSource() {
        if (isDeadOrDying() || lastDamageSource == null || level().getGameTime() - lastDamageStamp <= 40L) return lastDamageSource;
        lastDamageSource = null;
        return null;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // Unlike the game, no fall sound plays and no NeoForge fall event can cancel or change the
        // fall.
        int damage = Mth.ceil((fallDistance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE)) * multiplier);
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0D - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength > 0.0D) {
            hasImpulse = true;
            Vec3 motion = getDeltaMovement();
            Vec3 push = new Vec3(x, 0.0D, z).normalize().scale(strength);
            setDeltaMovement(motion.x / 2.0D - push.x, onGround() ? Math.min(0.4D, motion.y / 2.0D + strength) : motion.y, motion.z / 2.0D - push.z);
        }
    }

    public void die(DamageSource source) {
        if (net.neoforged.neoforge.common.CommonHooks.onLivingDeath(this, source)) return;
        if (isRemoved() || dead) return;
        dead = true;
        LivingEntity killer = getKillCredit();
        if (killer != null) killer.awardKillScore(this, 0, source);
        if (level() instanceof net.minecraft.server.level.ServerLevel server) dropAllDeathLoot(server, source);
        level().broadcastEntityEvent(this, (byte) 3);
        setPose(Pose.DYING);
    }

    /**
     * Empty here; the game sends watching clients the pickup animation.
     */
    public void take(Entity entity, int count) {}

    /** Leaving a vehicle puts the rider at the vehicle's dismount spot. */
    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && vehicle != getVehicle() && !level().isClientSide()) {
            Vec3 at = vehicle.isRemoved() ? vehicle.position() : vehicle.getDismountLocationForPassenger(this);
            moveTo(at.x, at.y, at.z, getYRot(), getXRot());
        }
    }

    protected void playHurtSound(DamageSource source) {
        net.minecraft.sounds.SoundEvent sound = getHurtSound(source);
        if (sound != null) playSound(sound, 1.0F, 1.0F);
    }

    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) { return null; }

    protected net.minecraft.sounds.SoundEvent getDeathSound() { return null; }

    protected float getSoundVolume() { return 1.0F; }

    public float getVoicePitch() { return (random.nextFloat() - random.nextFloat()) * 0.2F + (isBaby() ? 1.5F : 1.0F); }

    /** Knockback from a hit with its source and damage (newer shape; the push is the same). */
    public void knockback(double strength, double x, double z, DamageSource source, float damage) { knockback(strength, x, z); }

    public void awardKillScore(Entity killed, int score, DamageSource source) {}

    protected void dropAllDeathLoot(net.minecraft.server.level.ServerLevel level, DamageSource source) {
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
        capturedDrops = drops;
        try {
            // Only custom loot and equipment are gathered here; unlike the game, nothing comes
            // from the entity's loot table and no experience is dropped.
            dropCustomDeathLoot(level, source, lastHurtByPlayerTime > 0);
            dropEquipment();
        } finally {
            capturedDrops = null;
        }
        if (!net.neoforged.neoforge.common.CommonHooks.onLivingDrops(this, source, drops, lastHurtByPlayerTime > 0)) drops.forEach(level::addFreshEntity);
    }

    protected void dropCustomDeathLoot(net.minecraft.server.level.ServerLevel level, DamageSource source, boolean recentlyHit) {}

    protected void dropEquipment() {}

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void kill() { hurtOrSimulate(damageSources().genericKill(), Float.MAX_VALUE); }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator(); }

    // ---- ticking ----

    @Override
    public void baseTick() {
        oAttackAnim = attackAnim;
        super.baseTick();
        // Respiration and the water-breathing effect are ignored here; in the game they slow or
        // stop the loss of air.
        if (isAlive() && isUnderWater() && !canBreatheUnderwater()) {
            setAirSupply(getAirSupply() - 1);
            if (getAirSupply() == -20) {
                setAirSupply(0);
                hurt(damageSources().drown(), 2.0F);
            }
        } else if (getAirSupply() < getMaxAirSupply()) {
            setAirSupply(Math.min(getAirSupply() + 4, getMaxAirSupply()));
        }
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying()) tickDeath();
        if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--; else lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) setLastHurtByMob(null);
        tickEffects();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && isUsingItem() && --useItemRemaining <= 0) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            // The result always goes to the main hand, even after an off-hand use; the game puts
            // it back in the hand that was used.
            if (result != useItem) setItemInHand(InteractionHand.MAIN_HAND, result);
            stopUsingItem();
        }
        aiStep();
        if (swinging && ++swingTime >= 6) {
            swingTime = 0;
            swinging = false;
        }
        attackAnim = swingTime / 6.0F;
        if (!isPassenger()) yBodyRot = Mth.approachDegrees(yBodyRot, getYRot(), 10.0F);
    }

    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        Vec3 motion = getDeltaMovement();
        double mx = Math.abs(motion.x) < 0.003D ? 0.0D : motion.x, my = Math.abs(motion.y) < 0.003D ? 0.0D : motion.y,
                mz = Math.abs(motion.z) < 0.003D ? 0.0D : motion.z;
        setDeltaMovement(mx, my, mz);
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        if (jumping) {
            if (isInWater() || isInLava()) {
                setDeltaMovement(getDeltaMovement().add(0.0D, 0.04D, 0.0D));
            } else if (onGround() && noJumpDelay == 0) {
                jumpFromGround();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        if (isAlive()) {
            Vec3 input = new Vec3(xxa, yya, zza);
            if (getControllingPassenger() instanceof Player rider) travelRidden(rider, input); else travel(input);
        }
    }

    /** Where the game pushes touching entities apart; the stand-in's entities are not pushed apart. */
    protected void pushEntities() {}

    private void travelRidden(Player rider, Vec3 input) {
        Vec3 ridden = getRiddenInput(rider, input);
        tickRidden(rider, ridden);
        if (isControlledByLocalInstance()) {
            setSpeed(getRiddenSpeed(rider));
            travel(ridden);
        } else {
            setDeltaMovement(Vec3.ZERO);
        }
    }

    protected void tickRidden(Player rider, Vec3 input) {}

    protected Vec3 getRiddenInput(Player rider, Vec3 input) { return input; }

    protected float getRiddenSpeed(Player rider) { return getSpeed(); }

    protected boolean isImmobile() { return isDeadOrDying(); }

    protected void serverAiStep() {}

    /**
     * No block jump factor is applied here, so honey blocks do not shorten the jump, unlike the
     * game.
     */
    protected float getJumpPower() { return (float) getAttributeValue(Attributes.JUMP_STRENGTH) + getJumpBoostPower(); }

    public float getJumpBoostPower() {
        MobEffectInstance jump = getEffect(net.minecraft.world.effect.MobEffects.JUMP);
        return jump == null ? 0.0F : 0.1F * (jump.getAmplifier() + 1.0F);
    }

    /**
     * Unlike the game, sprinting adds no forward push to the jump.
     */
    public void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(getJumpPower(), motion.y), motion.z);
        hasImpulse = true;
    }

    /** Plain movement: input relative to the body, friction on ground, drag in water, gravity in air. */
    public void travel(Vec3 input) {
        if (!isControlledByLocalInstance()) return;
        // Water and lava share one drag of 0.8 here; the game slows movement in lava by 0.5
        // instead.
        if (isInWater() || isInLava()) {
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().multiply(0.8D, 0.8D, 0.8D));
            if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0D, -getGravity() / 16.0D, 0.0D));
        } else {
            // Ground friction is fixed at 0.6 here for every block; the game uses the friction of
            // the block underfoot, so ice moves like stone in this stub.
            float friction = onGround() ? 0.6F * 0.91F : 0.91F;
            float accel = onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : 0.02F;
            moveRelative(accel, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(motion.x * friction, (motion.y - getGravity()) * 0.98D, motion.z * friction);
        }
    }

    public void moveRelative(float amount, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7D) return;
        Vec3 v = (length > 1.0D ? input.normalize() : input).scale(amount);
        float sin = Mth.sin(getYRot() * (float) (Math.PI / 180.0D)), cos = Mth.cos(getYRot() * (float) (Math.PI / 180.0D));
        setDeltaMovement(getDeltaMovement().add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float rot) { yHeadRot = rot; }

    @Override
    public void setYBodyRot(float rot) { yBodyRot = rot; }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.put("attributes", attributes.save());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance effect : activeEffects.values()) list.add(effect.save());
            tag.put("active_effects", list);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("attributes", 9) && level() != null && !level().isClientSide()) attributes.load(tag.getList("attributes", 10));
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("active_effects", 9)) {
            ListTag list = tag.getList("active_effects", 10);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance effect = MobEffectInstance.load(list.getCompound(i));
                if (effect != null) activeEffects.put(effect.getEffect(), effect);
            }
        }
        if (tag.contains("Health", 99)) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
