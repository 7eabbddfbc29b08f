// Stand-in for the game API: the limb-swing state of a walking entity.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld, speed, position;

    public float speed() { return speed; }

    public float speed(float partialTick) { return speedOld + (speed - speedOld) * partialTick; }

    public float position(float partialTick) { return position - speed * (1.0F - partialTick); }
}
