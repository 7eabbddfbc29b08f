package com.brirera.shincolle.compat.inject;

public interface AttributeExt {

    /**
     * Only valid when mixed into Attribute; any other implementor throws ClassCastException.
     */
    default net.minecraft.world.entity.ai.attributes.Attribute shincolle$value() {
        return (net.minecraft.world.entity.ai.attributes.Attribute) this;
    }
}
