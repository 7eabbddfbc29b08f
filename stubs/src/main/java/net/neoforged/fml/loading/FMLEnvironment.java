// Stand-in for the FML loader API: the side the game runs as, set by the host at start.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static final boolean production = false;

    private FMLEnvironment() {}
}
