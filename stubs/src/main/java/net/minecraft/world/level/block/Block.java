// Stand-in for the game API: a kind of block, with its state definition and default state.
package net.minecraft.world.level.block;

import java.util.List;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    @Nullable private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(values -> new BlockState(this, values));
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    @Nullable public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }

    public boolean canEntityDestroy(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, Entity entity) { return true; }

    /** Whether a living entity inside the block can climb it. */
    public boolean isLadder(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos, LivingEntity entity) { return false; }

    /** Drops the block's drops as item entities at the position (server only). */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Entity breaker, ItemStack tool) {
        if (level.isClientSide || state.getBlock().properties().noLootTableSet()) return;
        for (ItemStack drop : net.minecraft.world.level.storage.loot.BlockLoot.drops(state, level, blockEntity, () -> state.getBlock().getDrops(state, null))) popResource(level, pos, drop);
        if (level instanceof net.minecraft.server.level.ServerLevel server) state.getBlock().spawnAfterBreak(state, server, pos, tool, true);
    }

    /** What breaking the state with the tool drops (its loot table, else the block's own drops). */
    public static java.util.List<ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Entity breaker, ItemStack tool) {
        return state.getBlock().properties().noLootTableSet() ? java.util.List.of() : net.minecraft.world.level.storage.loot.BlockLoot.drops(state, level, blockEntity, () -> state.getBlock().getDrops(state, null));
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Unlike the game's method, this drops the stack exactly at the block's centre, with no
        // random offset, and ignores the block-drops game rule.
        if (!level.isClientSide && !stack.isEmpty()) level.spawnItem(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** The state as its neighbours would shape it (the stand-in's blocks take no shape from neighbours). */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) { return state; }

    /** After the block broke and dropped its drops (ores drop experience here). */
    protected void spawnAfterBreak(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {}

    /** Whether the face towards the adjacent state is hidden (drawing does nothing in the stand-in). */
    protected boolean skipRendering(BlockState state, BlockState adjacent, net.minecraft.core.Direction side) { return false; }

    /** Drops experience orbs worth the amount at the block. */
    protected void popExperience(net.minecraft.server.level.ServerLevel level, BlockPos pos, int amount) {
        // The game checks the block-drops game rule and splits the amount over several orbs; this
        // stub spawns one orb holding the whole amount, with no rule check.
        if (amount > 0) level.addFreshEntity(new net.minecraft.world.entity.ExperienceOrb(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, amount));
    }

    public static Block byItem(@Nullable Item item) {
        return item instanceof BlockItem blockItem ? blockItem.getBlock() : Blocks.AIR;
    }

    @Override public Item asItem() {
        Item item = Item.BY_BLOCK.get(this);
        return item == null ? Items.AIR : item;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
            descriptionId = key == null ? "block.unregistered" : key.toLanguageKey("block");
        }
        return descriptionId;
    }

    @Override protected com.mojang.serialization.MapCodec<? extends Block> codec() { return com.mojang.serialization.MapCodec.unit(this); }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
