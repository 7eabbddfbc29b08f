// Stand-in for the FML loader API: a configuration specification that a config file is loaded into.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    boolean isEmpty();

    /** Takes the file's data, corrects it against the specification and keeps it as the live values. */
    void acceptConfig(CommentedConfig data);

    /** A config file's loaded data. */
    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
