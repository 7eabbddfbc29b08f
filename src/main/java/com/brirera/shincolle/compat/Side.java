package com.brirera.shincolle.compat;

/**
 * Which side a legacy packet is registered for and handled on.
 */
public enum Side {
    CLIENT, SERVER
}
