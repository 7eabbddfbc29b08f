/*
 * Defines a reusable-stack item that, when used on the server, adds ConfigHandler.commanderLogExp
 * commander experience, plays a page-turn sound and consumes one item unless the player has
 * instabuild. The tooltip shows the same configured amount.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.utility.CommanderHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CommanderLog extends BasicItem
{
	private static final String NAME = "CommanderLog";

	public CommanderLog()
	{
		super();
		setUnlocalizedName(NAME);
		setRegistryName(NAME);
	}

	@Override
	public void appendHoverText(ItemStack stack, Player player, List list, boolean b)
	{
		list.add(ChatFormatting.GOLD + I18n.get("gui.shincolle:commanderlog", ConfigHandler.commanderLogExp));
	}

	@Override
	public InteractionResultHolder<ItemStack> use(ItemStack stack, Level world, Player player, InteractionHand hand)
	{
		if (!world.isClientSide() && player instanceof ServerPlayer sp)
		{
			// The level is read before adding experience so a level change can be detected
			// afterwards.
			int lv = CommanderHelper.getLevel(sp);
			CommanderHelper.addExp(sp, ConfigHandler.commanderLogExp);
			// Passing null as the player sends the sound to all nearby players, the user included.
			world.playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1, 1);

			// The experience message appears only when the level stayed the same; on a level-up it
			// is skipped.
			if (CommanderHelper.getLevel(sp) == lv)
			{
				LegacyEntities.displayClientMessage(player,
						Component.translatable("chat.shincolle:commander.exp",
						ConfigHandler.commanderLogExp), true);
			}
			// Players with instabuild keep the item.
			if (!player.getAbilities().instabuild) stack.shrink(1);
		}
		// SUCCESS is returned on both sides; the client does nothing else.
		return new InteractionResultHolder<ItemStack>(InteractionResult.SUCCESS, stack);
	}

}
