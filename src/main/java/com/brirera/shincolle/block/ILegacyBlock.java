/*
 * Lets a Block subclass keep legacy-style setter calls. Each property setter passes the block
 * itself to LegacyBlockSetup, and the two name setters share one stored name from which the
 * registry path is built. The implementer must be a Block, since self() casts, and it must provide
 * storage for the name.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.LegacyBlockSetup;

import java.util.Locale;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;

public interface ILegacyBlock {
    String getLegacyName();

    void setLegacyName(String name);

    /**
     * Throws ClassCastException if the implementer is not a Block.
     */
    default Block self() { return (Block) this; }

    default void setUnlocalizedName(String name) { setLegacyName(name); }

    /**
     * Keeps the first name set; setUnlocalizedName overwrites it, but this only fills it when
     * empty, so calling setUnlocalizedName first decides the name.
     */
    default void setRegistryName(String name) {
        if (getLegacyName() == null) setLegacyName(name);
    }

    /**
     * Lowercases with Locale.ROOT, for example "BlockTransporter" to "blocktransporter", so the
     * default locale cannot change the path; throws if no name was ever set.
     */
    default String getRegistryPath() { return getLegacyName().toLowerCase(java.util.Locale.ROOT); }

    default void setHardness(float h) { LegacyBlockSetup.hardness(self(), h); }

    default void setResistance(float r) { LegacyBlockSetup.resistance(self(), r); }

    default void setLightLevel(float l) { LegacyBlockSetup.lightLevel(self(), l); }

    default void setLightOpacity(int o) { LegacyBlockSetup.lightOpacity(self(), o); }

    default void setTickRandomly(boolean b) { LegacyBlockSetup.tickRandomly(self(), b); }

    default void setSoundType(SoundType s) { LegacyBlockSetup.sound(self(), s); }

    default void setHarvestLevel(String tool, int level) {
        LegacyBlockSetup.harvestLevel(self(), tool, level);
    }

    default void setBlockUnbreakable() { LegacyBlockSetup.unbreakable(self()); }

    // no-op
    default void setCreativeTab(Object tab) { }
}
