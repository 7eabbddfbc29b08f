// Stand-in for the game API: a game version.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public interface WorldVersion {
    String getName();

    int getPackVersion(PackType type);
}
