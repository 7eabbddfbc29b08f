// Stand-in for the game API: which render type a block draws with.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;

public final class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> TYPES = new HashMap<>();

    private ItemBlockRenderTypes() {}

    public static void setRenderLayer(Block block, RenderType type) { TYPES.put(block, type); }
}
