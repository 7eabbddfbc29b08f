// Stand-in for the game API (newer shape): a copper block in its four weathering stages, unwaxed (weathering) and waxed.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

public record CopperFamily(Stages weathering, Stages waxed) {
    /** The stages from fresh to oxidized. */
    public record Stages(Block unaffected, Block exposed, Block weathered, Block oxidized) {}

    /** Makes (and so registers) the eight blocks under the vanilla ids. */
    public static CopperFamily of(String base, Supplier<Block> factory) {
        return new CopperFamily(stages("", base, factory), stages("waxed_", base, factory));
    }

    private static Stages stages(String prefix, String base, Supplier<Block> factory) {
        return new Stages(Blocks.register(prefix + base, factory.get()), Blocks.register(prefix + "exposed_" + base, factory.get()),
                Blocks.register(prefix + "weathered_" + base, factory.get()), Blocks.register(prefix + "oxidized_" + base, factory.get()));
    }
}
