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
    private IConfigSpec.ILoadedConfig loadedView;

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

    /** The file's loaded data, or null before it is loaded. */
    public synchronized IConfigSpec.ILoadedConfig getLoadedConfig() {
        CommentedFileConfig data = loaded;
        if (data == null) return null;
        if (loadedView == null || loadedView.config() != data) {
            loadedView = new IConfigSpec.ILoadedConfig() {
                @Override public com.electronwill.nightconfig.core.CommentedConfig config() { return data; }

                @Override public void save() { data.save(); }
            };
        }
        return loadedView;
    }

    public Path getFullPath() { return loaded == null ? null : loaded.getNioPath(); }
}
