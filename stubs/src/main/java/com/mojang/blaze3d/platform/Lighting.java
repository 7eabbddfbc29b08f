// Stand-in for the game API (newer shape): the light directions set up for a kind of draw (setting them does nothing).
package com.mojang.blaze3d.platform;

public class Lighting {
    public enum Entry { ENTITY_IN_UI }

    public void setupFor(Entry entry) {}
}
