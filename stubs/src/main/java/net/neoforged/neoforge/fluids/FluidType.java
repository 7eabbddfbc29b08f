// Stand-in for the NeoForge API: the properties shared by a fluid's still and flowing forms (name, sounds).
package net.neoforged.neoforge.fluids;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.SoundAction;

public class FluidType {
    private final String descriptionId;
    private final Map<SoundAction, SoundEvent> sounds;

    public FluidType(String descriptionId, Map<SoundAction, SoundEvent> sounds) {
        this.descriptionId = descriptionId;
        this.sounds = sounds;
    }

    public String getDescriptionId() { return descriptionId; }

    public SoundEvent getSound(SoundAction action) { return sounds.get(action); }

    /** No dimension of the stand-in is ultra-warm, so no fluid vaporizes where it is placed. */
    public boolean isVaporizedOnPlacement(Level level, BlockPos pos, FluidStack stack) { return false; }

    public void onVaporize(Player player, Level level, BlockPos pos, FluidStack stack) { }
}
