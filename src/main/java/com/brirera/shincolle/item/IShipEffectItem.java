/*
 * Contract for items that supply attack effects and missile settings, each chosen by an integer
 * target type.
 */
package com.brirera.shincolle.item;

import java.util.Map;

public interface IShipEffectItem {

    public Map<Integer, int[]> getEffectOnAttack(int tarType);

    public int getMissileType(int tarType);

    public int getMissileMoveType(int tarType);

    public int getMissileSpeedLevel(int tarType);

}
