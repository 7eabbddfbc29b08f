// Stand-in for the game API: a set of enabled feature flags (the stand-in has only the vanilla set).
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {}
