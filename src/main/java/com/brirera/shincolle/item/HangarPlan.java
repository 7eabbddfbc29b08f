/*
 * Item used on a block face. On the server, a top-face click passes the player and the clicked
 * position to Hangar.planUsed, and one item is removed only if that call returns true. A click on
 * any other face sends the player a yellow translated chat message instead. The client returns at
 * once without touching the stack.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.story.Hangar;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class HangarPlan extends BasicItem {

    private static final String NAME = "HangarPlan";

    public HangarPlan() {
        setUnlocalizedName(NAME);
        setRegistryName(NAME);
    }

    @Override
    public void appendHoverText(ItemStack stack, Player player, List list, boolean advanced) {
        list.add(ChatFormatting.GOLD + I18n.get("gui.shincolle:hangarplan.tip"));
    }

    @Override
    public InteractionResult useOn(ItemStack stack, Player player, Level world, BlockPos pos, InteractionHand hand, Direction facing, float hitX, float hitY, float hitZ) {
        // Returning early here means the stack is changed once, on the server side only.
        if (world.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // Direction.UP means the top of the block was clicked; side and bottom faces get the
            // message below.
            if (facing == Direction.UP) {
                // Whether an item is used depends on planUsed's result: if it returns false, a
                // stack of 3 stays at 3.
                if (Hangar.planUsed(serverPlayer, pos)) {
                    stack.shrink(1);
                }
            } else {
                serverPlayer.sendSystemMessage(Component.translatable("chat.shincolle:hangar.plan.ground").withStyle(ChatFormatting.YELLOW));
            }
        }
        // SUCCESS is returned on every server path, including rejected faces and users that are
        // not a ServerPlayer.
        return InteractionResult.SUCCESS;
    }
}
