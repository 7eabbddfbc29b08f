// Stand-in for the NeoForge API: the points where the game posts NeoForge's events (called from the game's stand-in classes).
package net.neoforged.neoforge.common;

import java.util.Collection;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class CommonHooks {
    private CommonHooks() {}

    /** Before damage is taken; a cancelled event means no damage. */
    public static LivingIncomingDamageEvent onLivingIncomingDamage(LivingEntity entity, DamageSource source, float amount) {
        return NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(entity, source, amount));
    }

    /** The damage about to lower health, as listeners changed it. */
    public static float onLivingDamagePre(LivingEntity entity, DamageSource source, float amount) {
        return NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(entity, source, amount)).getNewDamage();
    }

    public static void onLivingDamagePost(LivingEntity entity, DamageSource source, float originalDamage, float newDamage) {
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(entity, source, originalDamage, newDamage));
    }

    /** True when a listener cancelled the death. */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource source) {
        return NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source)).isCanceled();
    }

    /** True when a listener cancelled the drops (they are then not spawned). */
    public static boolean onLivingDrops(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops, boolean recentlyHit) {
        return NeoForge.EVENT_BUS.post(new LivingDropsEvent(entity, source, drops, recentlyHit)).isCanceled();
    }

    /** The result to use instead of the game's handling, or null when no listener cancelled. */
    public static InteractionResult onInteractEntity(Player player, Entity entity, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, entity));
        return event.isCanceled() ? event.getCancellationResult() : null;
    }

    /** The breaking speed as listeners changed it; -1 when cancelled. */
    public static float getBreakSpeed(Player player, BlockState state, float original, BlockPos pos) {
        PlayerEvent.BreakSpeed event = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(player, state, original, pos));
        return event.isCanceled() ? -1.0F : event.getNewSpeed();
    }

    /** True when the player may break the block (no listener cancelled). */
    public static boolean onBlockBreak(Level level, BlockPos pos, BlockState state, Player player) {
        return !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled();
    }
}
