// Stand-in for the game API (newer package of RenderType): the same render types under the newer name.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class RenderType extends net.minecraft.client.renderer.RenderType {
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, ResourceLocation texture) { super(name, format, mode, texture); }

    public boolean isOutline() { return toString().equals("outline"); }

    /** The outline pass of a textured type: the same texture drawn as a glowing outline. */
    public Optional<RenderType> outline() {
        return isOutline() || texture() == null ? Optional.empty() : Optional.of(new RenderType("outline", format(), mode(), texture()));
    }
}
