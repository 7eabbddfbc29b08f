// Stand-in for the game API: a kind of chunk ticket (how long it lasts, 0 = until removed, and what it keeps loaded).
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
    public static final int FLAG_PERSIST = 1;
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_SIMULATION = 4;
    public static final int FLAG_KEEP_DIMENSION_ACTIVE = 8;
    public static final int FLAG_CAN_EXPIRE_IF_UNLOADED = 16;

    public boolean persist() { return (flags & FLAG_PERSIST) != 0; }

    public boolean doesLoad() { return (flags & FLAG_LOADING) != 0; }

    public boolean doesSimulate() { return (flags & FLAG_SIMULATION) != 0; }

    public boolean hasTimeout() { return timeout != 0L; }
}
