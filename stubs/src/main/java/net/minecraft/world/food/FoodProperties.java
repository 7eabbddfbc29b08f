// Stand-in for the game API: what eating an item gives.
package net.minecraft.world.food;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.world.effect.MobEffectInstance;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds, List<PossibleEffect> effects) {
    /** Saved as nutrition only (effects and the rest stay with the item's defaults in the stand-in). */
    public static final Codec<FoodProperties> DIRECT_CODEC = Codec.INT.xmap(n -> new FoodProperties(n, 0.0F, false, 1.6F, List.of()), FoodProperties::nutrition);

    public int eatDurationTicks() { return (int) (eatSeconds * 20.0F); }

    public record PossibleEffect(Supplier<MobEffectInstance> effectSupplier, float probability) {
        public MobEffectInstance effect() { return new MobEffectInstance(effectSupplier.get()); }
    }

    /**
     * Only nutrition and saturation are settable; the game's builder also sets always-edible, fast
     * eating and effects, here fixed at false, 1.6 seconds and none.
     */
    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;
        private float eatSeconds = 1.6F;
        private final List<PossibleEffect> effects = new ArrayList<>();

        public Builder nutrition(int nutrition) { this.nutrition = nutrition; return this; }

        public Builder saturationModifier(float modifier) { this.saturationModifier = modifier; return this; }

        public FoodProperties build() { return new FoodProperties(nutrition, nutrition * saturationModifier * 2.0F, canAlwaysEat, eatSeconds, List.copyOf(effects)); }
    }
}
