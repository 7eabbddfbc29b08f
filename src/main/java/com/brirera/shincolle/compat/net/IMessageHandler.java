package com.brirera.shincolle.compat.net;

/**
 * Per-packet handler, registered against a packet class via
 * {@link SimpleNetworkWrapper#registerMessage}. Receives the deserialised
 * packet alongside a {@link MessageContext} that holds the side-dependent
 * fields.
 */
public interface IMessageHandler<REQ extends IMessage, REPLY extends IMessage> {

    /** Handle an incoming packet. The return value is not used by
     *  {@link SimpleNetworkWrapper}. */
    REPLY onMessage(REQ message, MessageContext ctx);
}
