// Stand-in for the game API: an entity attribute (default value, description, sync flag).
package net.minecraft.world.entity.ai.attributes;

public class Attribute implements com.brirera.shincolle.compat.inject.AttributeExt {
    private final double defaultValue;
    private final String descriptionId;

    protected Attribute(String descriptionId, double defaultValue) {
        this.defaultValue = defaultValue;
        this.descriptionId = descriptionId;
    }

    public double getDefaultValue() { return defaultValue; }

    public double sanitizeValue(double value) { return value; }
}
