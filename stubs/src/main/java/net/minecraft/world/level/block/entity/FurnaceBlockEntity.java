// Stand-in for the game API: the furnace's block entity, cooking by smelting recipes.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    /**
     * The valid-block set is empty, unlike the game's furnace type.
     */
    public static final BlockEntityType<FurnaceBlockEntity> TYPE = net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE, "furnace",
            new BlockEntityType<>(FurnaceBlockEntity::new, java.util.Set.of()));

    public FurnaceBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state, RecipeType.SMELTING); }
}
