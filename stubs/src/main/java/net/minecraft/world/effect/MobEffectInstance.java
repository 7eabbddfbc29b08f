// Stand-in for the game API: an active effect (duration, amplifier, flags) that counts down and ticks its effect.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration, amplifier;
    private boolean ambient, visible, showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(255, amplifier));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    /** Takes over a stronger or longer instance of the same effect; true if anything changed. */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (isShorterDurationThan(other) && other.amplifier == amplifier) {
            duration = other.duration;
            changed = true;
        }
        if (!other.ambient && ambient || changed) {
            ambient = other.ambient;
            changed = true;
        }
        if (other.visible != visible) {
            visible = other.visible;
            changed = true;
        }
        if (other.showIcon != showIcon) {
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    private boolean isShorterDurationThan(MobEffectInstance other) {
        return !isInfiniteDuration() && (duration < other.duration || other.isInfiniteDuration());
    }

    public Holder<MobEffect> getEffect() { return effect; }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }

    /** One tick: applies the effect when due and counts down; false once it has run out. */
    public boolean tick(LivingEntity entity, Runnable onExpired) {
        if (duration != 0 && !isInfiniteDuration() || isInfiniteDuration()) {
            // An infinite instance passes its duration of -1 to the effect, so a Ticking effect
            // fires only when its shifted interval is at most 1; the game passes the entity's tick
            // count instead.
            if (effect.value().shouldApplyEffectTickThisTick(duration, amplifier) && !effect.value().applyEffectTick(entity, amplifier)) {
                entity.removeEffect(effect);
            }
            if (!isInfiniteDuration()) duration--;
            if (duration == 0) onExpired.run();
        }
        return duration != 0;
    }

    public String getDescriptionId() { return effect.value().getDescriptionId(); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", effect.getRegisteredName());
        tag.putByte("amplifier", (byte) amplifier);
        tag.putInt("duration", duration);
        tag.putBoolean("ambient", ambient);
        tag.putBoolean("show_particles", visible);
        tag.putBoolean("show_icon", showIcon);
        return tag;
    }

    public static MobEffectInstance load(CompoundTag tag) {
        MobEffects.MOVEMENT_SPEED.value();
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        Holder<MobEffect> effect = id == null ? null : BuiltInRegistries.MOB_EFFECT.getHolder(id).orElse(null);
        if (effect == null) return null;
        return new MobEffectInstance(effect, tag.getInt("duration"), tag.getByte("amplifier"), tag.getBoolean("ambient"),
                tag.getBoolean("show_particles"), tag.getBoolean("show_icon"));
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        // Orders higher amplifier first, then shorter duration; the game sorts by ambient flag,
        // infinite duration, duration and effect color instead.
        return Integer.compare(other.amplifier, amplifier) != 0 ? Integer.compare(other.amplifier, amplifier) : Integer.compare(duration, other.duration);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MobEffectInstance m && duration == m.duration && amplifier == m.amplifier && ambient == m.ambient
                && visible == m.visible && showIcon == m.showIcon && effect.equals(m.effect);
    }

    @Override
    public int hashCode() { return 31 * (31 * effect.hashCode() + duration) + amplifier; }

    @Override
    public String toString() { return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
