package com.brirera.shincolle.entity.soldier;

import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.npc.NpcDialog;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The camp leader: a soldier with a gold title, no boss bar and no surrender, anchored to a home it walks or
 * teleports back to. Players of its own faction (or in creative) can talk to it; on death it drops loot and
 * rewards an enemy-faction killer with merit.
 */
public class EntityCampLeader extends EntitySoldierMob {
    private BlockPos home;

    public EntityCampLeader(EntityType<? extends EntityCampLeader> type, Level world) {
        super(type, world);
    }

    public EntityCampLeader(Level world) {
        this(ModEntity.type(EntityCampLeader.class), world);
    }

    public void setHome(final BlockPos home) {
        this.home = home;
    }

    /** Which faction this camp leader belongs to, read from its look. */
    public int faction() { return SoldierLook.get(this.getLook(), SoldierLook.FACTION); }

    private void title(final long look) {
        this.setCustomName(Component.translatable(
                "entity.shincolle.campleader.title", SoldierNames.get(look)).withStyle(ChatFormatting.GOLD));
        this.setCustomNameVisible(true);
    }

    @Override
    public void setLookWorldgen(final long look) {
        // Slot 17 is forced to 1 before storing and naming, so the stored look and the title use
        // the same value.
        final long g = SoldierLook.set(look, SoldierLook.ROLE, SoldierLook.ROLE_LEADER);
        super.setLookWorldgen(g);
        this.title(g);
    }

    @Override
    public void setLook(final long look) {
        final long g = SoldierLook.set(look, SoldierLook.ROLE, SoldierLook.ROLE_LEADER);
        super.setLook(g);
        this.title(g);
    }

    @Override
    protected void setBossInfo() {
        this.bossInfo = null;   // no boss bar
    }

    @Override
    public void setScaleLevel(final int scaleLevel) {
        super.setScaleLevel(scaleLevel);
        // This runs after super.setScaleLevel, so at any scale level the medal ends at 4.
        this.setMedal(4);
    }

    @Override
    protected boolean canSurrender() {
        return false;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (this.level().isClientSide() || this.home == null) return;
        // (tickCount & 0x1F) == 5 runs once per 32 ticks, only on the server and only with a home
        // set.
        if (!this.isAlive() || (this.tickCount & 0x1F) != 5) return;

        /* Two tiers off the home, measured on the root vehicle: beyond 40 blocks teleport home; beyond 6 blocks
         * walk home, but only while it has no target. */
        final Entity body = this.getRootVehicle();
        // Distance is taken from the root vehicle, so a mounted leader is teleported together with
        // its mount.
        final double d2 = body.distanceToSqr(this.home.getX() + 0.5, this.home.getY(), this.home.getZ() + 0.5);
        // 40 * 40 = 1600; beyond 40 blocks it teleports even in the middle of a fight.
        if (d2 > 40.0 * 40.0) {
            body.teleportTo(this.home.getX() + 0.5, this.home.getY(), this.home.getZ() + 0.5);
        } else if (d2 > 6.0 * 6.0 && this.getTarget() == null && this.getEntityTarget() == null) {
            this.getNavigation().moveTo(this.home.getX() + 0.5, this.home.getY(), this.home.getZ() + 0.5, 0.9d);
        }
    }

    @Override
    public InteractionResult applyPlayerInteraction(final Player player, final Vec3 vec, final ItemStack itemStack, final InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        // same-faction (or creative) players it is not fighting get the dialog; everyone else gets the normal interaction
        if (player instanceof ServerPlayer sp
                && (FactionHelper.faction(sp) == this.faction() || sp.isCreative()) && this.getEntityTarget() != sp) {
            NpcDialog.open(sp, this);
            return InteractionResult.SUCCESS;
        }
        return super.applyPlayerInteraction(player, vec, itemStack, hand);
    }

    @Override
    public void die(final DamageSource damageSource) {
        // Loot spawns only on the server and not for an already removed leader.
        if (!this.level().isClientSide() && !this.isRemoved()) {
            // Crystals and emeralds each drop 2 to 5.
            this.drop(new ItemStack(ModItems.ResoniteCrystal, 2 + this.random.nextInt(4)));
            this.drop(new ItemStack(Items.EMERALD, 2 + this.random.nextInt(4)));
            // Ammo drops 12 to 23.
            this.drop(new ItemStack(this.faction() == FactionHelper.ABYSSAL ? ModItems.GRUDGE.get() : ModItems.AMMO.get(), 12 + this.random.nextInt(12))); // faction-dependent ammo
            // The log drops with 45 in 100 odds; one time in four it drops 2 instead of 1.
            if (this.random.nextInt(100) < 45) this.drop(new ItemStack(ModItems.CommanderLog, 1 + (this.random.nextInt(4) == 0 ? 1 : 0)));  // 45% chance
            // getEntity() is the causing entity, so a player's projectile kill also earns the 15
            // merit.
            if (damageSource.getEntity() instanceof ServerPlayer p && FactionHelper.faction(p) != this.faction()) FactionHelper.addMerit(p, 15);   // merit for an enemy-faction killer
        }
        // Drops are spawned before super.die runs.
        super.die(damageSource);
    }

    private void drop(final ItemStack s) {
        this.level().addFreshEntity(new ItemEntity(this.level(), this.getX(), this.getY() + 0.5, this.getZ(), s));
    }

    @Override
    public void load(final ValueInput nbtIn) {
        final CompoundTag nbt = LegacyNbt.readAll(nbtIn);
        super.load(nbtIn);
        // A missing SCHome leaves home null, which turns off the return-home checks in aiStep.
        this.home = nbt.contains("SCHome") ? BlockPos.of(nbt.getLongOr("SCHome", 0)) : null;
    }

    @Override
    public void saveWithoutId(final ValueOutput nbtOut) {
        final CompoundTag nbt = new CompoundTag();
        super.saveWithoutId(nbtOut);
        if (this.home != null) nbt.putLong("SCHome", this.home.asLong());
        LegacyNbt.writeAll(nbtOut, nbt);
    }
}
