// Stand-in for the game API: an entity's changed synched values.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

import java.util.ArrayList;
import java.util.List;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<ClientGamePacketListener> {
    public static final int EOF_MARKER = 255;
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetEntityDataPacket> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> {
            buf.writeVarInt(p.id);
            for (SynchedEntityData.DataValue<?> v : p.packedItems) v.write(buf);
            buf.writeByte(EOF_MARKER);
        },
        buf -> {
            int id = buf.readVarInt();
            List<SynchedEntityData.DataValue<?>> l = new ArrayList<>();
            for (int i; (i = buf.readUnsignedByte()) != EOF_MARKER; ) l.add(SynchedEntityData.DataValue.read(buf, i));
            return new ClientboundSetEntityDataPacket(id, l);
        });
}
