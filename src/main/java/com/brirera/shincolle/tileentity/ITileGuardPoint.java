package com.brirera.shincolle.tileentity;

/** INTERFACE FOR GUARD POINT TILE ENTITY
 */


public interface ITileGuardPoint
{

}
