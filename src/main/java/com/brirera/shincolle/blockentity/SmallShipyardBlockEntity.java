/*
 * Holds one SmallShipyardConstruction, exposes its inventory as the item capability, and feeds
 * SmallShipyardMenu through read-only ContainerData. Each server tick advances either the active
 * build or, when construction is not deterministic, the legacy build using the small-shipyard
 * config values. It then copies whether anything is building into the block's ACTIVE property.
 * Construction state is saved and loaded under the "Construction" tag, and inventory edits mark
 * the entity dirty through the listener installed in the constructor.
 */
package com.brirera.shincolle.blockentity;

import com.brirera.shincolle.block.SmallShipyardBlock;
import com.brirera.shincolle.config.ShipConstructionConfig;
import com.brirera.shincolle.construction.SmallShipyardConstruction;
import com.brirera.shincolle.init.ModBlockEntities;
import com.brirera.shincolle.menu.SmallShipyardMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public final class SmallShipyardBlockEntity extends BlockEntity implements MenuProvider {

    private static final String CONSTRUCTION_TAG = "Construction";

    /**
     * Must match the indices handled in get (0 to 11) so the menu syncs every value.
     */
    public static final int DATA_COUNT = 12;

    private final SmallShipyardConstruction construction = new SmallShipyardConstruction();

    private final ContainerData menuData = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> construction.progressTicks();
                case 1 -> construction.activeDurationTicks();
                // Each synced data slot carries 16 bits, so int values are split into a low half
                // at the even index and a high half at the next index; 70000 becomes 4464 and 1,
                // rebuilt as 1 * 65536 + 4464.
                case 2 -> construction.powerRemaining() & 0xFFFF;
                case 3 -> construction.powerRemaining() >>> 16;
                case 4 -> construction.powerConsumed() & 0xFFFF;
                case 5 -> construction.powerConsumed() >>> 16;
                case 6 -> construction.powerGoal() & 0xFFFF;
                case 7 -> construction.powerGoal() >>> 16;
                case 8 -> construction.buildType();
                case 9 -> ShipConstructionConfig.smallMaxPower() & 0xFFFF;
                case 10 -> ShipConstructionConfig.smallMaxPower() >>> 16;
                case 11 -> ShipConstructionConfig.smallBuildSpeed();
                default -> 0;
            };
        }

        // Empty, so values sent from the client side never change construction state.
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public SmallShipyardBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SMALL_SHIPYARD.get(), pos, state);
        // Inventory changes inside the construction must mark this block entity dirty, or they
        // would not be saved.
        construction.setInventoryChangeListener(this::setChanged);
    }

    public SmallShipyardConstruction construction() {
        return construction;
    }

    public ContainerData menuData() {
        return menuData;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.shincolle.small_shipyard");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new SmallShipyardMenu(id, inventory, this);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SmallShipyardBlockEntity shipyard) {
        // An active build takes priority; the legacy path runs only while nothing is building and
        // the config is not deterministic.
        if (shipyard.construction.isBuilding()) {
            shipyard.construction.tick();
            // Marked dirty on every building tick so progress survives a save.
            shipyard.setChanged();
        } else if (!ShipConstructionConfig.deterministic()) {
            shipyard.construction.tickLegacy(ShipConstructionConfig.smallMaxPower(),
                    ShipConstructionConfig.smallBuildSpeed(), ShipConstructionConfig.smallFuelMagnification(),
                    level.getRandom(), level.registryAccess());
        }
        // Either kind of build counts as active, the legacy one judged against the configured
        // small build speed.
        boolean building = shipyard.construction.isBuilding()
                || shipyard.construction.isLegacyBuilding(ShipConstructionConfig.smallBuildSpeed());
        // The block is rewritten only when ACTIVE actually differs, avoiding a block update every
        // tick; UPDATE_CLIENTS sends the change to clients.
        if (state.getValue(SmallShipyardBlock.ACTIVE) != building) {
            level.setBlock(pos, state.setValue(SmallShipyardBlock.ACTIVE, building), Block.UPDATE_CLIENTS);
        }
    }

    public IItemHandler itemCapability() {
        return construction.inventory();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put(CONSTRUCTION_TAG, construction.serializeNBT(registries));
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing tag reads as an empty compound, which is handed to the construction to load
        // from.
        construction.deserializeNBT(registries, tag.getCompound(CONSTRUCTION_TAG));
    }
}
