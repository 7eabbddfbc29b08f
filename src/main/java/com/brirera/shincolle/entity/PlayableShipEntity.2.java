package com.brirera.shincolle.entity;
import com.brirera.shincolle.client.ClientRideInput;
import com.brirera.shincolle.entity.combat.CombatStats;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.combat.RidingSkills;
import com.brirera.shincolle.entity.combat.ShipAttributeSnapshot;
import com.brirera.shincolle.entity.definition.ShipDefinition;
import com.brirera.shincolle.entity.goal.AntiAirInterceptGoal;
import com.brirera.shincolle.entity.goal.AutonomousHostileTargetGoal;
import com.brirera.shincolle.entity.goal.FollowOwnerGoal;
import com.brirera.shincolle.entity.goal.HostileAircraftDefenseGoal;
import com.brirera.shincolle.entity.goal.HostileShipTargetGoal;
import com.brirera.shincolle.entity.goal.LightRangedAttackGoal;
import com.brirera.shincolle.entity.goal.NearbyItemCollectionGoal;
import com.brirera.shincolle.entity.goal.OpenFenceGateGoal;
import com.brirera.shincolle.entity.goal.OwnedRandomStrollGoal;
import com.brirera.shincolle.entity.goal.PositionCommandGoal;
import com.brirera.shincolle.entity.goal.ShipFleeGoal;
import com.brirera.shincolle.entity.goal.ShipMeleeAttackGoal;
import com.brirera.shincolle.entity.goal.SpecialRangedAttackGoal;
import com.brirera.shincolle.entity.goal.UnownedRandomStrollGoal;
import com.brirera.shincolle.entity.goal.WaypointPatrolGoal;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.state.ShipFoodState;
import com.brirera.shincolle.entity.task.ShipLogistics;
import com.brirera.shincolle.equipment.ShipEquipmentInventory;
import com.brirera.shincolle.inventory.ShipCargoInventory;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralFleetRoster;
import com.brirera.shincolle.ship.ShipCache;
import com.brirera.shincolle.sound.ShipVoices;
import com.brirera.shincolle.team.TeamRelations;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * The shared base of ships with equipment and cargo inventories, their menu, the rideable
 * rigging and the common goal set. Units that are {@link Enemy} take the hostile goal set.
 */
public abstract class PlayableShipEntity extends ShipEntity
        implements MenuProvider, CombatStatsProvider, HasCustomInventoryScreen {
    private final ShipEquipmentInventory equipment;
    private final ShipCargoInventory cargo;
    /**
     * The cargo logistics, ticked server-side.
     */
    private final ShipLogistics logistics = new ShipLogistics(this);
    private static final EntityDataAccessor<Boolean> RIGGING_PRESENT = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> RANGED_ATTACK_POSE_TICKS = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    /**
     * The melee counterpart of {@link #RANGED_ATTACK_POSE_TICKS}: ticks of the melee swing pose left.
     */
    private static final EntityDataAccessor<Integer> MELEE_ATTACK_POSE_TICKS = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    /**
     * The food state, empty until something is fed; decays periodically.
     */
    private ShipFoodState foodState = ShipFoodState.empty();
    /**
     * Remaining ticks of repair-goddess immunity; counted down each server tick.
     */
    private int repairGoddessImmunityTicks;
    /**
     * The cooldown on voluntary emotes; counted down each server tick.
     */
    private int emoteCooldown;

    /**
     * The owner's name shown above the unit.
     */
    private static final EntityDataAccessor<String> OWNER_LABEL = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.STRING);

    /**
     * Every name the owner's fleet roster assigns this unit, one per line.
     */
    private static final EntityDataAccessor<String> UNIT_LABELS = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.STRING);
    /**
     * When the next hurt cry may sound; see {@link #playHurtSound}.
     */
    private int nextHurtVoiceTick;

    /**
     * The attributes compared against {@link #attributesSnapshot} each server tick; a mismatch
     * triggers a progression refresh.
     */
    private ShipAttributeSnapshot projectedAttributes;
    /**
     * Client-side countdown of the ranged attack pose.
     */
    private int clientRangedAttackPoseTicks;

    /**
     * Pushes the owner's name and the roster's names for this unit out to the clients.
     * A unit without an owner clears both labels; one whose owner is offline keeps them.
     */
    public void refreshNameLabels() {
        // Labels are synced entity data, so only the server writes them.
        if (level().isClientSide()) {
            return;
        }
        Player owner = getOwnerPlayer();
        if (owner != null) {
            entityData.set(OWNER_LABEL, owner.getGameProfile().getName());
            AdmiralFleetRoster roster = (AdmiralFleetRoster) AdmiralCapabilities.get(owner).map(data -> data.fleetRoster()).orElse(null);
            ArrayList<String> names = new ArrayList<>();
            if (roster != null) {
                // Roster slots 0 to 8 are checked. A unit in several slots gets one line each, in
                // slot order. With no roster the label becomes empty.
                for (int i = 0; i < 9; i++) {
                    if (roster.slotOf(i, getUUID()).isPresent()) {
                        names.add(roster.name(i));
                    }
                }
            }
            entityData.set(UNIT_LABELS, String.join("\n", names));
        } else if (getOwnerUUID() == null) {
            entityData.set(OWNER_LABEL, "");
            entityData.set(UNIT_LABELS, "");
        }
    }

    /**
     * Hurt cries are spaced by a minimum interval plus a random jitter. Hostile units skip half
     * of them and use a longer jitter.
     */
    @Override
    protected void playHurtSound(DamageSource source) {
        final boolean hostileVoice = this instanceof Enemy;
        if (hostileVoice && random.nextInt(2) != 0) {
            return;
        }
        if (tickCount < nextHurtVoiceTick) {
            return;
        }
        // The gap to the next cry is 20 to 49 ticks, or 20 to 59 for hostile units. A cry skipped
        // by the coin flip above does not start a gap.
        nextHurtVoiceTick = tickCount + 20 + random.nextInt(hostileVoice ? 40 : 30);
        ShipVoices.play(this, 2);
    }

    protected PlayableShipEntity(EntityType<? extends PlayableShipEntity> type, Level level, ShipDefinition definition) {
        super(type, level, definition);
        // Any equipment change calls refreshEquipmentAttributes.
        equipment = new ShipEquipmentInventory(definition.equipmentSlots(), this::refreshEquipmentAttributes);
        cargo = new ShipCargoInventory();
        // logistics was built in a field initializer before cargo existed, so its cargo refresh
        // has to wait until cargo is assigned here.
        logistics.refreshCargo();
        refreshProgressionAttributes(true);
        // Arm a hostile unit before its first tick.
        topUpHostileSupplies();
    }

    /**
     * Hostile units get the hostile goal set; all others get the owned-ship goal set.
     */
    @Override
    protected void registerGoals() {
        if (this instanceof Enemy) {
            goalSelector.addGoal(1, new SpecialRangedAttackGoal(this));
            goalSelector.addGoal(1, new HostileAircraftDefenseGoal(this));
            goalSelector.addGoal(2, new LightRangedAttackGoal(this, 1.0));
            goalSelector.addGoal(3, new ShipMeleeAttackGoal(this, 1.15, true));
            goalSelector.addGoal(7, new UnownedRandomStrollGoal(this, 0.8));
            // Only the ground navigation opens doors, so enable it for the door goal below.
            if (getNavigation() instanceof GroundPathNavigation ground) {
                ground.setCanOpenDoors(true);
            }
            // For hostile units, door and gate opening sit below every other goal; for owned ships
            // they share priority 5.
            goalSelector.addGoal(21, new OpenDoorGoal(this, true));
            goalSelector.addGoal(21, new OpenFenceGateGoal(this));
            goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F, 0.1F));
            goalSelector.addGoal(9, new RandomLookAroundGoal(this));
            // An empty class array excludes no attacker types.
            targetSelector.addGoal(1, new HurtByTargetGoal(this, new Class[0]));
            targetSelector.addGoal(2, new HostileShipTargetGoal(this));
            return;
        }
        // Only the ground navigation opens doors, so enable it for the door goal below.
        if (getNavigation() instanceof GroundPathNavigation ground) {
            ground.setCanOpenDoors(true);
        }
        goalSelector.addGoal(5, new OpenDoorGoal(this, true));
        goalSelector.addGoal(5, new OpenFenceGateGoal(this));
        goalSelector.addGoal(5, new NearbyItemCollectionGoal(this));
        goalSelector.addGoal(0, new AntiAirInterceptGoal(this));
        goalSelector.addGoal(1, new SpecialRangedAttackGoal(this));
        goalSelector.addGoal(2, new LightRangedAttackGoal(this, 1.0));
        goalSelector.addGoal(3, new ShipMeleeAttackGoal(this, 1.15, true));
        // Fleeing and following the owner take precedence over every other goal.
        goalSelector.addGoal(-3, new ShipFleeGoal(this));
        goalSelector.addGoal(-1, new FollowOwnerGoal(this, 1.1));
        goalSelector.addGoal(4, new WaypointPatrolGoal(this, 1.1));
        goalSelector.addGoal(4, new PositionCommandGoal(this, 1.1));
        goalSelector.addGoal(7, new UnownedRandomStrollGoal(this, 1.0));
        goalSelector.addGoal(7, new OwnedRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 4.0F, 0.06F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this, new Class[0]));
        targetSelector.addGoal(2, new AutonomousHostileTargetGoal(this));
    }

    /**
     * Refreshes the progression attributes when they no longer match the current snapshot,
     * then runs the per-tick work, most of it server-side.
     */
    @Override
    public void aiStep() {
        // equipment is null until the constructor assigns it, so the refresh is skipped until
        // then.
        if (!level().isClientSide() && equipment != null && !attributesSnapshot().equals(projectedAttributes)) {
            refreshProgressionAttributes(false);
        }
        tickShipRegistration();
        super.aiStep();
        tickPresentation();
        if (!level().isClientSide()) {
            logistics.tick();
        }
        tickRigging();
        if (!level().isClientSide()) {
            tickHostileStats();
        }
        if (!level().isClientSide()) {
            tickOrderedTarget();
            RidingSkills.tick(this);
            tickGuardedEntity();
            tickSearchlight();
            ShipAiDebugLog.log(this);
            if (emoteCooldown > 0) {
                emoteCooldown--;
            }
        }
        // A riding player steers; the ship's own pathfinding stays idle.
        if (!level().isClientSide() && getControllingPassenger() instanceof Player) {
            getNavigation().stop();
        }
        if (!level().isClientSide() && repairGoddessImmunityTicks > 0) {
            repairGoddessImmunityTicks--;
        }
        // Server-only: decay the ranged-attack pose timer, broadcast via RANGED_ATTACK_POSE_TICKS.
        // The client keeps its own countdown as well.
        if (!level().isClientSide() && rangedAttackPoseTicks() > 0) {
            // One tick off per server tick. For example, a value of 10 keeps the pose for 10
            // ticks.
            entityData.set(RANGED_ATTACK_POSE_TICKS, rangedAttackPoseTicks() - 1);
        }
        if (level().isClientSide() && clientRangedAttackPoseTicks > 0) {
            clientRangedAttackPoseTicks--;
        }
        // Same decay for the melee swing, broadcast via MELEE_ATTACK_POSE_TICKS.
        if (!level().isClientSide() && meleeAttackPoseTicks() > 0) {
            entityData.set(MELEE_ATTACK_POSE_TICKS, meleeAttackPoseTicks() - 1);
        }
        if (!level().isClientSide() && isAlive()) {
            tickExpression();
            tickSecondaryEmotion();
            tickInitialOwnerEmotionSync();
        }
        // The food state decays every 256 ticks.
        if (!level().isClientSide() && isAlive() && tickCount % 256 == 0) {
            foodState = foodState.decay();
        }
        tickDestroyerRingEffect();
        if (!level().isClientSide() && isAlive()) {
            tickUpkeep();
            ShipEmoteReactions.idle(this);
            // Every 256 ticks an owned ship records itself in the ship cache.
            if (tickCount > 0 && (tickCount & 0xff) == 0 && getOwnerUUID() != null && level().getServer() != null) {
                ShipCache.get(level().getServer()).record(this);
            }
        }
        if (!level().isClientSide() && isAlive()) {
            tickFishingTask();
        }
        // Cooking runs every 16 ticks.
        if (!level().isClientSide() && isAlive() && tickCount % 16 == 0) {
            tickCookingTask();
        }
        if (!level().isClientSide() && isAlive()) {
            tickMiningTask();
        }
        // Crafting runs every 8 ticks.
        if (!level().isClientSide() && isAlive() && tickCount % 8 == 0) {
            tickCraftingTask();
        }
    }

    /**
     * A ship with rigging gets two parts besides its body: a rigging box and a seat box.
     * Null for ships without rigging.
     */
    private final HimeRiggingPart[] himeParts = createHimeParts();

    /**
     * Current rigging hit points; set to {@link #riggingMaxHealth} at every summon.
     */
    private float riggingHealth;
    /**
     * While set, the rigging cannot be summoned.
     */
    private boolean noFuel;

    /**
     * The target the owner ordered this ship to attack.
     */
    private UUID orderedTargetId;

    /**
     * Ticks of grace after a rigging hit, during which further hits are ignored.
     */
    private int riggingInvulnerableTicks;

    /**
     * Client-only hurt flash for the rigging, decayed by {@link #tickRigging}.
     */
    private int riggingHurtFlashTicks;

    private static final double RIGGING_BOARD_DISTANCE_SQR = 16;

    private ServerBossEvent bossEvent;

    private HimeRiggingPart[] createHimeParts() {
        HimeRigging rigging = himeRigging();
        if (rigging == null) {
            return null;
        }
        return new HimeRiggingPart[] {
            new HimeRiggingPart(this, HimeRiggingPart.Role.RIGGING, rigging.width(), rigging.height()),
            new HimeRiggingPart(this, HimeRiggingPart.Role.SEAT, getBbWidth(), getBbHeight())
        };
    }

    @Override
    public boolean isMultipartEntity() {
        return himeParts != null;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return himeParts;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        if (himeParts != null) {
            for (int i = 0; i < himeParts.length; i++) {
                // Parts take the ids right after the body's. For example, body 40 gives rigging 41
                // and seat 42. himeParts is null for ships without rigging and until its field
                // initializer has run.
                himeParts[i].setId(id + i + 1);
            }
        }
    }

    @Override
    public boolean isPickable() {
        // While the rigging is present, the body itself is not picked.
        return super.isPickable() && !seatedOnHimeMount();
    }

    @Override
    public boolean seatedOnHimeMount() {
        return entityData.get(RIGGING_PRESENT);
    }

    public boolean canSummonRigging() {
        return himeRigging() != null && isAlive() && isRiggingVisible() && !noFuel;
    }

    public float riggingHealth() {
        return riggingHealth;
    }

    public float riggingMaxHealth() {
        // For example, a max health of 40 gives rigging 20.
        return getMaxHealth() * 0.5F;
    }

    public CombatStats riggingCombatStats() {
        CombatStats stats = combatStats();
        return new CombatStats(
                stats.accuracy(),
                stats.evasion(),
                stats.defense() * 0.5,
                stats.antiAir());
    }

    public void summonRigging() {
        // Fresh deployment: full rigging HP again.
        riggingHealth = riggingMaxHealth();
        riggingInvulnerableTicks = 0;
        // Does not check canSummonRigging; callers decide whether a summon is allowed.
        entityData.set(RIGGING_PRESENT, true);
    }

    public void dismissRigging() {
        entityData.set(RIGGING_PRESENT, false);
        if (!level().isClientSide()) {
            // Riding players are dropped together with the rigging.
            getPassengers().stream()
                    .filter(Player.class::isInstance)
                    .toList()
                    .forEach(Entity::stopRiding);
        }
    }

    /**
     * An empty-hand, non-sneaking click by a player who is not riding boards the present rigging
     * when close enough; every other click falls through to the ordinary interaction.
     */
    public InteractionResult interactRigging(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (!player.isShiftKeyDown() && player.getItemInHand(hand).isEmpty() && !player.isPassenger()) {
            // The client answers SUCCESS at once; the server decides whether boarding actually
            // happens.
            if (level().isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            UUID owner = getOwnerUUID();
            // Any player who is not banned may board once the ship has an owner. Steering is still
            // reserved for the owner. The squared distance of 16 means closer than 4 blocks.
            if (seatedOnHimeMount() && owner != null
                    && !TeamRelations.isBanned(this, player)
                    && distanceToSqr(player) < RIGGING_BOARD_DISTANCE_SQR
                    && player.startRiding(this)) {
                return InteractionResult.SUCCESS;
            }
            return interact(player, hand);
        }
        return interact(player, hand);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Non-players use the usual rules; players may only board while the rigging is present.
        if (himeRigging() == null || !(passenger instanceof Player)) {
            return super.canAddPassenger(passenger);
        }
        return seatedOnHimeMount();
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        HimeRigging rigging = himeRigging();
        // Falls back to the usual placement for ships without rigging, non-players and riders not
        // yet aboard.
        if (rigging == null || !(passenger instanceof Player) || !hasPassenger(passenger)) {
            super.positionRider(passenger, move);
            return;
        }
        float radians = yBodyRot * (float) (Math.PI / 180.0);
        float sin = Mth.sin(radians);
        float cos = Mth.cos(radians);
        // Rotates the rider offset by the body yaw. At yBodyRot 0, sin is 0 and cos is 1, so the X
        // offset is riderLeft and the Z offset is riderForward. At 90 degrees, X is -riderForward
        // and Z is riderLeft.
        double right = -sin * rigging.riderForward() + cos * rigging.riderLeft();
        double forward = cos * rigging.riderForward() + sin * rigging.riderLeft();
        move.accept(passenger,
                getX() + right,
                getY() + rigging.riderUp() + legacyRiderOffset(passenger),
                getZ() + forward);
    }

    public boolean riddenByPlayer() {
        return getControllingPassenger() instanceof Player;
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // Without rigging present the usual rules apply. With it, a player may ride without
        // steering: only the owner controls, and if the owner is not aboard nobody does.
        if (himeRigging() == null || !seatedOnHimeMount()) {
            return super.getControllingPassenger();
        }
        // Only the owner steers the rigging.
        UUID owner = getOwnerUUID();
        for (Entity passenger : getPassengers()) {
            if (passenger instanceof Player rider && owner != null && owner.equals(rider.getUUID())) {
                return rider;
            }
        }
        return null;
    }

    /**
     * The ship turns with the rider's view. On the client, with the rigging present, the rider's
     * input is applied directly.
     */
    @Override
    protected void tickRidden(Player rider, Vec3 input) {
        super.tickRidden(rider, input);
        setYRot(rider.getYHeadRot());
        // Setting the previous yaw too makes the turn snap rather than interpolate across the
        // tick.
        yRotO = getYRot();
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        if (level().isClientSide() && seatedOnHimeMount()) {
            applyRiderInput(rider, ClientRideInput.jumping(rider));
            return;
        }
    }

    /**
     * Turns the rider's movement keys and view direction into the ship's motion.
     */
    public void applyRiderInput(Player rider, boolean jumping) {
        float speed = (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
        float yaw = rider.getYHeadRot() * (float) (Math.PI / 180.0);
        float pitch = rider.getXRot() * (float) (Math.PI / 180.0);
        double forwardX = -Mth.sin(yaw) * speed;
        double forwardZ = Mth.cos(yaw) * speed;
        double leftX = Mth.cos(yaw) * speed;
        double leftZ = Mth.sin(yaw) * speed;
        Vec3 motion = getDeltaMovement();
        double mx = motion.x;
        double my = motion.y;
        double mz = motion.z;
        boolean grounded = onGround() || isInWater() || isInLava();
        // Sideways control is much weaker in the air.
        float side = grounded ? 0.25F : 0.03125F;
        // Only the direction of each key counts, not its strength.
        int forward = (int) Math.signum(rider.zza);
        int left = (int) Math.signum(rider.xxa);
        if (jumping && grounded) {
            if (onGround()) {
                // A jump never reduces an upward speed that is already larger.
                my = Math.max(my, getJumpPower());
            }
            if (isInWater() || isInLava()) {
                // In liquid, holding jump rises by a tenth of the speed each tick, capped at 1.0.
                my = Math.min(1.0, my + speed * 0.1F);
            }
        }
        if (forward != 0) {
            mx = approach(mx, forward * forwardX, 0.25F);
            mz = approach(mz, forward * forwardZ, 0.25F);
            // A steep view while driving on ground or in liquid climbs or dives.
            if (grounded && Math.abs(pitch) > 1.0F) {
                // A positive pitch is a downward view. Looking down while moving forward sinks by
                // 0.1 per tick, and so does looking up while reversing; the other two cases rise.
                // The threshold of 1 radian is about 57 degrees.
                double dive = (pitch > 0 ? 1 : 0) == (forward > 0 ? 1 : 0) ? -0.1 : 0.1;
                // Vertical speed from diving is held within half the movement speed either way.
                my = Mth.clamp(my + dive, -speed * 0.5, speed * 0.5);
            }
        }
        if (left != 0) {
            mx = approach(mx, left * leftX, side);
            mz = approach(mz, left * leftZ, side);
        }
        if (grounded && horizontalCollision) {
            // When grounded and blocked sideways, the ship is pushed up to climb the obstacle.
            my += 0.4;
        }
        setDeltaMovement(mx, my, mz);
    }

    private static double approach(double current, double target, float step) {
        double next = current + target * step;
        // Adds a quarter (or the given step) of the target each call and snaps to the target once
        // its size would be passed. For example, from 0 toward 0.2 at step 0.25 it goes 0.05, 0.1,
        // 0.15, 0.2, then stays. A value already beyond the target in size snaps straight to it.
        return Math.abs(next) > Math.abs(target) ? target : next;
    }

    @Override
    protected Vec3 getRiddenInput(Player rider, Vec3 input) {
        // The vanilla ridden travel receives no input and no speed, so the only motion while
        // ridden comes from applyRiderInput setting the delta movement.
        return Vec3.ZERO;
    }

    @Override
    protected float getRiddenSpeed(Player rider) {
        return 0;
    }

    /**
     * The owner opening their own unit gets the unit's inventory; everyone else gets nothing.
     */
    @Override
    public void openCustomInventoryScreen(Player player) {
        UUID owner = getOwnerUUID();
        if (player instanceof ServerPlayer serverPlayer && owner != null && owner.equals(player.getUUID())) {
            // The menu's extra data is this ship's network id.
            serverPlayer.openMenu(this, (Consumer<RegistryFriendlyByteBuf>) buffer -> buffer.writeVarInt(getId()));
        }
    }

    /**
     * Places the rigging parts, counts down the rigging timers, dismisses rigging that can no
     * longer be kept, and summons it again every 128 ticks when possible.
     */
    private void tickRigging() {
        if (himeParts == null) {
            return;
        }
        placeHimeParts();
        // Clients only place parts and run the flash; the server timers below never run there.
        if (level().isClientSide()) {
            // The hit flash is counted down client-side only.
            if (riggingHurtFlashTicks > 0) {
                riggingHurtFlashTicks--;
            }
            return;
        }
        // The grace timer runs down even on a dead ship; only the summon and dismiss logic needs
        // it alive.
        if (riggingInvulnerableTicks > 0) {
            riggingInvulnerableTicks--;
        }
        if (!isAlive()) {
            return;
        }
        if (seatedOnHimeMount()) {
            // Out of fuel, no longer visible or dead: the rigging cannot be kept.
            if (!canSummonRigging()) {
                dismissRigging();
            } else if (riggingHealth > riggingMaxHealth()) {
                // The maximum can drop; current health must follow.
                riggingHealth = riggingMaxHealth();
            }
        } else if (tickCount >= 128 && tickCount % 128 == 0 && canSummonRigging()) {
            summonRigging();
        }
    }

    private void placeHimeParts() {
        // Keep the part sizes in step with the rigging and the body.
        himeParts[0].resize(himeRigging().width(), himeRigging().height());
        himeParts[1].resize(getBbWidth(), getBbHeight());
        Vec3 seat = himeSeatOffset(yBodyRot);
        for (int i = 0; i < himeParts.length; i++) {
            // The rigging box sits on the body position and the seat box at the seat offset for
            // the current body yaw.
            Vec3 at = i == 0 ? position() : position().add(seat);
            HimeRiggingPart part = himeParts[i];
            // Copies the last position into the old fields before moving, so rendering
            // interpolates from the previous tick rather than jumping.
            part.xo = part.getX(); part.yo = part.getY(); part.zo = part.getZ();
            part.xOld = part.getX(); part.yOld = part.getY(); part.zOld = part.getZ();
            part.setPos(at);
        }
    }

    /**
     * Lets the present rigging absorb a hit. Returns whether it did.
     */
    boolean hurtRigging(DamageSource source, float amount) {
        if (level().isClientSide() || !seatedOnHimeMount() || riggingInvulnerableTicks > 0) {
            return false;
        }
        // Environmental damage goes to the hull, not the rigging.
        if (source.is(DamageTypes.FALL)
                || source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.CACTUS)
                || source.is(DamageTypes.STARVE)) {
            return false;
        }
        // Void damage drops the rigging and is still left to the hull.
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            dismissRigging();
            return false;
        }
        // Only attacks by another entity that may hurt this ship reach the rigging.
        if (source.getEntity() == null
                || source.getEntity() == this
                || refusesPlayerDamage(source)) {
            return false;
        }
        if (amount <= 0.0F) {
            return false;
        }
        // For the next 10 ticks hurtRigging returns false, so those hits are not absorbed by the
        // rigging.
        riggingInvulnerableTicks = 10;
        // Every hit costs at least one point.
        riggingHealth -= Math.max(1.0F, amount);
        level().broadcastEntityEvent(this, (byte) 90);
        playSound(SoundEvents.GENERIC_HURT, 1.0F, 1.0F);
        if (riggingHealth <= 0.0F) {
            // Clamped so rigging health never goes below zero.
            riggingHealth = 0.0F;
            dismissRigging();
            if (level() instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.POOF,
                    getX(), getY() + himeRigging().height() * 0.5, getZ(),
                    20,
                    himeRigging().width() * 0.5, himeRigging().height() * 0.3, himeRigging().width() * 0.5,
                    0.02);
            }
            playSound(SoundEvents.GENERIC_DEATH, 1.0F, 1.0F);
        }
        return true;
    }

}
