// Stand-in for the game API: holds the particle providers and the live particles, and ticks them. The game's own
// particle types each have a plain provider: the particle moves by its motion until its lifetime ends.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    protected ClientLevel level;

    public ParticleEngine(ClientLevel level) { this.level = level; }

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) { providers.put(type, provider); }

    /** Registers a provider made from the type's sprite set (its frames are listed in assets/ns/particles/name.json). */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(new MutableSpriteSet(spritesOf(type))));
    }

    private static List<TextureAtlasSprite> spritesOf(ParticleType<?> type) {
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        if (id == null) return sprites;
        String path = "/assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json";
        try (InputStream in = ParticleEngine.class.getResourceAsStream(path)) {
            if (in == null) return sprites;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement texture : json.getAsJsonArray("textures")) {
                sprites.add(new TextureAtlasSprite(ResourceLocation.parse(texture.getAsString())));
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return sprites;
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double dx, double dy, double dz) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.computeIfAbsent(options.getType(), ParticleEngine::gameProvider);
        Particle particle = provider == null ? null : provider.createParticle(options, level, x, y, z, dx, dy, dz);
        if (particle != null) add(particle);
        return particle;
    }

    private static ParticleProvider<?> gameProvider(ParticleType<?> type) {
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        if (id == null || !id.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE)) return null;
        return (options, level, x, y, z, dx, dy, dz) -> new GameParticle(level, x, y, z, dx, dy, dz);
    }

    static class GameParticle extends Particle {
        GameParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
            super(level, x, y, z);
            xd = dx;
            yd = dy;
            zd = dz;
        }

        @Override public void render(com.mojang.blaze3d.vertex.VertexConsumer consumer, net.minecraft.client.Camera camera, float partialTicks) {}

        @Override public ParticleRenderType getRenderType() { return ParticleRenderType.CUSTOM; }
    }

    /**
     * The particle is added at once with no cap, unlike the game, which queues new particles until
     * the next tick and keeps at most a fixed number per render type, dropping the oldest.
     */
    public void add(Particle particle) { particles.add(particle); }

    public void tick() {
        for (Particle particle : new ArrayList<>(particles)) {
            particle.tick();
            if (!particle.isAlive()) particles.remove(particle);
        }
    }

    public String countParticles() { return String.valueOf(particles.size()); }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    static class MutableSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites;

        MutableSpriteSet(List<TextureAtlasSprite> sprites) {
            this.sprites = sprites.isEmpty() ? List.of(new TextureAtlasSprite(ResourceLocation.withDefaultNamespace("missingno"))) : sprites;
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) { return sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime)); }
    }
}
