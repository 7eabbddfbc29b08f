/*
 * Opens the recipe paper menu when the item is used and shows the paper's recorded result in its
 * tooltip. Use works only on the server, where a menu provider builds the menu from the player's
 * inventory and the hand holding the paper. The hand is also written to the open request's extra
 * data buffer.
 */
package com.brirera.shincolle.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Recipe paper that opens its menu on use. */
public final class RecipePaperItem extends Item {
    /**
     * Limited to one per stack.
     */
    public RecipePaperItem() { super(new Properties().stacksTo(1)); }

    @Override public net.minecraft.world.InteractionResultHolder<ItemStack> use(
            net.minecraft.world.level.Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The menu is opened only on the server side for a server player; the client just reports
        // success.
        if (!level.isClientSide && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new net.minecraft.world.MenuProvider() {
                @Override public Component getDisplayName() {
                    return Component.translatable("item.shincolle.recipe_paper");
                }

                @Override public AbstractContainerMenu createMenu(
                        int id, net.minecraft.world.entity.player.Inventory inventory, Player player) {
                    // The hand is passed so the menu can locate the paper stack in that hand.
                    return new com.brirera.shincolle.menu.RecipePaperMenu(id, inventory, hand);
                }
            }, buffer -> buffer.writeEnum(hand));
        }
        // Reports SUCCESS on the client and CONSUME on the server.
        return net.minecraft.world.InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext context,
                                          List<Component> tooltip,
                                          net.minecraft.world.item.TooltipFlag flag) {
        // The result lookup needs registries, so with none available only the usage line is shown.
        if (context.registries() != null) {
            com.brirera.shincolle.menu.RecipePaperMenu.result(stack, context.registries())
                    .ifPresent(result -> tooltip.add(Component.translatable(
                            "tooltip.shincolle.recipe_paper.result", result.getHoverName())
                            .withStyle(ChatFormatting.YELLOW)));
        }
        // The usage hint is added last on every tooltip, with or without a result.
        tooltip.add(Component.translatable("tooltip.shincolle.recipe_paper.use")
                .withStyle(ChatFormatting.GRAY));
    }
}
