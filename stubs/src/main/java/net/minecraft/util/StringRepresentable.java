// Stand-in for the game API: a value with a serialized name (enums in data files).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
