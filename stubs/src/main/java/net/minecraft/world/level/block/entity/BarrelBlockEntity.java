// Stand-in for the game API: a barrel's 27 slots, filled from its loot table when first read.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import org.jetbrains.annotations.Nullable;

public class BarrelBlockEntity extends BaseContainerBlockEntity implements RandomizableContainer {
    /**
     * The valid-block set is empty in this stub, so isValid is false for every state; the game's
     * barrel type lists the barrel block.
     */
    public static final BlockEntityType<BarrelBlockEntity> TYPE = net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE, "barrel",
            new BlockEntityType<>(BarrelBlockEntity::new, java.util.Set.of()));
    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    @Nullable private ResourceKey<LootTable> lootTable;
    private long lootTableSeed;

    public BarrelBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    @Override protected NonNullList<ItemStack> getItems() { unpackLootTable(); return items; }

    @Override @Nullable public ResourceKey<LootTable> getLootTable() { return lootTable; }

    @Override public void setLootTable(@Nullable ResourceKey<LootTable> lootTable) { this.lootTable = lootTable; }

    @Override public void setLootTableSeed(long seed) { lootTableSeed = seed; }

    @Override public long getLootTableSeed() { return lootTableSeed; }
}
