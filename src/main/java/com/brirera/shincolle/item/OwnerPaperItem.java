/*
 * Records up to two signers on a paper stack, switching between slots A and B on each server-side
 * use, and later works out who a given owner is handing a ship to. The first signature sets slot
 * B's name to empty and points the next signature at B. Later signatures overwrite whichever slot
 * is next, so a third signer replaces A. recipient pairs the two stored UUIDs, and the tooltip
 * lists the names that are not blank.
 */
package com.brirera.shincolle.item;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 艦船所有權轉讓證明：右鍵輪流將簽署者寫入 A、B 兩欄，
 * 蹲下右鍵不簽署。
 */
public final class OwnerPaperItem extends Item {
	private static final String NAME_A = "SignNameA";
	private static final String NAME_B = "SignNameB";
	private static final String ID_A = "SignIdA";
	private static final String ID_B = "SignIdB";
	private static final String NEXT_IS_A = "SignNextA";

	public OwnerPaperItem() {
		super(new Properties().stacksTo(1));
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// The client passes, and signatures are written only on the server.
		if (level.isClientSide() || player.isShiftKeyDown()) return InteractionResultHolder.pass(stack);
		StackData.update(stack, tag -> {
			if (!tag.contains(NAME_A)) {
				sign(tag, player, true);
				// B's UUID is not written, so recipient stays empty until a second signature
				// exists.
				tag.putString(NAME_B, "");
				tag.putBoolean(NEXT_IS_A, false);
			} else {
				// If the same player signs twice, both slots hold one UUID, which recipient treats
				// as no transfer.
				sign(tag, player, tag.getBoolean(NEXT_IS_A));
			}
		});
		player.displayClientMessage(Component.translatable("message.shincolle.owner_paper.signed", player.getName()), true);
		return InteractionResultHolder.success(stack);
	}

	private static void sign(CompoundTag tag, Player player, boolean inA) {
		tag.putString(inA ? NAME_A : NAME_B, player.getName().getString());
		tag.putUUID(inA ? ID_A : ID_B, player.getUUID());
		tag.putBoolean(NEXT_IS_A, !inA);
	}

	/** 取出「另一個簽署人」（= 對 [owner] 的受讓方）；兩欄相同、owner 非簽署人或無紀錄時為空 */
	public static Optional<UUID> recipient(ItemStack stack, UUID owner) {
		CompoundTag tag = StackData.get(stack);
		// Both UUIDs must be present, and a paper signed only once has only ID_A.
		if (tag == null || !tag.hasUUID(ID_A) || !tag.hasUUID(ID_B)) return Optional.empty();
		UUID a = tag.getUUID(ID_A);
		UUID b = tag.getUUID(ID_B);
		if (a.equals(b)) return Optional.empty();
		if (a.equals(owner)) return Optional.of(b);
		// Works in both directions: if B's signer asks, the result is A.
		if (b.equals(owner)) return Optional.of(a);
		return Optional.empty();
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		CompoundTag tag = StackData.get(stack);
		if (tag == null) return;
		// A missing key reads as an empty string, and line skips it.
		line(tooltip, tag.getString(NAME_A));
		line(tooltip, tag.getString(NAME_B));
	}

	private static void line(List<Component> tooltip, String name) {
		// Blank names are skipped, which covers the empty B name written on first signing.
		if (name != null && !name.isBlank())
			tooltip.add(Component.literal(name).withStyle(ChatFormatting.AQUA));
	}
}
