/*
 * Parses potion effects stored as compound entries under "PList" on item stacks and applies them
 * to living targets that a ship damages. read drops entries that are malformed or out of range and
 * keeps one entry per effect, while capture merges those lists across every empty-ammunition
 * support item in a ship's equipment slots. save writes the same four keys that read expects.
 * afterDamage runs on the server after damage lands: it takes a projectile's stored effect list
 * when one exists, otherwise the ship's current equipment, and apply rolls each effect's chance
 * separately.
 */
package com.brirera.shincolle.equipment;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.projectile.TypedCombatProjectileEntity;
import com.brirera.shincolle.item.LegacySupportEquipmentItem;
import com.brirera.shincolle.item.StackData;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** Applies potion effects stored on empty-ammunition support equipment to targets a ship damages. */
@EventBusSubscriber(modid = "shincolle")
public final class EnchantShellEffects {
    private EnchantShellEffects() {}

    /**
     * chance is a percentage from 0 to 100 and ticks is the effect duration; values coming from
     * read are already validated and clamped.
     */
    public record Effect(Holder<MobEffect> potion, int amplifier, int ticks, int chance) {
        public String potionId() {
            // Prefers the holder's registry key and falls back to a registry lookup of the effect
            // value; String.valueOf turns a failed lookup into the text "null".
            return potion.unwrapKey().map(key -> key.location().toString())
                    .orElseGet(() -> String.valueOf(BuiltInRegistries.MOB_EFFECT.getKey(potion.value())));
        }
    }

    public static List<Effect> read(ListTag entries) {
        // Keyed by effect, so a duplicate PID replaces the earlier values but keeps its first
        // position: speed level 0 followed by speed level 2 gives one speed entry at level 2.
        LinkedHashMap<MobEffect, Effect> effects = new LinkedHashMap<>();
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("PID"));
            // Text that does not parse, or an id with no registered effect, yields null, and the
            // entry is skipped below.
            Holder<MobEffect> potion = id == null ? null : BuiltInRegistries.MOB_EFFECT.getHolder(id).orElse(null);
            int ticks = entry.getInt("PTick");
            int amplifier = entry.getInt("PLV");
            // Missing integer keys read as 0, so an entry without PTick is dropped, while a
            // missing PLV means level 0.
            if (potion != null && ticks > 0 && amplifier >= 0 && amplifier <= 255) {
                // The clamp maps a stored chance of 150 to 100 and -5 to 0.
                effects.put(potion.value(), new Effect(potion, amplifier, ticks,
                        Mth.clamp(entry.getInt("PChance"), 0, 100)));
            }
        }
        return List.copyOf(effects.values());
    }

    /** Reads the effect list stored on the stack. */
    public static List<Effect> read(ItemStack stack) {
        CompoundTag data = StackData.get(stack);
        // Stacks without data give an empty list, and so does a missing or differently typed
        // "PList" key.
        return data == null ? List.of() : read(data.getList("PList", Tag.TAG_COMPOUND));
    }

    /** Collects the effects of all empty-ammunition support items in the ship's equipment. */
    public static List<Effect> capture(Entity owner) {
        // Only playable ships carry equipment, so any other owner contributes no effects.
        if (!(owner instanceof PlayableShipEntity ship)) return List.of();
        LinkedHashMap<MobEffect, Effect> effects = new LinkedHashMap<>();
        for (int slot = 0; slot < ship.equipment().getSlots(); slot++) {
            ItemStack stack = ship.equipment().getStackInSlot(slot);
            if (stack.getItem() instanceof LegacySupportEquipmentItem item
                    && item.definition() == LegacySupportEquipment.EMPTY_AMMUNITION) {
                // A later slot's entry for the same effect overrides an earlier slot's values.
                for (Effect effect : read(stack)) effects.put(effect.potion().value(), effect);
            }
        }
        return List.copyOf(effects.values());
    }

    public static ListTag save(List<Effect> effects) {
        ListTag entries = new ListTag();
        for (Effect effect : effects) {
            CompoundTag entry = new CompoundTag();
            entry.putString("PID", effect.potionId());
            entry.putInt("PLV", effect.amplifier());
            entry.putInt("PTick", effect.ticks());
            entry.putInt("PChance", effect.chance());
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Lowest priority lets other listeners act first; client-side events and hits whose final
     * damage is zero or less apply nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterDamage(LivingDamageEvent.Post event) {
        if (event.getEntity().level().isClientSide || event.getNewDamage() <= 0.0F) return;
        // Damage must trace back to a ship, and targets the ship treats as friendly are skipped.
        if (!(event.getSource().getEntity() instanceof PlayableShipEntity ship)
                || ship.isFriendlyTarget(event.getEntity())) return;
        // A projectile's non-null stored list takes precedence; otherwise the ship's equipment is
        // read at the moment of impact.
        List<Effect> effects = event.getSource().getDirectEntity()
                instanceof TypedCombatProjectileEntity projectile
                && projectile.attackEffectSnapshot() != null ? projectile.attackEffectSnapshot() : capture(ship);
        apply(event.getEntity(), ship, effects);
    }

    private static void apply(LivingEntity target, Entity owner, List<Effect> effects) {
        for (Effect effect : effects) {
            // nextInt(100) returns 0 to 99, so a chance of 30 succeeds on 30 of 100 rolls, 0 never
            // does and 100 always does.
            if (target.getRandom().nextInt(100) >= effect.chance()) continue;
            // Instant effects get a fixed 5-tick duration.
            int duration = effect.potion().value().isInstantenous() ? 5 : effect.ticks();
            // The ship is passed as the source entity of the effect.
            target.addEffect(new MobEffectInstance(effect.potion(), duration, effect.amplifier()), owner);
        }
    }
}
