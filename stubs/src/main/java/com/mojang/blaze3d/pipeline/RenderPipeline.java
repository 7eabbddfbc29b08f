// Stand-in for the game API (newer shape): a named way of drawing (drawing does nothing here).
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String location) {}
