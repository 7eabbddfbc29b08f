// Stand-in for the game API: the running game version (1.21.1) and its data formats.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public final class SharedConstants {
    public static final int DATA_PACK_FORMAT = 48;
    public static final int RESOURCE_PACK_FORMAT = 34;
    private static final WorldVersion CURRENT = new WorldVersion() {
        @Override public String getName() { return "1.21.1"; }

        @Override public int getPackVersion(PackType type) { return type == PackType.SERVER_DATA ? DATA_PACK_FORMAT : RESOURCE_PACK_FORMAT; }
    };

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
