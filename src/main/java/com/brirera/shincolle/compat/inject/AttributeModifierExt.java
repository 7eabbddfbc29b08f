package com.brirera.shincolle.compat.inject;

import net.minecraft.class_1322;

public interface AttributeModifierExt {

    /**
     * Casting via Object works only because the mixin adds this interface to the target.
     */
    default double shincolle$amount() {
        return ((class_1322)(Object)this).method_6186();
    }
}
