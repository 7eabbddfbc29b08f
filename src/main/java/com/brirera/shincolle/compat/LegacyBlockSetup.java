package com.brirera.shincolle.compat;

import com.brirera.shincolle.mixin.BlockBehaviourAccessor;
import com.brirera.shincolle.mixin.BlockStateBaseAccessor;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Mutators the Block.Properties builder no longer exposes, for blocks that
 * tweak their settings after construction.
 *
 * State-based values (hardness/light) are pushed into every possible
 * BlockState since destroySpeed/lightEmission live on the state, not the
 * Block.
 */
public final class LegacyBlockSetup {
    private LegacyBlockSetup() {}

    /** Harvest tool class and level recorded per block by {@link #harvestLevel}. */
    public static final Map<Block, String> HARVEST_TOOL = new HashMap<>();
    /**
     * Keyed by Block instance. harvestLevel with a null tool removes a block from both maps.
     */
    public static final Map<Block, Integer> HARVEST_LEVEL = new HashMap<>();

    // ---------------------- registration lifecycle ----------------------
    // While build() runs its factory, every Properties created through of()/copy()
    // gets the block's registry key and description applied.

    private static final ThreadLocal<ResourceKey<Block>> PENDING = new ThreadLocal<>();
    /**
     * ThreadLocal confines the pending key and name to the thread running build's factory.
     */
    private static final ThreadLocal<String> PENDING_NAME = new ThreadLocal<>();

    /**
     * The key and description apply only while factory runs, and finally clears them even if it
     * throws. Factories must not call build themselves, because the inner call would clear the
     * outer pending values.
     */
    public static <T extends Block> T build(Identifier id, String description, Supplier<T> factory) {
        PENDING.set(ResourceKey.create(Registries.BLOCK, id));
        PENDING_NAME.set(description);
        try {
            return factory.get();
        } finally {
            PENDING.remove();
            PENDING_NAME.remove();
        }
    }

    private static BlockBehaviour.Properties pending(BlockBehaviour.Properties p) {
        // Outside build the Properties are returned unchanged.
        if (PENDING.get() != null) p.setId(PENDING.get());
        if (PENDING_NAME.get() != null) p.overrideDescription(PENDING_NAME.get());
        return p;
    }

    // -------------------------------------------------------------------

    public static BlockBehaviour.Properties of() {
        return pending(BlockBehaviour.Properties.of());
    }

    public static BlockBehaviour.Properties copy(BlockBehaviour block) {
        return pending(BlockBehaviour.Properties.ofFullCopy(block));
    }

    /**
     * Material.* replacement: map color, sound and behaviour flags per legacy material.
     */
    public static BlockBehaviour.Properties props(Material m) {
        BlockBehaviour.Properties p = of();
        if (m == Material.AIR) return p.mapColor(MapColor.NONE).noCollision().noLootTable().air().replaceable();
        if (m == Material.WATER) return p.mapColor(MapColor.WATER).noCollision().replaceable().liquid().pushReaction(PushReaction.POPPED);
        if (m == Material.LAVA)  return p.mapColor(MapColor.FIRE).noCollision().replaceable().liquid().pushReaction(PushReaction.POPPED);
        if (m == Material.SAND)  return p.mapColor(MapColor.SAND).sound(SoundType.SAND);
        if (m == Material.IRON)  return p.mapColor(MapColor.METAL).sound(SoundType.METAL);
        if (m == Material.GLASS) return p.mapColor(MapColor.NONE).sound(SoundType.GLASS).noOcclusion().instrument(NoteBlockInstrument.HAT);
        if (m == Material.WOOD)  return p.mapColor(MapColor.WOOD).sound(SoundType.WOOD).ignitedByLava();
        if (m == Material.CLOTH) return p.mapColor(MapColor.WOOL).sound(SoundType.WOOL).ignitedByLava();
        // ROCK and every material not listed above get stone color and sound.
        return p.mapColor(MapColor.STONE).sound(SoundType.STONE); // ROCK and the rest
    }

    /** props(Material) with an explicit map color. */
    public static BlockBehaviour.Properties props(Material m, MapColor color) {
        // The explicit color is applied last, so it replaces the material's color.
        return props(m).mapColor(color);
    }

    private static void forStates(Block b, Consumer<BlockStateBaseAccessor> action) {
        // Destroy speed, light and occlusion are stored per state, so every possible state must be
        // changed. The cast relies on the accessor mixin being applied to BlockState.
        for (BlockState s : b.getStateDefinition().getPossibleStates()) action.accept((BlockStateBaseAccessor) s);
    }

    public static void hardness(Block b, float h) {
        // Order matters with resistance(): resistance(10) stores 6, and a later hardness(8) raises
        // it to 8, while hardness(5) leaves 6.
        forStates(b, s -> s.shincolle$setDestroySpeed(h));
        // raise explosion resistance to at least the hardness, never lower it
        if (b.getExplosionResistance() < h)
            ((BlockBehaviourAccessor) b).shincolle$setExplosionResistance(h);
    }

    public static void resistance(Block b, float r) {
        // stored explosion resistance is the given value scaled by 0.6
        ((BlockBehaviourAccessor) b).shincolle$setExplosionResistance(r * 0.6F);
    }

    public static void lightLevel(Block b, float level) {
        // The fraction maps to light 0..15, truncated and clamped: 0.5 gives 7, 2.0 gives 15, and
        // negative values give 0.
        int light = Math.max(0, Math.min(15, (int) (15.0f * level)));
        forStates(b, s -> s.shincolle$setLightEmission(light));
    }

    public static void lightOpacity(Block b, int opacity) {
        // Only opacity 0 or below changes anything, turning occlusion off. Positive values leave
        // the states as they are.
        if (opacity <= 0) forStates(b, s -> s.shincolle$setCanOcclude(false));
    }

    public static void tickRandomly(Block b, boolean flag) {
        ((BlockBehaviourAccessor) b).shincolle$setRandomlyTicking(flag);
    }

    public static void sound(Block b, SoundType type) {
        ((BlockBehaviourAccessor) b).shincolle$setSoundType(type);
    }

    /**
     * Block.Properties.harvestTool/harvestLevel replacement: record the tool class
     * and level, or clear them when tool is null. Pickaxe blocks with a metal or
     * stone map color also require the correct tool for drops.
     */
    public static void harvestLevel(Block b, String tool, int level) {
        if (tool == null) {
            HARVEST_TOOL.remove(b);
            HARVEST_LEVEL.remove(b);
            return;
        }
        HARVEST_TOOL.put(b, tool);
        HARVEST_LEVEL.put(b, level);
        // The map color is read at call time. Only pickaxe blocks with METAL or STONE color need
        // the correct tool, and other tools are only recorded. A null tool clears the maps but
        // leaves that flag on the states.
        var c = b.defaultMapColor();
        if ("pickaxe".equals(tool) && (c == MapColor.METAL || c == MapColor.STONE))
            forStates(b, s -> s.shincolle$setRequiresCorrectToolForDrops(true));
    }

    /** Unbreakable: destroy speed -1 and explosion resistance 3.6E6. */
    public static void unbreakable(Block b) {
        // A destroy speed of -1 is the vanilla marker for a block that cannot be mined.
        forStates(b, s -> s.shincolle$setDestroySpeed(-1f));
        ((BlockBehaviourAccessor) b).shincolle$setExplosionResistance(3.6E6F);
    }
}
