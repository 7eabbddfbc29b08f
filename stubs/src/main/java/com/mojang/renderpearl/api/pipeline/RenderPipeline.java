// Stand-in for the game API (newer shape): a named way of drawing (drawing does nothing here).
package com.mojang.renderpearl.api.pipeline;

public record RenderPipeline(String location) {}
