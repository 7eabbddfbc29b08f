// Stand-in for the game API: the files of one pack (root files such as pack.mcmeta, and assets or data by id).
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> getRootResource(String... path);

    IoSupplier<InputStream> getResource(PackType type, ResourceLocation location);

    /** Every file under namespace/path of the pack type. */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    @Override void close();

    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {}
}
