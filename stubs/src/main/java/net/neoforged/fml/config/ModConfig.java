// Stand-in for the FML loader API: one registered config file of a mod.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import java.nio.file.Path;
import net.neoforged.fml.ModContainer;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final IConfigSpec spec;
    private final String modId;
    private final String fileName;
    CommentedFileConfig loaded;

    ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = container.getModId();
        this.fileName = fileName;
    }

    public Type getType() { return type; }

    public IConfigSpec getSpec() { return spec; }

    public String getModId() { return modId; }

    public String getFileName() { return fileName; }

    public Path getFullPath() { return loaded == null ? null : loaded.getNioPath(); }
}
