// Stand-in for the game API: a hostile mob (gone in peaceful).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        xpReward = 5;
    }

    /** Whether it keeps a nearby player from sleeping. */
    public boolean isPreventingPlayerRest(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.player.Player player) { return true; }

    public static AttributeSupplier.Builder createMonsterAttributes() { return createMobAttributes().add(Attributes.ATTACK_DAMAGE); }

    @Override
    protected boolean shouldDespawnInPeaceful() { return true; }
}
