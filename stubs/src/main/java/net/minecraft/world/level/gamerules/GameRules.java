// Stand-in for the game API (newer package of the game rules): the same rules, made with the enabled features.
package net.minecraft.world.level.gamerules;

import net.minecraft.world.flag.FeatureFlagSet;

public class GameRules extends net.minecraft.world.level.GameRules {
    public GameRules(FeatureFlagSet enabledFeatures) {}
}
