// Stand-in for the game API (with NeoForge's mod tickets): a level's forced chunks as saved under "chunks".
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.SavedData;

public class ForcedChunksSavedData extends SavedData {
    private final Set<Long> chunks = new HashSet<>();
    /** Each ticket controller's live tickets: owner (block position or entity UUID) to chunks. */
    private final Map<ResourceLocation, Map<Object, Set<Long>>> modForced = new HashMap<>();

    public static SavedData.Factory<ForcedChunksSavedData> factory() {
        return new SavedData.Factory<>(ForcedChunksSavedData::new, (tag, registries) -> {
            ForcedChunksSavedData data = new ForcedChunksSavedData();
            // Loading reads only the "Forced" array; the "ModForced" list that save writes is not
            // read back, unlike NeoForge, which restores mod tickets on load.
            tag.getLongArray("Forced").ifPresent(forced -> { for (long chunk : forced) data.chunks.add(chunk); });
            return data;
        }, null);
    }

    public Set<Long> getChunks() { return chunks; }

    public void setModForced(ResourceLocation controller, Map<Object, Set<Long>> tickets) {
        modForced.put(controller, tickets);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLongArray("Forced", chunks.stream().mapToLong(Long::longValue).toArray());
        ListTag mods = new ListTag();
        modForced.forEach((controller, owners) -> {
            Map<Long, CompoundTag> byChunk = new HashMap<>();
            owners.forEach((owner, ownerChunks) -> ownerChunks.forEach(chunk -> {
                CompoundTag entry = byChunk.computeIfAbsent(chunk, c -> {
                    CompoundTag created = new CompoundTag();
                    created.putLong("Chunk", c);
                    created.put("TickingBlocks", new ListTag());
                    created.put("TickingEntities", new ListTag());
                    return created;
                });
                if (owner instanceof UUID uuid) entry.getListOrEmpty("TickingEntities").add(NbtUtils.createUUID(uuid));
                else entry.getListOrEmpty("TickingBlocks").add(NbtUtils.writeBlockPos((BlockPos) owner));
            }));
            CompoundTag mod = new CompoundTag();
            mod.putString("Controller", controller.toString());
            ListTag list = new ListTag();
            list.addAll(byChunk.values());
            mod.put("ModForced", list);
            mods.add(mod);
        });
        tag.put("ModForced", mods);
        return tag;
    }
}
