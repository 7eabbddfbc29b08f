// Stand-in for the game API: the potion and custom effects carried on a potion stack.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());
    /** Saved as the custom colour only: potions and effects are not kept across saves in the stand-in. */
    public static final Codec<PotionContents> CODEC = Codec.INT.xmap(c -> c < 0 ? EMPTY : new PotionContents(Optional.empty(), Optional.of(c), List.of()), c -> c.customColor.orElse(-1));

    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion), Optional.empty(), List.of()); }

    public static net.minecraft.world.item.ItemStack createItemStack(net.minecraft.world.item.Item item, Holder<Potion> potion) {
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item);
        stack.set(net.minecraft.core.component.DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(p -> all.addAll(p.value().getEffects()));
        all.addAll(customEffects);
        return all;
    }
}
