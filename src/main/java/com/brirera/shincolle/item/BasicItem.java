/*
 * Adapts legacy-shaped item methods to the current Item API: each modern override (tooltip, use,
 * use on a block) unpacks its arguments and calls a legacy overload that subclasses override,
 * whose defaults add nothing and pass. The legacy name can be set by either setter, and stack size
 * goes through a mixin accessor.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.mixin.ItemAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Base of the legacy items: the legacy name, subtypes and the legacy-shaped use and tooltip hooks. */
public class BasicItem extends Item
{
	private String legacyName;
	private boolean hasSubtypes;

	public BasicItem()
	{
		super(new Item.Properties());
	}

	public String getLegacyName()
	{
		return legacyName;
	}

	public void setUnlocalizedName(String name)
	{
		legacyName = name;
	}

	public void setRegistryName(String name)
	{
		// Fills in only an unset name, so a name from setUnlocalizedName wins in either call
		// order.
		if (legacyName == null) legacyName = name;
	}

	public void setHasSubtypes(boolean subtypes)
	{
		hasSubtypes = subtypes;
	}

	public void setMaxStackSize(int size)
	{
		((ItemAccessor) this).shincolle$setMaxStackSize(size);
	}

	/** number of metadata subtypes */
	public int getTypes()
	{
		// With subtypes, only metadata 0 and 1 are reported.
		return hasSubtypes ? 2 : 1;
	}

	/** icon index of a metadata value */
	public int getIconFromDamage(int meta)
	{
		return meta;
	}

	/** legacy tooltip: lines are strings or components */
	public void appendHoverText(ItemStack stack, Player player, List list, boolean advanced)
	{
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag)
	{
		// Lines go into an Object list because legacy overrides may add plain strings.
		List<Object> lines = new ArrayList<>();
		// The legacy hook receives no player, so overrides must accept null.
		appendHoverText(stack, null, lines, flag.isAdvanced());
		// Anything that is not a Component becomes literal text through String.valueOf.
		for (Object o : lines) tooltip.add(o instanceof Component c ? c : Component.literal(String.valueOf(o)));
	}

	/** legacy right-click in the air */
	public InteractionResultHolder<ItemStack> use(ItemStack stack, Level world, Player player, InteractionHand hand)
	{
		return InteractionResultHolder.pass(stack);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand)
	{
		ItemStack held = player.getItemInHand(hand);
		return use(held, world, player, hand);
	}

	/** legacy right-click on a block, with the hit point inside the block */
	public InteractionResult useOn(ItemStack stack, Player player, Level world, BlockPos pos, InteractionHand hand, Direction facing, float hitX, float hitY, float hitZ)
	{
		return InteractionResult.PASS;
	}

	@Override
	public InteractionResult useOn(UseOnContext ctx)
	{
		BlockPos pos = ctx.getClickedPos();
		// The hit point is made relative to the block's lower corner, so a click at (10.5, 64,
		// -3.25) on block (10, 64, -4) gives (0.5, 0, 0.75).
		Vec3 hit = ctx.getClickLocation().subtract(pos.getX(), pos.getY(), pos.getZ());
		// The player from the context can be null, so overrides must handle a null player.
		return useOn(ctx.getItemInHand(), ctx.getPlayer(), ctx.getLevel(), pos, ctx.getHand(), ctx.getClickedFace(),
				(float) hit.x, (float) hit.y, (float) hit.z);
	}
}
