// Stand-in for the game API: a superflat world's layers, bottom first.
package net.minecraft.world.level.levelgen.flat;

import java.util.List;

public class FlatLevelGeneratorSettings {
    private final List<FlatLayerInfo> layersInfo;

    public FlatLevelGeneratorSettings(List<FlatLayerInfo> layersInfo) { this.layersInfo = List.copyOf(layersInfo); }

    public List<FlatLayerInfo> getLayersInfo() { return layersInfo; }
}
