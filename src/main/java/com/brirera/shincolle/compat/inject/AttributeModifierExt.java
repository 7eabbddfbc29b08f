/*
 * Gives AttributeModifier a prefixed amount getter that delegates to its own amount(), once a
 * mixin adds this interface to that class.
 */
package com.brirera.shincolle.compat.inject;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public interface AttributeModifierExt {

    default double shincolle$amount() {
        // The cast goes through Object because the compiler sees no link between this interface
        // and AttributeModifier; any other implementor would throw ClassCastException here.
        return ((AttributeModifier)(Object)this).amount();
    }
}
