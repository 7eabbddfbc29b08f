/*
 * Serves an in-memory data pack built from a tag-to-entries map, writing each tag as a
 * non-replacing item tag JSON file. pack.mcmeta carries the running game's server-data pack
 * format. All content is encoded to UTF-8 bytes once, in the constructor. Each lookup returns a
 * supplier that opens a fresh stream over those bytes. Requests for any pack type other than
 * SERVER_DATA find nothing.
 */
package com.brirera.shincolle.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.SharedConstants;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

final class MaterialTagPackResources extends AbstractPackResources {
	/**
	 * Keys are full data locations, including the "tags/item/" prefix and the ".json" suffix.
	 */
	private final Map<ResourceLocation, byte[]> resources;
	/**
	 * Taken from the generated keys, so only namespaces that actually have files are reported.
	 */
	private final Set<String> namespaces;
	private final byte[] metadata;

	MaterialTagPackResources(PackLocationInfo location, Map<ResourceLocation, List<String>> tags) {
		super(location);
		LinkedHashMap<ResourceLocation, byte[]> generated = new LinkedHashMap<>();
		tags.forEach((tag, items) -> {
			JsonObject json = new JsonObject();
			// replace false lets these entries merge with other packs' definitions of the same tag
			// instead of replacing them.
			json.addProperty("replace", false);
			JsonArray values = new JsonArray();
			items.forEach(values::add);
			json.add("values", values);
			// c:ingots/polymetal becomes c:tags/item/ingots/polymetal.json.
			generated.put(ResourceLocation.fromNamespaceAndPath(tag.getNamespace(),
					"tags/item/" + tag.getPath() + ".json"), bytes(json));
		});
		this.resources = Map.copyOf(generated);
		this.namespaces = resources.keySet().stream().map(ResourceLocation::getNamespace)
				.collect(Collectors.toUnmodifiableSet());
		JsonObject pack = new JsonObject();
		// The pack format comes from the running game version, so it matches whatever version
		// loads it.
		pack.addProperty("pack_format", SharedConstants.getCurrentVersion().getPackVersion(PackType.SERVER_DATA));
		pack.addProperty("description", "ShinColle material compatibility tags");
		JsonObject root = new JsonObject();
		root.add("pack", pack);
		this.metadata = bytes(root);
	}

	@Override
	public IoSupplier<InputStream> getRootResource(String... path) {
		// Only pack.mcmeta exists at the root; any other root path returns null, meaning the file
		// is absent.
		return path.length == 1 && path[0].equals("pack.mcmeta") ? stream(metadata) : null;
	}

	@Override
	public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
		byte[] data = type == PackType.SERVER_DATA ? resources.get(location) : null;
		return data == null ? null : stream(data);
	}

	@Override
	public void listResources(PackType type, String namespace, String path, PackResources.ResourceOutput output) {
		if (type != PackType.SERVER_DATA) return;
		// The trailing slash stops "tags/item" from also matching paths such as "tags/items_x". An
		// empty path matches every file in the namespace.
		String prefix = path.isEmpty() ? "" : path + "/";
		resources.forEach((location, data) -> {
			if (location.getNamespace().equals(namespace) && location.getPath().startsWith(prefix))
				output.accept(location, stream(data));
		});
	}

	@Override
	public Set<String> getNamespaces(PackType type) {
		return type == PackType.SERVER_DATA ? namespaces : Set.of();
	}

	@Override
	public void close() {}

	private static byte[] bytes(JsonObject json) {
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Every get() opens a new stream, so the same resource can be read any number of times.
	 */
	private static IoSupplier<InputStream> stream(byte[] data) {
		return () -> new ByteArrayInputStream(data);
	}
}
