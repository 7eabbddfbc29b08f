// Stand-in for the game API: a boat (the newer era's package; vehicle.Boat is the same thing): floats, carries up to two riders.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;

/**
 * Unlike the game's boat, this stub saves nothing, has no steering by a rider, and moves by a
 * fixed float-and-drag rule.
 */
public class Boat extends Entity {
    public Boat(EntityType<? extends Boat> type, Level level) { super(type, level); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected boolean canAddPassenger(Entity passenger) { return getPassengers().size() < 2; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean canBeCollidedWith() { return true; }

    @Override
    public void tick() {
        super.tick();
        double dy = isInWater() ? 0.02D : -0.04D;
        setDeltaMovement(getDeltaMovement().multiply(0.9D, 0.0D, 0.9D).add(0.0D, isInWater() ? dy : getDeltaMovement().y * 0.98D + dy, 0.0D));
        move(MoverType.SELF, getDeltaMovement());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}
}
