/*
 * Turns a held item into morale, grudge, healing or effects for a ship. feed first asks
 * refuseIfFull, which answers CONSUME with a refusal emote and status message when the ship's food
 * state is full. Otherwise it works out morale and grudge by item kind: potion, abyssium,
 * polymetal, or everything else through its food properties. It then adds one saturation, plays
 * the happy reaction and uses up one item unless the player is in creative mode. isFood is a
 * separate test that feed itself does not call.
 */
package com.brirera.shincolle.entity.interaction;

import com.brirera.shincolle.entity.CarrierShipEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.entity.supply.GrudgeSupply;
import com.brirera.shincolle.init.ModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PotionItem;

/**
 * 喂食：把手上的物品喂给舰船。
 *
 * <p>"食物"的判定是三条：有食物组件、是药水（留下玻璃瓶并给效果）、是深渊金属或聚合金属。
 * 舰船吃饱时拒绝喂食（{@link #refuseIfFull}），吃完切欣喜表情。
 */
public final class ShipFeeding {

    /**
     * The base grudge for a potion; it is scaled by GrudgeSupply.scaledAmount before being added.
     */
    private static final int BASE_GRUDGE = 300;

    private ShipFeeding() {}

    /** is this item feedable at all. */
    public static boolean isFood(ItemStack stack) {
        return stack.has(DataComponents.FOOD)
                || stack.getItem() instanceof PotionItem
                || stack.is(ModItems.ABYSSIUM.get())
                || stack.is(ModItems.POLYMETAL.get());
    }

    /**
     * Refuses a feed when the ship is already full. A non-null result is the answer to pass
     * back; null = the feed proceeds.
     */
    public static InteractionResult refuseIfFull(PlayableShipEntity ship, Player player) {
        // Null means the feed goes ahead, so callers must null-check before returning the result.
        if (!ship.foodState().isFull()) {
            return null;
        }
        ShipEmoteReactions.feed(ship, false);
        player.displayClientMessage(Component.translatable(
                "message.shincolle.ship.food_full", ship.getDisplayName()), true);
        return InteractionResult.CONSUME;
    }

    /**
     * Feeds the held item, refusing first when the ship is full ({@link #refuseIfFull}).
     *
     * @return the interaction result (SUCCESS when fed, CONSUME when refused)
     */
    public static InteractionResult feed(PlayableShipEntity ship, Player player, ItemStack held) {
        InteractionResult refused = refuseIfFull(ship, player);
        if (refused != null) {
            return refused;
        }
        RandomSource rng = ship.getRandom();
        int morale;
        int grudge = 0;
        ItemStack remainder = ItemStack.EMPTY;

        if (held.getItem() instanceof PotionItem) {
            // Potions cost 100 morale but give grudge.
            morale = -100;
            grudge = BASE_GRUDGE;
            applyPotion(ship, held);
            remainder = new ItemStack(Items.GLASS_BOTTLE);
        } else if (held.is(ModItems.ABYSSIUM.get())) {
            int ctc = 30;
            // ctc is 30, so morale gains 30..60. The heal is 5% of max health plus 1; with 40 max
            // health that is 3.
            morale = ctc + rng.nextInt(ctc + 1);
            ship.heal(ship.getMaxHealth() * 0.05F + 1F);
        } else if (held.is(ModItems.POLYMETAL.get())) {
            int ctc = 30;
            morale = ctc + rng.nextInt(ctc + 1);
            if (ship instanceof CarrierShipEntity carrier) {
                // 5..9 out of 0..9 is a 50% chance, and it restores one of each aircraft kind.
                if (rng.nextInt(10) > 4) {
                    carrier.aircraft().restore(1);
                    carrier.heavyAircraft().restore(1);
                }
            }
        } else {
            FoodProperties fp = held.getFoodProperties(ship);
            float saturation = Math.max(1.0F, fp == null ? 1.0F : fp.nutrition());
            float regen = fp == null ? 0.0F : fp.saturation() / Math.max(1.0F, fp.nutrition() * 2.0F);
            // The local named saturation holds nutrition, at least 1. Example: nutrition 4,
            // saturation 4.8 gives regen 0.6 and morale (4 + 0..8) × 12 = 48..144. With no food
            // properties, regen is 0, so morale and grudge are both 0.
            morale = (int) ((saturation + rng.nextInt((int) saturation + 5)) * regen * 20);
            // Food gives grudge equal to its morale, so food that gives no morale adds no grudge.
            grudge = morale;
            remainder = held.getCraftingRemainingItem();
        }

        ship.addMorale(morale);
        ship.addFoodSaturation(1);
        // Only positive grudge is added.
        if (grudge > 0) {
            ship.setGrudge(ship.getGrudge() + GrudgeSupply.scaledAmount(ship, grudge));
        }

        // flavour + reaction + bubble
        ship.playFeedVoice();
        ship.startExpression(ShipExpressionState.HAPPY);
        ShipEmoteReactions.feed(ship, true);

        // consume the stack unless in creative mode
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
            // The remainder goes into the inventory and is dropped at the player when the
            // inventory cannot take it.
            if (!remainder.isEmpty() && !player.getInventory().add(remainder)) {
                player.drop(remainder, false);
            }
        }

        player.displayClientMessage(Component.translatable(
                "message.shincolle.ship.fed", ship.getDisplayName(),
                ship.foodState().saturation(), ship.foodState().maximum(),
                ship.getMorale()), true);
        return InteractionResult.SUCCESS;
    }

    private static void applyPotion(PlayableShipEntity ship, ItemStack potion) {
        var contents = potion.get(DataComponents.POTION_CONTENTS);
        if (contents == null) {
            return;
        }
        float baseHp = Math.max(1.0F, ship.getMaxHealth() * 0.01F);
        for (var effect : contents.getAllEffects()) {
            // Each effect level is worth baseHp × 2 + 2, with baseHp at least 1 (1% of max
            // health). Example: 200 max health gives 6 per level, so Instant Health II heals 12;
            // Instant Damage deals the same amount as magic damage.
            float heal = (baseHp * 2.0F + 2.0F) * (effect.getAmplifier() + 1);
            if (effect.getEffect().is(MobEffects.HEAL)) {
                ship.heal(heal);
            } else if (effect.getEffect().is(MobEffects.HARM)) {
                ship.hurt(ship.damageSources().magic(), heal);
            } else {
                ship.addEffect(new MobEffectInstance(effect));
            }
        }
    }
}
