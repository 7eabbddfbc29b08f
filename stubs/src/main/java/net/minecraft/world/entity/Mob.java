// Stand-in for the game API: a mob with goals, target, controls, navigation, equipment and persistence; its AI ticks plainly.
package net.minecraft.world.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity implements com.brirera.shincolle.compat.inject.MobExt, com.brirera.shincolle.mixin.MobAccessor {
    public final GoalSelector goalSelector;

    @Override public GoalSelector shincolle$getGoalSelector() { return goalSelector; }
    public final GoalSelector targetSelector;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final net.minecraft.world.entity.ai.sensing.Sensing sensing = new net.minecraft.world.entity.ai.sensing.Sensing(this);
    private Entity leashHolder;
    protected int xpReward;
    private LivingEntity target;
    private boolean persistenceRequired, noAi, aggressive, leftHanded, canPickUpLoot;
    private final ItemStack[] handItems = {ItemStack.EMPTY, ItemStack.EMPTY};
    private final ItemStack[] armorItems = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private ItemStack bodyArmorItem = ItemStack.EMPTY;
    protected final float[] handDropChances = new float[2];
    protected final float[] armorDropChances = new float[4];
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1.0F;
    private final java.util.Map<net.minecraft.world.level.pathfinder.PathType, Float> pathfindingMalus =
            new java.util.EnumMap<>(net.minecraft.world.level.pathfinder.PathType.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        Arrays.fill(handDropChances, 0.085F);
        Arrays.fill(armorDropChances, 0.085F);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    protected void registerGoals() {}

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0D).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }

    public net.minecraft.world.entity.ai.sensing.Sensing getSensing() { return sensing; }

    public boolean isLeashed() { return leashHolder != null; }

    public Entity getLeashHolder() { return leashHolder; }

    @Override
    public LivingEntity getControllingPassenger() {
        return !isNoAi() && getFirstPassenger() instanceof Mob mob ? mob : null;
    }

    public MoveControl getMoveControl() { return moveControl; }

    public LookControl getLookControl() { return lookControl; }

    public JumpControl getJumpControl() { return jumpControl; }

    public float getPathfindingMalus(net.minecraft.world.level.pathfinder.PathType type) {
        Float malus = pathfindingMalus.get(type);
        return malus == null ? type.getMalus() : malus;
    }

    // ---- target ----

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) { this.target = target; }

    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    public boolean doHurtTarget(Entity target) {
        // Uses the attack-damage and knockback attributes alone; the game also adds the held
        // weapon's enchantment effects.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        net.minecraft.world.damagesource.DamageSource source = damageSources().mobAttack(this);
        boolean hurt = target.hurtOrSimulate(source, damage);
        if (hurt) {
            float knockback = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK);
            if (knockback > 0.0F && target instanceof LivingEntity living) {
                living.knockback(knockback * 0.5F, Math.sin(getYRot() * (float) (Math.PI / 180.0D)), -Math.cos(getYRot() * (float) (Math.PI / 180.0D)));
                setDeltaMovement(getDeltaMovement().multiply(0.6D, 1.0D, 0.6D));
            }
            setLastHurtMob(target);
        }
        return hurt;
    }

    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        return getAttackBoundingBox().intersects(entity.getBoundingBox());
    }

    protected net.minecraft.world.phys.AABB getAttackBoundingBox() {
        Entity vehicle = getVehicle();
        net.minecraft.world.phys.AABB box = vehicle != null ? vehicle.getBoundingBox().minmax(getBoundingBox()) : getBoundingBox();
        return box.inflate(Math.sqrt(2.04F) - 0.6F, 0.0D, Math.sqrt(2.04F) - 0.6F);
    }

    // ---- flags ----

    public boolean isNoAi() { return noAi; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    @Override
    public HumanoidArm getMainArm() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public void setPersistenceRequired() { persistenceRequired = true; }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return true; }

    public boolean requiresCustomPersistence() { return isPassenger(); }

    /** As the game does: gone in peaceful if hostile, and far (128+ blocks) from every player unless persistent. */
    @Override
    public void checkDespawn() {
        if (level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
            discard();
        } else if (isPersistenceRequired() || requiresCustomPersistence()) {
            noActionTime = 0;
        } else {
            Entity player = level().getNearestPlayer(this, -1.0D);
            if (player == null) return;
            double distance = player.distanceToSqr(this);
            // Both distances are fixed at 128 and 32 blocks in this stub; the game reads them from
            // the entity type's spawn category.
            if (distance > 128.0D * 128.0D && removeWhenFarAway(distance)) discard();
            else if (noActionTime > 600 && random.nextInt(800) == 0 && distance > 32.0D * 32.0D && removeWhenFarAway(distance)) discard();
            else if (distance < 32.0D * 32.0D) noActionTime = 0;
        }
    }

    protected boolean shouldDespawnInPeaceful() { return false; }

    public int getMaxHeadXRot() { return 40; }

    public int getHeadRotSpeed() { return 10; }

    public int getAmbientSoundInterval() { return 80; }

    public int ambientSoundTime;

    public void playAmbientSound() {
        net.minecraft.sounds.SoundEvent sound = getAmbientSound();
        // Fixed volume and pitch of 1.0 here; the game uses the mob's sound volume and a randomly
        // varied voice pitch.
        if (sound != null) playSound(sound, 1.0F, 1.0F);
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    protected net.minecraft.sounds.SoundEvent getAmbientSound() { return null; }

    public void setZza(float zza) { this.zza = zza; }

    public void setXxa(float xxa) { this.xxa = xxa; }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    // ---- restriction ----

    public boolean isWithinRestriction() { return isWithinRestriction(blockPosition()); }

    public boolean isWithinRestriction(BlockPos pos) {
        return restrictRadius == -1.0F || restrictCenter.distSqr(pos) < (double) (restrictRadius * restrictRadius);
    }

    public BlockPos getRestrictCenter() { return restrictCenter; }

    /** Newer names: keeps the mob within radius blocks of its home. */
    public void setHomeTo(BlockPos pos, int radius) {
        restrictCenter = pos.immutable();
        restrictRadius = radius;
    }

    public boolean hasHome() { return restrictRadius != -1.0F; }

    public int getHomeRadius() { return (int) restrictRadius; }

    public BlockPos getHomePosition() { return restrictCenter; }

    // ---- equipment ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> handItems[slot.getIndex()];
            case HUMANOID_ARMOR -> armorItems[slot.getIndex()];
            case ANIMAL_ARMOR -> bodyArmorItem;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // Only stores the stack; the game also checks it and runs its equip handling, such as the
        // equip sound.
        switch (slot.getType()) {
            case HAND -> handItems[slot.getIndex()] = stack;
            case HUMANOID_ARMOR -> armorItems[slot.getIndex()] = stack;
            case ANIMAL_ARMOR -> bodyArmorItem = stack;
        }
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        // The body armor slot is ignored in this stub, while the game keeps a drop chance for it
        // too.
        if (slot.getType() == EquipmentSlot.Type.HAND) handDropChances[slot.getIndex()] = chance;
        else if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) armorDropChances[slot.getIndex()] = chance;
    }

    // ---- spawning and interaction ----

    public SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.DifficultyInstance difficulty,
            MobSpawnType spawnType, SpawnGroupData groupData) {
        // Returns the group data untouched; the game also adds a random follow-range bonus and
        // makes about one mob in twenty left-handed.
        return groupData;
    }

    @Override
    public final InteractionResult interact(Player player, InteractionHand hand) {
        // Goes straight to mobInteract; the game first checks shared interactions, such as name
        // tags and spawn eggs.
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && tickCount % 5 == 0) updateControlFlags();
    }

    protected void updateControlFlags() {
        boolean noRider = !(getControllingPassenger() instanceof Mob);
        goalSelector.setControlFlag(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE, noRider);
        // Jump follows the rider check alone here; the game also turns jumping off while the mob
        // rides a boat.
        goalSelector.setControlFlag(net.minecraft.world.entity.ai.goal.Goal.Flag.JUMP, noRider);
        goalSelector.setControlFlag(net.minecraft.world.entity.ai.goal.Goal.Flag.LOOK, noRider);
    }

    @Override
    public void aiStep() {
        // No loot pickup here, though canPickUpLoot is saved; the game picks up nearby items when
        // allowed.
        super.aiStep();
    }

    @Override
    protected final void serverAiStep() {
        noActionTime++;
        sensing.tick();
        if ((tickCount + getId()) % 2 != 0 && tickCount > 1) {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        } else {
            targetSelector.tick();
            goalSelector.tick();
        }
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() {}

    @Override
    protected boolean isImmobile() { return super.isImmobile() || noAi; }

    @Override
    public boolean isEffectiveAi() { return super.isEffectiveAi() && !noAi; }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only these flags are saved; the game also writes equipment, drop chances, the leash and
        // more.
        super.addAdditionalSaveData(tag);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) tag.putBoolean("NoAI", true);
        tag.putBoolean("LeftHanded", leftHanded);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
        leftHanded = tag.getBoolean("LeftHanded");
    }
}
