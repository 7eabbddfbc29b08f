// Stand-in for the game API: how rare an item is (colours its name).
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import net.minecraft.ChatFormatting;
import net.minecraft.util.StringRepresentable;

public enum Rarity implements StringRepresentable {
    COMMON("common", ChatFormatting.WHITE), UNCOMMON("uncommon", ChatFormatting.YELLOW), RARE("rare", ChatFormatting.AQUA), EPIC("epic", ChatFormatting.LIGHT_PURPLE);

    public static final Codec<Rarity> CODEC = Codec.STRING.xmap(Rarity::byName, Rarity::getSerializedName);
    private final String name;
    private final ChatFormatting color;

    Rarity(String name, ChatFormatting color) { this.name = name; this.color = color; }

    @Override public String getSerializedName() { return name; }

    /**
     * An unknown name gives COMMON in this stub, while the game's Rarity codec fails to decode it.
     */
    static Rarity byName(String name) {
        for (Rarity rarity : values()) if (rarity.name.equals(name)) return rarity;
        return COMMON;
    }
}
