// Stand-in for the game API: a wolf, tamable.
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.3F).add(Attributes.MAX_HEALTH, 8.0D).add(Attributes.ATTACK_DAMAGE, 4.0D);
    }

    /**
     * Only melee and retaliation are registered; the game's wolf also sits, follows and defends
     * its owner, and hunts prey.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(5, new MeleeAttackGoal(this, 1.0D, true));
        targetSelector.addGoal(3, new HurtByTargetGoal(this));
    }

    @Override
    public Wolf getBreedOffspring(ServerLevel level, AgeableMob otherParent) { return EntityType.WOLF.create(level); }
}
