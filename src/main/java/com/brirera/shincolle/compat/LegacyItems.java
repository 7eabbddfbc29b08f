package com.brirera.shincolle.compat;

import com.brirera.shincolle.init.ModComponents;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

/**
 * Old {@code ItemStack} APIs mapped onto the data-component + tag model:
 * the whole-stack metadata {@code int} is the Damage component on damageable
 * items, or our own meta component otherwise (see {@link ModComponents}).
 */
public final class LegacyItems {
    private LegacyItems() {}

    public static final java.util.Random RAND = new java.util.Random();

    /**
     * Meta is applied after construction, so a damageable item gets its damage value and any other
     * item gets the meta component.
     */
    public static ItemStack stack(net.minecraft.world.level.ItemLike item, int count, int meta) {
        ItemStack s = new ItemStack(item, count);
        setMeta(s, meta);
        return s;
    }

    /**
     * Null or empty stacks read as 0. Damageable items report their damage value, and others
     * report the meta component, defaulting to 0.
     */
    public static int getMeta(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return stack.isDamageableItem() ? stack.getDamageValue()
                : stack.getOrDefault(ModComponents.META, 0);
    }

    /**
     * Null or empty stacks are left untouched.
     */
    public static void setMeta(ItemStack stack, int meta) {
        if (stack == null || stack.isEmpty()) return;
        if (stack.isDamageableItem()) stack.setDamageValue(meta);
        else if (meta == 0) stack.remove(ModComponents.META);
        else stack.set(ModComponents.META, meta);
    }

    public static boolean hasTag(ItemStack stack) {
        return stack != null && stack.has(DataComponents.CUSTOM_DATA);
    }

    public static CompoundTag getTag(ItemStack stack) {
        CustomData d = stack == null ? null : stack.get(DataComponents.CUSTOM_DATA);
        return d == null ? null : d.copyTag();
    }

    public static CompoundTag tag(ItemStack stack) {
        CompoundTag t = getTag(stack);
        return t != null ? t : new CompoundTag();
    }

    public static void setTag(ItemStack stack, CompoundTag tag) {
        if (stack == null || stack.isEmpty()) return;
        // A null or empty tag removes the custom-data component, so no empty entry is kept on the
        // stack.
        if (tag == null || tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Read-modify-write a stack's custom-data tag. */
    public static void editTag(ItemStack stack, Consumer<CompoundTag> edit) {
        // Writing the edited tag back through setTag applies the edit whether or not getTag hands
        // out a shared tag. An edit that leaves the tag empty removes the component.
        if (stack == null || stack.isEmpty()) return;
        CompoundTag t = tag(stack);
        edit.accept(t);
        setTag(stack, t);
    }

    public static ItemStack copy(ItemStack stack) {
        return stack == null ? ItemStack.EMPTY : stack.copy();
    }

    public static boolean tagsEqual(ItemStack a, ItemStack b) {
        // Two nulls are equal and one null is not. The whole component patch is compared, so
        // damage, meta and custom-data differences all count.
        if (a == null || b == null) return a == b;
        return java.util.Objects.equals(a.getComponentsPatch(), b.getComponentsPatch());
    }

    public static boolean isItemEqual(ItemStack a, ItemStack b) {
        // Null never matches here, unlike tagsEqual. Item and meta are compared, but other
        // components are not.
        if (a == null || b == null) return false;
        return ItemStack.isSameItem(a, b) && getMeta(a) == getMeta(b);
    }

    public static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.isEmpty();
    }

    public static ItemStack orEmpty(ItemStack stack) {
        return stack == null ? ItemStack.EMPTY : stack;
    }

    /** Subtype-capable item (BasicItem with more than one registered meta). */
    public static boolean hasSubtypes(ItemStack stack) {
        return stack != null && stack.getItem() instanceof com.brirera.shincolle.item.BasicItem bi
                && bi.getTypes() > 1;
    }

    /**
     * Harvest-level ladder: tool class plus representative block checks
     * standing in for a per-tool harvest level. -1 = empty stack or not
     * that tool class.
     */
    public static int harvestLevel(ItemStack stack, String toolClass) {
        if (stack == null || stack.isEmpty()) return -1;
        // A null tool class maps to the default branch and yields -1.
        boolean match = switch (toolClass == null ? "" : toolClass) {
            case "pickaxe" -> stack.is(ItemTags.PICKAXES);
            case "axe" -> stack.is(ItemTags.AXES);
            case "shovel" -> stack.is(ItemTags.SHOVELS);
            case "hoe" -> stack.is(ItemTags.HOES);
            case "sword" -> stack.is(ItemTags.SWORDS);
            default -> false;
        };
        if (!match) return -1;
        // netherite tools rank above every block check
        if (stack.is(Items.NETHERITE_PICKAXE) || stack.is(Items.NETHERITE_AXE)
                || stack.is(Items.NETHERITE_SHOVEL) || stack.is(Items.NETHERITE_HOE)
                || stack.is(Items.NETHERITE_SWORD)) return 4;
        // Checks run from the hardest block down and the first match wins. A diamond pickaxe
        // passes obsidian and gives 3, an iron pickaxe fails obsidian but passes diamond ore and
        // gives 2, and a wooden pickaxe passes none and gives 0.
        if (stack.isCorrectToolForDrops(Blocks.OBSIDIAN.defaultBlockState())) return 3;
        if (stack.isCorrectToolForDrops(Blocks.DIAMOND_ORE.defaultBlockState())) return 2;
        if (stack.isCorrectToolForDrops(Blocks.IRON_ORE.defaultBlockState())) return 1;
        return 0;
    }

    public static boolean isTool(ItemStack stack) {
        return stack != null && (stack.is(ItemTags.SWORDS) || stack.is(ItemTags.PICKAXES)
                || stack.is(ItemTags.AXES) || stack.is(ItemTags.SHOVELS)
                || stack.is(ItemTags.HOES));
    }

    /**
     * Burn time from the cooking-fuel component; non-constant values fall
     * back to a fixed table of burn times. 0 if the stack is no fuel.
     */
    public static int burnTime(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        CookingFuel fuel = stack.get(DataComponents.COOKING_FUEL);
        if (fuel == null) return 0;
        // A constant burn time is returned as is. The table below is only consulted for
        // non-constant values.
        if (fuel.burnTime() instanceof ResolvableInt.Constant c) {
            return c.value();
        }
        if (stack.is(Items.LAVA_BUCKET)) return 20000;
        if (stack.is(Items.COAL_BLOCK)) return 16000;
        if (stack.is(Items.DRIED_KELP_BLOCK)) return 4001;
        if (stack.is(Items.BLAZE_ROD)) return 2400;
        if (stack.is(Items.COAL) || stack.is(Items.CHARCOAL)) return 1600;
        if (stack.is(ItemTags.LOGS) || stack.is(ItemTags.PLANKS)) return 300;
        if (stack.is(Items.STICK) || stack.is(ItemTags.SAPLINGS)) return 100;
        // Any other fuel with a non-constant burn time gets 200.
        return 200;
    }

    /** Takes the stack at index out of the array, leaving EMPTY in its place. */
    public static ItemStack getAndRemove(ItemStack[] stacks, int index) {
        // An out-of-range index returns EMPTY and leaves the array unchanged.
        if (index < 0 || index >= stacks.length) return ItemStack.EMPTY;
        ItemStack s = orEmpty(stacks[index]);
        stacks[index] = ItemStack.EMPTY;
        return s;
    }

    /** Splits up to amount items off the stack at index. */
    public static ItemStack getAndSplit(ItemStack[] stacks, int index, int amount) {
        if (index < 0 || index >= stacks.length) return ItemStack.EMPTY;
        ItemStack s = stacks[index];
        if (isEmpty(s) || amount <= 0) return ItemStack.EMPTY;
        // Split takes at most the stack's count and shrinks the stack in place inside the array.
        return s.split(amount);
    }

    public static ItemStack[] emptyArray(int size) {
        ItemStack[] a = new ItemStack[size];
        // Filled with EMPTY so callers never meet null slots.
        java.util.Arrays.fill(a, ItemStack.EMPTY);
        return a;
    }

    /** Shrinks the stack by one; returns whether the stack emptied. */
    public static boolean shrinkEmpty(ItemStack stack) {
        // The stack must be non-null.
        stack.shrink(1);
        return stack.getCount() <= 0;
    }

    /** Item left behind after crafting with the given item, or null. */
    public static net.minecraft.world.item.Item craftRemainder(
            net.minecraft.world.item.Item item) {
        net.minecraft.world.item.ItemStackTemplate t =
                item == null ? null : item.getCraftingRemainder();
        // Returns null for a null item or an item with no crafting remainder.
        return t == null ? null : t.item().value();
    }
}
