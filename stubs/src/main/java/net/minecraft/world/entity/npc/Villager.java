// Stand-in for the game API: a villager.
package net.minecraft.world.entity.npc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.level.Level;

public class Villager extends AgeableMob {
    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5D);
    }

    /**
     * Uses a stroll goal, whereas the game's villager is driven by its brain, not goals.
     */
    @Override
    protected void registerGoals() { goalSelector.addGoal(9, new WaterAvoidingRandomStrollGoal(this, 0.6D)); }

    @Override
    public Villager getBreedOffspring(ServerLevel level, AgeableMob otherParent) { return EntityType.VILLAGER.create(level); }
}
