// Stand-in for the game API: a pack found by a repository source: its location, metadata (from pack.mcmeta) and files.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    /** Reads pack.mcmeta from the pack's files; null when it is missing or unreadable. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig selectionConfig) {
        // The type argument goes unused in this stub, whereas the game checks the pack format
        // against that type's current version.
        Metadata metadata = readPackMetadata(location, resources);
        return metadata == null ? null : new Pack(location, resources, metadata, selectionConfig);
    }

    public static Metadata readPackMetadata(PackLocationInfo location, ResourcesSupplier resources) {
        try (PackResources pack = resources.openPrimary(location)) {
            IoSupplier<InputStream> mcmeta = pack.getRootResource("pack.mcmeta");
            if (mcmeta == null) return null;
            try (InputStream in = mcmeta.get()) {
                JsonObject section = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
                // Only a plain-string description and pack_format are read here; the game also
                // accepts a text-component description, which here throws inside the try and so
                // yields null.
                return new Metadata(Component.literal(section.get("description").getAsString()), section.get("pack_format").getAsInt());
            }
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    public String getId() { return location.id(); }

    public PackSource getPackSource() { return location.source(); }

    public boolean isRequired() { return selectionConfig.required(); }

    public PackResources open() { return resources.openFull(location, metadata); }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }

    public record Metadata(Component description, int packFormat) {}

    public enum Position { TOP, BOTTOM }
}
