// Stand-in for Forge's mod config.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private final String fileName;
    private CommentedFileConfig configData;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this(type, spec, modId, modId + "-" + type.extension() + ".toml");
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public CommentedConfig getConfigData() {
        return configData;
    }

    public Path getFullPath() {
        return configData != null ? configData.getNioPath() : null;
    }

    // Opens (or creates) <dir>/<fileName>, writes missing keys, comments and corrected values, then binds the spec to it.
    public CommentedFileConfig load(Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // No file watcher is set up here, so edits to the file on disk are not reloaded as Forge's
        // config handler does.
        CommentedFileConfig data = CommentedFileConfig.builder(dir.resolve(fileName), TomlFormat.instance()).sync().preserveInsertionOrder().build();
        data.load();
        // Corrects and saves on every load here; Forge does so only when the file fails its spec.
        spec.correct(data);
        data.save();
        spec.acceptConfig(data);
        configData = data;
        return data;
    }

    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
