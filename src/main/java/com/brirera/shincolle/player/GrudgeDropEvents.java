/*
 * Adds a stack of the GRUDGE item to the drops of dying hostile mobs. Deaths of Enemy, Slime and
 * AbstractGolem entities qualify. The stack size comes from GrudgeDropPolicy, using the configured
 * rate and one roll from the mob's own random source.
 */
package com.brirera.shincolle.player;

import com.brirera.shincolle.config.ShipLifecycleConfig;
import com.brirera.shincolle.init.ModItems;

import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Adds Grudge drops when hostile mobs die, at the configured drop rate.
 */
@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.GAME)
public final class GrudgeDropEvents {

    private GrudgeDropEvents() {}

    @SubscribeEvent
    public static void addHostileMobDrop(LivingDropsEvent event) {
        // The client returns before reading the config or the random source.
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof Enemy
                || event.getEntity() instanceof Slime
                || event.getEntity() instanceof AbstractGolem)) return;

        // respect vanilla mob loot gamerule
        if (!event.getEntity().level().getGameRules()
                .getBoolean(GameRules.RULE_DOMOBLOOT)) return;

        // The result is the whole part of the rate, plus one when the roll falls below the
        // fraction: rate 2.3 gives 3 for roll 0.25 and 2 for roll 0.5. A rate outside 0..64 makes
        // the policy throw.
        int amount = GrudgeDropPolicy.amount(
            ShipLifecycleConfig.grudgeDropRate(),
            event.getEntity().getRandom().nextDouble()
        );
        if (amount == 0) return;

        // The item entity is placed at the mob's position and added to the event's drop list
        // rather than spawned directly.
        event.getDrops().add(new ItemEntity(
            event.getEntity().level(),
            event.getEntity().getX(),
            event.getEntity().getY(),
            event.getEntity().getZ(),
            new ItemStack((ItemLike) ModItems.GRUDGE.get(), amount)
        ));
    }
}
