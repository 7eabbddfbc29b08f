// Stand-in for the game API: where a block item would place its block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack, net.minecraft.world.phys.BlockHitResult hit) {
        this(new UseOnContext(player.level(), player, hand, stack, hit));
    }

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        // The game passes this context to canBeReplaced, letting blocks such as slabs or snow
        // layers accept only a fitting item; this stub passes none.
        this.replaceClicked = context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced();
        this.relativePos = replaceClicked ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
    }

    @Override public BlockPos getClickedPos() { return relativePos; }

    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(relativePos).canBeReplaced(); }
}
