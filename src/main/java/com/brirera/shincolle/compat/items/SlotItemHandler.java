/*
 * Adapts one slot of an IItemHandler to the vanilla Slot API. The superclass gets an empty
 * placeholder container, while reading the item, placement and pickup checks, removal and stack
 * limits are forwarded to the handler at the stored index. Setting the item requires the handler
 * to be IItemHandlerModifiable.
 */
package com.brirera.shincolle.compat.items;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * 把 IItemHandler 的槽位封装成原版 Slot。
 *
 * <p>实现策略：直接继承 {@link Slot} 并重写 {@code getItem/set/mayPlace/
 * mayPickup/getMaxStackSize}，把实际读写委托给给定 {@link IItemHandler}。</p>
 */
public class SlotItemHandler extends Slot {

    private final IItemHandler itemHandler;
    /**
     * Handler slot number passed on every forwarded call.
     */
    private final int index;

    /**
     * 空容器作为父类的占位 container，
     * 真实的读写都经由 itemHandler 委托。
     */
    private static final Container EMPTY_INV = new SimpleContainer(0);

    public SlotItemHandler(IItemHandler itemHandler, int index, int xPosition, int yPosition) {
        super(EMPTY_INV, index, xPosition, yPosition);
        this.itemHandler = itemHandler;
        this.index = index;
    }

    public IItemHandler getItemHandler() {
        return itemHandler;
    }

    /**
     * 按 insertItem(slot, stack, simulate=true) 的剩余量决定能否放入。
     * 若句柄可写，先临时把当前槽位清空再模拟插入，最后还原原有物品，
     * 以便判断"空槽位时"能否接受该物品。
     */
    public boolean mayPlace(ItemStack stack) {
        if (stack.isEmpty()) return false;
        IItemHandler handler = getItemHandler();
        if (handler instanceof IItemHandlerModifiable modifiable) {
            ItemStack current = handler.getStackInSlot(index);
            // Clearing the slot first makes the simulation measure acceptance into an empty slot,
            // so a slot already holding a different item does not block the check; the original
            // stack is restored right after.
            modifiable.setStackInSlot(index, ItemStack.EMPTY);
            ItemStack remainder = handler.insertItem(index, stack, true);
            modifiable.setStackInSlot(index, current);
            // Placement is allowed if at least one item would go in: inserting 16 with a remainder
            // of 10 passes, while a remainder of 16 fails.
            return remainder.isEmpty() || remainder.getCount() < stack.getCount();
        }
        // Without write access the slot is not cleared, so its current contents count toward the
        // simulated remainder.
        return handler.insertItem(index, stack, true).getCount() < stack.getCount();
    }

    @Override
    public ItemStack getItem() {
        return getItemHandler().getStackInSlot(index);
    }

    @Override
    public void set(ItemStack stack) {
        ((IItemHandlerModifiable) getItemHandler()).setStackInSlot(index, stack);
        // setChanged is a no-op in this class, so this call does nothing here.
        this.setChanged();
    }

    @Override
    public void setChanged() {
        // 本 Slot 不持有 backing Inventory，这里空实现。
    }

    public int getMaxStackSize() {
        return itemHandler.getSlotLimit(index);
    }

    public int getMaxStackSize(ItemStack stack) {
        // The lower of the item's own limit and the slot limit applies; an item that stacks to 16
        // in a slot limited to 64 gives 16.
        return Math.min(stack.getMaxStackSize(), getMaxStackSize());
    }

    public boolean mayPickup(Player playerIn) {
        // Simulating removal of a single item shows whether anything can be taken without changing
        // the slot.
        return !getItemHandler().extractItem(index, 1, true).isEmpty();
    }

    public ItemStack remove(int amount) {
        // This removal is real, not simulated; the handler decides how many of amount actually
        // come out.
        return getItemHandler().extractItem(index, amount, false);
    }
}
