// Stand-in for the game API: a kind of block entity, the blocks it is valid for and how it is made.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    /**
     * Only the oak sign is valid in this stub; the game's sign type lists every wooden standing
     * and wall sign.
     */
    public static final BlockEntityType<SignBlockEntity> SIGN = net.minecraft.core.Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, "sign",
            new BlockEntityType<>(SignBlockEntity::new, Set.of(net.minecraft.world.level.block.Blocks.OAK_SIGN)));
    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    @Nullable public static ResourceLocation getKey(BlockEntityType<?> type) { return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type); }

    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }

    public Set<Block> getValidBlocks() { return validBlocks; }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
            return new Builder<>(factory, Set.of(validBlocks));
        }

        /**
         * The data-fixer type is ignored in this stub; the game's builder passes it on to the type
         * it builds.
         */
        public BlockEntityType<T> build(@Nullable com.mojang.datafixers.types.Type<?> dataType) { return new BlockEntityType<>(factory, validBlocks); }
    }
}
