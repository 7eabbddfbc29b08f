/*
 * Resolves an item handler from any object by type checks, in priority order. An explicit provider
 * comes first, then the object itself, then a vanilla Container wrapped in InvWrapper. Anything
 * else gives null.
 */
package com.brirera.shincolle.compat;

import com.brirera.shincolle.compat.items.IItemHandler;
import com.brirera.shincolle.compat.items.InvWrapper;

import net.minecraft.world.Container;

/**
 * Capability-getter -> instanceof shims. Returns null when the host has no
 * item handler.
 */
public final class LegacyCaps {
    private LegacyCaps() {}

    public interface IItemHandlerProvider {
        IItemHandler getItemHandler();
    }

    public static IItemHandler getItemHandler(Object host) {
        if (host instanceof IItemHandlerProvider p) return p.getItemHandler();
        if (host instanceof IItemHandler h) return h;
        // Builds a new wrapper on each call.
        if (host instanceof Container c) return new InvWrapper(c);
        return null;
    }

    public static boolean hasItemHandler(Object host) {
        // For a Container this builds and then discards a wrapper.
        return getItemHandler(host) != null;
    }
}
