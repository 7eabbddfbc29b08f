/*
 * Site facts a structure piece exposes to SiteIndex: kind, faction, center, floor, gate and
 * keep-out.
 */
package com.brirera.shincolle.worldgen.road;

public interface SiteInfo {
    int CITADEL = 0, CITY = 1, PORT = 2;

    int siteKind();

    int siteFaction();

    boolean major();

    double centerX();

    double centerZ();

    int floor();

    double[] gate(double x, double z);

    double keepOut();
}
