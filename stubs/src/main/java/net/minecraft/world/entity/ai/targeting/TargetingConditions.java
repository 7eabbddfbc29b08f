// Stand-in for the game API: rules one entity uses to pick another as a target (range, sight, combat).
// Also does what the project's mixin TargetingConditionsMixin injects at the head of test: its rules refuse first.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    public static final TargetingConditions DEFAULT = forCombat();
    private final boolean isCombat;
    private double range = -1.0D;
    private boolean checkLineOfSight = true, testInvisible = true;
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) { this.isCombat = isCombat; }

    public static TargetingConditions forCombat() { return new TargetingConditions(true); }

    public TargetingConditions range(double range) { this.range = range; return this; }

    public TargetingConditions ignoreLineOfSight() { checkLineOfSight = false; return this; }

    public TargetingConditions ignoreInvisibilityTesting() { testInvisible = false; return this; }

    public TargetingConditions selector(Predicate<LivingEntity> selector) { this.selector = selector; return this; }

    public boolean test(LivingEntity attacker, LivingEntity target) {
        // TargetingConditionsMixin: fallen targets, members a raider spares, garrison friends
        if (com.brirera.shincolle.utility.TargetHelper.fallen(target)) return false;
        if (isCombat && attacker instanceof net.minecraft.world.entity.raid.Raider
                && com.brirera.shincolle.utility.FactionHelper.raiderSpares(attacker, target)) return false;
        if (isCombat && attacker != null && com.brirera.shincolle.utility.TargetHelper.isGarrisonFriend(attacker, target)) return false;
        if (attacker == target || !target.canBeSeenByAnyone()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (attacker == null) return !isCombat || target.canBeSeenAsEnemy();
        if (isCombat && (!attacker.canAttack(target) || attacker.isAlliedTo(target))) return false;
        if (range > 0.0D) {
            double max = testInvisible && target.isInvisible() ? range * 0.7D : range;
            if (attacker.distanceToSqr(target.getX(), target.getY(), target.getZ()) > max * max) return false;
        }
        return !checkLineOfSight || !(attacker instanceof Mob mob) || mob.hasLineOfSight(target);
    }

    /** Newer shape of a selector: the target and the level it is in. */
    @FunctionalInterface
    public interface Selector {
        boolean test(LivingEntity target, net.minecraft.server.level.ServerLevel level);
    }
}
