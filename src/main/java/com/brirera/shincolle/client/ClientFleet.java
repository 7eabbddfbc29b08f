/*
 * Holds the most recent roster message on the client; accept replaces it and fleet returns it,
 * which is null until one arrives.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.network.RosterSyncMessage;

/** Latest fleet roster received. */
public final class ClientFleet {
    private static RosterSyncMessage fleet;

    private ClientFleet() {}

    public static void accept(RosterSyncMessage message) {
        fleet = message;
    }

    public static RosterSyncMessage fleet() {
        return fleet;
    }
}
