/*
 * Spawn egg for ship entities that hatches by clicking a block or a liquid and then claims the
 * result for the player. Both paths check the player's experience against the egg's stored data
 * before spawning. After a spawn succeeds, claim applies stored egg data, deducts levels and sets
 * an owner on friendly ships, gives hostile ships a random scale level, and shrinks the egg.
 * Dropped eggs never expire through vanilla lifespan, because aging and discarding are handled by
 * ShipEggLifetime. The tooltip and glint reflect whether the egg carries data.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.ship.ShipEggs;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Spawn egg that applies stored egg data and claims hatched ships for the player.
 */
public final class ShipSpawnEggItem extends DeferredSpawnEggItem {

    public ShipSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int background,
                            int foreground, Item.Properties properties) {
        super(type, background, foreground, properties);
    }

    /**
     * Builds an egg with fire-resistant properties, so a dropped egg survives fire and lava.
     */
    public static ShipSpawnEggItem of(
            DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> type,
            int background, int foreground) {
        return new ShipSpawnEggItem(type, background, foreground, new Item.Properties().fireResistant());
    }

    public int getEntityLifespan(ItemStack stack, Level level) {
        // A maximal lifespan stops vanilla despawn; ShipEggLifetime keeps its own age instead.
        return Integer.MAX_VALUE;
    }

    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // A true result means the lifetime logic discarded the entity.
        return ShipEggLifetime.update(stack, entity);
    }

    public int getColor(int layer) {
        // White for every layer.
        return 0xFFFFFF;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client only reports success; spawning happens on the server.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;

        ItemStack stack = context.getItemInHand();
        BlockPos clicked = context.getClickedPos();
        Direction face = context.getClickedFace();
        BlockState state = level.getBlockState(clicked);
        // If the clicked block has no collision, such as grass, the ship spawns inside it;
        // otherwise it spawns on the clicked face, e.g. the top of stone at y=64 gives y=65.
        BlockPos spawnPos = state.getCollisionShape(level, clicked).isEmpty()
                ? clicked : clicked.relative(face);
        // Checked before spawning, so a player short on levels spawns nothing and keeps the egg.
        if (!canPayForHatching(context.getPlayer(), stack)) return InteractionResult.FAIL;
        // Y offset applies only when spawning beside the clicked block, and the larger offset only
        // when placing on an upward face.
        Entity entity = getType(stack).spawn(server, stack, context.getPlayer(), spawnPos,
                MobSpawnType.SPAWN_EGG, !clicked.equals(spawnPos),
                !clicked.equals(spawnPos) && face == Direction.UP);
        // A null spawn gives FAIL and leaves the egg unconsumed.
        return claim(entity, context.getPlayer(), stack)
                ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player,
                                                  InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The ray stops at fluid sources, so pointing at water targets the water block.
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.SOURCE_ONLY);
        // Nothing targeted, so the item passes.
        if (hit.getType() != HitResult.Type.BLOCK) {
            return InteractionResultHolder.pass(stack);
        }
        if (!(level instanceof ServerLevel server)) return InteractionResultHolder.success(stack);

        BlockPos pos = hit.getBlockPos();
        // Non-liquid blocks pass here and are handled by useOn instead.
        if (!(level.getBlockState(pos).getBlock() instanceof LiquidBlock)) {
            return InteractionResultHolder.pass(stack);
        }
        // Players without permission at the position are refused.
        if (!level.mayInteract(player, pos) ||
                !player.mayUseItemAt(pos, hit.getDirection(), stack)) {
            return InteractionResultHolder.fail(stack);
        }
        if (!canPayForHatching(player, stack)) return InteractionResultHolder.fail(stack);
        // Spawns directly in the liquid block with no offset.
        Entity entity = getType(stack).spawn(server, stack, player, pos,
                MobSpawnType.SPAWN_EGG, false, false);
        return claim(entity, player, stack)
                ? InteractionResultHolder.consume(stack) : InteractionResultHolder.fail(stack);
    }

    /** Applies stored data only after the spawn succeeds, then consumes the egg. */
    private static boolean claim(@Nullable Entity entity, @Nullable Player player,
                                 ItemStack stack) {
        // A failed spawn returns false and the egg stays unconsumed.
        if (entity == null) return false;
        // Friendly playable ships get stored data and an owner; anything implementing Enemy falls
        // through to the hostile branch.
        if (entity instanceof PlayableShipEntity ship && !(entity instanceof Enemy)) {
            CompoundTag egg = ShipEggs.data(stack);
            if (egg != null) {
                ship.applyEggData(egg);
                // Levels are deducted here after a successful spawn; creative players pay nothing.
                if (player != null && !player.getAbilities().instabuild) {
                    player.giveExperienceLevels(-ShipEggs.requiredLevels(egg));
                }
            }
            // The player becomes owner only if the egg data left the ship without one.
            if (player != null && ship.getOwnerUUID() == null) ship.setOwnerUUID(player.getUUID());
        } else if (entity instanceof ShipEntity hostile && hostile instanceof Enemy
                && player != null) {
            // Hostile ships get a scale level from 0 to 3 when a player is known.
            hostile.setScaleLevel(player.getRandom().nextInt(4));
        }
        // The egg shrinks for any non-null spawn, even a non-ship entity, unless the player is in
        // creative.
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return true;
    }

    private static boolean canPayForHatching(@Nullable Player player, ItemStack stack) {
        CompoundTag egg = ShipEggs.data(stack);
        // Eggs without data, spawns with no player, and creative players need no levels.
        if (egg == null || player == null || player.getAbilities().instabuild) return true;
        int required = ShipEggs.requiredLevels(egg);
        // With 5 levels required, a level-4 player fails and sees the message on the action bar.
        if (player.experienceLevel >= required) return true;
        player.displayClientMessage(Component.translatable(
                "message.shincolle.egg.level_low", required), true);
        return false;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Eggs carrying data always glint.
        return ShipEggs.hasData(stack) || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        CompoundTag data = ShipEggs.data(stack);
        // Eggs without data show only the default spawn egg tooltip.
        if (data == null) return;

        tooltip.add(Component.translatable("item.shincolle.ship_egg.required_level",
                ShipEggs.requiredLevels(data)).withStyle(ChatFormatting.AQUA));

        // The custom name is stored as component JSON, which needs registries to parse; without
        // them it is omitted.
        String custom = data.getString("ShipCustomName");
        if (!custom.isEmpty()) {
            Component deserialized = context.registries() == null
                    ? null : Component.Serializer.fromJson(custom, context.registries());
            if (deserialized != null) {
                tooltip.add(deserialized.copy().withStyle(ChatFormatting.WHITE));
            }
        }

        // A stored owner name is shown in red.
        String owner = data.getString("OwnerName");
        if (!owner.isEmpty()) {
            tooltip.add(Component.literal(owner).withStyle(ChatFormatting.RED));
        }
    }
}
