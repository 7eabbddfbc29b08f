/*
 * Eight ship roles, from destroyer to submarine, used as a definition's shipClass.
 */
package com.brirera.shincolle.entity.definition;

public enum ShipClass {
	DESTROYER,
	LIGHT_CRUISER,
	HEAVY_CRUISER,
	BATTLESHIP,
	AVIATION_BATTLESHIP,
	TRANSPORT,
	CARRIER,
	SUBMARINE
}
