/*
 * Stores a pointer staff's command mode and caress toggle in the stack's custom data and exposes
 * static getters and setters that other code calls with the stack. Mode values 0 to 2 are the
 * SINGLE, GROUP and FORMATION constants. Default values are kept by removing their key, so a stack
 * without data reads as SINGLE with caress off. The tooltip and icon index both derive from these
 * two values, with caress taking priority over the mode.
 */
package com.brirera.shincolle.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pointer staff with a stored command mode and caress toggle.
 */
public final class PointerStaffItem extends Item {
    /**
     * Stored mode values; mode() folds anything outside 0..2 back to SINGLE.
     */
    public static final int SINGLE = 0;
    public static final int GROUP = 1;
    public static final int FORMATION = 2;

    private static final String MODE = "PointerMode";
    private static final String CARESS = "Caress";

    public PointerStaffItem() {
        super(new Properties().stacksTo(1));
    }

    public static int mode(ItemStack stack) {
        CompoundTag tag = StackData.get(stack);
        // An absent tag gives SINGLE, and getInt on an absent key returns 0, which is also SINGLE.
        int mode = tag == null ? SINGLE : tag.getInt(MODE);
        // A stored value out of range, such as 7 or -1, reads as SINGLE.
        return mode < SINGLE || mode > FORMATION ? SINGLE : mode;
    }

    public static void setMode(ItemStack stack, int mode) {
        // SINGLE is the default, so its key is dropped instead of stored; reading it back still
        // yields SINGLE.
        if (mode == SINGLE) StackData.remove(stack, MODE);
        else StackData.update(stack, tag -> tag.putInt(MODE, mode));
    }

    public static boolean caress(ItemStack stack) {
        CompoundTag tag = StackData.get(stack);
        return tag != null && tag.getBoolean(CARESS);
    }

    public static void setCaress(ItemStack stack, boolean enabled) {
        if (enabled) StackData.update(stack, tag -> tag.putBoolean(CARESS, true));
        else StackData.remove(stack, CARESS);
    }

    public static int icon(ItemStack stack) {
        // Caress overrides the mode: a FORMATION staff with caress on gives 3, so the result
        // ranges over 0..3.
        return caress(stack) ? 3 : mode(stack);
    }

    /**
     * Cycles SINGLE to GROUP to FORMATION and back; any other input, such as 5, also returns
     * SINGLE.
     */
    public static int nextMode(int mode) {
        if (mode == SINGLE) return GROUP;
        if (mode == GROUP) return FORMATION;
        return SINGLE;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        // Returning false keeps the held staff from attacking or breaking the targeted block.
        return false;
    }

    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) {
        // This NeoForge hook returning true cancels the normal attack on the clicked entity.
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // The mode key suffix is "caress" or the mode number, so GROUP shows
        // "tooltip.shincolle.pointer_staff.mode.1".
        lines.add(Component.translatable("tooltip.shincolle.pointer_staff.mode",
                Component.translatable(caress(stack)
                        ? "tooltip.shincolle.pointer_staff.mode.caress"
                        : "tooltip.shincolle.pointer_staff.mode." + mode(stack)))
                .withStyle(ChatFormatting.AQUA));
        // Nine gray help lines are appended on every tooltip in this fixed order.
        for (String line : List.of("right", "right_sprint", "right_sneak", "left",
                "left_sneak", "left_sprint", "left_both", "caress", "fleet_keys")) {
            lines.add(Component.translatable("tooltip.shincolle.pointer_staff." + line)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
