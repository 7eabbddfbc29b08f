/*
 * Item that, when used in the air, passes the using player to CommanderPanelPackets.send, but only
 * on the server and only for a ServerPlayer. The client side just reports success. The tooltip is
 * one gold translated line.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.network.CommanderPanelPackets;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FactionOrders extends BasicItem {

    private static final String NAME = "FactionOrders";

    public FactionOrders() {
        setUnlocalizedName(NAME);
        setRegistryName(NAME);
    }

    @Override
    public void appendHoverText(ItemStack stack, Player player, List list, boolean advanced) {
        // The colour code is joined in front of the translated text, so the whole tooltip line
        // renders gold.
        list.add(ChatFormatting.GOLD + I18n.get("gui.shincolle:orders.tip"));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(ItemStack stack, Level world, Player player, InteractionHand hand) {
        // The pattern match both checks and casts, so any Player that is not a ServerPlayer is
        // skipped without a message.
        if (!world.isClientSide() && player instanceof ServerPlayer sp) {
            CommanderPanelPackets.send(sp);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server; the same stack is
        // returned, so no item is used up.
        return InteractionResultHolder.sidedSuccess(stack, world.isClientSide());
    }
}
