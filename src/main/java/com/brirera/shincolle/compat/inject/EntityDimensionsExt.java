package com.brirera.shincolle.compat.inject;

import net.minecraft.class_4048;

/**
 * Without the mixin applying this interface, these casts throw ClassCastException.
 */
public interface EntityDimensionsExt {

    default float shincolle$width() {
        return ((class_4048)(Object)this).field_18067;
    }

    default float shincolle$height() {
        return ((class_4048)(Object)this).field_18068;
    }
}
