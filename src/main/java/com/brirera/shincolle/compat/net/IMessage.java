package com.brirera.shincolle.compat.net;

import io.netty.buffer.ByteBuf;

/**
 * Serialisation contract for packets sent through {@link SimpleNetworkWrapper}.
 *
 * <p>{@link #fromBytes} reads the fields in the same order {@link #toBytes}
 * wrote them.
 */
public interface IMessage {

    /**
     * The read order must match toBytes exactly, or every later field is misread.
     */
    void fromBytes(ByteBuf buf);

    void toBytes(ByteBuf buf);
}
