// Stand-in for the game API: a block entity holding a row of item slots, with an optional custom name.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, com.brirera.shincolle.mixin.BaseContainerBlockEntityAccessor {
    @Nullable private Component name;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    protected abstract NonNullList<ItemStack> getItems();

    @Override public void shincolle$setName(Component name) { this.name = name; }

    @Override public int getContainerSize() { return getItems().size(); }

    @Override public ItemStack getItem(int slot) { return getItems().get(slot); }

    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItems().get(slot);
        ItemStack taken = stack.isEmpty() || amount <= 0 ? ItemStack.EMPTY : stack.split(amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    /**
     * This stub stores the stack at any count; the game's container then trims it to the
     * container's stack limit for that item.
     */
    @Override public void setItem(int slot, ItemStack stack) {
        getItems().set(slot, stack);
        setChanged();
    }

    @Override public void clearContent() {
        getItems().replaceAll(s -> ItemStack.EMPTY);
        setChanged();
    }
}
