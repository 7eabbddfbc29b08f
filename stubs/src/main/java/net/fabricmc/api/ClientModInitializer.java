// Stand-in for the Fabric loader API: a mod's client entry point, listed as "client" in fabric.mod.json.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
