/*
 * Runs a two-click pairing tool on the server. The first sneak-click stores the clicked block's
 * dimension and position on the stack. A second sneak-click on another block checks both blocks
 * and links them, either as a waypoint node's next/previous link or as a crane paired with a
 * container. A plain click on an owned waypoint cycles its stay mode instead. The pending
 * selection is one compound in the stack's data, and consumeSelectedOwnedWaypoint lets other code
 * read and clear that same selection.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.blockentity.CraneResources;
import com.brirera.shincolle.blockentity.WaypointBlockEntity;
import com.brirera.shincolle.blockentity.WaypointNode;
import com.brirera.shincolle.config.ShipRuntimeConfig;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;

public final class TargetWrenchItem extends Item {
    /**
     * The presence of this compound is what marks a first click as pending.
     */
    private static final String SELECTION_TAG = "WaypointSelection";
    private static final String DIMENSION_TAG = "Dimension";
    private static final String POSITION_TAG = "Position";

    public TargetWrenchItem() {
        // The stack size is one, so a stored selection belongs to a single wrench.
        super(new Properties().stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.shincolle.target_wrench.link")
                .withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable("tooltip.shincolle.target_wrench.stay")
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The logic needs a server level and a player. Otherwise the method returns sidedSuccess,
        // which is SUCCESS on the client and CONSUME on the server.
        if (!(context.getLevel() instanceof ServerLevel level) || context.getPlayer() == null) {
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }

        BlockEntity clicked = level.getBlockEntity(context.getClickedPos());
        // Clicking any block that can't be paired also drops a pending selection, so it cancels a
        // half-made link.
        if (!isPairable(clicked)) {
            clearSelection(context.getItemInHand());
            context.getPlayer().displayClientMessage(
                    Component.translatable("message.shincolle.wrench.invalid_waypoint")
                            .withStyle(ChatFormatting.YELLOW), true);
            return InteractionResult.FAIL;
        }
        // `&&` binds tighter than `||`, so this reads as (waypoint not owned) or (crane not
        // owned). Plain containers get no owner check, and a failure here leaves any pending
        // selection in place.
        if (clicked instanceof WaypointBlockEntity waypoint
                && !waypoint.isOwnedBy(context.getPlayer().getUUID())
                || clicked instanceof CraneBlockEntity crane
                && !crane.isOwnedBy(context.getPlayer().getUUID())) {
            context.getPlayer().displayClientMessage(
                    Component.translatable("message.shincolle.wrench.not_owner")
                            .withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        // A non-sneaking click on a waypoint cycles its stay mode, and the message shows the
        // resulting stayTicks value.
        if (!context.getPlayer().isShiftKeyDown() && clicked instanceof WaypointBlockEntity waypoint) {
            waypoint.cycleStayMode();
            context.getPlayer().displayClientMessage(
                    Component.translatable("message.shincolle.wrench.stay", waypoint.stayTicks()), true);
            return InteractionResult.SUCCESS;
        }
        // A non-sneaking click on a crane or container passes without touching the selection.
        if (!context.getPlayer().isShiftKeyDown()) {
            return InteractionResult.PASS;
        }

        ItemStack wrench = context.getItemInHand();
        CompoundTag selection = StackData.getCompound(wrench, SELECTION_TAG);
        // With no stored selection this is the first click: remember it and stop.
        if (selection == null) {
            storeSelection(wrench, level.dimension().location(), context.getClickedPos());
            context.getPlayer().displayClientMessage(
                    Component.translatable("message.shincolle.wrench.first_selected"), true);
            return InteractionResult.SUCCESS;
        }

        // tryParse gives null for a malformed id, and equals(null) is false, so a bad stored id
        // fails as a wrong dimension.
        ResourceLocation selectedDimension = ResourceLocation.tryParse(selection.getString(DIMENSION_TAG));
        BlockPos selectedPos = BlockPos.of(selection.getLong(POSITION_TAG));
        // The selection is cleared before any check, so each second click uses it up whether or
        // not linking succeeds.
        clearSelection(wrench);

        if (!level.dimension().location().equals(selectedDimension)) {
            context.getPlayer().displayClientMessage(
                    Component.translatable("message.shincolle.wrench.wrong_dimension")
                            .withStyle(ChatFormatting.YELLOW), true);
            return InteractionResult.FAIL;
        }
        if (selectedPos.equals(context.getClickedPos())) {
            context.getPlayer().displayClientMessage(
                    Component.translatable("message.shincolle.wrench.same_waypoint")
                            .withStyle(ChatFormatting.YELLOW), true);
            return InteractionResult.FAIL;
        }

        BlockEntity source = level.getBlockEntity(selectedPos);
        // Two waypoint nodes use the waypoint range, and any pair with a crane or container uses
        // the container range. Squared distances are compared: with a range of 16, offsets of 10
        // and 12 give 100 + 144 = 244, which is within 256, so the pair is allowed.
        int maximumDistance = source instanceof WaypointNode && clicked instanceof WaypointNode
                ? ShipRuntimeConfig.waypointDistance()
                : ShipRuntimeConfig.containerDistance();
        if (selectedPos.distSqr(context.getClickedPos()) > maximumDistance * maximumDistance) {
            context.getPlayer().displayClientMessage(
                    Component.translatable("message.shincolle.wrench.too_far", maximumDistance)
                            .withStyle(ChatFormatting.YELLOW), true);
            return InteractionResult.FAIL;
        }
        // The first block is fetched from the world again here, so a removed block gives null and
        // fails isPairable. Its owner is checked the same way as the clicked block's.
        if (!isPairable(source)
                || source instanceof WaypointBlockEntity waypoint
                && !waypoint.isOwnedBy(context.getPlayer().getUUID())
                || source instanceof CraneBlockEntity crane
                && !crane.isOwnedBy(context.getPlayer().getUUID())) {
            context.getPlayer().displayClientMessage(
                    Component.translatable("message.shincolle.wrench.selection_invalid")
                            .withStyle(ChatFormatting.YELLOW), true);
            return InteractionResult.FAIL;
        }

        // Links are directional: the first-clicked node's next becomes the second-clicked node.
        if (source instanceof WaypointNode sourceNode && clicked instanceof WaypointNode clickedNode) {
            sourceNode.setNextNode(clickedNode.nodePosition());
            // Only set the back-link if the clicked node doesn't already lead to the source
            if (clickedNode.next().filter(sourceNode.nodePosition()::equals).isEmpty()) {
                clickedNode.setPreviousNode(sourceNode.nodePosition());
            }
        } else {
            // If both blocks are cranes, the source is the crane and the clicked one is treated as
            // the container. With no crane on either side (two containers, or a waypoint and a
            // container) crane is null and the pair is rejected. A false result from pairContainer
            // is rejected as well.
            CraneBlockEntity crane = source instanceof CraneBlockEntity sourceCrane
                    ? sourceCrane
                    : clicked instanceof CraneBlockEntity clickedCrane ? clickedCrane : null;
            BlockEntity container = crane == source ? clicked : source;
            if (crane == null || container == null || !crane.pairContainer(container.getBlockPos())) {
                context.getPlayer().displayClientMessage(
                        Component.translatable("message.shincolle.wrench.invalid_pair")
                                .withStyle(ChatFormatting.YELLOW), true);
                return InteractionResult.FAIL;
            }
        }
        context.getPlayer().displayClientMessage(
                Component.translatable("message.shincolle.wrench.linked"), true);
        return InteractionResult.SUCCESS;
    }

    /**
     * Waypoints and cranes qualify, as does any block entity that exposes an item, fluid or energy
     * capability through CraneResources. The null check stops capability lookups on an empty
     * position.
     */
    private static boolean isPairable(@Nullable BlockEntity blockEntity) {
        return blockEntity instanceof WaypointBlockEntity
                || blockEntity instanceof CraneBlockEntity
                || blockEntity != null && (CraneResources.capability(
                        blockEntity, Capabilities.ItemHandler.BLOCK) != null
                        || CraneResources.capability(blockEntity, Capabilities.FluidHandler.BLOCK) != null
                        || CraneResources.capability(blockEntity, Capabilities.EnergyStorage.BLOCK) != null);
    }

    /**
     * Reads and clears the stored selection. It returns the position only when it lies in the
     * given level's dimension and holds a WaypointNode owned by owner. The selection is cleared
     * even when the result is empty.
     */
    public static Optional<BlockPos> consumeSelectedOwnedWaypoint(ItemStack wrench, ServerLevel level,
                                                                  UUID owner) {
        CompoundTag selection = StackData.getCompound(wrench, SELECTION_TAG);
        if (selection == null) {
            return Optional.empty();
        }
        ResourceLocation dimension = ResourceLocation.tryParse(selection.getString(DIMENSION_TAG));
        BlockPos position = BlockPos.of(selection.getLong(POSITION_TAG));
        clearSelection(wrench);
        if (!level.dimension().location().equals(dimension)) {
            return Optional.empty();
        }
        if (level.getBlockEntity(position) instanceof WaypointNode waypoint
                && waypoint.isOwnedBy(owner)) {
            return Optional.of(position.immutable());
        }
        return Optional.empty();
    }

    /**
     * The dimension is stored as its id string and the position is packed into a long by asLong.
     * Both are read back with tryParse and BlockPos.of.
     */
    private static void storeSelection(ItemStack wrench, ResourceLocation dimension, BlockPos pos) {
        CompoundTag selection = new CompoundTag();
        selection.putString(DIMENSION_TAG, dimension.toString());
        selection.putLong(POSITION_TAG, pos.asLong());
        StackData.update(wrench, tag -> tag.put(SELECTION_TAG, selection));
    }

    private static void clearSelection(ItemStack wrench) {
        StackData.remove(wrench, SELECTION_TAG);
    }
}
