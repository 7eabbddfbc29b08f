/*
 * Item used on a block face that, on the server, tells Home.planUsed whether the top face was
 * clicked. The clicked position is not passed on, and this code never shrinks the stack.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.story.Home;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class MovePlan extends BasicItem {

    private static final String NAME = "MovePlan";

    public MovePlan() {
        setUnlocalizedName(NAME);
        setRegistryName(NAME);
    }

    @Override
    public void appendHoverText(ItemStack stack, Player player, List list, boolean advanced) {
        list.add(ChatFormatting.GOLD + I18n.get("gui.shincolle:moveplan.tip"));
    }

    @Override
    public InteractionResult useOn(ItemStack stack, Player player, Level world, BlockPos pos, InteractionHand hand, Direction facing, float hitX, float hitY, float hitZ) {
        // The early client return makes Home.planUsed run once per use, on the server only.
        if (world.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp) {
            // The flag is true only for Direction.UP; for example, clicking the north face of a
            // wall passes false, and Home decides how to react.
            Home.planUsed(sp, facing == Direction.UP);
        }
        // SUCCESS is returned on every server path, whatever planUsed did.
        return InteractionResult.SUCCESS;
    }
}
