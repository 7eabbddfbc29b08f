// Stand-in for the game API: a mirroring of a structure or block.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The direction seen in this mirror: LEFT_RIGHT swaps north and south, FRONT_BACK west and east. */
    public net.minecraft.core.Direction mirror(net.minecraft.core.Direction direction) {
        if (this == LEFT_RIGHT && direction.getAxis() == net.minecraft.core.Direction.Axis.Z) return direction.getOpposite();
        if (this == FRONT_BACK && direction.getAxis() == net.minecraft.core.Direction.Axis.X) return direction.getOpposite();
        return direction;
    }
}
