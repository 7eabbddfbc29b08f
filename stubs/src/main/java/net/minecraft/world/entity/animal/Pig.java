// Stand-in for the game API: a pig.
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.level.Level;

public class Pig extends Animal {
    public Pig(EntityType<? extends Pig> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes().add(Attributes.MAX_HEALTH, 10.0D).add(Attributes.MOVEMENT_SPEED, 0.25D);
    }

    /**
     * Only the stroll goal is registered; the game's pig also panics, breeds, follows food and its
     * parents.
     */
    @Override
    protected void registerGoals() { goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.0D)); }

    @Override
    public Pig getBreedOffspring(ServerLevel level, AgeableMob otherParent) { return EntityType.PIG.create(level); }
}
