// Stand-in for the game API: a lightning bolt: lives a few ticks, hurts and ignites what it strikes unless visual only.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        noCulling = true;
    }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        // Unlike the game, no fire blocks are placed and no thunder plays, and struck entities are
        // burned and hurt directly rather than through thunderHit.
        if (life == 2 && !visualOnly && !level().isClientSide()) {
            for (Entity entity : level().getEntities(this, getBoundingBox().inflate(3.0D, 6.0D, 3.0D), Entity::isAlive)) {
                entity.igniteForSeconds(8.0F);
                entity.hurtOrSimulate(damageSources().lightningBolt(), 5.0F);
            }
        }
        if (--life < 0) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}
}
