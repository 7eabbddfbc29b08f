/*
 * Base for hostile ship mobs. Stats come from a size class and a level, and subclasses set the
 * size through the setSizeWithScaleLevel hook. From size class 2 up, a purple boss bar tracks
 * health. initAttrs sets the size, the bar and the stats in that order. forceLevel and load redo
 * parts of that, and save and load keep the level and size class in a legacy NBT compound beside
 * the normal entity data. An attack starts a countdown that aiStep winds down and getAttackTick
 * exposes.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.config.HostileAttributeConfig;
import com.brirera.shincolle.particle.EmotionParticles;
import com.brirera.shincolle.particle.ShipEmotion;
import com.brirera.shincolle.utility.BalanceHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Hostile units of the legacy code (soldier mobs and the NPCs built on them): a monster with a
 * size class (scale level 0 to 3), a level, a boss bar from scale level 2 and its own goal lists.
 */
public abstract class BasicEntityShipHostile extends Monster implements IShipAttackBase, IShipEmotion {

    /**
     * This stays null unless the size class was 2 or more when initAttrs or load ran, and every
     * use checks for null first.
     */
    protected ServerBossEvent bossInfo;
    /**
     * Legacy state slots by id; slot 20 holds the ship class, and an id outside 0 to 47 throws.
     */
    private final int[] stateMinor = new int[48];
    private int scaleLevel, shipLevel, attackTick;
    /**
     * Null until setSize runs; until then getDefaultDimensions falls back to the entity type's own
     * size.
     */
    private EntityDimensions size;

    protected BasicEntityShipHostile(EntityType<? extends BasicEntityShipHostile> type, Level world) {
        super(type, world);
    }

    public int getStateMinor(int id) { return stateMinor[id]; }
    public void setStateMinor(int id, int value) { stateMinor[id] = value; }
    public int getShipClass() { return stateMinor[20]; }

    protected void setSize(float width, float height) {
        size = EntityDimensions.scalable(width, height);
        // refreshDimensions makes the bounding box take the new size at once.
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return size != null ? size : super.getDefaultDimensions(pose);
    }

    /** Sets the size class, then the size, the boss bar (from 2) and the stats. */
    public void initAttrs(int rank) {
        // The size class goes first because calcAttrs reads it, and health is filled last, so a
        // new unit starts at its new maximum.
        setScaleLevel(rank);
        if (rank >= 2) setBossInfo();
        calcAttrs();
        setHealth(getMaxHealth());
    }

    public int getScaleLevel() { return scaleLevel; }

    public void setScaleLevel(int level) {
        scaleLevel = level;
        setSizeWithScaleLevel();
    }

    /**
     * A hook for subclasses to call setSize for each size class; here it does nothing.
     */
    protected void setSizeWithScaleLevel() {}

    protected void setBossInfo() {
        bossInfo = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    }

    public int worldLevel() { return shipLevel; }

    /** Sets the level and recalculates the stats. */
    public void forceLevel(int level) {
        shipLevel = level;
        calcAttrs();
    }

    /** Health and attack from the hostile size table, 2% more a level, through BalanceHelper. */
    private void calcAttrs() {
        // The size class is clamped to 0 to 3 only for the table lookup; the unclamped value still
        // goes to hostileHealth.
        float[] base = HostileAttributeConfig.base(Math.max(0, Math.min(3, scaleLevel)));
        // For example, level 10 gives 1.2, so a table health of 200 becomes 200 × 0.1 × 1.2 = 24
        // before BalanceHelper.
        float lv = 1F + shipLevel * 0.02F;
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(BalanceHelper.hostileHealth(base[0] * 0.1F * lv, scaleLevel));
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(BalanceHelper.hostileDamage(base[1] * 0.125F * lv));
        // Lowering the maximum can leave current health above it, so health is cut back to fit.
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }

    @Override
    protected void registerGoals() {
        setAIList();
        setAITargetList();
    }

    protected void setAIList() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    public void setAITargetList() {
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * The predicate matches every goal, so the list is emptied and setAIList can rebuild it.
     */
    public void clearAITasks() { goalSelector.removeAllGoals(goal -> true); }
    public void clearAITargetTasks() { targetSelector.removeAllGoals(goal -> true); }

    @Override public Entity getEntityTarget() { return getTarget(); }
    /**
     * A target that is not a LivingEntity clears the target rather than keeping the old one.
     */
    @Override public void setEntityTarget(Entity target) { setTarget(target instanceof LivingEntity living ? living : null); }

    /** Ranged hit with the attack damage: swing, attack voice and the attack pose. */
    public boolean attackEntityWithAmmo(Entity target) {
        // Damage is only dealt on the server; on the client nothing happens and the method returns
        // false.
        if (!(level() instanceof ServerLevel server)) return false;
        swing(InteractionHand.MAIN_HAND);
        // This starts 50 ticks of attack pose, and aiStep counts it down by one each step.
        attackTick = 50;
        SoundEvent voice = attackVoice();
        if (voice != null) playSound(voice, getSoundVolume(), getVoicePitch());
        return target.hurtServer(server, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    protected SoundEvent attackVoice() { return getAmbientSound(); }

    /** Damage look 0 (fine) to 3 (heavily damaged) from the health left. */
    protected int damageLook() {
        float hp = getHealth() / getMaxHealth();
        // For example, 30 health of 100 is 0.3, which is not above 0.5 but is above 0.25, so the
        // look is 2; exactly 0.75 gives 1.
        return hp > 0.75F ? 0 : hp > 0.5F ? 1 : hp > 0.25F ? 2 : 3;
    }

    /** Shows a legacy emotion bubble above the unit. */
    public void applyParticleEmotion(int id) {
        if (level() instanceof ServerLevel server)
            EmotionParticles.send(server, this, ShipEmotion.legacy(id), getBbHeight(), 2, 64D, position());
    }

    /** Right-click hook; PASS falls through to the mob interaction. */
    public InteractionResult applyPlayerInteraction(Player player, Vec3 vec, ItemStack stack, InteractionHand hand) {
        // This calls Mob's interaction directly, not the mobInteract override below, so the two
        // never call each other in a loop.
        return super.mobInteract(player, hand);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The vector runs from the unit to the player.
        return applyPlayerInteraction(player, player.position().subtract(position()), player.getItemInHand(hand), hand);
    }

    @Override
    public void load(ValueInput in) {
        CompoundTag nbt = LegacyNbt.readAll(in);
        super.load(in);
        // Missing keys read as 0, so data without them loads as level 0 and size class 0.
        shipLevel = nbt.getIntOr("ShipLevel", 0);
        // The stats are saved with the attributes; size and boss bar follow the size class.
        setScaleLevel(nbt.getIntOr("ScaleLevel", 0));
        // The boss bar is not saved, so it is rebuilt here from the loaded size class.
        if (scaleLevel >= 2) setBossInfo();
    }

    @Override
    public void saveWithoutId(ValueOutput out) {
        CompoundTag nbt = new CompoundTag();
        super.saveWithoutId(out);
        nbt.putInt("ShipLevel", shipLevel);
        nbt.putInt("ScaleLevel", scaleLevel);
        // The legacy keys go into a new compound that is written out after the normal entity save.
        LegacyNbt.writeAll(out, nbt);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (attackTick > 0) attackTick--;
        // The bar's progress is the current health fraction, refreshed each step.
        if (bossInfo != null) bossInfo.setProgress(getHealth() / getMaxHealth());
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Each player who starts tracking the unit joins its bar, and stopSeenByPlayer removes
        // them again.
        if (bossInfo != null) bossInfo.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        if (bossInfo != null) bossInfo.removePlayer(player);
    }

    @Override public boolean getIsSitting() { return false; }
    @Override public boolean getIsRiding() { return isPassenger(); }
    @Override public boolean getIsSneaking() { return isShiftKeyDown(); }
    @Override public boolean getIsSprinting() { return isSprinting(); }
    @Override public int getRidingState() { return isVehicle() ? 1 : 0; }
    /**
     * Part 0 asks only whether the unit is in water, and any other part asks whether it is fully
     * under water; the answer is 1 or 0.
     */
    @Override public double getShipDepth(int part) { return (part == 0 ? isInWater() : isUnderWater()) ? 1D : 0D; }
    /** Hostile units keep no face emotion. */
    @Override public int getStateEmotion(int kind) { return 0; }
    @Override public int getAttackTick() { return attackTick; }
    @Override public float getSwingTime(float partialTick) { return getAttackAnim(partialTick); }
}
