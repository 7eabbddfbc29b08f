// Stand-in for the Fabric loader API: a mod's common entry point, listed as "main" in fabric.mod.json.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
