// Stand-in for the game API: a player's inventory (36 main slots, 4 armor, 1 offhand, selected hotbar slot).
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container, com.brirera.shincolle.compat.inject.InventoryExt {
    public static final int SLOT_OFFHAND = 40;
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }

    /** The newer era's name of the main 36 slots. */
    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getSelected(), stack)) return selected;
        if (hasRemainingSpaceForItem(offhand.get(0), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack destination, ItemStack origin) {
        return !destination.isEmpty() && ItemStack.isSameItemSameComponents(destination, origin) && destination.isStackable()
                && destination.getCount() < getMaxStackSize(destination);
    }

    public boolean add(ItemStack stack) { return add(-1, stack); }

    /**
     * Unlike the game, no slot filled by add gets a pop time of 5, so added items show no pickup
     * bounce.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isDamaged() || !stack.isStackable()) {
            if (slot == -1) slot = getFreeSlot();
            if (slot >= 0) {
                items.set(slot, stack.copyAndClear());
                return true;
            }
            if (player.getAbilities().instabuild) {
                stack.setCount(0);
                return true;
            }
            return false;
        }
        int count;
        do {
            count = stack.getCount();
            stack.setCount(slot == -1 ? addResource(stack) : addResource(slot, stack));
        } while (!stack.isEmpty() && stack.getCount() < count);
        if (stack.getCount() == count && player.getAbilities().instabuild) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < count;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) slot = getFreeSlot();
        return slot == -1 ? stack.getCount() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack current = getItem(slot);
        if (current.isEmpty()) {
            current = stack.copyWithCount(0);
            setItem(slot, current);
        }
        int room = Math.min(count, getMaxStackSize(current) - current.getCount());
        if (room == 0) return count;
        current.grow(room);
        return count - room;
    }

    private NonNullList<ItemStack> compartment(int slot) {
        if (slot < items.size()) return items;
        if (slot < items.size() + armor.size()) return armor;
        return offhand;
    }

    private int index(int slot) {
        if (slot < items.size()) return slot;
        if (slot < items.size() + armor.size()) return slot - items.size();
        return slot - items.size() - armor.size();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        ItemStack current = compartment(slot).get(index(slot));
        return current.isEmpty() ? ItemStack.EMPTY : current.split(amount);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < getContainerSize()) compartment(slot).set(index(slot), stack);
    }

    @Override
    public ItemStack getItem(int slot) {
        // A negative slot gives EMPTY here, whereas the game's Inventory looks it up in the main
        // list, whose get then throws.
        return slot >= 0 && slot < getContainerSize() ? compartment(slot).get(index(slot)) : ItemStack.EMPTY;
    }

    @Override
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    public int countItem(net.minecraft.world.item.Item item) {
        int count = 0;
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (s.is(item)) count += s.getCount();
        return count;
    }

    @Override
    public void setChanged() {}

    @Override
    public void clearContent() { for (NonNullList<ItemStack> list : compartments) list.clear(); }

    public ListTag save(ListTag tag) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            int slot = i < 36 ? i : i < 40 ? i - 36 + 100 : 150;
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte) slot);
            tag.add(stack.save(player.registryAccess(), entry));
        }
        return tag;
    }

    public void load(ListTag tag) {
        clearContent();
        for (int i = 0; i < tag.size(); i++) {
            CompoundTag entry = tag.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parse(player.registryAccess(), entry).orElse(ItemStack.EMPTY);
            if (slot < 36) items.set(slot, stack);
            else if (slot >= 100 && slot < 104) armor.set(slot - 100, stack);
            else if (slot == 150) offhand.set(0, stack);
        }
    }
}
