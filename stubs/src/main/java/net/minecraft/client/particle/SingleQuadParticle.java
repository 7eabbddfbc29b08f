// Stand-in for the game API: a particle drawn as one camera-facing square.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }

    @Override
    public void render(VertexConsumer consumer, Camera camera, float partialTicks) {
        Quaternionf rotation = new Quaternionf(camera.rotation());
        if (roll != 0.0F) rotation.rotateZ(Mth.lerp(partialTicks, oRoll, roll));
        Vec3 view = camera.getPosition();
        float px = (float) (Mth.lerp(partialTicks, xo, x) - view.x);
        float py = (float) (Mth.lerp(partialTicks, yo, y) - view.y);
        float pz = (float) (Mth.lerp(partialTicks, zo, z) - view.z);
        float size = getQuadSize(partialTicks);
        int light = getLightColor(partialTicks);
        vertex(consumer, rotation, px, py, pz, 1.0F, -1.0F, size, getU1(), getV1(), light);
        vertex(consumer, rotation, px, py, pz, 1.0F, 1.0F, size, getU1(), getV0(), light);
        vertex(consumer, rotation, px, py, pz, -1.0F, 1.0F, size, getU0(), getV0(), light);
        vertex(consumer, rotation, px, py, pz, -1.0F, -1.0F, size, getU0(), getV1(), light);
    }

    private void vertex(VertexConsumer consumer, Quaternionf rotation, float x, float y, float z, float cx, float cy,
            float size, float u, float v, int light) {
        Vector3f corner = new Vector3f(cx, cy, 0.0F).rotate(rotation).mul(size).add(x, y, z);
        consumer.addVertex(corner.x(), corner.y(), corner.z()).setUv(u, v).setColor(rCol, gCol, bCol, alpha).setLight(light);
    }

    public float getQuadSize(float partialTicks) { return quadSize; }

    protected abstract float getU0();

    protected abstract float getU1();

    protected abstract float getV0();

    protected abstract float getV1();
}
