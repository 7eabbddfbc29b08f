// Stand-in for the game API: the registries commands are built against (for arguments naming registry entries).
package net.minecraft.commands;

import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public interface CommandBuildContext extends HolderLookup.Provider {
    static CommandBuildContext simple(HolderLookup.Provider provider) {
        return new CommandBuildContext() {
            @Override public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) { return provider.lookup(key); }
        };
    }
}
