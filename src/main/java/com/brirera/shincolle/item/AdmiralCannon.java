/*
 * Defines a single-stack item that fires a shot through PlayerShot and shows its level-based
 * damage in the tooltip. Firing happens only on the server for a ServerPlayer, and the 20-tick
 * cooldown is applied only when PlayerShot.fire reports success.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.story.PlayerShot;
import com.brirera.shincolle.utility.CommanderHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class AdmiralCannon extends BasicItem
{
	private static final String NAME = "AdmiralCannon";

	public AdmiralCannon()
	{
		super();
		setUnlocalizedName(NAME);
		setRegistryName(NAME);
		this.setMaxStackSize(1);
	}

	@Override
	public void appendHoverText(ItemStack stack, Player player, List list, boolean b)
	{
		list.add(ChatFormatting.GRAY + I18n.get("gui.shincolle:cannon.lore"));
		// The player can be null when the tooltip is built, so the level-dependent power line is
		// skipped then.
		if (player != null)
		{
			int lv = CommanderHelper.getLevel(player);
			// Damage is rounded to one decimal: 12.34 * 10 = 123.4, Math.round gives 123, and 123
			// / 10F gives 12.3.
			list.add(ChatFormatting.GOLD + I18n.get("gui.shincolle:cannon.power",
					Math.round(PlayerShot.damage(lv) * 10) / 10F, lv));
		}
		list.add(ChatFormatting.AQUA + I18n.get("gui.shincolle:cannon.use"));
	}

	@Override
	public InteractionResultHolder<ItemStack> use(ItemStack stack, Level world, Player player,
													InteractionHand hand)
	{
		if (!world.isClientSide() && player instanceof ServerPlayer sp)
		{
			if (PlayerShot.fire(sp)) player.getCooldowns().addCooldown(stack, 20);
		}
		// This reports success on both sides whether or not the shot actually fired.
		return InteractionResultHolder.sidedSuccess(stack, world.isClientSide());
	}

}
