// Stand-in for the game API: opens a resource (it may fail with an I/O error).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

@FunctionalInterface
public interface IoSupplier<T> {
    static IoSupplier<java.io.InputStream> create(Path path) { return () -> Files.newInputStream(path); }

    T get() throws IOException;
}
