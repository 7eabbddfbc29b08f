// Stand-in for the game API: a named sound (playing it does nothing in the stand-in).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

/**
 * A sound named by location; variable-range events hold an empty fixed range.
 */
public class SoundEvent implements com.brirera.shincolle.compat.inject.SoundEventExt {
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, Optional.empty()); }

    public ResourceLocation getLocation() { return location; }

    public ResourceLocation location() { return location; }

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
