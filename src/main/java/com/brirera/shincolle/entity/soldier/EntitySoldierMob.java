package com.brirera.shincolle.entity.soldier;

import com.brirera.shincolle.capability.SoldierData;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyMath;
import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.entity.IShipOwner;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.init.MaleVoices;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Hostile soldier NPC. When downed by a player or a player-owned unit it may surrender instead of dying,
 * and a surrendered soldier can be recruited by right-clicking it. It can also lie wounded as an immobile,
 * invulnerable body, or be raised to a Nemesis with its own powers and a red boss bar.
 */
public class EntitySoldierMob extends BasicEntityShipHostile implements ISoldier {

    private static final EntityDataAccessor<Long> LOOK = SynchedEntityData.defineId(EntitySoldierMob.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> SURRENDERED = SynchedEntityData.defineId(EntitySoldierMob.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> WOUNDED = SynchedEntityData.defineId(EntitySoldierMob.class,
            EntityDataSerializers.BOOLEAN);
    /** Nemesis flag; saved as NBT "Nemesis". */
    private static final EntityDataAccessor<Boolean> NEMESIS = SynchedEntityData.defineId(
            EntitySoldierMob.class, EntityDataSerializers.BOOLEAN);
    /** Scale level clamped to 0-3, set from setScaleLevel. */
    private static final EntityDataAccessor<Byte> RANK = SynchedEntityData.defineId(
            EntitySoldierMob.class, EntityDataSerializers.BYTE);
    /** Medal level 0-5, see the MEDAL_ constants. */
    private static final EntityDataAccessor<Byte> MEDAL = SynchedEntityData.defineId(
            EntitySoldierMob.class, EntityDataSerializers.BYTE);
    public static final int MEDAL_NONE = 0;
    public static final int MEDAL_BRONZE = 1;
    public static final int MEDAL_SILVER = 2;
    public static final int MEDAL_GOLD = 3;
    public static final int MEDAL_LEADER = 4;
    public static final int MEDAL_NEMESIS = 5;
    /** Faction passed to the look roll on the first tick; -1 means the default faction. */
    private int spawnFaction = -1;

    private int surrenderTime = 0;
    /** Game time the surrender began (persisted), so the surrender timeout survives reloads. */
    private long surrenderedAt = Long.MIN_VALUE;

    /** Nemesis power runtime state; not saved. */
    private NemesisPowers.State powers;

    /** Countdown until {@link SoldierSkills} tries a special again. Not saved: every new life starts
     *  with the default delay. */
    private int skillCooldown = 60;

    /**
     * Runs on both client and server, so only synced data and local fields should change here.
     */
    public EntitySoldierMob(EntityType<? extends EntitySoldierMob> type, Level world) {
        super(type, world);
        this.setStateMinor(20, SHIP_CLASS);
    }

    public EntitySoldierMob(Level world) {
        this(ModEntity.type(EntitySoldierMob.class), world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LOOK, 0L);
        builder.define(SURRENDERED, false);
        builder.define(WOUNDED, false);
        builder.define(NEMESIS, false);
        builder.define(RANK, (byte) 0);
        builder.define(MEDAL, (byte) 0);
    }

    public int medal() {
        return this.entityData.get(MEDAL);
    }

    public void setMedal(int medal) {
        if (!level().isClientSide()) {
            // Server only, because synced data is written by the server and sent to clients. The
            // value is clamped to 0-5, so 9 stores MEDAL_NEMESIS and -2 stores MEDAL_NONE.
            this.entityData.set(MEDAL, (byte) Math.max(MEDAL_NONE, Math.min(MEDAL_NEMESIS, medal)));
        }
    }

    /** Medal earned from training alone, capped at gold. */
    public static int medalOfTraining(int training) {
        // For example, training 7 gives MEDAL_GOLD (3) and training -1 gives MEDAL_NONE.
        return Math.max(MEDAL_NONE, Math.min(MEDAL_GOLD, training));
    }

    public boolean isNemesis() {
        return this.entityData.get(NEMESIS);
    }

    /** Raises this soldier to a Nemesis: Nemesis medal, forced level (0-100), heavy size, full health
     *  and a red boss bar. */
    public void becomeNemesis(int nemesisLevel) {
        this.entityData.set(NEMESIS, true);
        setMedal(MEDAL_NEMESIS);
        // For example, 150 is forced to level 100.
        forceLevel(Math.max(0, Math.min(100, nemesisLevel)));
        setSize(0.65F, 1.9F);
        // Max health is read after forceLevel, so the soldier is healed to the maximum of its new
        // level.
        setHealth(getMaxHealth());
        if (this.bossInfo != null) this.bossInfo.setColor(net.minecraft.world.BossEvent.BossBarColor.RED);
    }

    /** Uses the given Nemesis power. */
    public void nemesisPower(int power) {
        // Powers are created lazily because they are not saved, so a reloaded Nemesis starts with
        // a fresh state.
        if (powers == null) powers = new NemesisPowers.State();
        NemesisPowers.use(this, powers, power);
    }

    public boolean isWounded() {
        return this.entityData.get(WOUNDED);
    }

    private static final EntityDimensions LYING = EntityDimensions.scalable(0.98F, 0.5F);

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // A wounded body uses a flat 0.98 by 0.5 box whatever its pose.
        return this.isWounded() ? LYING : super.getDefaultDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Synced updates also reach the client, so both sides resize as soon as WOUNDED changes.
        if (WOUNDED.equals(key)) this.refreshDimensions();
    }

    @Override
    public boolean isPushable() {
        return !this.isWounded() && super.isPushable();
    }

    @Override
    protected int damageLook() {
        return this.isWounded() ? 0 : super.damageLook();
    }

    @Override
    public boolean isOnFire() {
        return !this.isWounded() && super.isOnFire();
    }

    /** Lays the soldier down as a wounded body: moved onto the nearest floor, turned to a compass axis,
     *  AI off, invulnerable and persistent. */
    public void wound() {
        //Pin the feet to the block centre first, so settle() and the room check work from the same cell.
        setPos(Mth.floor(this.getX()) + 0.5, this.getY(), Mth.floor(this.getZ()) + 0.5);
        this.settle();
        //Nearest compass axis to the current facing; switch to the other axis if only that one has room.
        float cos = Mth.cos(this.getYRot() * 0.017453292F);
        boolean along = Math.abs(cos) >= 0.7071F;
        float body = along ? (cos >= 0 ? 0.0F : 180.0F)
                   : (Mth.sin(this.getYRot() * 0.017453292F) >= 0 ? 90.0F : -90.0F);
        // If neither axis has room, the nearest axis is kept.
        if (!room(along) && room(!along)) body = along ? 90.0F : 0.0F;   //only the other axis fits
        this.setYRot(body); this.yRotO = body; this.setXRot(0.0F);
        this.yBodyRot = body; this.yBodyRotO = body; this.setYHeadRot(body); this.yHeadRotO = body;
        this.entityData.set(WOUNDED, true);
        // Health becomes 5% of max but at least 1, so a max of 40 gives 2.
        this.setHealth(Math.max(1.0F, this.getMaxHealth() * 0.05F));
        this.setNoAi(true);
        this.setPermanentlyInvulnerable(true);
        this.setTarget(null); this.setEntityTarget(null);
        this.getNavigation().stop();
        this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        this.clearFire();
        // Marked persistent so the wounded body is never despawned.
        this.setPersistenceRequired();
    }

    /** Moves to the nearest nearby cell with a sturdy floor and two blocks of free space, searching 2 up
     *  to 10 down and 2 sideways; sideways distance weighs more than height. */
    public void settle() {
        Level world = level();
        BlockPos here = blockPosition();
        BlockPos deck = null;
        double bestScore = Double.MAX_VALUE;
        // Search runs from 2 above to 10 below. On equal scores the first cell found wins, so a
        // higher cell beats a lower one.
        for (int dy = 2; dy >= -10; dy--) {
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                BlockPos feet = here.offset(dx, dy, dz);
                BlockState floor = world.getBlockState(feet.below());
                if (!floor.isFaceSturdy(world, feet.below(), Direction.UP)) continue;
                if (!world.getBlockState(feet).getCollisionShape(world, feet).isEmpty()) continue;
                if (!world.getBlockState(feet.above()).getCollisionShape(world, feet.above()).isEmpty()) continue;
                // Examples: staying in place scores 0, a 3-block drop scores 3, one block sideways
                // scores 2, and one block diagonal scores 4.
                double score = Math.abs(dy) + 2.0 * (dx * dx + dz * dz);  //drop depth 1/blk + 2/blk sideways
                if (score < bestScore) { bestScore = score; deck = feet; }
            }
        }
        // With no suitable cell the soldier stays where it is.
        if (deck != null) this.setPos(deck.getX() + 0.5, deck.getY(), deck.getZ() + 0.5);
    }

    /** The lying body needs free blocks on both sides along this axis. */
    private boolean room(boolean along) {
        BlockPos feet = blockPosition();
        // Lying along the Z axis needs free cells at z±1, and along the X axis at x±1, both at
        // foot level.
        int dx = along ? 0 : 1, dz = along ? 1 : 0;
        return free(feet.offset(dx, 0, dz)) && free(feet.offset(-dx, 0, -dz));
    }

    private boolean free(BlockPos p) {
        return level().getBlockState(p).getCollisionShape(level(), p).isEmpty();
    }

    @Override
    public long getLook() {
        return this.entityData.get(LOOK);
    }

    @Override
    public void setLook(long look) {
        // HAS_LOOK is ORed in so hasLook() is true even for a look of 0. Soldier data is marked
        // with the look as passed in, without the flag.
        this.entityData.set(LOOK, look | ISoldier.HAS_LOOK);
        if (!level().isClientSide() && level().getServer() != null) {
            SoldierData.get(level().getServer()).mark(look);
        }
        this.setCustomName(Component.literal(SoldierNames.get(look)));
        if (this.bossInfo != null) this.bossInfo.setName(this.getDisplayName());
    }

    @Override
    public void aiStep() {
        // Worldgen or raid spawns name themselves on their first tick.
        if (!level().isClientSide() && !this.hasLook() && level().getServer() != null) {
            // A negative spawn faction rolls with faction 1.
            this.setLook(SoldierData.get(level().getServer())
                    .newLook(LegacyMath.random(random), this.spawnFaction < 0 ? 1 : this.spawnFaction, -1));
        }
        //Raid orphan cleanup: raiders whose raid is gone are removed.
        if (!level().isClientSide() && (tickCount & 63) == 2
                && com.brirera.shincolle.utility.RaidHelper.isOrphanRaider(this)) {
            discard();
            return;
        }
        //Wounded bodies drop back onto a floor when theirs is gone, and show damage particles.
        if (level() instanceof ServerLevel sl && this.isWounded() && tickCount % 40 == 0) {
            BlockPos under = blockPosition().below();
            if (sl.getBlockState(under).getCollisionShape(sl, under).isEmpty()) this.settle();
            sl.sendParticles(ParticleTypes.DAMAGE_INDICATOR, getX(), getY() + 0.4, getZ(), 2, 0.3, 0.1, 0.3, 0.02);
        }
        if (!level().isClientSide() && !isSurrendered() && !isWounded() && hasLook() && isAlive()) {
            //Specialty skill.
            skillCooldown = SoldierSkills.tick(this, getLook(), skillCooldown, true);
        }
        if (isNemesis() && isAlive()) {
            //Client: Nemesis particle trail, soul fire for look faction 0, sparks otherwise.
            if (level().isClientSide()) {
                // A particle is emitted on about one tick in three, at a radius of 0.5 to 0.8
                // blocks and a random height within the box.
                if (random.nextInt(3) == 0) {
                    boolean abyssal = SoldierLook.get(getLook(), SoldierLook.FACTION) == SoldierLook.ABYSSAL;
                    double a = random.nextDouble() * Math.PI * 2, r = 0.5 + random.nextDouble() * 0.3;
                    double vy = random.nextDouble() * getBbHeight();
                    double cx = getX() + Math.cos(a) * r, cz = getZ() + Math.sin(a) * r;
                    level().addParticle(abyssal ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.ELECTRIC_SPARK,
                            cx, getY() + vy, cz, 0, 0.03, 0);
                    if (random.nextInt(3) == 0) {
                        level().addParticle(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.2, getZ(), 0, 0.02, 0);
                    }
                }
            } else {
                if (powers == null) powers = new NemesisPowers.State();
                NemesisPowers.tick(this, powers);
                // The boss bar name is refreshed once a second so it follows display name changes.
                if (bossInfo != null && tickCount % 20 == 0) bossInfo.setName(getDisplayName());
            }
        }
        //Garrison members heal slowly once they have not been hurt for 200 ticks.
        if (!level().isClientSide() && !isSurrendered() && tickCount % 100 == 37
                && getHealth() < getMaxHealth()
                && entityTags().stream().anyMatch(t -> t.startsWith("sc_garrison_"))
                && (tickCount - getLastHurtByMobTimestamp()) > 200) {
            heal(1.0F + getMaxHealth() * 0.04F);
        }
        // Surrendered: no fight, no motion; vanishes once the configured time has passed.
        if (!level().isClientSide() && isSurrendered()) {
            setTarget(null);
            setEntityTarget(null);
            getNavigation().stop();
            surrenderTime++;
            // The emotion shows on the first surrendered tick and then every 60 ticks.
            if (surrenderTime % 60 == 1) applyParticleEmotion(5);
            /*Timed from the persisted game time of the surrender. A missing or future start time is
              re-derived from the tick counter. */
            long now = level().getGameTime();
            // Long.MIN_VALUE marks "unknown". It has to be replaced before the subtraction below,
            // because now - Long.MIN_VALUE would overflow.
            if (surrenderedAt == Long.MIN_VALUE || surrenderedAt > now) surrenderedAt = now - surrenderTime;
            // Strictly greater, so the soldier lasts surrenderTicks ticks plus one.
            if ((now - surrenderedAt) > ConfigHandler.surrenderTicks) {
                ((ServerLevel) level()).sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                        getX(), getY() + 0.8, getZ(), 20, 0.3, 0.5, 0.3, 0.02);
                discard();
                return;
            }
        }
        super.aiStep();
    }

    /** Sets the look during world generation, without marking it in the saved soldier data. */
    public void setLookWorldgen(long look) {
        this.entityData.set(LOOK, look | ISoldier.HAS_LOOK);
        this.setCustomName(Component.literal(SoldierNames.get(look)));
    }

    public void setSpawnFaction(int faction) { this.spawnFaction = faction; }

    @Override
    public boolean isSurrendered() {
        return this.entityData.get(SURRENDERED);
    }

    /** A surrendered soldier uses the sitting pose. */
    @Override
    public boolean getIsSitting() { return isSurrendered(); }

    /** A killing blow from a player or player-owned unit may make the soldier surrender instead. */
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        // Only server side, only once, and only when the blow traces back to a player.
        if (!level().isClientSide() && !isSurrendered() && canSurrender() && byAdmiral(source)) {
            // Surrender chance: config table by tier.
            double[] chance = ConfigHandler.surrenderChance;
            // The tier index is clamped to the table, so scale 5 with a 4-entry table uses entry
            // 3. Entries are percentages, so 25 means a 25% chance.
            double chc = chance[Math.max(0, Math.min(getScaleLevel(), chance.length - 1))];
            // Returning skips super.die, so no death, drops or death effects happen.
            if (random.nextDouble() * 100 < chc) { surrender(); return; }
        }
        super.die(source);
    }

    /** Whether the damage traces back, through up to three owners, to a player or an owned entity. */
    private static boolean byAdmiral(net.minecraft.world.damagesource.DamageSource source) {
        net.minecraft.world.entity.Entity e = source.getEntity();
        // At most three hops. A chain that loops back to itself or has no further owner stops as
        // not by a player.
        for (int d = 0; d < 3 && e != null; d++) {
            if (e instanceof Player) return true;
            // Any ownable entity that has an owner UUID counts, whoever that owner is.
            if (e instanceof net.minecraft.world.entity.OwnableEntity owned && LegacyEntities.ownerUUID(owned) != null) return true;
            net.minecraft.world.entity.Entity next = e instanceof net.minecraft.world.entity.projectile.Projectile p
                    ? p.getOwner() : e instanceof IShipOwner o ? o.getHostEntity() : null;
            if (next == null || next == e) return false;
            e = next;
        }
        return false;
    }

    @Override
    public boolean shouldDespawnInPeaceful() {
        //Garrison members and pilots stay in peaceful.
        for (String tag : entityTags()) if (tag.startsWith("sc_garrison_") || tag.equals("sc_pilot")) return false;
        return super.shouldDespawnInPeaceful();
    }

    @Override
    public boolean isPreventingPlayerRest(net.minecraft.server.level.ServerLevel level,
                                          Player player) {
        //A surrendered soldier is not a threat to sleeping players.
        return !isSurrendered() && super.isPreventingPlayerRest(level, player);
    }

    /** Soldiers tagged "sc_mark" never surrender. */
    protected boolean canSurrender() {
        return !this.entityTags().contains("sc_mark");
    }

    @Override
    protected boolean considersEntityAsAlly(net.minecraft.world.entity.Entity obj) {
        return com.brirera.shincolle.utility.TargetHelper.isGarrisonFriend(this, obj) || super.considersEntityAsAlly(obj);
    }

    /** Stops fighting at 30% health, drops all AI and removes the boss bar. */
    public void surrender() {
        // Health is raised back above zero so the soldier stays alive after die() returns early.
        // For example, a max of 40 gives 12.
        this.setHealth(Math.max(1.0F, this.getMaxHealth() * 0.3F));
        this.entityData.set(SURRENDERED, true);
        this.surrenderTime = 0;
        // The surrender timeout counts from this game time.
        this.surrenderedAt = level().getGameTime();
        this.clearAITasks();
        this.clearAITargetTasks();
        this.setTarget(null);
        this.getNavigation().stop();
        applyParticleEmotion(2);
        // A surrendered soldier shows no boss bar.
        if (this.bossInfo != null) this.bossInfo.removeAllPlayers();
    }

    /** Moves the surrender start back by the given number of ticks. */
    public void backdateSurrender(long by) { this.surrenderedAt = level().getGameTime() - by; }

    /** A surrendered soldier takes no damage. */
    @Override
    public boolean hurtServer(final ServerLevel hurtLevel,
            final net.minecraft.world.damagesource.DamageSource damageSource, final float damage) {
        // Returning false means the hit is not applied at all.
        return this.isSurrendered() ? false : super.hurtServer(hurtLevel, damageSource, damage);
    }

    @Override
    public InteractionResult applyPlayerInteraction(Player player, Vec3 vec, ItemStack itemStack, InteractionHand hand) {
        //Right-clicking a surrendered soldier tries to recruit it.
        if (this.isSurrendered() && hand == InteractionHand.MAIN_HAND) {
            // The client only reports success. Recruiting happens on the server, where the player
            // is a ServerPlayer.
            if (level().isClientSide()) return InteractionResult.SUCCESS;
            recruit((ServerPlayer) player);
            return InteractionResult.SUCCESS;
        }
        return super.applyPlayerInteraction(player, vec, itemStack, hand);
    }

    /** Tries to recruit this surrendered soldier for the admiral. On refusal the soldier leaves; on
     *  success it is replaced by an owned {@link EntitySoldier} carrying the admiral's faction. */
    public boolean recruit(ServerPlayer admiral) {
        net.minecraft.server.MinecraftServer srv = admiral.level().getServer();
        if (srv == null || !this.isAlive()) return false;
        if (!FactionHelper.requireFaction(admiral)
                || !com.brirera.shincolle.utility.OriginalsHelper.soldierSlot(srv, admiral, admiral.getUUID())) return false;
        // A base of 100 or more always succeeds. Otherwise the chance is base plus 12 per rank,
        // capped at 90. For example, base 30 and rank 2 give 54. nextInt(100) returns 0-99, so a
        // chance of 54 succeeds 54 times in 100.
        int chc = ConfigHandler.recruitBase >= 100 ? 100
                : Math.min(90, ConfigHandler.recruitBase + 12 * FactionHelper.rank(admiral));
        if (this.random.nextInt(100) >= chc) {
            admiral.sendSystemMessage(Component.translatable("chat.shincolle:soldier.refuses",
                    this.getDisplayName()).withStyle(net.minecraft.ChatFormatting.GRAY));
            ((ServerLevel) level()).sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                    getX(), getY() + 0.8, getZ(), 20, 0.3, 0.5, 0.3, 0.02);
            // A refusal removes the soldier, so each surrendered soldier gets one attempt.
            discard();
            return false;
        }
        int faction = FactionHelper.faction(admiral);
        long look = this.getLook();
        // Look field 0 becomes the admiral's faction. A negative faction keeps the old value.
        if (faction >= 0) look = SoldierLook.set(look, SoldierLook.FACTION, faction);
        EntitySoldier soldier = new EntitySoldier(level());
        soldier.snapTo(getX(), getY(), getZ(), this.getYRot(), 0.0F);
        soldier.setLook(look);
        com.brirera.shincolle.utility.EntityHelper.setPetPlayerUUID(admiral, soldier);
        com.brirera.shincolle.utility.EntityHelper.setPetPlayerUID(admiral, soldier);
        level().addFreshEntity(soldier);
        // Level is 5 + 10 per scale level + 0-5, so scale 2 gives 25-30.
        soldier.setShipLevel(5 + getScaleLevel() * 10 + this.random.nextInt(6), true);
        soldier.addGrudge(3000);
        SoldierData.get(srv).addActive(admiral.getUUID(), soldier.getUUID());
        FactionHelper.onShipJoined(admiral, soldier);
        FactionHelper.addMerit(admiral, 2);
        ServerLevel sl = (ServerLevel) level();
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                getX(), getY() + 1.0, getZ(), 25, 0.3, 0.6, 0.3, 0.03);
        sl.playSound(null, getX(), getY(), getZ(),
                net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP, net.minecraft.sounds.SoundSource.NEUTRAL, 0.6F, 1.3F);
        admiral.sendSystemMessage(Component.translatable("chat.shincolle:soldier.recruited",
                soldier.getDisplayName(), soldier.describe())
                .withStyle(net.minecraft.ChatFormatting.AQUA));
        // The recruited copy replaces this entity.
        discard();
        return true;
    }

    @Override
    protected void setSizeWithScaleLevel() {
        //A Nemesis is larger than a regular soldier.
        if (isNemesis()) { setSize(0.65F, 1.9F); }
        else setSize(0.5F, 1.5F);
    }

    @Override
    public void setScaleLevel(int newLevel) {
        super.setScaleLevel(newLevel);
        if (!level().isClientSide()) {
            // RANK stays within 0-3 even if the scale level goes higher.
            this.entityData.set(RANK, (byte) Math.max(0, Math.min(3, newLevel)));
        }
        // Leader and Nemesis medals are kept. Any other medal follows the scale level, capped at
        // gold, so scale 5 gives gold.
        if (this.medal() != 4 // leader
        &&  this.medal() != 5) {
            setMedal(Math.max(MEDAL_NONE, Math.min(MEDAL_GOLD, newLevel)));
        }
    }

    /** Scale level clamped to 0-3, see {@link #RANK}. */
    public int rank() {
        return this.entityData.get(RANK);
    }

    /** Red boss bar for a Nemesis or a raid captain, blue otherwise. */
    @Override
    protected void setBossInfo() {
        // The tag is read when the bar is built, so adding it later does not recolour the bar.
        boolean crowned = isNemesis() || this.entityTags().contains("sc_raidcaptain");
        this.bossInfo = new net.minecraft.server.level.ServerBossEvent(java.util.UUID.randomUUID(),
                this.getDisplayName(),
                crowned ? net.minecraft.world.BossEvent.BossBarColor.RED : net.minecraft.world.BossEvent.BossBarColor.BLUE,
                net.minecraft.world.BossEvent.BossBarOverlay.NOTCHED_10);
    }

    @Override
    protected void setAIList() {
        // A surrendered soldier gets no goals, which matches surrender() clearing them.
        if (this.isSurrendered()) return;
        super.setAIList();
        this.goalSelector.addGoal(1, new com.brirera.shincolle.ai.EntityAIShipRangeAttack(this));
    }

    public int getDamageType() {
        return 5;
    }

    public ItemStack getDropEgg() {
        return ItemStack.EMPTY;
    }

    @Override
    public void load(ValueInput nbtIn) {
        // The full compound is read up front, because the soldier's keys are stored alongside the
        // parent's data.
        net.minecraft.nbt.CompoundTag nbt = LegacyNbt.readAll(nbtIn);
        super.load(nbtIn);
        // With no key the look stays 0 without HAS_LOOK, so a new look is rolled on the first
        // tick.
        if (nbt.contains("SoldierLook")) this.entityData.set(LOOK, nbt.getLongOr("SoldierLook", 0L));
        this.entityData.set(SURRENDERED, nbt.getBooleanOr("Surrendered", false));
        this.entityData.set(WOUNDED, nbt.getBooleanOr("Wounded", false));
        if (nbt.getBooleanOr("Nemesis", false)) {
            //Restore the Nemesis size without changing the loaded health.
            float hp = this.getHealth();
            this.entityData.set(NEMESIS, true);
            setSize(0.65F, 1.9F);
            this.setHealth(hp);
            if (this.bossInfo != null) this.bossInfo.setColor(net.minecraft.world.BossEvent.BossBarColor.RED);
        }
        this.surrenderTime = nbt.getIntOr("SurrenderTime", 0);
        // setMedal only writes on the server and clamps the value to 0-5.
        if (nbt.contains("Medal")) this.setMedal(nbt.getByteOr("Medal", (byte) 0));
        // A missing key gives the "unknown" marker, so the start time is re-derived from
        // SurrenderTime on the next tick.
        this.surrenderedAt = nbt.getLongOr("SurrenderedAt", Long.MIN_VALUE);
    }

    @Override
    public void saveWithoutId(ValueOutput nbtOut) {
        net.minecraft.nbt.CompoundTag nbt = new net.minecraft.nbt.CompoundTag();
        super.saveWithoutId(nbtOut);
        nbt.putLong("SoldierLook", this.getLook());
        nbt.putBoolean("Surrendered", this.isSurrendered());
        nbt.putBoolean("Wounded", this.isWounded());
        // Written only when set, so a missing key loads as false.
        if (this.isNemesis()) nbt.putBoolean("Nemesis", true);
        nbt.putByte("Medal", (byte) this.medal());
        nbt.putInt("SurrenderTime", this.surrenderTime);
        nbt.putLong("SurrenderedAt", this.surrenderedAt);
        LegacyNbt.writeAll(nbtOut, nbt);
    }

    // --- SoundEvents -----------------------------------------------------

    /** Uses the battle voice while the soldier has a target. */
    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        boolean fighting = this.getTarget() != null;
        // Voice slots are 0 for idle and 1 for fighting; hurt uses 2 and death 3. A null voice
        // falls back to the parent sound.
        net.minecraft.sounds.SoundEvent voice = MaleVoices.get(this.getLook(),
                fighting ? 1 : 0);
        return voice != null ? voice : super.getAmbientSound();
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource damageSource) {
        net.minecraft.sounds.SoundEvent voice = MaleVoices.get(this.getLook(), 2);
        return voice != null ? voice : super.getHurtSound(damageSource);
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        net.minecraft.sounds.SoundEvent voice = MaleVoices.get(this.getLook(), 3);
        return voice != null ? voice : super.getDeathSound();
    }

    @Override
    protected net.minecraft.sounds.SoundEvent attackVoice() {
        net.minecraft.sounds.SoundEvent voice = MaleVoices.get(this.getLook(), 1);
        return voice != null ? voice : super.attackVoice();
    }
}
