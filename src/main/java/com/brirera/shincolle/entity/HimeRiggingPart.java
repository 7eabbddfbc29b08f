/*
 * Extra hitbox parts for a PlayableShipEntity, in a rigging role or a seat role. Each part passes
 * damage, clicks, pick results and combat stats to its owner. Rigging hits go to hurtRigging and
 * riggingCombatStats, while seat hits use the owner's normal hurt and combatStats. A part can only
 * be hit while the owner sits on its hime mount. It keeps no synced data and is never saved.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.CombatStats;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Hitbox part for a hime's rigging or seat. Hits and clicks are passed on
 * to the owning ship.
 */
public final class HimeRiggingPart extends PartEntity<PlayableShipEntity> implements CombatStatsProvider {
    public enum Role { RIGGING, SEAT }

    private final Role role;
    /**
     * Mutable so that resize can swap it. The same scalable dimensions are returned for every
     * pose.
     */
    private EntityDimensions size;

    HimeRiggingPart(PlayableShipEntity owner, Role role, float width, float height) {
        super(owner);
        this.role = role;
        this.size = EntityDimensions.scalable(width, height);
        // Builds the bounding box from the initial size right away.
        refreshDimensions();
    }

    public Role role() { return role; }

    void resize(float width, float height) {
        // Skips the refresh when the size is unchanged, which avoids needless refreshDimensions
        // calls.
        if (size.width() == width && size.height() == height) return;
        size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return size; }

    @Override
    public boolean isPickable() {
        // Only while the owner sits on its hime mount, and never for a local player riding the owner.
        return getParent().isAlive() && getParent().seatedOnHimeMount()
                && getParent().getPassengers().stream().noneMatch(p -> p instanceof Player local && local.isLocalPlayer());
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Rechecks pickability, so damage that arrives while the part is inactive is ignored.
        // Invulnerability is judged on the part itself.
        if (!isPickable() || isInvulnerableTo(source)) return false;
        return role == Role.RIGGING
                ? getParent().hurtRigging(source, amount) : getParent().hurt(source, amount);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return role == Role.RIGGING
                ? getParent().interactRigging(player, hand) : getParent().interact(player, hand);
    }

    @Override
    public ItemStack getPickResult() { return getParent().getPickResult(); }

    /**
     * Matches both the part and its owner, so identity checks through is() treat the part as its
     * owner.
     */
    @Override
    public boolean is(Entity entity) { return this == entity || getParent() == entity; }

    @Override
    public CombatStats combatStats() {
        return role == Role.RIGGING ? getParent().riggingCombatStats() : getParent().combatStats();
    }

    /**
     * Whether a projectile is dodged is decided entirely by the owner.
     */
    public boolean dodgeNavalProjectile(Entity projectile) {
        return getParent().dodgeNavalProjectile(projectile);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {}

    /**
     * The part holds nothing beyond what its constructor sets, so it is left out of saves.
     */
    @Override
    public boolean shouldBeSaved() { return false; }
}
