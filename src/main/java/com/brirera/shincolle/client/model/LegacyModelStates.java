package com.brirera.shincolle.client.model;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.state.ShipModelVisibilityTable;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

/** Reusable live-entity application of {@link ShipModelVisibilityTable}. */
final class LegacyModelStates {
    /** Sets part visibility from the ship's current display state; models without a table are left alone. */
    static void apply(Class<?> type, Map<String, List<ModelPart>> parts, PlayableShipEntity ship) {
        if (ship == null || parts == null) return;
        // Looked up by legacy name, so a model without a table entry is left untouched.
        ShipModelVisibilityTable.Model model = ShipModelVisibilityTable.model(LegacyModelTransforms.legacyName(type));
        if (model == null) return;
        apply(model, parts, ship.modelDisplayState());
    }

    /** Applies a state's visibility to every indexed copy of the table's parts. */
    static void apply(ShipModelVisibilityTable.Model model, Map<String, List<ModelPart>> parts, int state) {
        // Only the table's parts change, and every copy of a name gets the same value. Names
        // missing from the index are skipped, and all other parts keep their visibility.
        for (String name: model.parts().keySet())
            for (ModelPart part: parts.getOrDefault(name, List.of()))
                part.visible = model.visible(name, state);
    }

    private LegacyModelStates() {}
}
