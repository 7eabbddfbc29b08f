// Stand-in for the game API: one block with one set of property values (canonical: compare with ==).
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends BlockBehaviour.BlockStateBase implements com.brirera.shincolle.mixin.BlockStateBaseAccessor {
    private final Block owner;
    /** Per-state values set through the accessor; null keeps the block's. */
    private Float destroySpeed;
    private Integer lightEmission;
    private Boolean canOcclude;
    private Boolean requiresCorrectToolForDrops;

    @Override public void shincolle$setDestroySpeed(float speed) { destroySpeed = speed; }

    @Override public void shincolle$setLightEmission(int light) { lightEmission = light; }

    @Override public void shincolle$setCanOcclude(boolean occludes) { canOcclude = occludes; }

    @Override public void shincolle$setRequiresCorrectToolForDrops(boolean requires) { requiresCorrectToolForDrops = requires; }
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return owner; }

    public Holder<Block> getBlockHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(owner); }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return getBlockHolder().is(tag); }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return owner.getStateDefinition().state(changed);
    }

    public boolean isAir() { return owner.properties().isAir; }

    public boolean liquid() { return owner.properties().liquid; }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public FluidState getFluidState() { return owner.getFluidState(this); }

    public boolean blocksMotion() { return owner.properties().hasCollision && !isAir() && !liquid(); }

    public boolean isSolid() { return blocksMotion(); }

    public boolean canOcclude() { return canOcclude != null ? canOcclude : owner.properties().canOcclude; }

    /**
     * Here any occluding, motion-blocking state counts as a solid render. The game also requires
     * the occlusion shape to be a full cube, so slabs and stairs fail there.
     */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && blocksMotion(); }

    /**
     * Every face of a motion-blocking state is sturdy here. The game checks the block's support
     * shape on that face, so a slab's top face is not sturdy there.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) { return blocksMotion(); }

    public boolean canBeReplaced() { return owner.properties().replaceable; }

    public boolean requiresCorrectToolForDrops() { return requiresCorrectToolForDrops != null ? requiresCorrectToolForDrops : owner.properties().requiresCorrectToolForDrops; }

    /** NeoForge's positional form: the state's own light level. */
    public int getLightEmission(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return getLightEmission(); }

    /** NeoForge: whether the player's held tool gets drops from the state. */
    public boolean canHarvestBlock(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
        return !requiresCorrectToolForDrops() || player.getMainHandItem().isCorrectToolForDrops(this);
    }

    public int getLightEmission() { return lightEmission != null ? lightEmission : owner.properties().lightEmission.applyAsInt(this); }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return destroySpeed != null ? destroySpeed : owner.properties().destroyTime; }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(this, player, level, pos); }

    /**
     * The sound type is read from the properties, so a sound set with shincolle$setSoundType on
     * the block is not seen here. The game reads the block's own sound-type field.
     */
    public SoundType getSoundType() { return owner.properties().soundType; }

    public RenderShape getRenderShape() { return owner.getRenderShape(this); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(this, level, pos, context); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getCollisionShape(this, level, pos, context); }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean moved) { owner.onPlace(this, level, pos, oldState, moved); }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) { owner.onRemove(this, level, pos, newState, moved); }

    public void neighborChanged(Level level, BlockPos pos, Block neighbor, BlockPos neighborPos, boolean moved) { owner.neighborChanged(this, level, pos, neighbor, neighborPos, moved); }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(this, level, pos, random); }

    public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(this, level, pos, entity); }

    /** NeoForge's state form of Block.isLadder. */
    public boolean isLadder(net.minecraft.world.level.LevelReader level, BlockPos pos, net.minecraft.world.entity.LivingEntity entity) { return owner.isLadder(this, level, pos, entity); }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit); }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    /** The state turned by the rotation: its facing properties turn with it, as the game's directional blocks do. */
    public BlockState rotate(net.minecraft.world.level.block.Rotation rotation) {
        // Every direction property turns here. In the game, rotate is handed to the block, and by
        // default the block gives back the state unchanged; only blocks that override it turn.
        BlockState s = this;
        for (Property<?> p : values.keySet()) if (p instanceof net.minecraft.world.level.block.state.properties.DirectionProperty d) s = s.setValue(d, rotation.rotate(s.getValue(d)));
        return s;
    }

    /** The state mirrored: its facing properties mirror with it. */
    public BlockState mirror(net.minecraft.world.level.block.Mirror mirror) {
        // As with rotate, every direction property mirrors here, where the game's default leaves
        // the state unchanged.
        BlockState s = this;
        for (Property<?> p : values.keySet()) if (p instanceof net.minecraft.world.level.block.state.properties.DirectionProperty d) s = s.setValue(d, mirror.mirror(s.getValue(d)));
        return s;
    }

    /** Whether the collision shape fills the whole block. */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        VoxelShape shape = getCollisionShape(level, pos);
        // Only the bounding box is tested here, so a shape with holes or notches that still spans
        // 0 to 1 on each axis counts as full. The game compares the whole shape with a full cube.
        for (Direction.Axis axis : Direction.Axis.values()) if (shape.min(axis) != 0 || shape.max(axis) != 1) return false;
        return true;
    }

    @Override public String toString() { return "Block{" + owner + "}" + (values.isEmpty() ? "" : values.toString()); }
}
