package com.brirera.shincolle.compat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

/**
 * AI goal compatibility shim.
 *
 * <p>Translates legacy integer mutex bits to {@code EnumSet<Goal.Flag>}:</p>
 * <ul>
 *   <li>{@code 0b0001 ↔ Flag.MOVE}</li>
 *   <li>{@code 0b0010 ↔ Flag.LOOK}</li>
 *   <li>{@code 0b0100 ↔ Flag.JUMP}</li>
 *   <li>{@code 0b1000 ↔ Flag.TARGET}</li>
 * </ul>
 * <p>Other bits are ignored. Also offers goal listing and clearing helpers
 * for a {@link GoalSelector}.</p>
 */
public final class LegacyGoals {
    private LegacyGoals() {}

    /**
     * Set the goal's flags from an integer bitmask, using the table in the
     * class Javadoc.
     */
    public static void setMutexBits(Goal goal, int bits) {
        final EnumSet<Goal.Flag> flags = EnumSet.noneOf(Goal.Flag.class);
        // For example 0b0011 gives MOVE and LOOK; 0b10001 gives only MOVE, since bits above 0b1000
        // are ignored.
        if ((bits & 0b0001) != 0) flags.add(Goal.Flag.MOVE);
        if ((bits & 0b0010) != 0) flags.add(Goal.Flag.LOOK);
        if ((bits & 0b0100) != 0) flags.add(Goal.Flag.JUMP);
        if ((bits & 0b1000) != 0) flags.add(Goal.Flag.TARGET);
        // Replaces any earlier flags; bits of 0 leave the goal with no flags.
        goal.setFlags(flags);
    }

    /** Copy of all goals in the selector. */
    public static List<WrappedGoal> entries(GoalSelector selector) {
        // A new list, so the caller can iterate it while goals are added to or removed from the
        // selector.
        return new ArrayList<>(selector.getAvailableGoals());
    }

    /** Only the goals that are currently running. */
    public static List<WrappedGoal> running(GoalSelector selector) {
        // Also a new list, filtered when the call is made.
        return selector.getAvailableGoals().stream()
            .filter(WrappedGoal::isRunning)
            .collect(Collectors.toList());
    }

    public static void clear(GoalSelector selector) {
        // The predicate accepts every goal, so the selector is left empty.
        selector.removeAllGoals(g -> true);
    }
}
