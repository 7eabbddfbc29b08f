// Stand-in for the game API: the item that places a block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    @Override public String getDescriptionId() { return block.getDescriptionId(); }

    @Override public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    /** Places the block where the context says, if the spot can be replaced; one item is used unless creative. */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        // Unlike the game, this stub does not check that the state can survive at the spot or that
        // entities are in the way, and it plays no placing sound or game event.
        BlockState state = block.getStateForPlacement(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE)) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        block.setPlacedBy(level, pos, level.getBlockState(pos), player, stack);
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
