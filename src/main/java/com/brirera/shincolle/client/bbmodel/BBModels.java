/*
 * Holds loaded BBModels by resource id, loading each on first request through BBModel.load with
 * the client resource manager. Ids whose load throws are remembered and answered with null without
 * another load attempt. The reload listener registered by init empties both maps, so every model
 * is read again after a resource reload.
 */
package com.brirera.shincolle.client.bbmodel;

import com.brirera.shincolle.utility.LogHelper;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Caches loaded BBModels per id and clears the cache on client resource reloads.
 * Ids that failed to load are not retried until the next reload.
 */
@Environment(EnvType.CLIENT)
public final class BBModels {

    /**
     * Only successful loads are stored here.
     */
    private static final Map<Identifier, BBModel> CACHE = new HashMap<>();
    /**
     * Ids whose load threw; the value is always true, and only membership matters.
     */
    private static final Map<Identifier, Boolean> FAILED = new HashMap<>();

    private BBModels() {}

    /**
     * Must run once at client start; without it the caches are never cleared on resource reloads.
     */
    public static void init() {
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES)
            .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                @Override
                public Identifier getFabricId() {
                    return Identifier.fromNamespaceAndPath("shincolle", "bbmodels");
                }

                @Override
                public void onResourceManagerReload(ResourceManager rm) {
                    CACHE.clear();
                    FAILED.clear();
                }
            });
    }

    public static BBModel get(Identifier id) {
        BBModel m = CACHE.get(id);
        // Loads only on a cache miss for an id not marked failed, so a broken model is attempted
        // once per reload.
        if (m == null && !FAILED.containsKey(id)) {
            try {
                m = BBModel.load(Minecraft.getInstance().getResourceManager(), id);
                CACHE.put(id, m);
            } catch (Exception e) {
                // Failures are logged and recorded; the method then returns null, so callers must
                // handle a missing model.
                FAILED.put(id, true);
                LogHelper.info("WARN: can not load the model " + id + ": " + e);
            }
        }
        return m;
    }
}
