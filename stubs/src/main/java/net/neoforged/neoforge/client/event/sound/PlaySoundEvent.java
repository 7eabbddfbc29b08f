// Stand-in for the NeoForge API: posted when the client is about to play a sound; the sound may be replaced or dropped (null).
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.bus.api.Event;

public class PlaySoundEvent extends Event {
    private final SoundManager engine;
    private final SoundInstance originalSound;
    private SoundInstance sound;

    public PlaySoundEvent(SoundManager engine, SoundInstance sound) {
        this.engine = engine;
        this.originalSound = sound;
        this.sound = sound;
    }

    public String getName() { return originalSound.getLocation().getPath(); }

    public SoundInstance getSound() { return sound; }

    public void setSound(SoundInstance sound) { this.sound = sound; }
}
