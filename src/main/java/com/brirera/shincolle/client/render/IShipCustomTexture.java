package com.brirera.shincolle.client.render;

/**
 * Exposes one integer texture ID; what each value selects is left to the implementer.
 */
public interface IShipCustomTexture
{


    /* get texture ID */
    int getTextureID();


}
