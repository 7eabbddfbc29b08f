/*
 * Sends the riding player's client the ship id, a mask, a range, a liquid flag, four cooldown and
 * maximum pairs, and two plane counts. The constructor checks the array lengths and the range, so
 * both locally built and decoded messages follow the same rules.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.client.RidingSkillInput;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> riding client state. */
public record RidingStateMessage(int shipId, int mask, double range, boolean throughLiquid,
                                 int[] cooldowns, int[] maxima, int lightPlanes, int heavyPlanes) {
    /**
     * Throws unless both arrays have exactly four entries and the range is finite and above zero.
     * The arrays are cloned so later changes by the caller do not reach the message.
     */
    public RidingStateMessage(int shipId, int mask, double range, boolean throughLiquid,
                              int[] cooldowns, int[] maxima, int lightPlanes, int heavyPlanes) {
        if (cooldowns.length != 4 || maxima.length != 4 || !Double.isFinite(range) || range <= 0) {
            throw new IllegalArgumentException("invalid riding state");
        }
        this.shipId = shipId; this.mask = mask; this.range = range; this.throughLiquid = throughLiquid;
        this.cooldowns = cooldowns.clone(); this.maxima = maxima.clone();
        this.lightPlanes = lightPlanes; this.heavyPlanes = heavyPlanes;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(shipId); buf.writeVarInt(mask); buf.writeDouble(range); buf.writeBoolean(throughLiquid);
        // The two arrays are written interleaved as cooldown then maximum for each index, and
        // decode reads them back in that pairing.
        for (int i = 0; i < 4; i++) {
            buf.writeVarInt(cooldowns[i]); buf.writeVarInt(maxima[i]);
        }
        buf.writeVarInt(lightPlanes); buf.writeVarInt(heavyPlanes);
    }

    public static RidingStateMessage decode(FriendlyByteBuf buf) {
        int id = buf.readVarInt(); int mask = buf.readVarInt(); double range = buf.readDouble(); boolean liquid = buf.readBoolean();
        int[] ticks = new int[4]; int[] maxima = new int[4];
        for (int i = 0; i < 4; i++) { ticks[i] = buf.readVarInt(); maxima[i] = buf.readVarInt(); }
        // A decoded range of NaN, infinity or zero fails in the constructor, just as a locally
        // built one does.
        return new RidingStateMessage(id, mask, range, liquid, ticks, maxima, buf.readVarInt(), buf.readVarInt());
    }

    void handle(IPayloadContext ctx) { RidingSkillInput.accept(this); }
}
