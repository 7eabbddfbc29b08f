// Stand-in for the game API: keys of the game's damage types, and their registration with their tags.
package net.minecraft.world.damagesource;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> IN_WALL = key("in_wall");
    ResourceKey<DamageType> CACTUS = key("cactus");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> STARVE = key("starve");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    ResourceKey<DamageType> WITHER = key("wither");
    ResourceKey<DamageType> DRAGON_BREATH = key("dragon_breath");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> THROWN = key("thrown");
    ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt");
    ResourceKey<DamageType> THORNS = key("thorns");
    ResourceKey<DamageType> FALLING_ANVIL = key("falling_anvil");
    ResourceKey<DamageType> FALLING_BLOCK = key("falling_block");
    ResourceKey<DamageType> HOT_FLOOR = key("hot_floor");
    ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall");

    private static ResourceKey<DamageType> key(String name) { return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name)); }

    /**
     * Registers the game's damage types and the data-driven ones (data/<ns>/damage_type/*.json on the class path)
     * into a damage type registry that lacks them, then binds the damage type tags.
     */
    static void bootstrap(Registry<DamageType> registry) {
        try {
            java.util.Enumeration<java.net.URL> roots = DamageTypes.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                java.net.URI uri = roots.nextElement().toURI();
                java.nio.file.Path data;
                if ("jar".equals(uri.getScheme())) {
                    java.nio.file.FileSystem fs;
                    try { fs = java.nio.file.FileSystems.newFileSystem(uri, java.util.Map.of()); }
                    catch (java.nio.file.FileSystemAlreadyExistsException e) { fs = java.nio.file.FileSystems.getFileSystem(uri); }
                    data = fs.getPath("/data");
                } else {
                    data = java.nio.file.Paths.get(uri);
                }
                if (!java.nio.file.Files.isDirectory(data)) continue;
                try (java.util.stream.Stream<java.nio.file.Path> namespaces = java.nio.file.Files.list(data)) {
                    for (java.nio.file.Path ns : (Iterable<java.nio.file.Path>) namespaces::iterator) {
                        java.nio.file.Path dir = ns.resolve("damage_type");
                        if (!java.nio.file.Files.isDirectory(dir)) continue;
                        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(dir)) {
                            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                                String name = file.getFileName().toString();
                                if (!name.endsWith(".json")) continue;
                                ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE,
                                        ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""), name.substring(0, name.length() - 5)));
                                if (registry.containsKey(key)) continue;
                                try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(file)) {
                                    com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                                    // Only message_id and an optional exhaustion are read, with
                                    // exhaustion defaulting to 0; the game's damage type files
                                    // also require scaling and may set effects and
                                    // death_message_type, none of which this stub keeps.
                                    registry.register(key, new DamageType(json.get("message_id").getAsString(),
                                            json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the damage types", e);
        }
        for (ResourceKey<DamageType> key : List.of(IN_FIRE, ON_FIRE, LAVA, IN_WALL, CACTUS, DROWN, STARVE, FALL, FELL_OUT_OF_WORLD, GENERIC,
                GENERIC_KILL, MAGIC, INDIRECT_MAGIC, WITHER, DRAGON_BREATH, MOB_ATTACK, PLAYER_ATTACK, ARROW, THROWN, MOB_PROJECTILE, EXPLOSION,
                PLAYER_EXPLOSION, LIGHTNING_BOLT, THORNS, FALLING_ANVIL, FALLING_BLOCK, HOT_FLOOR, FLY_INTO_WALL)) {
            if (registry.containsKey(key)) continue;
            // Each fallback type gets its key path as message id and exhaustion 0.1, so in_fire
            // gets the id in_fire; the game gives its own types camel-case ids such as inFire and
            // an exhaustion that varies by type, 0 for several of them.
            Holder.Reference<DamageType> holder = registry.register(key, new DamageType(key.location().getPath(), 0.1F));
            if (key == FELL_OUT_OF_WORLD || key == GENERIC_KILL) holder.addTag(DamageTypeTags.BYPASSES_INVULNERABILITY);
            if (key == IN_FIRE || key == ON_FIRE || key == LAVA || key == HOT_FLOOR) holder.addTag(DamageTypeTags.IS_FIRE);
            if (key == ARROW || key == THROWN || key == MOB_PROJECTILE) holder.addTag(DamageTypeTags.IS_PROJECTILE);
            if (key == EXPLOSION || key == PLAYER_EXPLOSION) holder.addTag(DamageTypeTags.IS_EXPLOSION);
            if (key == FALL) holder.addTag(DamageTypeTags.IS_FALL);
            if (key == IN_FIRE || key == ON_FIRE || key == IN_WALL || key == DROWN || key == STARVE || key == FALL || key == FELL_OUT_OF_WORLD
                    || key == GENERIC_KILL || key == MAGIC || key == INDIRECT_MAGIC || key == WITHER || key == DRAGON_BREATH || key == FLY_INTO_WALL || key == THORNS) {
                holder.addTag(DamageTypeTags.BYPASSES_ARMOR);
            }
        }
        if (registry instanceof net.minecraft.core.MappedRegistry<DamageType> mapped) net.minecraft.tags.TagLoader.bind(mapped);
    }
}
