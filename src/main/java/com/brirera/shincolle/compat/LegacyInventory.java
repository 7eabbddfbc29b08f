package com.brirera.shincolle.compat;

import net.minecraft.world.Container;

/**
 * The legacy inventory: a {@link Container} with numbered progress fields that
 * {@link LegacyContainer.Listener} sends to the client.
 */
public interface LegacyInventory extends Container {

    int getField(int id);

    int getFieldCount();
}
