// Stand-in for the game API: a named sound (playing it does nothing in the stand-in).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

public class SoundEvent implements com.brirera.shincolle.compat.inject.SoundEventExt {
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, Optional.empty()); }

    public static SoundEvent of(ResourceLocation location) { return createVariableRangeEvent(location); }

    public ResourceLocation getLocation() { return location; }

    public ResourceLocation location() { return location; }

    public float getRange(float volume) { return fixedRange.orElse(volume > 1 ? 16 * volume : 16); }

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
