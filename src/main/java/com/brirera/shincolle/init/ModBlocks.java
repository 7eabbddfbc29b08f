/*
 * Declares the mod's blocks as lazily built holders in one deferred register under the shincolle
 * namespace. Each supplier or constructor reference runs only when the mod bus fires block
 * registration, which register hooks up, so the holders can be resolved only after that. Simple
 * blocks are built inline from properties here, while the machines and special blocks supply their
 * own properties through their constructors. Legacy-only blocks are plain static fields filled
 * elsewhere.
 */
package com.brirera.shincolle.init;

import com.brirera.shincolle.block.AbyssalFrameBlock;
import com.brirera.shincolle.block.AdmiralDeskBlock;
import com.brirera.shincolle.block.CraneBlock;
import com.brirera.shincolle.block.ShipLightBlock;
import com.brirera.shincolle.block.ShipyardPartBlock;
import com.brirera.shincolle.block.SmallShipyardBlock;
import com.brirera.shincolle.block.VolcanoCoreBlock;
import com.brirera.shincolle.block.WaypointBlock;

import net.minecraft.util.ColorRGBA;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ColoredFallingBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Block registry. Ids match the block items in ModItems, e.g. "crane" becomes shincolle:crane.
 * Mining tools, drops and beacon use come from the block tags and loot tables in the data pack.
 */
public final class ModBlocks {
    /**
     * Every id registered below is prefixed with this namespace, so each id must be unique within
     * it.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("shincolle");

    /**
     * Hardness and blast resistance are both 3; without the right tool from the block tags,
     * breaking it drops nothing.
     */
    public static final DeferredBlock<Block> POLYMETAL_ORE = BLOCKS.register("polymetal_ore",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 3.0F)
                    .requiresCorrectToolForDrops()));
    /**
     * The one-argument strength sets hardness and resistance to the same value, 3.
     */
    public static final DeferredBlock<Block> ABYSSIUM_BLOCK = BLOCKS.register("abyssium_block",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.0F).sound(SoundType.METAL)));
    /**
     * Shares ShipyardPartBlock with the compressed grudge block; the two differ only in the
     * constructor flag.
     */
    public static final DeferredBlock<Block> POLYMETAL_BLOCK = BLOCKS.register("polymetal_block",
            () -> new ShipyardPartBlock(false));
    /**
     * Falls when unsupported, like sand or gravel; the colour argument tints the dust it sheds
     * while resting above air.
     */
    public static final DeferredBlock<Block> POLYMETAL_GRAVEL = BLOCKS.register("polymetal_gravel",
            () -> new ColoredFallingBlock(new ColorRGBA(0x4A4E57), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY).strength(0.8F).sound(SoundType.SAND)));
    /** Volcano block and the grudge blocks below keep the legacy hardness, light 15 and resistance. */
    public static final DeferredBlock<Block> VOLCANO_BLOCK = BLOCKS.register("volcano_block",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.NETHER).strength(3.0F, 200.0F)
                    .lightLevel(state -> 15)));
    /**
     * Built by its own class, unlike the volcano block above, which is a plain block with fixed
     * light.
     */
    public static final DeferredBlock<Block> VOLCANO_CORE = BLOCKS.register("volcano_core", VolcanoCoreBlock::new);
    /**
     * Tougher than the plain grudge block, with hardness 3 against 1 and resistance 300 against
     * 200.
     */
    public static final DeferredBlock<Block> GRUDGE_DECO_BLOCK = BLOCKS.register("grudge_deco_block",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(3.0F, 300.0F)
                    .lightLevel(state -> 15).sound(SoundType.SAND)));
    public static final DeferredBlock<Block> GRUDGE_BLOCK = BLOCKS.register("grudge_block",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.0F, 200.0F)
                    .lightLevel(state -> 15).sound(SoundType.SAND)));
    public static final DeferredBlock<Block> COMPRESSED_GRUDGE_BLOCK = BLOCKS.register("compressed_grudge_block",
            () -> new ShipyardPartBlock(true));
    public static final DeferredBlock<Block> SUBLIMATED_GRUDGE_BLOCK = BLOCKS.register("sublimated_grudge_block",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(1.0F, 200.0F)
                    .lightLevel(state -> 15).sound(SoundType.SAND)));
    /**
     * Method references hand construction to each block class, which chooses its own properties.
     */
    public static final DeferredBlock<Block> WAYPOINT = BLOCKS.register("waypoint", WaypointBlock::new);
    public static final DeferredBlock<Block> CRANE = BLOCKS.register("crane", CraneBlock::new);
    public static final DeferredBlock<Block> ABYSSAL_FRAME = BLOCKS.register("abyssal_frame", AbyssalFrameBlock::new);
    public static final DeferredBlock<Block> ADMIRAL_DESK = BLOCKS.register("admiral_desk", AdmiralDeskBlock::new);
    public static final DeferredBlock<Block> SMALL_SHIPYARD = BLOCKS.register("small_shipyard", SmallShipyardBlock::new);
    public static final DeferredBlock<Block> SHIP_LIGHT = BLOCKS.register("ship_light", ShipLightBlock::new);

    /** Blocks only the legacy code has; null until ModLegacyBlocks.init() has run. */
    public static Block BlockCommandPost, BlockFlightStation, BlockFloodlight, BlockHealingCapsule, BlockResonite,
            BlockResoniteOre, BlockDeepslateResoniteOre, BlockStasisCapsule, BlockStasisGlass, BlockTeleporter;

    private ModBlocks() {}

    /** Must run on the mod bus before ModItems and ModBlockEntities resolve these holders. */
    public static void register(IEventBus modBus) {
        // Only attaches the register to the bus; the suppliers above run later, when the block
        // registry event fires.
        BLOCKS.register(modBus);
    }
}
