/*
 * Exposes the width and height fields of EntityDimensions through prefixed getters, once a mixin
 * attaches this interface to that class.
 */
package com.brirera.shincolle.compat.inject;

import net.minecraft.world.entity.EntityDimensions;

public interface EntityDimensionsExt {

    default float shincolle$width() {
        return ((EntityDimensions)(Object)this).width;
    }

    default float shincolle$height() {
        return ((EntityDimensions)(Object)this).height;
    }
}
