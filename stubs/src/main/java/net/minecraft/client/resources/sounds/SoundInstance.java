// Stand-in for the game API: one sound to play, by its sound event location.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();

    double getX();

    /** How a sound fades with distance. */
    enum Attenuation { NONE, LINEAR }
}
