// Stand-in for the game API: the part of a dripstone column a block is.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum SpeleothemThickness implements StringRepresentable {
    TIP_MERGE("tip_merge"),
    TIP("tip"),
    FRUSTUM("frustum"),
    MIDDLE("middle"),
    BASE("base");

    private final String name;

    SpeleothemThickness(String name) { this.name = name; }

    @Override public String getSerializedName() { return name; }
}
