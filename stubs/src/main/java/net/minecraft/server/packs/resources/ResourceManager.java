// Stand-in for the game API: looks resources up by location; the stand-in's reads them from the classpath
// (assets/<namespace>/<path>).
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceManager {
    ResourceManager CLIENT_RESOURCES = location -> {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        ClassLoader loader = ResourceManager.class.getClassLoader();
        return loader.getResource(path) == null ? Optional.empty() : Optional.of(new Resource(() -> loader.getResourceAsStream(path)));
    };

    Optional<Resource> getResource(ResourceLocation location);

    default Resource getResourceOrThrow(ResourceLocation location) throws java.io.FileNotFoundException {
        return getResource(location).orElseThrow(() -> new java.io.FileNotFoundException(location.toString()));
    }
}
