// Stand-in for the game API: plays sounds; the stand-in records what would be heard (after PlaySoundEvent) and
// makes no noise.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        PlaySoundEvent event = NeoForge.EVENT_BUS.post(new PlaySoundEvent(this, sound));
        if (event.getSound() != null) played.add(event.getSound());
    }

    /** One client tick: the tickable sounds that have not stopped update. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(played)) {
            if (sound instanceof net.minecraft.client.resources.sounds.TickableSoundInstance tickable && !tickable.isStopped()) tickable.tick();
        }
    }

    /** The sounds played so far, oldest first. */
    public List<SoundInstance> getPlayed() { return played; }
}
