/*
 * Controller block entity for the large shipyard. It owns a LargeShipyardConstruction and ticks it
 * on the server while the structure is formed. It exposes progress to the menu through container
 * data, split into 16-bit values. Construction changes reach setChanged through the listener
 * registered in the constructor. Automation reaches the inventory through a filtering wrapper and
 * the tank directly, and saving nests the construction state under its own key with summary values
 * beside it.
 */
package com.brirera.shincolle.blockentity;

import com.brirera.shincolle.block.LargeShipyardStructure;
import com.brirera.shincolle.config.ShipConstructionConfig;
import com.brirera.shincolle.construction.LargeShipyardConstruction;
import com.brirera.shincolle.init.ModBlockEntities;
import com.brirera.shincolle.menu.LargeShipyardMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Controller of the large shipyard: construction state, menu data, automation and saving. */
public final class LargeShipyardBlockEntity extends ShipyardPartBlockEntity
        implements MenuProvider
{
    /** Number of synced menu values; 32-bit values are sent as low and high 16-bit halves. */
    public static final int DATA_COUNT = 24;

    private final LargeShipyardConstruction construction = new LargeShipyardConstruction();
    /**
     * Index layout: 0–5 power consumed, remaining and goal as low/high halves; 6 build type; 7
     * inventory mode; 8–11 materials to build; 12–19 stocked materials as halves; 20–21 max power
     * halves; 22 build speed; 23 selected material.
     */
    private final ContainerData menuData = new ContainerData()
    {
        @Override
        public int get(int index)
        {
            // Stock indices pair up per material. Index 15 gives (15 - 12) / 2 = 1 and, being odd,
            // the high half. A stock of 70,000 sends 4,464 at the even index and 1 at the odd one.
            if (index >= 12 && index < 20)
            {
                int material = construction.matStock((index - 12) / 2);
                // The unsigned shift keeps the high half non-negative, so low | (high << 16)
                // restores the full value.
                return index % 2 == 0 ? material & 0xffff : material >>> 16;
            }
            return switch (index)
            {
                case 0 -> construction.powerConsumed() & 0xffff;
                case 1 -> construction.powerConsumed() >>> 16;
                case 2 -> construction.powerRemained() & 0xffff;
                case 3 -> construction.powerRemained() >>> 16;
                case 4 -> construction.powerGoal() & 0xffff;
                case 5 -> construction.powerGoal() >>> 16;
                case 6 -> construction.buildType();
                case 7 -> construction.invMode();
                case 8, 9, 10, 11 -> construction.matBuild(index - 8);
                case 20 -> ShipConstructionConfig.largeMaxPower() & 0xffff;
                case 21 -> ShipConstructionConfig.largeMaxPower() >>> 16;
                case 22 -> ShipConstructionConfig.largeBuildSpeed();
                case 23 -> construction.selectMat();
                // Any index outside 0–23 reads as 0.
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value)
        {
            // Menu data is read-only.
        }

        @Override
        public int getCount()
        {
            return DATA_COUNT;
        }
    };

    public LargeShipyardBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModBlockEntities.LARGE_SHIPYARD.get(), pos, state);
        // Every construction change marks this block entity dirty so the new state gets saved.
        construction.setListener(this::setChanged);
    }

    public LargeShipyardConstruction construction()
    {
        return construction;
    }

    public ContainerData menuData()
    {
        return menuData;
    }

    public boolean formed()
    {
        // The shipyard counts as formed only when this part is the structure's master.
        return isMaster();
    }

    /** Runs construction and sets the structure state: 2 while building, 1 otherwise. */
    public static void serverTick(Level level, BlockPos pos, BlockState state,
            LargeShipyardBlockEntity shipyard)
    {
        // An unformed shipyard neither builds nor updates the structure state.
        if (!shipyard.formed()) return;
        // The same interval goes to tick and isBuilding so both use the same build speed on this
        // tick.
        int interval = ShipConstructionConfig.largeBuildSpeed();
        shipyard.construction.tick(ShipConstructionConfig.largeMaxPower(), interval,
                ShipConstructionConfig.largeFuelMagnification(), level.getRandom(),
                level.registryAccess());
        // The structure state is set again on each formed tick.
        LargeShipyardStructure.setMbs(level, pos, shipyard.construction.isBuilding(interval) ? 2 : 1);
    }

    @Override public Component getDisplayName()
    {
        return Component.translatable("container.shincolle.large_shipyard");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player)
    {
        return new LargeShipyardMenu(id, inventory, this);
    }

    /**
     * Automation view of the inventory: nothing moves while the structure is not
     * formed, and only slot 0, buckets, or any slot in inventory mode 1 can be extracted.
     */
    private IItemHandler automationHandler()
    {
        // A fresh wrapper is returned on each call. It checks formed() and the inventory mode on
        // every access, so changes apply at once.
        IItemHandler inventory = construction.inventory();
        return new IItemHandler()
        {
            @Override public int getSlots() { return inventory.getSlots(); }
            @Override @NotNull public ItemStack getStackInSlot(int slot) { return inventory.getStackInSlot(slot); }
            @Override public int getSlotLimit(int slot) { return inventory.getSlotLimit(slot); }
            @Override public boolean isItemValid(int slot, @NotNull ItemStack stack)
            {
                return inventory.isItemValid(slot, stack);
            }
            @Override @NotNull public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate)
            {
                // When unformed the whole stack is handed back, meaning nothing was inserted.
                return !formed() ? stack : inventory.insertItem(slot, stack, simulate);
            }
            @Override @NotNull public ItemStack extractItem(int slot, int amount, boolean simulate)
            {
                ItemStack current = inventory.getStackInSlot(slot);
                // Example: in inventory mode 0, a bucket in slot 3 can be taken, anything else in
                // slot 3 cannot, and slot 0 can always be emptied while formed.
                boolean locked = slot != 0
                        && construction.invMode() != 1 && !current.is(Items.BUCKET);
                return formed() && !locked ? inventory.extractItem(slot, amount, simulate)
                        : ItemStack.EMPTY;
            }
        };
    }

    public IItemHandler itemCapability() { return automationHandler(); }
    /**
     * No formed check applies to fluid access.
     */
    public IFluidHandler fluidCapability() { return construction.tank(); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.saveAdditional(tag, registries);
        tag.put("Construction", construction.save(registries));
        // Material totals and remaining fuel, stored next to the full construction state.
        int[] requirements = new int[4];
        // Each total is matBuild plus matStock, so 100 to build with 40 stocked saves 140.
        // loadAdditional reads back only the Construction compound.
        for (int i = 0; i < 4; i++)
            requirements[i] = construction.matBuild(i) + construction.matStock(i);
        tag.putIntArray("mats", requirements);
        tag.putInt("fuel", construction.powerRemained());
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.loadAdditional(tag, registries);
        construction.load(registries, tag.getCompound("Construction"));
    }
}
