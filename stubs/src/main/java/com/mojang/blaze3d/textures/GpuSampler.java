// Stand-in for the game API: a GPU texture sampler (no GPU here).
package com.mojang.blaze3d.textures;

public abstract class GpuSampler {}
