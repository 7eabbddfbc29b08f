package com.brirera.shincolle.capability;

/**
 * 给玩家挂上 {@link CapaTeitoku} 的存取接口。
 */
public interface IPlayerTeitoku
{
    /**
     * Getter and setter pair for the profile attached to the player object.
     */
    CapaTeitoku shincolle$getCapa();

    void shincolle$setCapa(CapaTeitoku capa);
}
