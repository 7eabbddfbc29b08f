package com.brirera.shincolle.compat.net;

/**
 * Where a packet sent with {@link SimpleNetworkWrapper#sendToAllAround} is heard: a legacy
 * dimension id, a centre and a range in blocks.
 */
public class TargetPoint {

    public final int dimension;
    public final double x, y, z, range;

    public TargetPoint(int dimension, double x, double y, double z, double range) {
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.range = range;
    }
}
