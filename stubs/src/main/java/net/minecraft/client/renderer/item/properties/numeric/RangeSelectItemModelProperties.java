// Stand-in for the game API (newer shape): the range-select item model property types by id.
package net.minecraft.client.renderer.item.properties.numeric;

import com.mojang.serialization.MapCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ExtraCodecs;

public final class RangeSelectItemModelProperties {
    public static final ExtraCodecs.LateBoundIdMapper<ResourceLocation, MapCodec<? extends RangeSelectItemModelProperty>> ID_MAPPER =
            new ExtraCodecs.LateBoundIdMapper<>();

    private RangeSelectItemModelProperties() {}
}
