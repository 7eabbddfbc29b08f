package com.brirera.shincolle.entity.soldier;

import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.npc.NpcDialog;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Village resident: a peaceful townsperson with a home, an optional daytime work spot,
 * an owner, a kind and a story. Residents never surrender, only defend themselves,
 * are hurt only by damage that bypasses invulnerability, and open a dialog on right click.
 */
public class EntityResident extends EntitySoldierMob {

    public static final String TAG = "sc_resident";

    /** Home position; the leash point outside of work hours. */
    private BlockPos home;
    private UUID owner;
    /**
     * Defaults to empty; always saved, even when empty.
     */
    private String story = "";
    private String kind = "";

    /** Daytime leash point; null keeps the resident at home all day. */
    private BlockPos work;

    /** Game time of the last gift; saved with the entity. */
    private long giftAt;

    public EntityResident(EntityType<? extends EntityResident> type, Level world) { super(type, world); }
    public EntityResident(Level world) { this(ModEntity.type(EntityResident.class), world); }

    public int faction() { return SoldierLook.get(this.getLook(), SoldierLook.FACTION); }

    /** Assign the resident their home and leash them to it. */
    public void settle(UUID owner, BlockPos home, String kind, String story) {
        this.owner = owner;
        // Stored as an immutable copy, so a mutable position passed in cannot move the home later.
        this.home = home.immutable();
        this.kind = kind;
        this.story = story;
        setHomeTo(this.home, 10);
    }

    public UUID getOwner() { return owner; }
    public BlockPos getHome() { return home; }
    public String kind() { return kind; }
    public String story() { return story; }

    /** Set the daytime work spot (null clears it). */
    public void setWork(BlockPos work) { this.work = work == null ? null : work.immutable(); }

    public BlockPos getWork() { return work; }

    /** Game time of the last gift. */
    public long giftAt() { return giftAt; }

    /**
     * giftAt stays 0 until the first gift.
     */
    public void gave(long now) { giftAt = now; }

    // ---- look ----

    protected long dressed(long look) {
        // Slot 16 is forced to 0 on every look change, both worldgen and normal.
        return SoldierLook.set(look, SoldierLook.GEAR, SoldierLook.GEAR_NONE);
    }

    @Override public void setLookWorldgen(long look) { super.setLookWorldgen(dressed(look)); }
    @Override public void setLook(long look) { super.setLook(dressed(look)); }

    // ---- behavior ----

    @Override protected boolean canSurrender() { return false; }                 // residents never yield
    @Override public boolean shouldDespawnInPeaceful() { return false; }
    @Override public boolean removeWhenFarAway(double distance) { return false; }

    /** Only damage that bypasses invulnerability hurts a resident. */
    @Override
    public boolean hurtServer(ServerLevel hurtLevel, DamageSource source, float amount) {
        // Any other damage returns false and leaves health unchanged.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurtServer(hurtLevel, source, amount);
    }

    @Override
    protected void setAIList() {
        this.clearAITasks();
        this.clearAITargetTasks();
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new DefendSelfGoal(this, 4.0D, 2.0F));
        // the leash points at work by day and at home otherwise (see aiStep)
        this.goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 0.6D));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.45D, 0.02F));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    @Override
    public void setAITargetList() {
        // never initiates: attacked-only (the defend goal) keeps them peaceful
    }

    /** Every 64 ticks re-point the leash at work by day or at home otherwise, and
     *  teleport back if more than 40 blocks away. */
    @Override
    public void aiStep() {
        super.aiStep();
        // Checks every 64 ticks, at phase 27. A resident with no home is never re-leashed or
        // recalled.
        if (level().isClientSide() || home == null || (tickCount & 63) != 27 || !isAlive()) return;
        boolean working = work != null && level().isBrightOutside();
        BlockPos c = working ? work : home;
        // The leash is reset only when its centre changes: radius 6 at work, 10 at home.
        if (!hasHome() || !getHomePosition().equals(c)) setHomeTo(c, working ? 6 : 10);
        // Squared distance compared with 1600, i.e. 40 blocks. The teleport lands on the block
        // centre, 0.6 up.
        if (distanceToSqr(c.getX() + 0.5, c.getY(), c.getZ() + 0.5) > 40 * 40) {
            teleportTo(c.getX() + 0.5, c.getY() + 0.6, c.getZ() + 0.5);
        }
    }

    @Override
    public InteractionResult applyPlayerInteraction(Player player, Vec3 vec,
            ItemStack stack, InteractionHand hand) {
        // The off hand passes, so one click is handled once. The client reports success; only the
        // server opens the dialog.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) NpcDialog.open(sp, this);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void load(ValueInput nbtIn) {
        // The full tag is read before super.load consumes the input.
        CompoundTag nbt = LegacyNbt.readAll(nbtIn);
        super.load(nbtIn);
        // A missing SCHome leaves home null, which disables the aiStep recall.
        this.home = nbt.contains("SCHome") ? BlockPos.of(nbt.getLongOr("SCHome", 0L)) : null;
        this.owner = nbt.read("SCOwner", UUIDUtil.CODEC).orElse(null);
        this.story = nbt.getStringOr("SCStory", "");
        this.kind = nbt.getStringOr("SCKind", "");
        this.giftAt = nbt.getLongOr("SCGiftAt", 0L);
        this.work = nbt.contains("SCWork") ? BlockPos.of(nbt.getLongOr("SCWork", 0L)) : null;
        // Loading always leashes to home with radius 10; aiStep moves it to work on its next
        // check.
        if (home != null) this.setHomeTo(home, 10);
    }

    @Override
    public void saveWithoutId(ValueOutput nbtOut) {
        // Own fields go in a separate tag, written through LegacyNbt after the superclass has
        // saved.
        CompoundTag nbt = new CompoundTag();
        super.saveWithoutId(nbtOut);
        if (home != null) nbt.putLong("SCHome", home.asLong());
        if (owner != null) nbt.store("SCOwner", UUIDUtil.CODEC, owner);
        nbt.putString("SCStory", story);
        nbt.putString("SCKind", kind);
        nbt.putLong("SCGiftAt", giftAt);
        if (work != null) nbt.putLong("SCWork", work.asLong());
        LegacyNbt.writeAll(nbtOut, nbt);
    }
}
