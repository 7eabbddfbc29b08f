/*
 * Implements an egg item that stores four construction material amounts in its stack data and
 * hatches a randomly rolled ship type. Placing it on a block or on a liquid source triggers the
 * hatch. withMaterials writes the amounts and materials reads them, and the tooltip and the roll
 * both consume that array. Both use paths spawn only on the server and end in hatch. hatch spawns
 * the entity, makes the player its owner and consumes one egg unless the player is in creative
 * mode. ShipEggLifetime drives the dropped egg's update.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.construction.ShipRoll;
import com.brirera.shincolle.entity.PlayableShipEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

public final class ConstructionEggItem extends Item {
	/**
	 * Fixes the array order for every material array: index 0 is grudge, 1 abyssium, 2 ammo and 3
	 * polymetal. The tooltip colors and names follow the same order.
	 */
	public static final String[] MATERIAL_TAGS = {"Grudge", "Abyssium", "Ammo", "Polymetal"};

	/**
	 * Passed to ShipRoll.roll together with the materials.
	 */
	private final boolean small;

	public ConstructionEggItem(boolean small) {
		super(new Properties());
		this.small = small;
	}

	public boolean small() {
		return small;
	}

	/** 預存四項建造資源的蛋 */
	public static ItemStack withMaterials(Item egg, int[] materials) {
		ItemStack stack = new ItemStack(egg);
		StackData.update(stack, tag -> {
			// Reads the first four entries, so materials must have a length of at least four or
			// the loop throws.
			for (int i = 0; i < 4; i++) tag.putInt(MATERIAL_TAGS[i], materials[i]);
		});
		return stack;
	}

	public static int[] materials(ItemStack stack) {
		int[] materials = new int[4];
		CompoundTag tag = StackData.get(stack);
		// A stack with no data gives all zeros, and a missing key also reads as zero through
		// getInt.
		if (tag != null) for (int i = 0; i < 4; i++) materials[i] = tag.getInt(MATERIAL_TAGS[i]);
		return materials;
	}

	// 掉落物壽命交由 ShipEggLifetime 處理，不走原版消失計時
	@Override
	public int getEntityLifespan(ItemStack stack, Level level) {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
		// Returns ShipEggLifetime's result unchanged to the item entity's update hook.
		return ShipEggLifetime.update(stack, entity);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		Level level = context.getLevel();
		// The client only reports success; the spawn happens on the server.
		if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
		BlockPos pos = context.getClickedPos();
		// A clicked block with no collision shape becomes the spawn position itself. A solid block
		// sends the spawn to its neighbor on the clicked face.
		boolean replace = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
		BlockPos spawnPos = replace ? pos : pos.relative(context.getClickedFace());
		return hatch(server, context.getPlayer(), context.getItemInHand(), spawnPos) != null
				? InteractionResult.CONSUME : InteractionResult.FAIL;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// Ray-traces to fluid sources, so aiming at water hits the liquid block itself instead of
		// passing through to what lies below.
		BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.SOURCE_ONLY);
		if (hit.getType() != HitResult.Type.BLOCK) return InteractionResultHolder.pass(stack);
		if (!(level instanceof ServerLevel server)) return InteractionResultHolder.success(stack);
		BlockPos pos = hit.getBlockPos();
		// Only liquid blocks are handled here; a click on a solid block goes through useOn.
		if (!(level.getBlockState(pos).getBlock() instanceof LiquidBlock)) return InteractionResultHolder.pass(stack);
		// Refuses when the player may not interact at the position or may not use the item on that
		// face.
		if (!level.mayInteract(player, pos) || !player.mayUseItemAt(pos, hit.getDirection(), stack))
			return InteractionResultHolder.fail(stack);
		return hatch(server, player, stack, pos) != null
				? InteractionResultHolder.consume(stack) : InteractionResultHolder.fail(stack);
	}

	/** 以材料抽艦種生成盟艦；生成失敗回傳 null */
	@Nullable
	public Entity hatch(ServerLevel level, @Nullable Player player, ItemStack stack, BlockPos pos) {
		EntityType<?> type = ShipRoll.roll(materials(stack), small, level.getRandom());
		// The stack is passed to spawn, and the two trailing flags control the vertical offset of
		// the spawn position.
		Entity entity = type.spawn(level, stack, player, pos, MobSpawnType.SPAWN_EGG, true, false);
		if (entity == null) return null;
		// The owner is set only for playable ships and only when a player exists. A null player
		// leaves the ship unowned and still uses up the egg.
		if (entity instanceof PlayableShipEntity ship && player != null) ship.setOwnerUUID(player.getUUID());
		if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
		return entity;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		appendMaterials(materials(stack), tooltip);
	}

	public static void appendMaterials(int[] materials, List<Component> tooltip) {
		// The color and name arrays follow MATERIAL_TAGS order, so entry 0 shows, for example,
		// "120 " followed by the translated grudge name in white.
		ChatFormatting[] colors = {ChatFormatting.WHITE, ChatFormatting.RED, ChatFormatting.GREEN, ChatFormatting.AQUA};
		String[] names = {"item.shincolle.grudge", "item.shincolle.abyssium", "item.shincolle.ammo", "item.shincolle.polymetal"};
		for (int i = 0; i < 4; i++)
			tooltip.add(Component.literal(materials[i] + " ")
					.append(Component.translatable(names[i]))
					.withStyle(colors[i]));
	}
}
