package com.brirera.shincolle.client.model;

/** A ship model that can show the takoyaki aircraft at a height of its own. */
public interface ShipMiscModel {
    boolean renderTakoyaki();

    float takoyakiY();
}
