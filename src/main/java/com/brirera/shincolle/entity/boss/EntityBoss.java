/*
 * Shared base for large faction bosses: each one sits dormant while its weapon site or hangar
 * project builds, wakes by finishing, by early alarm or by explicit calls, and then fights foes
 * chosen by faction around a leashed home point. On the server, aiStep drives the awake state each
 * tick: shield decay, the pulse mod, one queued callback, subclass timers, the beam, ground waves,
 * leash drop-off and unsticking. Subclasses put their combat logic in combat() and use the attack
 * helpers here: shells, beams, ring and line waves, barrages, fang lines and breath. Incoming hits
 * pass through hurtServer and absorb, which cap, block, thin and shield them. Synced entity data
 * carries dormancy, progress, shield fraction, beam state and per-event counters, which the client
 * reads for particles and animation starts.
 */
package com.brirera.shincolle.entity.boss;

import com.brirera.shincolle.compat.LegacyEnchant;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.entity.IShipOwner;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.story.Hangar;
import com.brirera.shincolle.story.ProjectHelper;
import com.brirera.shincolle.story.Station;
import com.brirera.shincolle.utility.EntityHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.TargetHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/**
 * Base class for faction bosses: dormancy, shields, beams, ground waves and timed attacks.
 */
public abstract class EntityBoss extends PathfinderMob
{
    /**
     * Also the leash radius used by setupInHangar, setupInComplex and reload, and the distance
     * within which unaligned hostile monsters count as foes in isFoe.
     */
    public static final int GUARD = 22; //leash radius around the home point
    /**
     * Measured from home, not from the boss; isFoe uses it for unaligned players and for ships
     * whose owner has no faction.
     */
    public static final int TRESPASS = 34; //range within which unaligned players count as foes

	/** Live combat events (rendered per model). */
	public static final int EV_ATTACK = 0; //melee swing
	public static final int EV_SPECIAL = 1; //showpiece (set by subclass)
	public static final int EV_STOMP = 2; //ground impact (shockwave / landing)
	/**
	 * Each code indexes EVENTS and eventStart, so a new code needs both arrays grown with it;
	 * event() with any other value throws on the array access.
	 */
	public static final int EV_HURT = 3; //took damage

    /**
     * Synced so the client can switch between idle and damage particles and so isImmobile answers
     * the same on both sides; set by the setup, wake and activate methods and restored from the
     * save.
     */
    private static final EntityDataAccessor<Boolean> DORMANT = SynchedEntityData.defineId(
            EntityBoss.class, EntityDataSerializers.BOOLEAN);

    /** build progress 0..100 while dormant; the weapon site boss mirrors its install progress. */
    private static final EntityDataAccessor<Integer> PROGRESS = SynchedEntityData.defineId(
            EntityBoss.class, EntityDataSerializers.INT);

    /* Shield fraction, and one counter per event code. The client detects a bump
     * and stamps its own tickCount. */
    private static final EntityDataAccessor<Float> SHIELD = SynchedEntityData.defineId(
            EntityBoss.class, EntityDataSerializers.FLOAT);
	/**
	 * Clients only react when a value changes, so event() adds one each time; the number itself
	 * means nothing beyond differing from the last.
	 */
	private static final EntityDataAccessor<Integer> EV0 = SynchedEntityData.defineId(
			EntityBoss.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> EV1 = SynchedEntityData.defineId(
			EntityBoss.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> EV2 = SynchedEntityData.defineId(
			EntityBoss.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> EV3 = SynchedEntityData.defineId(
			EntityBoss.class, EntityDataSerializers.INT);
	/**
	 * Array order defines the event codes: EVENTS[i] belongs to EV_* value i and to eventStart[i].
	 */
	private static final EntityDataAccessor<Integer>[] EVENTS = new EntityDataAccessor[] { EV0, EV1, EV2, EV3 };

    //beam: shared state for bosses that channel a ray
    private static final EntityDataAccessor<Byte> BEAM = SynchedEntityData.defineId(
            EntityBoss.class, EntityDataSerializers.BYTE); //0 off 1 aiming 2 firing
    /**
     * Read by onBeamHit and beamParticle: 0 fire, 1 slowness with sparks, 2 levitation with end
     * rods, 3 poison with slime; any other value gives flames and no effect.
     */
    private static final EntityDataAccessor<Byte> BEAM_STYLE = SynchedEntityData.defineId(
            EntityBoss.class, EntityDataSerializers.BYTE); //look + hit effect
    /**
     * Rewritten on every beam tick to the block hit or the 48-block reach, so the drawn ray stops
     * at walls.
     */
    private static final EntityDataAccessor<Vector3fc> BEAM_END = SynchedEntityData.defineId(
            EntityBoss.class, EntityDataSerializers.VECTOR3); //hit point, client draws from the muzzle to it

	public static final int RED = 0;
	public static final int CYAN = 1;
    public static final int VIOLET = 2;
    public static final int GREEN = 3;

    /**
     * Shown to each player who starts tracking the boss except its own admiral; its progress is
     * the shield fraction while a shield is up and the health fraction otherwise.
     */
    protected final ServerBossEvent bar;
    /** the color the bar goes back to after a shield */
    private final BossEvent.BossBarColor barColor;

    /** decaying sum of recent damage; raises the shield when it gets high */
	private float recent;
    /** shield hit-points left */
    private float shield;
    /**
     * Size the current shield started at; divides what is left into the synced fraction and the
     * bar.
     */
    private float shieldMax;
    /**
     * Countdown of the current shield, 200 ticks from raising; when it runs out shieldDown drops
     * the shield even if hit-points remain.
     */
    private int shieldTicks;
    /** cooldown before the next shield can form (mods shrink it) */
    private int shieldCd;

    /** per-hit damage cap as a fraction of max health */
    public static final float HIT_CAP = 0.3F;

    /** Upgrade mods: armor, block chance, shield, firepower and pulse. */
    public static final int MOD_ARMOR = 0;
    public static final int MOD_BLOCK = 1;
    public static final int MOD_SHIELD = 2;
    public static final int MOD_POWER = 3;
    public static final int MOD_PULSE = 4; //periodic ring wave while fighting
    /**
     * Length of the mods array: upgrades copies to this length and readAdditionalSaveData ignores
     * saved arrays of any other length.
     */
    public static final int MODS = 5;
    public static final int MOD_MAX = 5;
    /**
     * Indexed by the MOD_* codes; all zeros until upgrades or a save supplies levels.
     */
    private int[] mods = new int[MODS];
    /** the owner's level — scales max health and firepower */
    private int ownerLevel;
    /**
     * Fixed modifier id, so upgrades can remove the previous max-health bonus before adding the
     * new one instead of stacking them.
     */
    private static final Identifier VETERAN = Identifier.fromNamespaceAndPath("shincolle", "machine_veteran");

    /**
     * Compared against FactionHelper values and flipped as 1 - faction for the other side, so the
     * code works with factions 0 and 1; it also keys chat messages and the garrison tag.
     */
    private final int faction;
	/** leash centre */
	protected BlockPos home;
    /** the map weapon site keeping it, if any */
    private int siteX;
    /**
     * Passed to ProjectHelper for progress polling and the destroyed-weapon notice; meaningful
     * only while hasSite is true.
     */
    private int siteZ;
    private boolean hasSite;
    /** the admiral whose hangar keeps it, if any */
    private UUID admiral;

    /** owning admiral (null for site bosses) */
    public UUID admiral()
    {
        return this.admiral;
    }

    /** client tickCount when each event last fired; -1000 = never fired */
	public final int[] eventStart = { -1000, -1000, -1000, -1000 };

	/**
	 * Counts down in the server tick; hurtServer fires EV_HURT only while it is zero and then sets
	 * it to 30.
	 */
	private int hurtEventCd;

	/**
	 * Delayed callbacks from schedule in insertion order; aiStep runs the first due one per tick,
	 * and dormancy or death clears the list.
	 */
	private final List<Pending> pending = new ArrayList<>();

    /** beam cast: progress counts down; windup = total - fire */
    private int beamTicks;
    /**
     * Threshold on the remaining beam ticks: once beamTicks falls to this value the beam switches
     * from aiming to firing.
     */
    private int beamFire;
    private float beamDamage;
    /**
     * Maximum slew per tick in radians, converted from degrees in beam().
     */
    private float beamTurn;
    /**
     * Current unit aim direction; null until the first beam tick, which snaps it straight onto the
     * target.
     */
    private Vec3 beamDir;

    /**
     * Active ground waves, advanced and pruned in tickWaves and emptied while dormant.
     */
    private final List<Wave> waves = new ArrayList<>();

    /**
     * Set by hold(); approach checks it so the boss stands still while combat keeps running.
     */
    private boolean holding;

    /** stuck detection: a boss stuck long enough away from home is teleported back */
    private Vec3 lastSpot;
    /**
     * Grows in steps of 20 while the boss barely moves; unstick resets it once the boss moves or
     * stops pathing.
     */
    private int stuckTicks;

    /**
     * at is an absolute tickCount: a callback scheduled for 10 ticks at tick 500 becomes due at
     * 510.
     */
    private record Pending(int at, Runnable run) {}

    /** ground wave: a ring expanding around its origin, or a line front moving along (dx, dz) */
    private static final class Wave
    {
        /**
         * Origin of the wave; for line waves x and z already sit two blocks out from the boss.
         */
        final double x, y, z, max, speed;
        final float damage, push;
        final boolean line;
        final double dx, dz;
        /** block used for line particles, null = the block underneath */
        final BlockState look;
        /**
         * Radius, or distance travelled along the line, grown by speed each tick; the wave ends
         * once it reaches max.
         */
        double r;
        /**
         * Entity ids already struck, so a foe that stays in the band for several ticks takes
         * damage once per wave.
         */
        final Set<Integer> hit = new HashSet<>();

        Wave(double x, double y, double z, double max, double speed, float damage, float push,
             boolean line, double dx, double dz, BlockState look)
        {
            this.x = x;
            this.y = y;
            this.z = z;
            this.max = max;
            this.speed = speed;
            this.damage = damage;
            this.push = push;
            this.line = line;
            this.dx = dx;
            this.dz = dz;
            this.look = look;
        }
    }

    /**
     * Sets the stats given by the subclass and fixes the rest: knockback resistance 1 so hits
     * never shove it, a 48-block follow range, step height 1.6 to climb ledges, full health and no
     * despawning. The sc_garrison_<faction> tag lets other bosses recognise it through isFoe and
     * considersEntityAsAlly.
     */
    protected EntityBoss(EntityType<? extends EntityBoss> type, Level level, int faction, float health,
                         double armor, double speed, double damage, BossEvent.BossBarColor barColor)
    {
        super(type, level);
        this.faction = faction;
        this.bar = new ServerBossEvent(java.util.UUID.randomUUID(),
                net.minecraft.network.chat.Component.translatable(type.getDescriptionId()),
                barColor, BossEvent.BossBarOverlay.NOTCHED_10);
        this.barColor = barColor;
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        this.getAttribute(Attributes.ARMOR).setBaseValue(armor);
        this.getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(8);
        this.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0D);
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(speed);
        this.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(48D);
        this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(damage);
        this.setHealth(health);
        LegacyEntities.setStepHeight(this, 1.6F);
        this.setPersistenceRequired();
        this.xpReward = 250;
        this.addTag("sc_garrison_" + faction);
        this.bar.setVisible(true);
    }

    /** model-to-world scale */
    public abstract float modelScale();

    /** model forward sign (+1 or -1); firing points
     * and aim derive from modelPoint, so subclasses never touch the raw coords */
    public abstract int front();

    /** portrait anchor as x, y fractions */
    public float[] portrait()
    {
        return new float[] { 0.45F, 0.82F };
    }

    /**
     * Per-tick combat logic while a target is set.
     * Weapon stats come from {@link #mod} / {@link #firepower}. */
    protected abstract void combat(LivingEntity target, double dist, boolean sees);

    /** model bounds in model units (x, y height, z) used for particles and beam sources */
    protected float[] modelBox()
    {
        // Callers sample x and z from -box to +box, so box[0] and box[2] act as half-extents and
        // box[1] as the full height, all in model units before modelScale.
        return new float[] { 36F, 90F, 20F };
    }

	public int faction()
	{
		return this.faction;
	}

    /**
     * Every accessor needs its default defined here; PROGRESS starts at 100, so a boss never set
     * up as dormant counts as finished.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder)
    {
        super.defineSynchedData(builder);
        builder.define(SHIELD, 0F);
        builder.define(DORMANT, false);
        builder.define(PROGRESS, 100);
		for (EntityDataAccessor<Integer> e : EVENTS) builder.define(e, 0);
        builder.define(BEAM, (byte) 0);
        builder.define(BEAM_STYLE, (byte) 0);
        builder.define(BEAM_END, new org.joml.Vector3f());
    }

	/** a bumped event counter -> start the timeline on the client */
    @Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key)
	{
        super.onSyncedDataUpdated(key);
		// Event timelines live only on the client; the server just bumps the counters.
		if (!this.level().isClientSide()) return;
		for (int i = 0; i < EVENTS.length; ++i)
		{
			// Storing the local tickCount lets an animation age be taken as tickCount -
			// eventStart[i]; the -1000 default keeps events that never fired far in the past.
			if (EVENTS[i].equals(key)) this.eventStart[i] = this.tickCount;
		}
	}

    /** runs a power attack on the current target, if any */
    public void showPower(int k)
    {
        // Does nothing without a target; the base power hook is empty, so only subclasses give k a
        // meaning.
        LivingEntity t = this.getTarget();
        if (t != null) this.power(k, t);
    }

	/** power attack hook for subclasses */
    protected void power(int k, LivingEntity t)
    {
    }

    /** fires a combat event */
    public void showMoment(int i)
    {
		event(i);
	}

	/** replicate a combat event to all clients (server-side call) */
    protected void event(int i)
    {
        // Read, add one, write back on the server; the changed value is what fires
        // onSyncedDataUpdated on clients.
        this.entityData.set(EVENTS[i], this.entityData.get(EVENTS[i]) + 1);
    }

    @Override
    protected void registerGoals()
    {
        // CombatGoal at priority 1 claims MOVE and LOOK, so the restriction, stroll and look goals
        // pause while a live target is set.
        this.goalSelector.addGoal(1, new CombatGoal());
        this.goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 1.0D));
        // Idle wandering at 0.6 speed with probability 0.004 per tick.
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6D, 0.004F));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 24F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        //retaliate only against foes close to home
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this)
        {
            @Override
            public boolean canUse()
            {
                LivingEntity by = EntityBoss.this.getLastHurtByMob();
                // Retaliates only against attackers that are foes and within 42 blocks of home;
                // the base check alone would chase any attacker.
                return super.canUse() && by != null && EntityBoss.this.isFoe(by) && EntityBoss.this.near(by, 42D);
            }
        });
        // Scans with random interval 10, needs sight but not a reachable path, and takes only foes
        // within 42 blocks of home; aiStep drops targets only past 46, so a target near the 42
        // mark is not lost and retaken every tick.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class,
                10, true, false, (t, l) -> this.isFoe(t) && this.near(t, 42D)));
    }

	/* --------------------------------- dormancy ---------------------------------
	 * Dormant bosses take no damage and stand still until woken. */

    public boolean isDormant()
    {
        return this.entityData.get(DORMANT);
    }

    /** projects done (100) or in progress (0..99) */
    public int getProgress()
    {
        return this.entityData.get(PROGRESS);
    }

	/** awake at a place, leashed 40 blocks around it */
    public void assault(BlockPos place)
	{
		// Wakes straight away with a 40-block leash, leaving health alone and without the onWake
		// sounds or the announcement that activate gives.
		this.home = place.immutable();
        this.setHomeTo(this.home, 40);
        this.entityData.set(DORMANT, false);
        this.entityData.set(PROGRESS, 100);
		this.bar.setVisible(true);
	}

    /** plant dormant in an admiral's hangar, starting from zero progress */
    public void setupInHangar(BlockPos core, UUID admiral)
    {
        // Hides the bar and starts progress at 0; aiStep then fills progress from the hangar every
        // 100 ticks, and being dormant the boss takes no damage until woken.
        this.home = core.immutable();
        this.setHomeTo(this.home, GUARD);
        this.admiral = admiral;
        this.entityData.set(DORMANT, true);
        this.entityData.set(PROGRESS, 0);
        this.bar.setVisible(false);
    }

    /** upgrades + owner level scaling; may be applied again mid-life, so the max-health veteran modifier swaps
     * by id and current health keeps whatever fraction the boss went in with */
    public void upgrades(int[] mods, int level)
    {
        // An unchanged call returns early, so repeated refreshes don't rescale health.
        if (java.util.Arrays.equals(this.mods, mods) && this.ownerLevel == level) return;
        // copyOf pads a shorter array with zeros and cuts a longer one, so the stored array always
        // has MODS entries.
        this.mods = java.util.Arrays.copyOf(mods, MODS);
        this.ownerLevel = Math.max(0, level);
        AttributeInstance hp = this.getAttribute(Attributes.MAX_HEALTH);
        if (hp == null) return;
        // The health fraction is taken before the modifier swap; max(1) keeps the divisor above
        // zero.
        float f = this.getHealth() / Math.max(1F, this.getMaxHealth());
        hp.removeModifier(VETERAN);
        if (this.ownerLevel > 0)
        {
            // ADD_MULTIPLIED_BASE adds 2% of base max health per owner level: base 400 at level 10
            // becomes 480.
            hp.addPermanentModifier(new AttributeModifier(VETERAN, 0.02D * this.ownerLevel,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        // Restores the old fraction: 300 of 400 (0.75) becomes 360 of 480; the floor of 1 keeps
        // the rescale itself from killing the boss.
        this.setHealth(Math.max(1F, f * this.getMaxHealth()));
    }

    /** upgrade mod level; subclasses fold MOD_* into their own stats */
    public int mod(int k)
    {
        // Codes outside 0..MODS-1 read as level 0 instead of throwing.
        return k >= 0 && k < MODS ? this.mods[k] : 0;
    }

    /** damage factor from owner level and the power mod */
    public float firepower()
    {
        // Two factors multiply: owner level 10 with power mod 2 gives 1.3 × 1.3 = 1.69.
        return (1F + 0.03F * this.ownerLevel) * (1F + 0.15F * this.mods[MOD_POWER]);
    }

    public float shield()
    {
        return this.entityData.get(SHIELD);
    }

    /** caps, blocks, reduces and shields incoming damage; returns what gets through */
    public float absorb(float dmg)
    {
        // The cap applies on both sides: with max health 400 no single hit passes 120.
        dmg = Math.min(dmg, this.getMaxHealth() * HIT_CAP);
        // The client only caps; the block roll, the recent sum and the shield change only on the
        // server.
        if (this.level().isClientSide()) return dmg;
        //block roll: first gate, unshielded and small shots too
        if (this.mods[MOD_BLOCK] > 0 && this.random.nextFloat() < 0.05F * this.mods[MOD_BLOCK])
        {
            if (this.level() instanceof ServerLevel sl)
            {
                sl.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.SHIELD_BLOCK.value(),
                        SoundSource.HOSTILE, 1.5F, 0.6F);
                this.shieldRing(sl, 20);
            }
            // A blocked hit deals nothing and neither adds to recent nor touches the shield; the
            // chance is 5% per block level, 25% at level 5.
            return 0F;
        }
        //hardened hull: armor-mod levels thin every hit that gets through
        dmg *= 1F - 0.07F * this.mods[MOD_ARMOR];
        //the shield is raised by accumulated recent damage
        this.recent += dmg;
        // The armor mod above takes 7% per level off each hit first, so level 5 lets 65% through.
        // A shield rises when recent damage passes 20% of max health, no shield is up, the
        // cooldown is over and the boss is awake; since recent decays each awake tick, only damage
        // landed close together adds up.
        if (this.shield <= 0F && this.shieldCd <= 0 && this.recent > this.getMaxHealth() * 0.2F
                && !this.isDormant())
        {
            // Size is 50% of max health plus 10% per shield level, 280 for max 400 at level 2; the
            // cooldown is 600 ticks minus 80 per level, 440 at level 2.
            this.shieldMax = this.shield = this.getMaxHealth() * (0.5F + 0.1F * this.mods[MOD_SHIELD]);
            this.shieldTicks = 200;
            this.shieldCd = 600 - 80 * this.mods[MOD_SHIELD];
            this.bar.setColor(BossEvent.BossBarColor.YELLOW);
            if (this.level() instanceof ServerLevel sl)
            {
                sl.playSound(null, this.getX(), this.getY(), this.getZ(),
                        SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2F, 1.4F);
                this.shieldRing(sl, 60);
            }
        }
        if (this.shield > 0F)
        {
            // The shield soaks damage before health, including the hit that raised it; whatever
            // exceeds the remaining shield falls through.
            float eaten = Math.min(this.shield, dmg);
            this.shield -= eaten;
            dmg -= eaten;
            // Syncs a 0..1 fraction; max(1) guards the divisor.
            this.entityData.set(SHIELD, this.shield / Math.max(1F, this.shieldMax));
            if (this.level() instanceof ServerLevel sl) this.shieldRing(sl, 12);
            if (this.shield <= 0F) this.shieldDown();
        }
        return dmg;
    }

    private void shieldRing(ServerLevel sl, int n)
    {
        // Sparks on a ring at 70% of the hitbox width, at random heights along the body; n sets
        // how many.
        double r = this.getBbWidth() * 0.7D;
        for (int i = 0; i < n; ++i)
        {
            double a = this.random.nextDouble() * Math.PI * 2;
            double y = this.getY() + this.random.nextDouble() * this.getBbHeight();
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    this.getX() + Math.cos(a) * r, y, this.getZ() + Math.sin(a) * r,
                    1, 0D, 0D, 0D, 0D);
        }
    }

    /**
     * Shared by a broken shield and an expired one; clears the synced fraction and gives the bar
     * back its faction colour.
     */
    private void shieldDown()
    {
        this.shield = 0F;
        this.shieldTicks = 0;
        this.entityData.set(SHIELD, 0F);
        this.bar.setColor(this.barColor);
    }

    /** a held boss stops moving toward its targets */
    public void hold(boolean hold)
    {
        this.holding = hold;
        if (hold) this.getNavigation().stop();
    }

    public boolean holding()
    {
        return this.holding;
    }

    /** moves the leash centre and radius */
    public void keepTo(BlockPos pos, int radius)
    {
        // A null position leaves the leash as it is; the same centre and radius skip resetting the
        // restriction.
        if (pos == null) return;
        if (pos.equals(this.home) && this.hasHome() && this.getHomeRadius() == radius) return;
        this.home = pos.immutable();
        this.setHomeTo(this.home, radius);
    }

    public void wakeInHangar()
    {
        // Unlike activate it skips the dormancy check and always restores full health; the custom
        // name is set but kept hidden.
        this.entityData.set(DORMANT, false);
        this.entityData.set(PROGRESS, 100);
        this.setHealth(this.getMaxHealth());
        this.setCustomName(net.minecraft.network.chat.Component.translatable(
                "chat.shincolle:hangar.name", this.getType().getDescription()));
        this.setCustomNameVisible(false);
        this.bar.setVisible(true);
        this.onWake();
    }

    /** plant dormant inside a map site; its progress follows the site's project */
    public void setupInComplex(BlockPos home, int siteX, int siteZ)
    {
		// Progress then follows ProjectHelper every 100 ticks in aiStep, and reaching 100 calls
		// activate(1, true).
		this.home = home;
		this.setHomeTo(home, GUARD);
		this.siteX = siteX;
		this.siteZ = siteZ;
		this.hasSite = true;
        this.entityData.set(DORMANT, true);
        this.entityData.set(PROGRESS, 0);
		this.bar.setVisible(false);
	}

	public boolean hasSite()
	{
		return this.hasSite;
	}

	public BlockPos home()
	{
		return this.home;
	}

	public int siteX()
	{
		return this.siteX;
	}

	public int siteZ()
	{
		return this.siteZ;
	}

	/** wake with health scaled by power and announce it to nearby players */
    public void activate(float power, boolean finished)
    {
        // Returns at once on an awake boss, so the wake and its message happen once.
        if (!this.isDormant()) return;
        this.entityData.set(DORMANT, false);
        // power is clamped to 0.2..1 and health floored at 40: max 400 with power 0.61 gives 244,
        // with power 0.1 gives 80.
        this.setHealth(Math.max(40F, this.getMaxHealth() * Math.max(0.2F, Math.min(1F, power))));
        // Clears the building-progress name shown while dormant.
        this.setCustomName(null);
        this.setCustomNameVisible(false);
        this.bar.setVisible(true);
        this.onWake();
        if (this.level() instanceof ServerLevel sl)
        {
            Component n = this.getType().getDescription();
            // Only players within 64 blocks of the hitbox get the message, keyed by finished or
            // emergency and by faction.
            for (ServerPlayer p : sl.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(64D)))
            {
                p.sendSystemMessage(
                        Component.translatable((finished ? "chat.shincolle:boss.finished."
                                : "chat.shincolle:boss.emergency.") + this.faction, n)
                                .withStyle(finished ? ChatFormatting.AQUA : ChatFormatting.RED));
            }
        }
    }

    protected net.minecraft.sounds.SoundEvent getAmbientSound()
    {
        // MachineSounds index 0 is asked for the idle sound; returning null keeps dormant bosses
        // silent.
        return this.isDormant() ? null : com.brirera.shincolle.init.MachineSounds.get(this, 0);
    }

    @Override
    public int getAmbientSoundInterval()
    {
        return 160; //machines idle rarely
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource src)
    {
        net.minecraft.sounds.SoundEvent s = com.brirera.shincolle.init.MachineSounds.get(this, 1);
        // Falls back to the base hurt sound when MachineSounds has nothing at index 1.
        return s != null ? s : super.getHurtSound(src);
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound()
    {
        net.minecraft.sounds.SoundEvent s = com.brirera.shincolle.init.MachineSounds.get(this, 2);
        return s != null ? s : super.getDeathSound();
    }

    @Override
    protected float getSoundVolume()
    {
        return 2.5F;
    }

    /** plays the machine roar if there is one, else the given fallback sound */
    protected void roarSound(net.minecraft.sounds.SoundEvent orElse, float volume, float pitch)
    {
        // The roar from index 3 plays at volume 3 with pitch 0.95 to 1.05; the volume and pitch
        // arguments only apply to the fallback.
        net.minecraft.sounds.SoundEvent s = com.brirera.shincolle.init.MachineSounds.get(this, 3);
        if (s != null) this.playSound(s, 3F, 0.95F + this.random.nextFloat() * 0.1F);
        else this.playSound(orElse, volume, pitch);
    }

    /** wake-up sounds and particles, per faction */
    protected void onWake()
    {
        // Kanmusu bosses power up with beacon and golem sounds, the other faction roars; the
        // particles below split the same way.
        if (this.faction == FactionHelper.KANMUSU)
        {
            this.playSound(SoundEvents.BEACON_ACTIVATE, 3F, 0.6F);
            this.playSound(SoundEvents.IRON_GOLEM_REPAIR, 3F, 0.5F);
        }
        else
        {
            this.roarSound(SoundEvents.WARDEN_EMERGE, 3F, 0.8F);
            this.playSound(SoundEvents.SCULK_SHRIEKER_SHRIEK, 2F, 0.6F);
        }
        if (this.level() instanceof ServerLevel sl)
        {
            net.minecraft.core.particles.ParticleOptions pt = this.faction == FactionHelper.KANMUSU
                    ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.SCULK_SOUL;
            sl.sendParticles(pt, this.getX(), this.getY() + this.getBbHeight() * 0.5D,
                    this.getZ(), 80, 1.4D, 1.8D, 1.4D, 0.3D);
        }
    }

    /** early wake with health scaled by build progress */
    public void emergency()
    {
        // The health factor runs from 0.35 at progress 0 to 1 at 100: progress 40 gives 0.35 +
        // 0.26 = 0.61 of max health, as an unfinished wake.
        int p = Math.max(0, this.getProgress());
        this.activate(0.35F + 0.65F * p / 100F, false);
    }

    @Override
    public boolean isImmobile()
    {
        // Dormant bosses count as immobile, so they do not move while building.
        return this.isDormant() || super.isImmobile();
    }

    @Override
    public boolean hurtServer(ServerLevel hurtLevel, DamageSource src, float amount)
    {
        // A dormant boss takes only generic kill damage.
        if (this.isDormant() && !src.is(DamageTypes.GENERIC_KILL)) return false;
        //non-foes can't hurt it, creative players excepted
        if (src.getEntity() instanceof LivingEntity le
                && !this.isFoe(le) && !(le instanceof Player pl && pl.isCreative())) return false;
        //kill damage goes through whole; every other hit is capped, blocked and shielded first
        // Inside the hurt cooldown the base logic lands only what a hit has over the last one, so
        // only that part is absorbed, and a hit no larger is dropped before it reaches the shield.
        float last = this.invulnerableTime > 10 && !src.is(DamageTypeTags.BYPASSES_COOLDOWN) ? this.lastHurt : 0F;
        // Worked case with lastHurt 20 inside the cooldown: a hit of 15 is dropped here; a hit of
        // 30 sends only its extra 10 through absorb, which with armor mod 2 and no block or shield
        // leaves 8.6, so 28.6 is passed on and the base logic lands 8.6.
        if (!src.is(DamageTypes.GENERIC_KILL) && amount <= last) return false;
        boolean hit = super.hurtServer(hurtLevel, src, src.is(DamageTypes.GENERIC_KILL) ? amount : last + this.absorb(amount - last));
        // Only a landed hit on a living boss on the server fires the hurt event.
        if (hit && !this.level().isClientSide() && this.hurtEventCd <= 0 && this.isAlive())
        {
            this.event(EV_HURT);
            this.hurtEventCd = 30; //a flurry of hits fires the event once
        }
        return hit;
    }

    /** a hangar boss the station saves stays at 1 HP instead of dying */
    @Override
    public void setHealth(float health)
    {
        // Catches lethal values on a living hangar boss; if Station.save agrees the boss is pinned
        // at 1 HP. Bosses without an admiral die normally, and one already at 0 health is never
        // saved.
        if (health <= 0F && this.admiral != null && !this.level().isClientSide()
                && this.isAlive() && this.getHealth() > 0F && Station.save(this))
        {
            super.setHealth(1F);
            return;
        }
        super.setHealth(health);
    }

	/** fixed hulk: players and ships alike bounce off */
    @Override
    public boolean isPushable()
    {
        return false;
    }

    /**
     * Empty so the boss does not shove entities it overlaps either.
     */
    @Override
    protected void pushEntities()
    {
    }

	/** never despawns */
    @Override
    public boolean removeWhenFarAway(double d)
    {
        return false;
    }

    /** never uses portals */
    @Override
    public boolean canUsePortal(boolean ignorePassenger)
    {
        return false;
    }

    /** Hostility by faction: enemy-faction players and garrisons always, unaligned players and
     * ships near home, other mobs by their faction or as hostile monsters close to home. */
    public boolean isFoe(LivingEntity e)
	{
		// Null, self and dead entities are never foes, and a boss of the same faction is never one
		// even with enemy tags.
		if (e == null || e == this || !e.isAlive()) return false;
		if (e instanceof EntityBoss b && b.faction == this.faction) return false;
        if (TargetHelper.fallen(e)) return false; //fallen targets are ignored
        if (e.entityTags().contains("sc_envoy")) return false;
        // The other side is taken as 1 - own: own 0 gives enemy 1 and own 1 gives enemy 0.
        int own = this.faction;
        int enemy = 1 - own;
        if (e instanceof Player p)
		{
            if (p.isCreative() || p.isSpectator()) return false;
            int f = FactionHelper.faction(p);
			if (f == own) return false;
			if (f == enemy) return true;
			// Unaligned players count only within TRESPASS of home.
			return this.near(e, TRESPASS);
		}
		if (e.entityTags().contains("sc_garrison_" + own)) return false;
		if (e.entityTags().contains("sc_garrison_" + enemy)) return true;
		// A ship with a positive owner id is judged by that owner's faction when the owner can be
		// found; otherwise it falls through to the mob rules.
		Player owner = (e instanceof IShipOwner o && o.getPlayerUID() > 0)
				? EntityHelper.getEntityPlayerByUID(o.getPlayerUID()) : null;
		if (owner != null)
		{
            int f = FactionHelper.faction(owner);
			return f != own && (f == enemy || this.near(e, TRESPASS));
		}
		//other mobs: by faction, else hostile monsters near home
		int ef = FactionHelper.factionOf(e);
		if (ef == enemy) return true;
		if (ef == own) return false;
		// Mobs of neither faction are foes only when they are hostile monsters within GUARD of
		// home.
		return e instanceof Enemy && this.near(e, GUARD);
    }

    protected boolean near(Entity e, double r)
    {
        // Measures from the centre of the home block at its bottom, or from the boss's own block
        // before a home is set; squared distances compare, so r = 42 means under 1764.
        BlockPos h = this.home != null ? this.home : this.blockPosition();
        return e.distanceToSqr(h.getX() + 0.5D, h.getY(), h.getZ() + 0.5D) < r * r;
    }

    @Override
    public void aiStep()
    {
        // After the base update the client only spawns particles and returns, while the server
        // steps the dormant or awake state.
        super.aiStep();
        float[] box = this.modelBox();
        if (this.level().isClientSide())
        {
            //dormant: idle particles drifting off the body
            if (this.isDormant() && this.random.nextInt(4) == 0)
            {
                // One tick in four, a point drawn from the whole model box.
                Vec3 v = this.modelPoint((this.random.nextFloat() - 0.5F) * 2F * box[0],
                        this.random.nextFloat() * box[1], (this.random.nextFloat() - 0.5F) * 2F * box[2]);
                ParticleOptions pt = this.faction == FactionHelper.KANMUSU ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.SCULK_SOUL;
                this.level().addParticle(pt, v.x, v.y, v.z, (this.random.nextFloat() - 0.5F) * 0.2D, 0.06D,
                        (this.random.nextFloat() - 0.5F) * 0.2D);
            }
            //below half health: smoke or ink from the body
            if (!this.isDormant() && this.getHealth() < this.getMaxHealth() * 0.5F && this.random.nextInt(3) == 0)
            {
                // Below half health one tick in three emits smoke or ink from the 30% to 90%
                // height band of the body.
                Vec3 v = this.modelPoint((this.random.nextFloat() - 0.5F) * 1.4F * box[0],
                        box[1] * (0.3F + this.random.nextFloat() * 0.6F), (this.random.nextFloat() - 0.5F) * box[2]);
                this.level().addParticle(this.faction == FactionHelper.KANMUSU ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SQUID_INK,
                        v.x, v.y, v.z, 0D, 0.05D, 0D);
            }
            return;
        }
        // The hurt-event cooldown counts down even while dormant, before the dormant branch
        // returns.
        if (this.hurtEventCd > 0) --this.hurtEventCd;
        if (this.isDormant())
        {
            // Dormancy drops every queued callback, the beam and all waves, so nothing from a
            // fight carries into building.
            this.pending.clear();
            this.stopBeam();
            this.waves.clear();
            // The offset of 1 keeps polling off tick 0; progress is read every 100 ticks and a
            // finished project wakes the boss at full power.
            if (this.hasSite && this.tickCount % 100 == 1)
            {
                int pr = ProjectHelper.progress(this.level().getServer(), this.siteX, this.siteZ);
                this.entityData.set(PROGRESS, pr);
                this.setCustomName(Component.translatable("chat.shincolle:boss.building." + this.faction,
                        this.getType().getDescription(), Math.max(0, pr)));
                this.setCustomNameVisible(true);
                if (pr >= 100) this.activate(1F, true);
            }
            // Hangar bosses only show their progress here; waking them is left to wakeInHangar.
            if (this.admiral != null && this.tickCount % 100 == 1)
            {
                int pr = Hangar.progress(this.level().getServer(), this.admiral, this.getUUID());
                this.entityData.set(PROGRESS, pr);
                this.setCustomName(Component.translatable("chat.shincolle:hangar.building",
                        this.getType().getDescription(), pr));
                this.setCustomNameVisible(true);
            }
            //an enemy-faction player nearby wakes a site boss early
            if (this.admiral == null && this.tickCount % 20 == 7)
            {
                // Every 20 ticks, for a dormant boss with no admiral: the first opposing-faction
                // player within 18 blocks of the hitbox who is neither creative nor spectating
                // triggers emergency, and the loop stops there.
                for (Player pl : this.level().getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(18D)))
                {
                    if (pl.isCreative() || pl.isSpectator() || FactionHelper.faction(pl) != 1 - this.faction) continue;
                    this.emergency();
                    break;
                }
            }
            return;
        }
        // recent loses 4% per tick: 100 damage falls below 50 after about 17 ticks.
        this.recent *= 0.96F;
        if (this.shieldCd > 0) --this.shieldCd;
        if (this.shield > 0F)
        {
            if (--this.shieldTicks <= 0) this.shieldDown();
            else if (this.tickCount % 5 == 0 && this.level() instanceof ServerLevel sl) this.shieldRing(sl, 6);
        }
        // The bar shows the shield fraction while shielded, health otherwise.
        this.bar.setProgress(this.shield > 0F ? this.shield / Math.max(1F, this.shieldMax)
                : this.getHealth() / this.getMaxHealth());
        int pulse = this.mods[MOD_PULSE];
        // The pulse fires every 60 ticks only with a target: level 3 gives a ring out to 12 blocks
        // at 0.7 per tick carrying 0.75 × attack damage.
        if (pulse > 0 && this.getTarget() != null && this.tickCount % 60 == 0)
        {
            float dmg = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.3F + 0.15F * pulse);
            this.ringWave(6 + 2 * pulse, 0.7D, dmg, 0.5F);
            if (this.level() instanceof ServerLevel sl)
            {
                sl.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.BEACON_DEACTIVATE,
                        SoundSource.HOSTILE, 2F, 1.6F);
                sl.sendParticles(ParticleTypes.SONIC_BOOM, this.getX(), this.getY() + 1D, this.getZ(),
                        1, 0D, 0D, 0D, 0D);
            }
        }
        //run at most one due callback per tick
        Iterator<Pending> it = this.pending.iterator();
        // Stops after the first due entry, so callbacks due together run on successive ticks in
        // list order; one found while the boss is dead is removed without running.
        while (it.hasNext())
        {
            Pending p = it.next();
            if (this.tickCount < p.at()) continue;
            it.remove();
            if (this.isAlive()) p.run().run();
            break;
        }
        // Subclass timers, beam and waves step after the queued callback; then targets beyond 46
        // blocks of home are dropped and unstick checks movement.
        this.tickTimers();
        this.tickBeam();
        this.tickWaves();
        LivingEntity t = this.getTarget();
        if (t != null && !this.near(t, 46D)) this.setTarget(null);
        this.unstick();
    }

    private void unstick()
    {
        // Samples once a second; moving less than half a block since the last sample counts as
        // still, and counting starts only while navigation has a path and then goes on until the
        // boss moves.
        if (this.tickCount % 20 != 0) return;
        Vec3 now = this.position();
        boolean still = this.lastSpot != null && now.distanceToSqr(this.lastSpot) < 0.25D;
        this.lastSpot = now;
        if (still && (this.stuckTicks != 0 || !this.getNavigation().isDone()))
        {
            this.stuckTicks += 20;
            // Every 100 stuck ticks the path is dropped so the navigator can plan again.
            if (this.stuckTicks % 100 == 0) this.getNavigation().stop();
            // After 300 still ticks, 15 seconds, and more than 40 blocks from home, it teleports
            // to the home block centre with smoke at both ends; closer to home it just keeps
            // counting.
            if (this.stuckTicks >= 300 && this.home != null && !this.near(this, 40D)
                    && this.level() instanceof ServerLevel sl)
            {
                sl.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY() + 1D, this.getZ(),
                        30, 1.5D, 1D, 1.5D, 0.05D);
                this.teleportTo(this.home.getX() + 0.5D, this.home.getY(), this.home.getZ() + 0.5D);
                sl.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY() + 1D, this.getZ(),
                        30, 1.5D, 1D, 1.5D, 0.05D);
                this.stuckTicks = 0;
            }
            return;
        }
        this.stuckTicks = 0;
    }

    /** per-tick hook for subclass timers (server, awake only) */
    protected void tickTimers()
    {
    }

    /** run r after the given number of ticks (one due callback per tick) */
    protected void schedule(int ticks, Runnable r)
    {
        // Stored with the absolute due tick; the callback runs on the first pending check at or
        // after that tick that reaches it in list order.
        this.pending.add(new Pending(this.tickCount + ticks, r));
    }

    protected boolean busy()
    {
        // True while anything is queued, including barrage marks and breath pulses.
        return !this.pending.isEmpty();
    }

    protected boolean enraged()
    {
        // The same half-health line that starts damage smoke on the client.
        return this.getHealth() < this.getMaxHealth() * 0.5F;
    }

	/** model frame -> world: scale and front sign, then body yaw.
	 * subclasses use this for every firing point, beam origin and ring. */
	public Vec3 modelPoint(double mx, double my, double mz)
	{
		// Scales the model offset, flips x and z by front(), then turns it about the vertical by
		// body yaw with x' = lx cos - lz sin and z' = lx sin + lz cos. Example: scale 0.1, front
		// 1, offset (10, 0, 0) lands one block toward +x at yaw 0 and one block toward +z at yaw
		// 90.
		double yaw = Math.toRadians(this.yBodyRot);
		double s = this.modelScale();
		double f = this.front();
		double lx = mx * s * f, ly = my * s, lz = mz * s * f;
		return new Vec3(this.getX() + lx * Math.cos(yaw) - lz * Math.sin(yaw),
				this.getY() + ly,
				this.getZ() + lx * Math.sin(yaw) + lz * Math.cos(yaw));
	}

	/** launch a boss shell from the model point toward the target; lead = aim where it's going.
	 * effect is handed to the shell */
	protected void shell(LivingEntity t, double mx, double my, double mz,
						 float speed, float damage, float blast, float spread, net.minecraft.world.item.Item look, boolean lead)
	{
		// Passes effect 0.
		this.shell(t, mx, my, mz, speed, damage, blast, spread, look, 0, lead);
	}

	protected void shell(LivingEntity t, double mx, double my, double mz,
						 float speed, float damage, float blast, float spread, net.minecraft.world.item.Item look, int effect, boolean lead)
	{
		Vec3 m = this.modelPoint(mx, my, mz);
		// Leading adds eight ticks of the target's current motion; both modes aim at the target's
		// mid-height.
		Vec3 aim = t.position().add(lead ? t.getDeltaMovement().scale(8) : Vec3.ZERO)
				.add(0, t.getBbHeight() * 0.5D, 0);
		EntityBossShell.fire(this, m.x, m.y, m.z, aim.x, aim.y, aim.z, speed, damage, blast, spread, look, effect);
	}

	/** ground combat move: stomp everything hostile around the boss */
    protected void shockwave(double radius, float damage, float push)
    {
        // Fires the stomp event, then damages foes in the hitbox grown by radius sideways and 1.5
        // up and down, pushing each outward horizontally with 0.5 lift.
        this.event(EV_STOMP);
        this.playSound(SoundEvents.ANVIL_LAND, 2.5F, 0.5F);
        this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.5F, 0.4F);
        if (this.level() instanceof ServerLevel sl)
        {
            sl.sendParticles(ParticleTypes.EXPLOSION, this.getX(), this.getY() + 0.3D, this.getZ(),
                    6, radius * 0.5D, 0.1D, radius * 0.5D, 0D);
            sl.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.2D, this.getZ(),
                    40, radius * 0.6D, 0.1D, radius * 0.6D, 0.08D);
            // The ring wave that follows keeps its own hit set, so a foe struck by the stomp can
            // be struck again by the ring at half damage.
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    this.getBoundingBox().inflate(radius, 1.5D, radius)))
            {
                if (!this.isFoe(e)) continue;
                e.hurt(this.damageSources().mobAttack(this), damage);
                Vec3 dir = e.position().subtract(this.position()).multiply(1D, 0D, 1D).normalize().scale(push);
                e.push(dir.x, 0.5D, dir.z);
                e.hurtMarked = true; //send the push to player clients
            }
            //then a ring wave rolls out further
            this.ringWave(radius + 9D, 0.55D, damage * 0.5F, push * 0.8F);
        }
    }

	/* --------------------------------- combat AI -------------------------------- */

    private class CombatGoal extends Goal
    {
        CombatGoal()
        {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse()
        {
            // Active only while the target lives; stop() halts navigation when the goal ends.
            return EntityBoss.this.getTarget() != null && EntityBoss.this.getTarget().isAlive();
        }

        @Override
        public boolean requiresUpdateEveryTick()
        {
            // Ticking every game tick keeps combat timing in step with the server tick.
            return true;
        }

        @Override
        public void stop()
        {
            EntityBoss.this.getNavigation().stop();
        }

        @Override
        public void tick()
        {
            EntityBoss b = EntityBoss.this;
            LivingEntity t = b.getTarget();
            if (t == null) return;
            b.getLookControl().setLookAt(t, 20F, 20F);
            // Hands the subclass the straight-line distance and current sight each tick.
            b.combat(t, b.distanceTo(t), b.hasLineOfSight(t));
        }
    }

    /** Stops when in range with line of sight, when the target is beyond the leash,
     * or while held; otherwise closes in. */
    protected void approach(LivingEntity t, double dist, boolean sees, double range, double speed)
    {
        // A target out of sight keeps the boss closing in even inside range; a target over 42
        // blocks from home, or a held boss, stops it regardless of distance.
        if (!(dist > range) && sees || !this.near(t, 42D) || this.holding)
        {
            this.getNavigation().stop();
            return;
        }
        this.getNavigation().moveTo(t, speed);
    }

    /* ---------------------------------- beams ----------------------------------
     * The server aims, traces and damages; the client draws from the synced state. */

    /** barrel exits in model coords; the beam starts at their average */
    public double[][] beamSources()
    {
        float[] b = this.modelBox();
        // Default single exit at 60% of model height, at the front depth of the box.
        return new double[][] { { 0D, b[1] * 0.6D, b[2] } };
    }

    public int beamState()
    {
        return this.entityData.get(BEAM);
    }

    public int beamStyle()
    {
        return this.entityData.get(BEAM_STYLE);
    }

    public Vec3 beamEnd()
    {
        Vector3fc v = this.entityData.get(BEAM_END);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public boolean beaming()
    {
        return this.beamTicks > 0;
    }

    /** fire a channeled ray; turn = max aim slew in degrees per tick while firing, four times that while aiming */
    protected void beam(int style, int aimTicks, int fireTicks, float damage, float turnDegrees)
    {
        // Restarts any running beam with counter aim + fire. With aim 20 and fire 40 the counter
        // reads 59 down to 0 after each tick's decrement, aiming while above 40 and firing from 40
        // down to 0.
        this.beamTicks = aimTicks + fireTicks;
        this.beamFire = fireTicks;
        this.beamDamage = damage;
        // 2 degrees becomes about 0.035 radians per tick while firing and four times that, 8
        // degrees, while aiming.
        this.beamTurn = turnDegrees * ((float) Math.PI / 180F);
        this.beamDir = null; //aim starts fresh at the target
        this.entityData.set(BEAM_STYLE, (byte) style);
        this.entityData.set(BEAM, (byte) 1);
        this.playSound(SoundEvents.BEACON_POWER_SELECT, 3F, style == 0 ? 0.5F : 1.6F);
    }

    protected void stopBeam()
    {
        this.beamTicks = 0;
        if (this.entityData.get(BEAM) != 0) this.entityData.set(BEAM, (byte) 0);
    }

    private Vec3 beamOrigin()
    {
        double[][] src = this.beamSources();
        // Averages the world points of all sources, so beamSources must return at least one.
        Vec3 sum = Vec3.ZERO;
        for (double[] s : src) sum = sum.add(this.modelPoint(s[0], s[1], s[2]));
        return sum.scale(1D / src.length);
    }

    private void tickBeam()
    {
        if (this.beamTicks <= 0) return;
        --this.beamTicks;
        LivingEntity t = this.getTarget();
        Vec3 from = this.beamOrigin();
        // Firing starts once the remaining ticks fall to beamFire.
        boolean firing = this.beamTicks <= this.beamFire;
        if (t != null)
        {
            Vec3 want = t.position().add(0D, t.getBbHeight() * 0.5D, 0D)
                    .subtract(from).normalize();
            if (this.beamDir == null)
            {
                // The first tick snaps straight onto the target.
                this.beamDir = want;
            }
            else
            {
                // Turns at most max radians toward want: weighting the old direction by sin(ang -
                // max) and the new by sin(max), then normalizing, gives the direction max along
                // the arc. With ang 90° and max 10° the weights 0.985 and 0.174 yield a direction
                // 10° from the old one.
                double max = firing ? this.beamTurn : this.beamTurn * 4F;
                double ang = Math.acos(Mth.clamp(this.beamDir.dot(want), -1D, 1D));
                if (ang <= max) this.beamDir = want;
                else this.beamDir = this.beamDir.scale(Math.sin(ang - max)).add(want.scale(Math.sin(max))).normalize();
            }
        }
        // With no target ever seen the ray follows the boss's look direction.
        if (this.beamDir == null) this.beamDir = this.getLookAngle();
        Vec3 to = from.add(this.beamDir.scale(48D));
        //blocks stop the ray; foes along it are hit
        BlockHitResult hit = this.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Solid blocks cut the ray short; fluids are ignored.
        Vec3 end = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
        this.entityData.set(BEAM_END, new org.joml.Vector3f((float) end.x, (float) end.y, (float) end.z));
        this.entityData.set(BEAM, (byte) (firing ? 2 : 1));
        if (this.level() instanceof ServerLevel sl)
        {
            if (firing)
            {
                sl.sendParticles(this.beamParticle(), end.x, end.y, end.z, 4, 0.3D, 0.3D, 0.3D, 0.05D);
                if (this.beamTicks % 10 == 0) this.playSound(SoundEvents.GUARDIAN_ATTACK, 2.5F, 0.6F);
                if (this.beamTicks % 4 == 0) //damage pulses, the glow stays on
                {
                    // A box around the ray narrows the candidates, then each foe's hitbox grown by
                    // 0.4 must actually cross the segment.
                    AABB along = new AABB(from, end).inflate(1D);
                    for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, along))
                    {
                        if (!this.isFoe(e)) continue;
                        if (e.getBoundingBox().inflate(0.4D).clip(from, end).isEmpty()) continue;
                        e.hurt(this.damageSources().indirectMagic(this, this), this.beamDamage);
                        this.onBeamHit(e);
                    }
                }
            }
            // Ends on the tick the counter reaches zero, after that tick's damage pulse.
            if (this.beamTicks <= 0) this.stopBeam();
        }
    }

    /** style-keyed hit effect; subclasses can override */
    protected void onBeamHit(LivingEntity e)
    {
        // Style 0 burns for 3 s, 1 gives Slowness III for 2 s, 2 Levitation for 1 s, 3 Poison II
        // for 3 s; amplifiers count from zero.
        switch (this.beamStyle())
        {
            case 0: e.igniteForSeconds(3F); break;
            case 1: e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 2), this); break;
            case 2: e.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 20, 0), this); break;
            case 3: e.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 1), this); break;
            default: break;
        }
    }

    private ParticleOptions beamParticle()
    {
        return switch (this.beamStyle())
        {
            case 1 -> ParticleTypes.ELECTRIC_SPARK;
            case 2 -> ParticleTypes.END_ROD;
            case 3 -> ParticleTypes.ITEM_SLIME;
            default -> ParticleTypes.FLAME;
        };
    }

    /* --------------------------- shockwaves & digging ---------------------------
     * Ground waves advance on the server tick; each foe is hit once per wave. */

    /** ring wave rolling outward from the boss */
    protected void ringWave(double max, double speed, float damage, float push)
    {
        // Centred on where the boss stands now; the ring does not follow later movement.
        this.waves.add(new Wave(this.getX(), this.getY(), this.getZ(), max, speed, damage, push, false, 0D, 0D, null));
    }

    /** line wave shooting toward a point; look = block shown along the whole line */
    protected void lineWave(Vec3 toward, double length, double speed, float damage, BlockState look)
    {
        // Flattened to the horizontal; the front starts two blocks out and runs length blocks, and
        // its hits lift and slow rather than push outward.
        Vec3 d = toward.subtract(this.position()).multiply(1D, 0D, 1D).normalize();
        this.waves.add(new Wave(this.getX() + d.x * 2D, this.getY(), this.getZ() + d.z * 2D,
                length, speed, damage, 0.4F, true, d.x, d.z, look));
    }

    private void tickWaves()
    {
        // Each wave grows by speed before it is drawn, so the first frame is already at radius
        // speed.
        if (this.waves.isEmpty() || !(this.level() instanceof ServerLevel sl)) return;
        java.util.Iterator<Wave> it = this.waves.iterator();
        while (it.hasNext())
        {
            Wave w = it.next();
            w.r += w.speed;
            if (w.line)
            {
                //line mode: particles and hits at the moving front
                double px = w.x + w.dx * w.r;
                double pz = w.z + w.dz * w.r;
                // The front sits at origin + direction × r at the starting block height; particles
                // use look, or the block beneath when look is null.
                int gy = (int) Math.floor(w.y);
                BlockState under = sl.getBlockState(BlockPos.containing(px, gy - 1, pz));
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, w.look != null ? w.look : under),
                        px, gy + 0.2D, pz, 14, 0.35D, 0.6D, 0.35D, 0.15D);
                sl.sendParticles(ParticleTypes.CRIT, px, gy + 1D, pz, 6, 0.2D, 0.8D, 0.2D, 0.2D);
                // The drip sound plays when the whole-block part of r is even.
                if ((int) w.r % 2 == 0)
                    sl.playSound(null, px, gy, pz, SoundEvents.POINTED_DRIPSTONE_LAND, SoundSource.HOSTILE, 1F, 0.6F);
                for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                        new AABB(px - 1.3D, gy - 0.5D, pz - 1.3D, px + 1.3D, gy + 2.5D, pz + 1.3D)))
                {
                    // Foes in a 2.6-block box around the front are struck once per wave, lifted
                    // 0.6 and given Slowness II for 2.5 s.
                    if (!this.isFoe(e) || !w.hit.add(e.getId())) continue;
                    e.hurt(this.damageSources().mobAttack(this), w.damage);
                    e.push(0D, 0.6D, 0D);
                    e.hurtMarked = true;
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 1), this);
                }
            }
            else
            {
                // Particle points grow with the circumference, 28 at r = 4 and never under 16;
                // points over air are skipped.
                int n = Math.max(16, (int) (w.r * 7D));
                for (int k = 0; k < n; ++k)
                {
                    double a = k * Math.PI * 2 / n;
                    double px = w.x + Math.cos(a) * w.r;
                    double pz = w.z + Math.sin(a) * w.r;
                    BlockState under = sl.getBlockState(BlockPos.containing(px, w.y - 1, pz));
                    if (under.isAir()) continue;
                    sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                            px, w.y + 0.1D, pz, 2, 0.1D, 0.25D, 0.1D, 0.1D);
                    if (k % 4 == 0)
                        sl.sendParticles(ParticleTypes.CLOUD, px, w.y + 0.2D, pz, 1, 0.05D, 0.05D, 0.05D, 0.02D);
                }
                for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                        new AABB(w.x - w.r - 1.5D, w.y - 1D, w.z - w.r - 1.5D,
                                w.x + w.r + 1.5D, w.y + 3D, w.z + w.r + 1.5D)))
                {
                    if (!this.isFoe(e)) continue;
                    double d = Math.hypot(e.getX() - w.x, e.getZ() - w.z);
                    // Hits only within 1.1 blocks of the ring edge and no higher than a block
                    // above the origin, so a foe above the front escapes it.
                    if (Math.abs(d - w.r) > 1.1D || e.getY() > w.y + 1D) continue;
                    if (!w.hit.add(e.getId())) continue;
                    // A zero-damage ring still pushes.
                    if (w.damage > 0F) e.hurt(this.damageSources().mobAttack(this), w.damage);
                    Vec3 out = new Vec3(e.getX() - w.x, 0D, e.getZ() - w.z).normalize().scale(w.push);
                    e.push(out.x, 0.45D, out.z);
                    e.hurtMarked = true;
                }
            }
            // Removed after the tick r reaches max, so the last frame can pass max by up to speed.
            if (w.r >= w.max) it.remove();
        }
    }

    /** artillery volley around the target: bombs with telegraphed landing marks (n spots, the first on the target) */
    protected void barrage(LivingEntity t, int n, float damage)
    {
        // Server only. The first mark is the target's exact position; the others lie 2 to 8 blocks
        // away at surface height.
        if (!(this.level() instanceof ServerLevel sl)) return;
        List<Vec3> marks = new ArrayList<>();
        marks.add(t.position());
        for (int k = 1; k < n; ++k)
        {
            double a = this.random.nextDouble() * Math.PI * 2;
            double r = 2D + this.random.nextDouble() * 6D;
            double x = t.getX() + Math.cos(a) * r, z = t.getZ() + Math.sin(a) * r;
            int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z));
            marks.add(new Vec3(x, y, z));
        }
        int[] tick = { 0 };
        DustParticleOptions red = com.brirera.shincolle.compat.LegacyDust.of(
                new org.joml.Vector3f(1F, 0.1F, 0.1F), 1.6F);
        // Eight mark pulses due at 0, 5, ..., 35 ticks draw 16-dust circles of radius 2.2 around
        // each mark; with nothing else queued each runs on its due tick.
        for (tick[0] = 0; tick[0] < 40; tick[0] += 5) //marks redden for two seconds
        {
            this.schedule(tick[0], () ->
            {
                for (Vec3 m : marks)
                    for (int k = 0; k < 16; ++k)
                    {
                        double a = k * Math.PI / 8D;
                        sl.sendParticles(red, m.x + Math.cos(a) * 2.2D, m.y + 0.15D, m.z + Math.sin(a) * 2.2D,
                                1, 0D, 0D, 0D, 0D);
                    }
            });
        }
        // At 40 ticks a shell drops from 26 blocks above each mark straight onto it.
        this.schedule(40, () -> //then the shells drop
        {
            for (Vec3 m : marks)
                EntityBossShell.fire(this, m.x, m.y + 26D, m.z, m.x, m.y, m.z,
                        1.9F, damage, 3.2F, 0.4F, net.minecraft.world.item.Items.FIRE_CHARGE);
            this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 2.5F, 0.4F);
        });
    }

    /** row of evoker fangs toward the target */
    protected void fangLine(LivingEntity t, int count)
    {
        // Fangs start 2.5 blocks out, 1.25 apart along the flat direction, each delayed 2 ticks
        // more than the last so the line erupts outward.
        Vec3 d = t.position().subtract(this.position()).multiply(1D, 0D, 1D).normalize();
        float yaw = (float) net.minecraft.util.Mth.atan2(d.z, d.x);
        for (int k = 0; k < count; ++k)
        {
            double x = this.getX() + d.x * (2.5D + k * 1.25D);
            double z = this.getZ() + d.z * (2.5D + k * 1.25D);
            int y = this.level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z));
            // A surface more than 4 blocks above or below the boss falls back to the boss's own
            // height.
            if (Math.abs(y - this.getY()) > 4D) y = (int) Math.floor(this.getY());
            this.level().addFreshEntity(new net.minecraft.world.entity.projectile.EvokerFangs(
                    this.level(), x, y, z, yaw, k * 2, this));
        }
        this.playSound(SoundEvents.EVOKER_CAST_SPELL, 2.5F, 0.6F);
    }

    /** mouth/vent stream toward the current target; effect != null is applied to each foe hit */
    protected void breath(double mx, double my, double mz, int ticks, float damage,
                          net.minecraft.core.particles.ParticleOptions look,
                          net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect)
    {
        // Queues one callback per 2 ticks of channel; each re-reads the target, so the stream
        // follows it and stops quietly if the target is gone.
        for (int tick = 0; tick < ticks; tick += 2)
        {
            final int tt = tick;
            this.schedule(tick, () ->
            {
                LivingEntity t = this.getTarget();
                if (t == null || !(this.level() instanceof ServerLevel sl)) return;
                Vec3 from = this.modelPoint(mx, my, mz);
                Vec3 dir = t.position().add(0D, t.getBbHeight() * 0.5D, 0D)
                        .subtract(from).normalize();
                for (int k = 0; k < 8; ++k) //the plume: dense cone the whole channel
                {
                    Vec3 v = dir.add((this.random.nextDouble() - 0.5D) * 0.35D,
                            (this.random.nextDouble() - 0.5D) * 0.25D,
                            (this.random.nextDouble() - 0.5D) * 0.35D).normalize();
                    // With count 0 the offsets become a velocity: each particle flies along v at
                    // speed 0.9.
                    sl.sendParticles(look, from.x, from.y, from.z, 0, v.x, v.y, v.z, 0.9D);
                }
                // Damage only on callbacks at multiples of 8 ticks: a 40-tick breath hurts at 0,
                // 8, 16, 24 and 32.
                if (tt % 8 != 0) return;
                for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                        new AABB(from, from.add(dir.scale(12D))).inflate(3D)))
                {
                    if (!this.isFoe(e)) continue;
                    Vec3 to = e.position().add(0D, e.getBbHeight() * 0.5D, 0D).subtract(from);
                    // Within 12 blocks and a dot of at least 0.9, a cone about 26 degrees off the
                    // aim line.
                    if (to.length() > 12D || to.normalize().dot(dir) < 0.9D) continue;
                    e.hurt(this.damageSources().mobAttack(this), damage);
                    // The effect lasts 4 s at amplifier 1.
                    if (effect != null) e.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect, 80, 1), this);
                }
            });
        }
        this.roarSound(SoundEvents.ENDER_DRAGON_GROWL, 2F, 1.4F);
	}

	/** non-foes of the boss's own faction count as allies */
	@Override
	protected boolean considersEntityAsAlly(Entity e)
	{
		// Non-foes count as allies only with a same-faction marker: a boss, garrison tag, mob
		// faction or player faction; anything else goes to the base rule.
		if (e instanceof LivingEntity le && le != this && !this.isFoe(le))
		{
			if ((le instanceof EntityBoss b && b.faction == this.faction)
					|| le.entityTags().contains("sc_garrison_" + this.faction)
					|| FactionHelper.factionOf(le) == this.faction
					|| (le instanceof Player p && FactionHelper.faction(p) == this.faction)) return true;
		}
		return super.considersEntityAsAlly(e);
	}

	@Override
	public void die(DamageSource src)
	{
		// On the server after the base death: drops queued attacks, tells the site or hangar of
		// the loss, then messages players within 80 blocks.
		super.die(src);
		if (this.level().isClientSide()) return;
        this.pending.clear();
		if (this.hasSite)
			ProjectHelper.onWeaponDestroyed(this.level().getServer(), this.siteX, this.siteZ);
        if (this.admiral != null)
            Hangar.onMachineDestroyed(this.level().getServer(), this.admiral, this.getUUID());
		for (ServerPlayer p : ((ServerLevel) this.level()).getEntitiesOfClass(
				ServerPlayer.class, this.getBoundingBox().inflate(80D)))
		{
			p.sendSystemMessage(Component.translatable("chat.shincolle:boss.destroyed",
					this.getType().getDescription()).withStyle(ChatFormatting.GOLD));
		}
	}

	/* --------------------------------- death show --------------------------------
	 * Explosions or ink bursts across the body, then removal after 48 ticks. */

	protected void tickDeath()
	{
        // Replaces the base death timing: an effect every 4 ticks at a random point in 1.6 times
        // the model box, and removal with a poof event at 48 ticks.
        ++this.deathTime;
		float[] box = this.modelBox();
        if (this.level() instanceof ServerLevel sl && this.deathTime % 4 == 0)
		{
			Vec3 v = this.modelPoint((this.random.nextFloat() - 0.5F) * 1.6F * box[0],
					this.random.nextFloat() * box[1], (this.random.nextFloat() - 0.5F) * 1.6F * box[2]);
			if (this.faction == FactionHelper.KANMUSU)
			{
				sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, v.x, v.y, v.z, 1, 0D, 0D, 0D, 0D);
				sl.playSound(null, v.x, v.y, v.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE,
						net.minecraft.sounds.SoundSource.HOSTILE,
						2F, 0.7F + this.random.nextFloat() * 0.3F);
            }
            else
            {
                //black ink and wisps bleeding out of the body
                sl.sendParticles(ParticleTypes.SQUID_INK, v.x, v.y, v.z, 30, 0.8D, 0.8D, 0.8D, 0.05D);
                sl.sendParticles(ParticleTypes.SCULK_SOUL, v.x, v.y, v.z, 8, 0.6D, 0.6D, 0.6D, 0.05D);
                sl.playSound(null, v.x, v.y, v.z, SoundEvents.WARDEN_HURT, SoundSource.HOSTILE, 2F,
                        0.6F + this.random.nextFloat() * 0.3F);
            }
		}
        if (this.deathTime >= 48 && !this.level().isClientSide() && !this.isRemoved())
		{
			this.level().broadcastEntityEvent(this, (byte) 60); //death poof
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource src, boolean hit)
    {
        super.dropCustomDeathLoot(level, src, hit);
        // Crystals gain 4 per looting level: Looting III gives 28.
        int looting = LegacyEnchant.looting(src);
        LegacyEntities.spawnAtLocation(this, new ItemStack(ModItems.ResoniteCrystal, 16 + 4 * looting));
        if (this.faction == FactionHelper.KANMUSU)
        {
            LegacyEntities.spawnAtLocation(this, new ItemStack(Items.IRON_BLOCK, 4));
            LegacyEntities.spawnAtLocation(this, new ItemStack(Items.REDSTONE_BLOCK, 4));
        }
        else
        {
            LegacyEntities.spawnAtLocation(this, new ItemStack(ModItems.GRUDGE.get(), 32));
            LegacyEntities.spawnAtLocation(this, new ItemStack(Items.ECHO_SHARD, 4));
        }
        // Between 12 and 19 emeralds.
        LegacyEntities.spawnAtLocation(this, new ItemStack(Items.EMERALD, 12 + this.random.nextInt(8)));
        LegacyEntities.spawnAtLocation(this, new ItemStack(Items.NETHER_STAR, 1));
    }

    /* ------------------------------------ bar & persistence ----------------------------- */

    @Override
    public void startSeenByPlayer(ServerPlayer p)
    {
        super.startSeenByPlayer(p);
        // The owning admiral never gets the bar, however often tracking restarts.
        if (this.admiral != null && this.admiral.equals(p.getUUID())) return; //the owner gets no boss bar
        this.bar.addPlayer(p);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer p)
    {
        super.stopSeenByPlayer(p);
        this.bar.removePlayer(p);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tagOut)
    {
        // Fields gather in one tag written through LegacyNbt; shield, beam, waves and queued
        // callbacks are not written, so they start empty after a load.
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(tagOut);
        tag.putBoolean("Dormant", this.isDormant());
        tag.putInt("Progress", this.getProgress());
        if (this.home != null) tag.putLong("Home", this.home.asLong());
        if (this.admiral != null) tag.store("Admiral", net.minecraft.core.UUIDUtil.CODEC, this.admiral);
        tag.putIntArray("Mods", this.mods);
        tag.putInt("OwnerLevel", this.ownerLevel);
        if (this.hasSite)
        {
            tag.putInt("SiteX", this.siteX);
            tag.putInt("SiteZ", this.siteZ);
        }
        LegacyNbt.writeAll(tagOut, tag);
    }

    @Override
    public void readAdditionalSaveData(ValueInput tagIn)
    {
        CompoundTag tag = LegacyNbt.readAll(tagIn);
        super.readAdditionalSaveData(tagIn);
        // Missing keys fall back: Dormant reads as awake, Progress as 0, OwnerLevel as 0.
        this.entityData.set(DORMANT, tag.getBooleanOr("Dormant", false));
        this.entityData.set(PROGRESS, tag.getIntOr("Progress", 0));
        if (tag.contains("Home"))
        {
            this.home = BlockPos.of(tag.getLongOr("Home", 0L));
            // The leash comes back at GUARD radius whatever radius was set before saving.
            this.setHomeTo(this.home, GUARD);
        }
        this.admiral = tag.read("Admiral", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        int[] md = tag.getIntArray("Mods").orElse(new int[0]);
        // A saved array of another length is ignored, leaving the current mods.
        if (md.length == MODS) this.mods = md;
        this.ownerLevel = tag.getIntOr("OwnerLevel", 0);
        // hasSite is set only when SiteX was saved; without it the field keeps its prior value.
        if (tag.contains("SiteX"))
        {
            this.hasSite = true;
            this.siteX = tag.getIntOr("SiteX", 0);
			this.siteZ = tag.getIntOr("SiteZ", 0);
		}
        // Bar visibility follows the loaded dormancy, and the name is reset to the type name.
        this.bar.setVisible(!this.isDormant());
        this.bar.setName(this.getType().getDescription());
    }
}
