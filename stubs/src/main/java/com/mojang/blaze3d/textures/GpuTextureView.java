// Stand-in for the game API: a view of a GPU texture (no GPU here).
package com.mojang.blaze3d.textures;

public abstract class GpuTextureView {}
