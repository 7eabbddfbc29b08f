// Stand-in for the Fabric API: the HUD parts in drawing order (the vanilla ones draw nothing here), which mods add
// to and wrap. The host draws them each frame through render.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

public final class HudElementRegistry {
    private static final List<ResourceLocation> ORDER = new ArrayList<>(VanillaHudElements.ORDER);
    private static final Map<ResourceLocation, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        for (ResourceLocation id : VanillaHudElements.ORDER) ELEMENTS.put(id, (graphics, delta) -> {});
    }

    private HudElementRegistry() {}

    public static synchronized void addLast(Identifier id, HudElement element) { add(ORDER.size(), id, element); }

    public static synchronized void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) { add(indexOf(beforeThis), id, element); }

    /** Wraps the element under the id; the replacer gets the one registered so far. */
    public static synchronized void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        indexOf(id);
        ELEMENTS.put(id, replacer.apply(ELEMENTS.get(id)));
    }

    /** Host side: draws every part in order. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        List<HudElement> elements;
        synchronized (HudElementRegistry.class) {
            elements = ORDER.stream().map(ELEMENTS::get).toList();
        }
        for (HudElement element : elements) element.extractRenderState(graphics, deltaTracker);
    }

    private static void add(int index, Identifier id, HudElement element) {
        if (ELEMENTS.containsKey(id)) throw new IllegalArgumentException("HUD element " + id + " registered twice");
        ORDER.add(index, id);
        ELEMENTS.put(id, element);
    }

    private static int indexOf(ResourceLocation id) {
        int index = ORDER.indexOf(id);
        if (index < 0) throw new IllegalArgumentException("No HUD element " + id);
        return index;
    }
}
