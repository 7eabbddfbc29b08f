package com.brirera.shincolle.capability;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * The commander record of a player: commander level and the EXP in the current level. It is held
 * on the player through {@link IPlayerTeitoku}.
 */
public class CapaTeitoku implements ICapaTeitoku
{
    private int commanderLevel = 1;
    private int commanderExp;

    /** The player's record, created on first use (every player holds one through PlayerTeitokuInject). */
    public static CapaTeitoku getTeitokuCapability(Player player)
    {
        IPlayerTeitoku holder = (IPlayerTeitoku) player;
        if (holder.shincolle$getCapa() == null) holder.shincolle$setCapa(new CapaTeitoku());
        return holder.shincolle$getCapa();
    }

    public int getCommanderLevel() { return commanderLevel; }

    public void setCommanderLevel(int level) { commanderLevel = level; }

    public int getCommanderExp() { return commanderExp; }

    public void setCommanderExp(int exp) { commanderExp = exp; }

    @Override
    public CompoundTag saveNBTData(CompoundTag nbt)
    {
        nbt.putInt("ShinColleCommanderLevel", commanderLevel);
        nbt.putInt("ShinColleCommanderExp", commanderExp);
        return nbt;
    }

    @Override
    public void loadNBTData(CompoundTag nbt)
    {
        commanderLevel = Math.max(1, nbt.getIntOr("ShinColleCommanderLevel", 1));
        commanderExp = nbt.getIntOr("ShinColleCommanderExp", 0);
    }
}
