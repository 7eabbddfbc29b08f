// Stand-in for the FML loader API: registers a mod's config files and loads each from the config folder,
// writing the defaults where the file lacks them.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container, String fileName) {
        ModConfig config = new ModConfig(type, spec, container, fileName);
        configs.add(config);
        load(config);
        return config;
    }

    /** A server's config sent to the client: its TOML bytes become the live values (not written to a file). */
    public static void acceptSyncedConfig(ModConfig config, byte[] bytes) {
        config.getSpec().acceptConfig(TomlFormat.instance().createParser().parse(new java.io.ByteArrayInputStream(bytes)));
    }

    private static void load(ModConfig config) {
        Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().build();
        data.load();
        config.loaded = data;
        config.getSpec().acceptConfig(data);
        data.save();
    }
}
