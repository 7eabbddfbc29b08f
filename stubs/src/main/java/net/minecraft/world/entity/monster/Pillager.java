// Stand-in for the game API: a pillager: shoots arrows at players and villagers.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Pillager extends Raider implements RangedAttackMob {
    public Pillager(EntityType<? extends Pillager> type, Level level) { super(type, level); }

    /**
     * Unlike the game's pillager, no crossbow loading or charging happens here.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(3, new RangedAttackGoal(this, 1.0D, 40, 8.0F));
        goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.6D));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Villager.class, false));
    }

    /**
     * Spread is fixed here; the game's crossbow shot narrows with difficulty.
     */
    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        Arrow bolt = new Arrow(level(), this, new ItemStack(Items.ARROW), ItemStack.EMPTY);
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        double dy = target.getY(0.3333333333333333D) - bolt.getY();
        bolt.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2D, dz, 1.6F, 2.0F);
        level().addFreshEntity(bolt);
    }
}
