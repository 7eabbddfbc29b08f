// Stand-in for the game API: a player's game mode.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    /** The game mode with this id (0 survival to 3 spectator), survival for others. */
    public int getId() { return ordinal(); }

    public static GameType byId(int id) { return id >= 0 && id < values().length ? values()[id] : SURVIVAL; }

    public boolean isCreative() { return this == CREATIVE; }

    public boolean isSurvival() { return this == SURVIVAL || this == ADVENTURE; }

}
