// Stand-in for the game API (newer shape): what a frame draws of one living entity.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public boolean isBaby;
    public boolean isInvisibleToPlayer;
}
