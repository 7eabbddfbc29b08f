// Stand-in for the NeoForge API: posted on player input; cancelling an interaction key stops its action.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    /** The attack, use or pick-block key was pressed. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        public enum Kind { ATTACK, USE, PICK_BLOCK }

        private final Kind kind;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(Kind kind, InteractionHand hand) {
            this.kind = kind;
            this.hand = hand;
        }

        public boolean isAttack() { return kind == Kind.ATTACK; }

        public boolean isUseItem() { return kind == Kind.USE; }

        public boolean isPickBlock() { return kind == Kind.PICK_BLOCK; }

        public InteractionHand getHand() { return hand; }

        public void setSwingHand(boolean value) { swingHand = value; }

        public boolean shouldSwingHand() { return swingHand; }
    }
}
