package com.brirera.shincolle.compat;

import com.brirera.shincolle.handler.GuiHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Container compatibility shim.
 *
 * <p>Provides the legacy container API ({@code addSlotToContainer},
 * {@code addListener}, {@code transferStackInSlot}, {@code mergeItemStack},
 * {@code detectAndSendChanges}, {@code updateProgressBar},
 * {@code onContainerClosed}, {@code canInteractWith}) on top of
 * {@link AbstractContainerMenu}, forwarding the menu callbacks to the
 * legacy-named methods.</p>
 */
public abstract class LegacyContainer extends AbstractContainerMenu {

    /**
     * A player watching this container; sends progress-bar values to the
     * player's client as {@link ClientboundContainerSetDataPacket}s.
     */
    public static class Listener {
        /**
         * Listener has no equals override, so two Listener objects for the same player are
         * distinct and addListener accepts both.
         */
        public final ServerPlayer player;

        public Listener(ServerPlayer player) {
            this.player = player;
        }

        /** Send one progress value: {@code data[fieldId] = value}. */
        public void sendProgressBarUpdate(AbstractContainerMenu menu, int fieldId, int value) {
            this.player.connection.send(new ClientboundContainerSetDataPacket(menu.containerId, fieldId, value));
        }

        /** Send every field of {@code inv}, one packet per field. */
        public void sendAllWindowProperties(AbstractContainerMenu menu, LegacyInventory inv) {
            // Field ids run from 0 to getFieldCount() - 1, matching the ids that setData delivers
            // to updateProgressBar on the client.
            for (int i = 0; i < inv.getFieldCount(); i++) {
                this.sendProgressBarUpdate(menu, i, inv.getField(i));
            }
        }
    }

    /**
     * Holds each listener instance at most once; addListener keeps out duplicates by reference.
     */
    protected final List<Listener> listeners = new ArrayList<>();

    // GUI id and block coordinates; -1 means no GUI id set.
    public int guiId = -1;
    public int guiX;
    public int guiY;
    public int guiZ;

    public LegacyContainer(int windowId) {
        // Every subclass shares the single menu type GuiHandler.LEGACY_MENU; windowId becomes
        // containerId, which Listener sends with each data packet.
        super(GuiHandler.LEGACY_MENU, windowId);
    }

    /** Records the GUI id and coordinates. */
    public void setGuiData(int guiId, int x, int y, int z) {
        this.guiId = guiId;
        this.guiX = x;
        this.guiY = y;
        this.guiZ = z;
    }

    /**
     * Add a listener to receive progress-bar broadcasts.
     * Idempotent: a second add for the same instance is a no-op.
     */
    public void addListener(Listener listener) {
        // Only the first add of an instance calls onListenerAdded, so seeding happens once per
        // listener.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
            this.onListenerAdded(listener);
        }
    }

    /** Hook called after a listener is added (subclasses override to seed state). */
    protected void onListenerAdded(Listener listener) {
    }

    /** Legacy name for {@link AbstractContainerMenu#addSlot(Slot)}. */
    protected Slot addSlotToContainer(Slot slot) {
        return this.addSlot(slot);
    }

    /** Legacy name for {@link #moveItemStackTo}; returns whether anything was moved. */
    protected boolean mergeItemStack(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        // endIndex is exclusive; with reverseDirection the slots are tried from endIndex - 1 down
        // to startIndex.
        return this.moveItemStackTo(stack, startIndex, endIndex, reverseDirection);
    }

    /**
     * Shift-click handler; subclasses override per their slot layout.
     * Default returns {@code EMPTY} (no transfer).
     */
    public ItemStack transferStackInSlot(Player player, int slotId) {
        // A non-empty return makes the vanilla shift-click handling call this again for the same
        // slot, so overrides must return EMPTY once nothing more moves.
        return ItemStack.EMPTY;
    }

    /** Validity check; default {@code true}. */
    public boolean canInteractWith(Player player) {
        // With this default, stillValid never closes the menu on its own.
        return true;
    }

    /** Runs the vanilla broadcast, then {@link #detectAndSendChanges()}. */
    @Override
    public void broadcastChanges() {
        // Vanilla syncing of slots and data slots runs first; an override of broadcastChanges that
        // skips super loses detectAndSendChanges too.
        super.broadcastChanges();
        this.detectAndSendChanges();
    }

    /** No-op default; subclasses override to send their own updates. */
    public void detectAndSendChanges() {
    }

    /** Forwards received container data to {@link #updateProgressBar(int, int)}. */
    @Override
    public void setData(int fieldId, int value) {
        // super is not called, so received values reach only updateProgressBar and no vanilla data
        // slot stores them.
        this.updateProgressBar(fieldId, value);
    }

    /** No-op default; subclasses override to store received progress values. */
    public void updateProgressBar(int fieldId, int value) {
    }

    /** Runs the vanilla close handling, then {@link #onContainerClosed(Player)}. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        // Vanilla close handling runs first, so onContainerClosed sees the menu after that
        // handling has finished.
        this.onContainerClosed(player);
    }

    /** No-op default; called when the container is closed. */
    public void onContainerClosed(Player player) {
    }

    /** Delegates to {@link #transferStackInSlot}, mapping {@code null} to {@code EMPTY}. */
    @Override
    public ItemStack quickMoveStack(Player player, int slotId) {
        ItemStack held = this.transferStackInSlot(player, slotId);
        // The menu framework expects a non-null stack, so a null from a legacy override becomes
        // EMPTY.
        return held == null ? ItemStack.EMPTY : held;
    }

    /** Delegates to {@link #canInteractWith(Player)}. */
    @Override
    public boolean stillValid(Player player) {
        return this.canInteractWith(player);
    }
}
