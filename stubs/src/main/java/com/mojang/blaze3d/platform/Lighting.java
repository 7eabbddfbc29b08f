// Stand-in for the game API (newer shape): the light directions set up for a kind of draw (setting them does nothing).
package com.mojang.blaze3d.platform;

public class Lighting {
    public enum Entry { LEVEL, ITEMS_FLAT, ITEMS_3D, ENTITY_IN_UI, PLAYER_SKIN }

    public void setupFor(Entry entry) {}
}
