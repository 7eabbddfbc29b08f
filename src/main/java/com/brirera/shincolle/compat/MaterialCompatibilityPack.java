/*
 * Adds a built-in server data pack that defines common "c" item tags pointing at ShinColle
 * polymetal items. A config switch decides whether the items are exposed under manganese tags or
 * polymetal tags. The pack finder is registered through AddPackFindersEvent. Its repository source
 * builds the tag map and hands it to MaterialTagPackResources, which serves the generated JSON.
 */
package com.brirera.shincolle.compat;

import com.brirera.shincolle.config.MaterialCompatibilityConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.neoforge.event.AddPackFindersEvent;

public final class MaterialCompatibilityPack {
	public static final String PACK_ID = "shincolle:material_compatibility";

	public static void addPackFinder(AddPackFindersEvent event) {
		// Only server data is affected; resource-pack finders get nothing.
		if (event.getPackType() != PackType.SERVER_DATA) return;
		event.addRepositorySource(consumer -> {
			// Config is read each time the repository source runs, not when the finder is added.
			boolean manganese = MaterialCompatibilityConfig.polymetalAsManganese();
			Map<ResourceLocation, List<String>> tags = itemTags(manganese);
			PackLocationInfo info = new PackLocationInfo(PACK_ID, Component.literal("ShinColle material compatibility"),
					PackSource.BUILT_IN, Optional.empty());
			// openPrimary and openFull both build the same in-memory resources from the same tag
			// map.
			Pack pack = Pack.readMetaAndCreate(info, new Pack.ResourcesSupplier() {
				@Override
				public PackResources openPrimary(PackLocationInfo location) {
					return new MaterialTagPackResources(location, tags);
				}

				@Override
				public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
					return new MaterialTagPackResources(location, tags);
				}
			}, PackType.SERVER_DATA, new PackSelectionConfig(true, Pack.Position.BOTTOM, false));
			// readMetaAndCreate gives null when the pack metadata cannot be read, and that case is
			// turned into an exception.
			if (pack == null) throw new IllegalStateException("Cannot read material compatibility pack metadata");
			consumer.accept(pack);
		});
	}

	private static Map<ResourceLocation, List<String>> itemTags(boolean manganese) {
		LinkedHashMap<ResourceLocation, List<String>> tags = new LinkedHashMap<>();
		// With manganese on, c:dusts/manganese maps to shincolle:polymetal and c:dusts maps to
		// #c:dusts/manganese.
		alias(tags, manganese ? "dusts/manganese" : "ingots/polymetal", "polymetal");
		alias(tags, manganese ? "ores/manganese" : "ores/polymetal", "polymetal_ore");
		alias(tags, manganese ? "nuggets/manganese" : "nuggets/polymetal", "polymetal_nugget");
		alias(tags, manganese ? "storage_blocks/manganese" : "storage_blocks/polymetal", "polymetal_block");
		return Map.copyOf(tags);
	}

	private static void alias(Map<ResourceLocation, List<String>> tags, String path, String item) {
		// The path must contain '/', because the parent tag is cut at the first slash and
		// substring would throw without one.
		ResourceLocation tag = ResourceLocation.fromNamespaceAndPath("c", path);
		tags.put(tag, List.of("shincolle:" + item));
		// The parent tag (e.g. c:ingots) includes the specific tag.
		tags.put(ResourceLocation.fromNamespaceAndPath("c", path.substring(0, path.indexOf('/'))), List.of("#" + tag));
	}

	private MaterialCompatibilityPack() {}
}
