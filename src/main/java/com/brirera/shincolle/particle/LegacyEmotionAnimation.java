package com.brirera.shincolle.particle;

/**
 * Per-tick animation of one emote bubble: it plays its frames one per tick, holds the last frame,
 * then fades out over its final ticks and is removed.
 */
public final class LegacyEmotionAnimation {
    /** Ticks the last frame stays, and the ticks of the fade at the end of that hold. */
    private static final int HOLD = 30;
    private static final int FADE = 10;
    private final ShipEmotion emotion;
    private int age;

    public LegacyEmotionAnimation(ShipEmotion emotion) {
        this.emotion = emotion;
    }

    public void tick() {
        age++;
    }

    public int frame() {
        return Math.min(age, emotion.maximumAge());
    }

    /** Example: HEART lives 7 + 30 = 37 ticks and is at half alpha 5 ticks before the end. */
    public float alpha() {
        return Math.max(0.0F, Math.min(1.0F, (lifetime() - age) / (float) FADE));
    }

    public boolean removed() {
        return age >= lifetime();
    }

    /** Bubbles keep the size the particle gives them. */
    public float sizeBonus() {
        return 0.0F;
    }

    private int lifetime() {
        return emotion.maximumAge() + HOLD;
    }
}
