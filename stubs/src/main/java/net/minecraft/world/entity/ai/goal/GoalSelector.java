// Stand-in for the game API: runs a mob's goals by priority, each flag held by at most one running goal (as the game does).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override public boolean canUse() { return false; }
    }) {
        @Override public boolean isRunning() { return false; }
    };
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public GoalSelector() {}

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal wrapped : java.util.List.copyOf(availableGoals)) {
            if (filter.test(wrapped.getGoal()) && wrapped.isRunning()) wrapped.stop();
        }
        availableGoals.removeIf(wrapped -> filter.test(wrapped.getGoal()));
    }

    private static boolean goalContainsAnyFlags(WrappedGoal goal, EnumSet<Goal.Flag> flags) {
        for (Goal.Flag flag : goal.getFlags()) if (flags.contains(flag)) return true;
        return false;
    }

    private static boolean goalCanBeReplacedForAllFlags(WrappedGoal goal, Map<Goal.Flag, WrappedGoal> locked) {
        for (Goal.Flag flag : goal.getFlags()) if (!locked.getOrDefault(flag, NO_GOAL).canBeReplacedBy(goal)) return false;
        return true;
    }

    /** Iterates over a copy, so goals may add or remove goals while running (the game's set does not fail on that either). */
    public void tick() {
        for (WrappedGoal goal : java.util.List.copyOf(availableGoals)) {
            if (goal.isRunning() && (goalContainsAnyFlags(goal, disabledFlags) || !goal.canContinueToUse())) goal.stop();
        }
        lockedFlags.entrySet().removeIf(entry -> !entry.getValue().isRunning());
        for (WrappedGoal goal : java.util.List.copyOf(availableGoals)) {
            if (!goal.isRunning() && !goalContainsAnyFlags(goal, disabledFlags) && goalCanBeReplacedForAllFlags(goal, lockedFlags) && goal.canUse()) {
                for (Goal.Flag flag : goal.getFlags()) {
                    WrappedGoal old = lockedFlags.getOrDefault(flag, NO_GOAL);
                    old.stop();
                    lockedFlags.put(flag, goal);
                }
                goal.start();
            }
        }
        tickRunningGoals(true);
    }

    public void tickRunningGoals(boolean all) {
        for (WrappedGoal goal : java.util.List.copyOf(availableGoals)) {
            if (goal.isRunning() && (all || goal.requiresUpdateEveryTick())) goal.tick();
        }
    }

    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }

    public void disableControlFlag(Goal.Flag flag) { disabledFlags.add(flag); }

    public void enableControlFlag(Goal.Flag flag) { disabledFlags.remove(flag); }

    public void setControlFlag(Goal.Flag flag, boolean enabled) { if (enabled) enableControlFlag(flag); else disableControlFlag(flag); }
}
