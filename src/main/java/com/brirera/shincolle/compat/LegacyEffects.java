package com.brirera.shincolle.compat;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;

/**
 * Potion effect and text component compatibility shim.
 *
 * <ul>
 *   <li>Integer ids for mob effects, based on the index in
 *       {@link BuiltInRegistries#MOB_EFFECT} plus one, so 0 means "no effect".</li>
 *   <li>Effect lists from the {@link DataComponents#POTION_CONTENTS} component
 *       of an item stack or an entity.</li>
 *   <li>Component to/from JSON string via {@link ComponentSerialization#CODEC}.</li>
 * </ul>
 */
public final class LegacyEffects {
    private LegacyEffects() {}

    /** Integer id of {@code potion}; 0 for {@code null}. */
    public static int getId(Holder<MobEffect> potion) {
        if (potion == null) return 0;
        final int raw = BuiltInRegistries.MOB_EFFECT.getId(potion.value());
        // Registry index 0 maps to id 1, index 5 to id 6; byId subtracts the 1 back.
        return raw + 1; // 0 is reserved for "no effect"
    }

    /** Resolve a {@code MobEffect Holder} from an integer id; {@code null} for ids of 0 or less or unknown ids. */
    public static Holder<MobEffect> byId(int id) {
        if (id <= 0) return null;
        // map(h -> h) widens the registry's reference holder to Holder<MobEffect> so orElse(null)
        // type-checks.
        return BuiltInRegistries.MOB_EFFECT.get(id - 1).<Holder<MobEffect>>map(h -> h).orElse(null);
    }

    /** Integer id for a {@code MobEffect} (not a Holder); 0 for {@code null}. */
    public static int getId(MobEffect effect) {
        if (effect == null) return 0;
        // Same offset as the Holder overload, so both give equal ids for the same effect.
        return BuiltInRegistries.MOB_EFFECT.getId(effect) + 1;
    }

    /**
     * All {@link MobEffectInstance}s stored on {@code stack} via
     * {@link DataComponents#POTION_CONTENTS}; empty list for a null or empty stack.
     */
    public static List<MobEffectInstance> effects(ItemStack stack) {
        final List<MobEffectInstance> out = new ArrayList<>();
        if (stack == null || stack.isEmpty()) return out;
        final PotionContents contents =
            stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        // Copied into a new list, so the caller may change it without touching the stack's
        // component.
        contents.getAllEffects().forEach(out::add);
        return out;
    }

    /**
     * All {@link MobEffectInstance}s in the entity's
     * {@link DataComponents#POTION_CONTENTS}; empty list if it has none.
     */
    public static List<MobEffectInstance> effects(Entity entity) {
        final List<MobEffectInstance> out = new ArrayList<>();
        final PotionContents contents = entity == null ? null
            : entity.get(DataComponents.POTION_CONTENTS);
        if (contents != null) contents.getAllEffects().forEach(out::add);
        return out;
    }

    /**
     * Serialize a component to a JSON string using {@link ComponentSerialization#CODEC}
     * with {@link JsonOps}; {@code "\"\""} if encoding fails.
     */
    public static String toJson(Component component) {
        // The fallback is a JSON string literal, not an empty Java string, so the result is never
        // empty.
        return ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, component)
            .result().map(Object::toString).orElse("\"\"");
    }

    /**
     * Inverse of {@link #toJson}. Returns {@code null} for a null or empty
     * string and on parse failure.
     */
    public static Component fromJson(String json) {
        // Null and empty input return null before parsing is tried.
        if (json == null || json.isEmpty()) return null;
        try {
            return ComponentSerialization.CODEC
                .parse(JsonOps.INSTANCE, JsonParser.parseString(json))
                .result().orElse(null);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

}
