// Stand-in for the game API: dropping a container's contents into the level.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {}

    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
    }

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        // One whole stack at the centre; the game scatters random pieces.
        if (!stack.isEmpty()) level.spawnItem(x + 0.5, y + 0.5, z + 0.5, stack.copyAndClear());
    }
}
