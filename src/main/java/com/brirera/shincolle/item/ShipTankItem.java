/*
 * Portable fluid tank that picks up and places fluid one bucket at a time through its item fluid
 * handler capability. Use ray-casts to a fluid source. A source block that can be picked up is
 * taken only when the tank accepts a full 1,000 mB. Any other hit pours 1,000 mB of a flowing
 * fluid into the hit block or against its face. Results return the handler's container stack, so
 * any stack changes made by the handler reach the player's hand. The tooltip reads tank 0 and the
 * size's capacity.
 */
package com.brirera.shincolle.item;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/** Portable fluid tank item with bucket-style pickup and placement. */
public final class ShipTankItem extends Item {
    /**
     * Capacities are in millibuckets, so SMALL holds 32 buckets and HUGE 2,048.
     */
    public enum Size {
        SMALL(32_000), MEDIUM(128_000), LARGE(512_000), HUGE(2_048_000);
        private final int capacity;
        Size(int capacity) { this.capacity = capacity; }
        public int capacity() { return capacity; }
    }

    private final Size size;

    public ShipTankItem(Size size) {
        super(new Properties().stacksTo(1));
        this.size = size;
    }

    public Size size() { return size; }

    @Override public InteractionResultHolder<ItemStack> use(
            net.minecraft.world.level.Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Without a fluid handler capability, the item does nothing.
        IFluidHandlerItem tank = stack.getCapability(Capabilities.FluidHandler.ITEM);
        if (tank == null) return InteractionResultHolder.pass(stack);

        // Source-only fluid clipping lets the ray hit source blocks but not flowing fluid.
        BlockHitResult target = getPlayerPOVHitResult(
                level, player, net.minecraft.world.level.ClipContext.Fluid.SOURCE_ONLY);
        if (target.getType() != HitResult.Type.BLOCK) {
            return InteractionResultHolder.pass(stack);
        }
        BlockPos pos = target.getBlockPos();
        // Permission is checked on both sides before any world change.
        if (!level.mayInteract(player, pos) ||
                !player.mayUseItemAt(pos, target.getDirection(), stack)) {
            return InteractionResultHolder.fail(stack);
        }
        // The client stops here; all pickup and placement runs on the server.
        if (level.isClientSide) return InteractionResultHolder.success(stack);

        BlockState state = level.getBlockState(pos);
        // Only full source blocks whose block supports bucket pickup are collected.
        if (state.getBlock() instanceof BucketPickup source &&
                !state.getFluidState().isEmpty() && state.getFluidState().isSource()) {
            FluidStack fluid = new FluidStack(state.getFluidState().getType(), 1_000);
            // The tank must accept the whole bucket: a SMALL tank holding 31,500 mB accepts only
            // 500, so pickup fails and the block stays.
            if (tank.fill(fluid, IFluidHandler.FluidAction.SIMULATE) == 1_000) {
                // The block is removed before the tank is filled, and no player is passed to the
                // pickup.
                source.pickupBlock(null, level, pos, state);
                tank.fill(fluid, IFluidHandler.FluidAction.EXECUTE);
                // Uses the fluid type's bucket-fill sound when it has one, otherwise the vanilla
                // bucket sound.
                level.playSound(null, pos, fluid.getFluid().getFluidType()
                                .getSound(net.neoforged.neoforge.common.SoundActions.BUCKET_FILL) != null
                                ? fluid.getFluid().getFluidType()
                                .getSound(net.neoforged.neoforge.common.SoundActions.BUCKET_FILL)
                                : SoundEvents.BUCKET_FILL, net.minecraft.sounds.SoundSource.BLOCKS, 1F, 1F);
                // The container stack is returned because the handler may replace it.
                return InteractionResultHolder.consume(tank.getContainer());
            }
            // A source the tank cannot fully take fails rather than pouring.
            return InteractionResultHolder.fail(stack);
        }
        // Any hit other than a collectable source tries to pour instead.
        return InteractionResultHolder.consume(pour(level, player, pos, target, tank));
    }

    private ItemStack pour(net.minecraft.world.level.Level level, Player player, BlockPos hitPos,
                           BlockHitResult target, IFluidHandlerItem tank) {
        // A simulated drain checks for a full bucket of a flowing fluid; otherwise the tank is
        // left unchanged.
        FluidStack stored = tank.drain(1_000, IFluidHandler.FluidAction.SIMULATE);
        if (stored.getAmount() < 1_000 || !(stored.getFluid() instanceof FlowingFluid fluid)) {
            return tank.getContainer();
        }

        // Place into the hit block if it is replaceable, otherwise against the hit face.
        BlockPos placePos = level.getBlockState(hitPos).canBeReplaced()
                ? hitPos : hitPos.relative(target.getDirection());
        BlockState placedState = level.getBlockState(placePos);
        // The target must be replaceable, or a liquid container that accepts this fluid's source.
        boolean placeable = placedState.canBeReplaced() ||
                placedState.getBlock() instanceof LiquidBlockContainer container &&
                        container.canPlaceLiquid(null, level, placePos, placedState, fluid.getSource());
        // The placement position may differ from the hit block, so permission is checked again
        // there.
        if (!placeable || !level.mayInteract(player, placePos)) return tank.getContainer();

        // Fluids that vaporize here (such as water in an ultra-warm dimension) are used up without placing.
        if (fluid.getFluidType().isVaporizedOnPlacement(level, placePos, stored)) {
            // The fluid is drained and then the fluid type's vaporize effect runs, with no block
            // placed.
            tank.drain(1_000, IFluidHandler.FluidAction.EXECUTE);
            fluid.getFluidType().onVaporize(player, level, placePos, stored);
            return tank.getContainer();
        }

        // A liquid container receives the source through placeLiquid; anything else is replaced by
        // the fluid's block using flags 11 (neighbor update, client sync, forced rerender).
        if (placedState.getBlock() instanceof LiquidBlockContainer container &&
                container.canPlaceLiquid(null, level, placePos, placedState, fluid.getSource())) {
            container.placeLiquid(level, placePos, placedState, fluid.getSource().defaultFluidState());
        } else {
            level.setBlock(placePos, fluid.getSource().defaultFluidState().createLegacyBlock(), 11);
        }
        // The drain happens only after placement has run.
        tank.drain(1_000, IFluidHandler.FluidAction.EXECUTE);
        // Lava gets the lava empty sound; every other fluid uses the plain bucket empty sound.
        level.playSound(null, placePos, stored.getFluid() == net.minecraft.world.level.material.Fluids.LAVA
                ? SoundEvents.BUCKET_EMPTY_LAVA : SoundEvents.BUCKET_EMPTY,
                net.minecraft.sounds.SoundSource.BLOCKS, 1F, 1F);
        return tank.getContainer();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        IFluidHandlerItem tank = stack.getCapability(Capabilities.FluidHandler.ITEM);
        // Only tank 0 is shown; a stack without the capability reads as empty.
        FluidStack contents = tank == null ? FluidStack.EMPTY : tank.getFluidInTank(0);
        // An empty tank shows the empty label with amount 0 against the size's capacity.
        tooltip.add(Component.translatable("gui.shincolle.ship_tank.contents",
                contents.isEmpty() ? Component.translatable("gui.shincolle.ship_tank.empty")
                        : contents.getDisplayName(),
                contents.getAmount(), size.capacity()));
    }
}
