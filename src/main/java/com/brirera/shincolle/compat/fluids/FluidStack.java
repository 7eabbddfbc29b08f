/*
 * Pairs a registered fluid with an amount in mB and an optional compound tag, and serialises them
 * under the keys FluidName, Amount and Tag. equals, hashCode and both isFluidEqual overloads
 * compare fluid identity plus tag but ignore amount; containsFluid and isFluidStackIdentical add
 * an amount check on top. The fluid is fixed once constructed, while amount and tag are public and
 * mutable.
 */
package com.brirera.shincolle.compat.fluids;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * 携带流体种类 + 数量 + NBT 的纯数据堆。
 */
public class FluidStack {

    /** 流体种类 */
    private final Fluid fluid;
    /** 数量，单位 mB */
    public int amount;
    /** 可选 NBT，通常为 null */
    public CompoundTag tag;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public FluidStack(Fluid fluid, int amount, CompoundTag nbt) {
        this(fluid, amount);
        // The tag is copied, so later edits to the caller's compound do not reach this stack; a
        // null tag leaves tag null.
        if (nbt != null) this.tag = nbt.copy();
    }

    public FluidStack(FluidStack other, int amount) {
        // Keeps the other stack's fluid and a copy of its tag but takes a new amount, for example
        // a 250 mB stack cut from 1000 mB of water.
        this(other.getFluid(), amount, other.tag);
    }

    public static FluidStack loadFluidStackFromNBT(CompoundTag nbt) {
        if (nbt == null) return null;
        String fluidName = nbt.getStringOr("FluidName", "");
        // A missing or unregistered FluidName makes this lookup null, so the load returns null
        // instead of a stack with no fluid.
        Fluid f = FluidRegistry.getFluid(fluidName);
        if (f == null) return null;
        // A missing Amount reads as 0, which gives a stack of the right fluid holding nothing.
        FluidStack fluidStack = new FluidStack(f, nbt.getIntOr("Amount", 0));
        if (nbt.contains("Tag")) {
            fluidStack.tag = nbt.getCompoundOrEmpty("Tag");
        }
        return fluidStack;
    }

    public CompoundTag writeToNBT(CompoundTag nbt) {
        // The name comes from the fluid itself, so loadFluidStackFromNBT can find it again only
        // while that name stays in FluidRegistry.
        nbt.putString("FluidName", FluidRegistry.getFluidName(fluid));
        nbt.putInt("Amount", amount);
        if (tag != null) {
            nbt.put("Tag", tag);
        }
        return nbt;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public String getLocalizedName() {
        return fluid.getLocalizedName(this);
    }

    public String getUnlocalizedName() {
        return fluid.getUnlocalizedName();
    }

    public FluidStack copy() {
        // The tag goes through the copying constructor, so the copy gets its own compound.
        return new FluidStack(fluid, amount, tag);
    }

    /**
     * 比较流体种类（而非数量），要求流体种类和 NBT 完全一致。
     * null 安全。
     */
    public boolean isFluidEqual(FluidStack other) {
        // Reference comparison works because FluidRegistry keeps one instance per fluid; a null
        // tag matches only another null tag.
        return other != null && fluid == other.fluid
                && Objects.equals(tag, other.tag);
    }

    /**
     * 比较流体种类+NBT：取该物品所含的流体堆后判定。
     */
    public boolean isFluidEqual(ItemStack other) {
        if (other == null) return false;
        FluidStack otherFluid = FluidUtil.getFluidContained(other);
        return isFluidEqual(otherFluid);
    }

    /**
     * 当前 fluidStack 是否包含至少 "subStack" 量的指定流体。
     * {@code this.isFluidEqual(sub) && this.amount >= sub.amount}
     */
    public boolean containsFluid(FluidStack subStack) {
        // For example, 1000 mB of water contains 250 mB of water but not 250 mB of lava or 1500 mB
        // of water. A null subStack fails isFluidEqual first, so its amount is never read.
        return isFluidEqual(subStack) && amount >= subStack.amount;
    }

    /**
     * 种类+NBT+数量 全等。
     */
    public boolean isFluidStackIdentical(FluidStack other) {
        return isFluidEqual(other) && this.amount == other.amount;
    }

    public static boolean areFluidStackTagsEqual(FluidStack stackA, FluidStack stackB) {
        if (stackA == null && stackB == null) return true;
        if (stackA == null || stackB == null) return false;
        return Objects.equals(stackA.tag, stackB.tag);
    }

    @Override
    public boolean equals(Object other) {
        // Amount is ignored, so 100 mB and 1000 mB of water are equal; hashCode below hashes only
        // fluid and tag so that such stacks also hash alike.
        return other instanceof FluidStack && isFluidEqual((FluidStack) other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fluid, tag);
    }
}
