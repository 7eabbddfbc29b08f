package com.brirera.shincolle.inventory;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.items.ItemStackHandler;

/** Paged cargo storage; only the unlocked pages of slots are exposed. */
public final class ShipCargoInventory extends ItemStackHandler {
    /**
     * Each page holds 18 slots, and hand slots 16 and 17 lie in the first page.
     */
    public static final int SLOT_COUNT = 18, MAIN_HAND_SLOT = 16, OFF_HAND_SLOT = 17;
    public static final int STORAGE_SLOTS = 54;
    private int pages = 1;

    public ShipCargoInventory() { super(STORAGE_SLOTS); }
    /**
     * Clamped to 1 to 3 pages, so getSlots is 18, 36 or 54 and never exceeds STORAGE_SLOTS.
     */
    public void setPages(int pages) { this.pages = Math.max(1, Math.min(3, pages)); }
    public int pages() { return pages; }
    @Override public int getSlots() { return pages * SLOT_COUNT; }

    /** A plain handler over all stored stacks, regardless of unlocked pages. */
    public ItemStackHandler storedItems() { return new ItemStackHandler(stacks); }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
        // A copy is changed, so the caller's tag keeps its saved size.
        CompoundTag migrated = nbt.copy();
        // Always restore the full storage size, whatever size was saved.
        migrated.putInt("Size", STORAGE_SLOTS);
        super.deserializeNBT(provider, migrated);
    }
}
