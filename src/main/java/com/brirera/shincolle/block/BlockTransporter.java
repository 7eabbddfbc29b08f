/*
 * Keeps a level from 1 to 3 in the block state and reports ownership, upgrades, dismantling and
 * breakage to TransporterHelper by server level and position. A player placing the block becomes
 * its owner. On the server, a right-click claims an unowned block and turns away non-owners
 * outside creative. It then either spends resonite to raise the level or opens the menu. An
 * owner's break reports dismantling from playerWillDestroy, and onRemove then reports breakage
 * once the position holds a different block.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.LegacyBlockSetup;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.utility.TransporterHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Transporter block with an owner and an upgrade level.
 * Right-click by the owner opens its menu; right-click with resonite upgrades it.
 */
public class BlockTransporter extends BasicBlock
{

    public static final String NAME = "BlockTransporter";
    /** Upgrade level 1..3. */
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 3);

    /** Resonite blocks required to upgrade level n -> n+1 (so 2 for lv2, 4 for lv3). */
    private static final int[] UPGRADE = {0, 0, 2, 4};

    public BlockTransporter()
    {
        // Light rises with level as 5 + level * 3, giving 8, 11 and 14 for levels 1, 2 and 3.
        super(LegacyBlockSetup.copy(Blocks.IRON_BLOCK).strength(8F, 1200F)
                .lightLevel(s -> 5 + s.getValue(LEVEL) * 3));
        setUnlocalizedName(NAME);
        setRegistryName(NAME);

        // New blocks start at level 1, the lowest value LEVEL allows.
        this.registerDefaultState(this.stateDefinition.any().setValue(LEVEL, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b)
    {
        b.add(LEVEL);
    }

    // ---- lifecycle -------------------------------------------------------

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack)
    {
        super.setPlacedBy(level, pos, state, placer, stack);

        // Only server-side placement by a player registers an owner; placement by anything else
        // leaves the block unowned until its first right-click claims it.
        if (level instanceof ServerLevel sl && placer instanceof Player player)
        {
            TransporterHelper.placed(sl, pos, player, state.getValue(LEVEL));
        }
    }

    /**
     * The owner breaking the block dismantles it.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player)
    {
        // ownerAt can give null for an unowned block, and equals(null) is false, so only the
        // registered owner triggers dismantling.
        if (level instanceof ServerLevel sl
                && player.getUUID().equals(TransporterHelper.ownerAt(sl, pos)))
        {
            TransporterHelper.dismantled(sl, pos);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved)
    {
        // the block was replaced by a different block
        if (!now.is(this) && level instanceof ServerLevel sl)
        {
            // Upgrades rewrite the state with the same block, so the now.is(this) test keeps them
            // from being reported as breakage.
            TransporterHelper.broken(sl, pos);
        }
        super.onRemove(state, level, pos, now, moved);
    }

    // ---- interaction -----------------------------------------------------

    @Override
    public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit)
    {
        // Off-hand calls pass, so each click runs this logic once, for the main hand only.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        // The client only acknowledges the click; all work happens on the server, which is what
        // makes the two casts below hold.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        ServerLevel sl = (ServerLevel) level;
        ServerPlayer sp = (ServerPlayer) player;

        // owner gate (registers owner if unowned)
        java.util.UUID owner = TransporterHelper.ownerAt(sl, pos);
        if (owner == null)
        {
            TransporterHelper.placed(sl, pos, player, state.getValue(LEVEL));
            owner = player.getUUID();
        }
        // Creative players skip the owner check and may upgrade or open another player's
        // transporter.
        if (!owner.equals(player.getUUID()) && !player.isCreative())
        {
            player.sendSystemMessage(Component.translatable(
                    "chat.shincolle:transporter.notyours").withStyle(ChatFormatting.YELLOW));
            return InteractionResult.CONSUME;
        }

        // right-click with resonite upgrades it
        ItemStack held = player.getItemInHand(hand);
        int lv = state.getValue(LEVEL);
        // The lv < 3 guard keeps lv + 1 inside LEVEL's range and inside the bounds of the lookup
        // arrays.
        if (lv < 3 && held.is(ModBlocks.BlockResonite.asItem()))
        {
            // Cost is looked up by the target level: going from 1 to 2 needs UPGRADE[2] = 2
            // resonite, and going from 2 to 3 needs UPGRADE[3] = 4.
            int need = UPGRADE[lv + 1];
            // With too few items the upgrade is refused and nothing is taken; creative players
            // skip both the check and the cost.
            if (held.getCount() < need && !player.isCreative())
            {
                player.sendSystemMessage(Component.translatable(
                        "chat.shincolle:transporter.upgradeneed", need)
                        .withStyle(ChatFormatting.YELLOW));
                return InteractionResult.CONSUME;
            }
            if (!player.isCreative()) held.shrink(need);
            // Flag 3 updates neighbours and sends the new state to clients.
            level.setBlock(pos, state.setValue(LEVEL, lv + 1), 3);
            TransporterHelper.upgraded(sl, pos, lv + 1);
            level.playSound(null, pos,
                    net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 1.2F);
            // The message shows the new level with the capacity and summon seconds that
            // TransporterHelper's arrays hold at that index.
            player.sendSystemMessage(Component.translatable(
                    "chat.shincolle:transporter.upgraded", lv + 1,
                    TransporterHelper.CAPACITY[lv + 1],
                    TransporterHelper.SUMMON_SECONDS[lv + 1])
                    .withStyle(ChatFormatting.AQUA));
            return InteractionResult.CONSUME;
        }

        // otherwise open the menu
        TransporterHelper.open(sp, pos);
        return InteractionResult.CONSUME;
    }
}
