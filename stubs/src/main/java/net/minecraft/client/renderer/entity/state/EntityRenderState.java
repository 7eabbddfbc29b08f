// Stand-in for the game API (newer shape): what a frame draws of one entity, read from it before drawing.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class EntityRenderState {
    public float ageInTicks;
    public boolean isInvisible;
    public Component nameTag;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
    public float shadowRadius;
    public final List<Object> shadowPieces = new ArrayList<>();
    public List<LeashState> leashStates;

    /** One leash from the entity to its holder. */
    public static class LeashState {}
}
