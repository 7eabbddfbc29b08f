/*
 * Plain item with no behaviour of its own; the constructor only sets its two names.
 */
package com.brirera.shincolle.item;

/**InstantConstruction Material
 */
public class InstantConMat extends BasicItem {

    private static final String NAME = "InstantConMat";

    public InstantConMat() {
        setUnlocalizedName(NAME);
        setRegistryName(NAME);
    }

}
