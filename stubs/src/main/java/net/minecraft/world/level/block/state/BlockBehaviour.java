// Stand-in for the game API: what every block does by default, and the properties blocks are made with.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour implements com.brirera.shincolle.mixin.BlockBehaviourAccessor {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected float explosionResistance;
    protected boolean isRandomlyTicking;
    protected SoundType soundType;

    @Override public void shincolle$setExplosionResistance(float resistance) { explosionResistance = resistance; }

    @Override public void shincolle$setRandomlyTicking(boolean ticking) { isRandomlyTicking = ticking; }

    @Override public void shincolle$setSoundType(SoundType type) { soundType = type; }

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.isRandomlyTicking = properties.isRandomlyTicking;
        this.soundType = properties.soundType;
    }

    public Properties properties() { return properties; }

    public float getExplosionResistance() { return explosionResistance; }

    public MapColor defaultMapColor() { return properties.mapColor; }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return switch (type) {
            // Land and air paths here go by blocksMotion; the game instead asks whether the
            // collision shape fills the whole block, so a solid slab counts as passable there but
            // not here.
            case LAND, AIR -> !state.blocksMotion();
            case WATER -> state.getFluidState().is(net.minecraft.tags.FluidTags.WATER);
        };
    }

    /** Mining progress per tick: 1/(hardness*30) with the right tool, 1/(hardness*100) without. */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness == -1.0F) return 0.0F;
        // Zero hardness returns exactly 1 in this stub, where the game has no such check and
        // divides by zero.
        if (hardness == 0.0F) return 1.0F;
        // The game's check is player.hasCorrectToolForDrops(state), which also sees a per-state
        // override. This stub reads the block's properties instead.
        boolean right = !properties.requiresCorrectToolForDrops || player.hasCorrectToolForDrops(state);
        return player.getDestroySpeed(state) / hardness / (right ? 30 : 100);
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}

    /** By default a changed block takes its block entity with it. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {}

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { tick(state, level, pos, random); }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}

    /**
     * This stub always gives one item of the block and never reads a loot table, so noLootTable
     * and the loot parameters are ignored; the game rolls the block's loot table.
     */
    protected List<ItemStack> getDrops(BlockState state, net.minecraft.world.level.storage.loot.LootParams.Builder params) {
        return List.of(new ItemStack(state.getBlock().asItem()));
    }

    protected boolean isSignalSource(BlockState state) { return false; }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    protected abstract com.mojang.serialization.MapCodec<? extends Block> codec();

    /** The base of a block state (the stand-in's BlockState holds it all). */
    public abstract static class BlockStateBase {}

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        boolean hasCollision = true;
        boolean canOcclude = true;
        float destroyTime;
        float explosionResistance;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        boolean replaceable;
        boolean isAir;
        boolean liquid;
        boolean noLootTable;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;

        public boolean noLootTableSet() { return noLootTable; }

        public static Properties of() { return new Properties(); }

        /**
         * isAir, pushReaction, ignitedByLava and instrument are not copied in this stub, so they
         * reset to their defaults; the game's full copy carries them over.
         */
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = new Properties();
            Properties o = block.properties;
            p.mapColor = o.mapColor; p.hasCollision = o.hasCollision; p.canOcclude = o.canOcclude; p.destroyTime = o.destroyTime;
            p.explosionResistance = o.explosionResistance; p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            p.isRandomlyTicking = o.isRandomlyTicking; p.replaceable = o.replaceable; p.soundType = o.soundType; p.lightEmission = o.lightEmission;
            p.liquid = o.liquid; p.noLootTable = o.noLootTable;
            return p;
        }

        public Properties mapColor(MapColor color) { mapColor = color; return this; }

        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }

        public Properties noOcclusion() { canOcclude = false; return this; }

        /** Newer name of noCollission. */
        public Properties noCollision() { return noCollission(); }

        net.minecraft.world.level.material.PushReaction pushReaction = net.minecraft.world.level.material.PushReaction.NORMAL;
        boolean ignitedByLava;
        net.minecraft.world.level.block.state.properties.NoteBlockInstrument instrument = net.minecraft.world.level.block.state.properties.NoteBlockInstrument.HARP;
        String descriptionId;
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.block.Block> id;

        public Properties pushReaction(net.minecraft.world.level.material.PushReaction reaction) { pushReaction = reaction; return this; }

        public Properties ignitedByLava() { ignitedByLava = true; return this; }

        public Properties instrument(net.minecraft.world.level.block.state.properties.NoteBlockInstrument instrument) { this.instrument = instrument; return this; }

        /** Newer shape: the translation key the block is named by. */
        public Properties overrideDescription(String descriptionId) { this.descriptionId = descriptionId; return this; }

        /** Newer shape: the registry key the block will be registered under. */
        public Properties setId(net.minecraft.resources.ResourceKey<net.minecraft.world.level.block.Block> id) { this.id = id; return this; }

        public Properties strength(float destroyTime, float explosionResistance) { this.destroyTime = destroyTime; this.explosionResistance = Math.max(0, explosionResistance); return this; }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }

        public Properties randomTicks() { isRandomlyTicking = true; return this; }

        public Properties replaceable() { replaceable = true; return this; }

        public Properties air() { isAir = true; return this; }

        public Properties liquid() { liquid = true; return this; }

        public Properties noLootTable() { noLootTable = true; return this; }

        public Properties sound(SoundType sound) { soundType = sound; return this; }

        public Properties lightLevel(ToIntFunction<BlockState> light) { lightEmission = light; return this; }

    }
}
