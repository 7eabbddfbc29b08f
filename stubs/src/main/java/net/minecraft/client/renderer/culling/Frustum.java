// Stand-in for the game API: the camera's view volume.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection;

    public Frustum(Matrix4f frustum, Matrix4f projection) { intersection = new FrustumIntersection(new Matrix4f(projection).mul(frustum)); }

    /**
     * Tests the box as given; the game first offsets it by the camera position.
     */
    public boolean isVisible(AABB box) {
        return intersection.testAab((float) box.minX, (float) box.minY, (float) box.minZ, (float) box.maxX, (float) box.maxY, (float) box.maxZ);
    }
}
