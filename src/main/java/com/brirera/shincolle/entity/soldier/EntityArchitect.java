package com.brirera.shincolle.entity.soldier;

import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.npc.NpcDialog;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The architect NPC: an unarmed soldier that stands at its post and opens a dialog when talked to.
 *
 * One class serves several jobs: architect, engineer ({@link #isEngineer}), operator ({@link #JOB_TELEPORTER})
 * and controller ({@link #JOB_AIRFIELD}); the job picks the name title and the look.
 *
 * It only takes damage that bypasses invulnerability, never surrenders, never despawns, and is teleported back
 * to its post when it strays too far. {@link #owner} / {@link #post} round-trip through {@link #load} /
 * {@link #saveWithoutId}.
 */
public class EntityArchitect extends EntitySoldierMob {
    public static final String TAG = "sc_architect";

    /** The post it stands at; null until set. */
    private BlockPos post;

    /** The player this architect serves; null until set. */
    private UUID owner;

    /** false = architect, true = engineer; picks the {@link #name} title and the look. */
    private boolean engineer;

    /** Which job this body has; drives the name title and the look. */
    public static final int JOB_NONE = 0;       // 0: no job
    public static final int JOB_TELEPORTER = 1; // 1: operator
    public static final int JOB_AIRFIELD = 2;   // 2: controller

    private int job;

    /** This body's job (see {@link #JOB_TELEPORTER} / {@link #JOB_AIRFIELD}). */
    public int job() { return this.job; }

    /** Set the job; {@link #JOB_TELEPORTER} also sets the {@code engineer} flag. */
    public void setJob(final int job) {
        this.job = job;
        // Only JOB_TELEPORTER changes the engineer flag; other jobs leave it as it was.
        if (job == JOB_TELEPORTER) this.engineer = true;
    }

    public boolean isEngineer() { return this.engineer; }

    public void setEngineer(final boolean engineer) { this.engineer = engineer; }

    public EntityArchitect(EntityType<? extends EntityArchitect> type, Level world) {
        super(type, world);
    }

    public EntityArchitect(Level world) {
        this(ModEntity.type(EntityArchitect.class), world);
    }

    /** Which faction this architect belongs to, read from its look. */
    public int faction() { return SoldierLook.get(this.getLook(), SoldierLook.FACTION); }

    public UUID getOwner() { return this.owner; }

    public void setOwner(final UUID owner) { this.owner = owner; }

    /** The post this architect stands at, or its current position if none is set. */
    public BlockPos getPost() { return this.post == null ? this.blockPosition() : this.post; }

    public void setPost(final BlockPos post) { this.post = post; }

    /** Stamp the architect's body onto a look; shared by both spawn paths. */
    private long architect(long look) {
        // Slot 17 becomes 0 for the airfield job, otherwise 2 for an engineer and 3 for an
        // architect; the job check wins over the flag.
        look = SoldierLook.set(look, SoldierLook.ROLE, this.job == JOB_AIRFIELD ? SoldierLook.ROLE_SOLDIER : this.engineer ? SoldierLook.ROLE_SCIENTIST : SoldierLook.ROLE_ARCHITECT);
        // Slots 14 and 16 are always zeroed, whatever the incoming look held.
        look = SoldierLook.set(look, SoldierLook.MARK, 0);
        return SoldierLook.set(look, SoldierLook.GEAR, SoldierLook.GEAR_NONE);
    }

    private void name(final long look) {
        // The job is checked before the engineer flag, so an operator or controller never gets the
        // engineer or architect title.
        final String prefix = this.job == JOB_TELEPORTER ? "entity.shincolle.operator.title."
                : this.job == JOB_AIRFIELD ? "entity.shincolle.controller.title."
                : this.engineer ? "entity.shincolle.engineer.title." : "entity.shincolle.architect.title.";
        this.setCustomName(Component.translatable(
                prefix + SoldierLook.get(look, SoldierLook.GENDER), SoldierNames.get(look)));
    }

    @Override
    public void setLookWorldgen(final long look) {   // world-gen / world-spawn path
        // The body is stamped before super stores the look, so the stored look already carries the
        // architect's slots.
        super.setLookWorldgen(this.architect(look));
        this.name(look);
    }

    @Override
    public void setLook(final long look) {
        super.setLook(this.architect(look));
        this.name(look);
    }

    // never surrenders
    @Override
    protected boolean canSurrender() {
        return false;
    }

    /** it persists — it does not vanish when no player is near or in peaceful */
    @Override public boolean shouldDespawnInPeaceful() { return false; }
    @Override public boolean removeWhenFarAway(final double distannceSqr) { return false; }

    /** Only damage that bypasses invulnerability (void, /kill, ...) can hurt it. */
    @Override
    public boolean hurtServer(ServerLevel hurtLevel, final DamageSource damageSource, final float damage) {
        // Damage without the bypass tag returns false before super runs, so it has no effect at
        // all.
        return damageSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && super.hurtServer(hurtLevel, damageSource, damage);
    }

    @Override
    protected void setAIList() {
        // Both lists are cleared first, so no goal set up by the superclass survives.
        this.clearAITasks();
        this.clearAITargetTasks();
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Priority 2 outranks the look goals, so while defending it is not turned away by
        // LookAtPlayerGoal.
        this.goalSelector.addGoal(2, new DefendSelfGoal(this, 5.0, 3.0f));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    // no targeting; it only fights back through DefendSelfGoal
    @Override
    public void setAITargetList() {
    }

    // every 64 ticks, teleport back to the post when more than 6 blocks away
    @Override
    public void aiStep() {
        super.aiStep();
        // (tickCount & 0x3F) == 21 runs once per 64 ticks; only a set post counts, not the
        // getPost() fallback.
        if (this.level().isClientSide() || this.post == null || (this.tickCount & 0x3F) != 21 || !this.isAlive()) return;

        // 36 is 6 squared; the target is the horizontal centre of the post block at its bottom.
        if (this.distanceToSqr(this.post.getX() + 0.5, this.post.getY(), this.post.getZ() + 0.5) > 36.0) {
            this.teleportTo(this.post.getX() + 0.5, this.post.getY(), this.post.getZ() + 0.5);
        }
    }

    @Override
    public InteractionResult applyPlayerInteraction(final Player player, final Vec3 vec, final ItemStack itemStack, final InteractionHand hand) {
        // The off hand passes so one click does not open the dialog twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client reports success without opening anything; only the server opens the dialog.
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) NpcDialog.open(sp, this);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void load(final ValueInput nbtIn) {
        final CompoundTag nbt = LegacyNbt.readAll(nbtIn);
        super.load(nbtIn);
        // A missing SCPost leaves the post null, so getPost() falls back to the current position
        // and no teleport happens.
        this.post = nbt.contains("SCPost") ? BlockPos.of(nbt.getLongOr("SCPost", 0)) : null;
        this.owner = nbt.read("SCOwner", UUIDUtil.CODEC).isPresent() ? nbt.read("SCOwner", UUIDUtil.CODEC).orElse(null) : null;
        this.engineer = nbt.getBooleanOr("SCEngineer", false);
        this.job = nbt.getIntOr("SCJob", 0);
    }

    @Override
    public void saveWithoutId(final ValueOutput nbtOut) {
        final CompoundTag nbt = new CompoundTag();
        super.saveWithoutId(nbtOut);
        // A null post or owner is not written, so it loads back as null.
        if (this.post != null) nbt.putLong("SCPost", this.post.asLong());
        if (this.owner != null) nbt.store("SCOwner", UUIDUtil.CODEC, this.owner);
        nbt.putBoolean("SCEngineer", this.engineer);
        nbt.putInt("SCJob", this.job);
        LegacyNbt.writeAll(nbtOut, nbt);
    }
}
