// Stand-in for the game API: a modifier of an attribute (id, amount, operation).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation)
        implements com.brirera.shincolle.compat.inject.AttributeModifierExt {
    public enum Operation {
        ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL;

    }
}
