// Stand-in for the NeoForge API: a fluid handler held in an item stack; the container is the stack after the change.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
