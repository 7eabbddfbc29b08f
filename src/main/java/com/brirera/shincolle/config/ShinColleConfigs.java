/*
 * Registers this mod's configs with the tracker and keeps them in a list, so the editor can list
 * them all or find one by file name.
 */
package com.brirera.shincolle.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/** Tracks every registered configuration of this mod. */
public final class ShinColleConfigs {
    /**
     * Copy-on-write lets all and byFileName iterate while register may still be adding.
     */
    private static final List<ModConfig> ALL = new CopyOnWriteArrayList<>();

    private ShinColleConfigs() {}

    public static void register(ModContainer container, ModConfig.Type type,
            IConfigSpec spec, String fileName) {
        // Empty specs are neither registered with the tracker nor kept in the list.
        if (spec.isEmpty()) return;
        ALL.add(ConfigTracker.INSTANCE.registerConfig(type, spec, container, fileName));
    }

    /**
     * Returns an unmodifiable snapshot, so later registrations do not show up in it.
     */
    public static List<ModConfig> all() { return List.copyOf(ALL); }

    public static ModConfig byFileName(String fileName) {
        // Linear scan in registration order where the first exact match wins; no match returns
        // null.
        for (ModConfig config : ALL) if (config.getFileName().equals(fileName)) return config;
        return null;
    }
}
