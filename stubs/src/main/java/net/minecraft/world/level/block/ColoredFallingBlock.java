// Stand-in for the game API: a falling block with a dust colour.
package net.minecraft.world.level.block;

import net.minecraft.util.ColorRGBA;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class ColoredFallingBlock extends FallingBlock {
    protected final ColorRGBA dustColor;

    public ColoredFallingBlock(ColorRGBA dustColor, BlockBehaviour.Properties properties) {
        super(properties);
        this.dustColor = dustColor;
    }

    @Override protected com.mojang.serialization.MapCodec<? extends ColoredFallingBlock> codec() { return com.mojang.serialization.MapCodec.unit(this); }
}
