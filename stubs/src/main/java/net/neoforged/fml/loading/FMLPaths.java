// Stand-in for the FML loader API: the game's folders, rooted at the run folder the host sets.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private static Path root = Path.of(".");
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() { return root.resolve(relative).toAbsolutePath().normalize(); }

    /** Set by the host before the mod loads. */
    public static void setGameDir(Path gameDir) { root = gameDir; }
}
