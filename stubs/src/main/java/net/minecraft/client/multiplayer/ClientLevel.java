// Stand-in for the game API: the client's view of a level; in single player it shows the server level's blocks
// and entities, plus the client's own entities (the local player) and its own copies of the block entities.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final Level source;

    public ClientLevel(Level source) {
        super(source.dimension(), true);
        this.source = source;
    }

    @Override public long getGameTime() { return source.getGameTime(); }

    @Override public long getDayTime() { return source.getDayTime(); }

    /**
     * Blocks come straight from the source level, not from client chunks filled by server packets
     * as in the game.
     */
    @Override public BlockState getBlockState(BlockPos pos) { return source.getBlockState(pos); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return source.getBlockEntity(pos); }

    @Override public List<Entity> getAllEntities() {
        List<Entity> all = super.getAllEntities();
        for (Entity entity : source.getAllEntities()) if (!all.contains(entity) && getOwn(entity.getUUID()) == null) all.add(entity);
        return all;
    }

    private Entity getOwn(UUID id) {
        for (Entity entity : super.getAllEntities()) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    private record Copy(BlockEntity own, CompoundTag seen) {}

    private final Map<BlockPos, Copy> copies = new HashMap<>();

    /** The client's own block entity for each of the server level's, loaded from its update tag whenever that changes. */
    @Override
    public List<BlockEntity> blockEntities() {
        Map<BlockPos, Copy> shown = new HashMap<>();
        for (BlockEntity served : source.blockEntities()) {
            BlockPos pos = served.getBlockPos();
            Copy copy = copies.get(pos);
            if (copy == null || copy.own().getType() != served.getType()) {
                BlockEntity own = served.getBlockState().getBlock() instanceof EntityBlock block ? block.newBlockEntity(pos, served.getBlockState()) : null;
                if (own == null) continue;
                own.setLevel(this);
                copy = new Copy(own, new CompoundTag());
            }
            CompoundTag tag = served.getUpdateTag(registryAccess());
            if (!tag.equals(copy.seen())) {
                copy.own().loadWithComponents(tag, registryAccess());
                copy = new Copy(copy.own(), tag);
            }
            copy.own().setBlockState(served.getBlockState());
            shown.put(pos, copy);
        }
        copies.keySet().retainAll(shown.keySet());
        copies.putAll(shown);
        return shown.values().stream().map(Copy::own).toList();
    }

    @Override
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        // force is ignored and no distance or particle-setting limit applies, unlike the game,
        // which hands the particle to the level renderer.
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        // distanceDelay is ignored and the sound always starts at once, unlike the game, which
        // delays far sounds when it is set.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z));
    }

    @Override
    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (player == Minecraft.getInstance().player) playLocalSound(x, y, z, sound, source, volume, pitch, false);
    }

    @Override
    public void playSeededSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, long seed) {
        playSound(player, x, y, z, sound, source, volume, pitch);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(particle, false, x, y, z, dx, dy, dz);
    }
}
