/*
 * Static helpers that the item tests import with a wildcard static import, all working on
 * TestHost's single level and server. player() positions a named player, ship() spawns a ship held
 * still with no AI or gravity and an optional owner, click() replays a right-click on a block's
 * top face in the game's order, and told() checks only the player's latest message.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.PlayableShipEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Shared steps of the item tests: a player standing somewhere, an owned ship, a click on a block. */
final class ItemTestSupport {
    private ItemTestSupport() {}

    static ServerLevel level() { return TestHost.level(); }

    /**
     * The player is moved on every call, so each test sets where it stands.
     */
    static ServerPlayer player(String name, double x, double y, double z) {
        ServerPlayer player = TestHost.player(name);
        player.setPos(x, y, z);
        return player;
    }

    static <T extends PlayableShipEntity> T ship(EntityType<T> type, Player owner, double x, double y, double z) {
        T ship = type.create(level());
        ship.setPos(x, y, z);
        ship.setNoAi(true);
        ship.setNoGravity(true);
        // A null owner leaves the ship unowned, which DeskTest uses for a stranger's ship.
        if (owner != null) ship.setOwnerUUID(owner.getUUID());
        level().addFreshEntity(ship);
        return ship;
    }

    /** A right-click on the block's top face with the main-hand stack, as the game does it: the block first, then the item. */
    static InteractionResult click(ServerPlayer player, BlockPos pos) {
        // The hit sits at the block's centre on its up face, and the false flag marks it as not
        // inside the block.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        ItemStack stack = player.getMainHandItem();
        // As in the game, sneaking with an item in hand skips both block handlers so the item acts
        // first; sneaking with an empty hand still reaches the block.
        if (!player.isShiftKeyDown() || stack.isEmpty()) {
            ItemInteractionResult used = level().getBlockState(pos).useItemOn(stack, level(), player, InteractionHand.MAIN_HAND, hit);
            if (used.consumesAction()) return used.result();
            // Only PASS_TO_DEFAULT_BLOCK_INTERACTION falls through to the empty-hand block use;
            // any other non-consuming result goes straight to the item.
            if (used == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult plain = level().getBlockState(pos).useWithoutItem(level(), player, hit);
                if (plain.consumesAction()) return plain;
            }
        }
        // With an empty hand and nothing consumed, the click passes; otherwise the item's useOn
        // decides the result.
        return stack.isEmpty() ? InteractionResult.PASS : stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /** Whether the player was last told the message with this translation key. */
    static boolean told(ServerPlayer player, String key) {
        // Only the latest message counts, so a match followed by any other message returns false.
        if (player.messages.isEmpty()) return false;
        Component last = player.messages.get(player.messages.size() - 1);
        return last.getContents() instanceof TranslatableContents t && t.getKey().equals(key);
    }
}
