// Stand-in for the NeoForge API: posted on the mod bus to register chunk ticket controllers.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Set;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final Set<TicketController> controllers;

    public RegisterTicketControllersEvent(Set<TicketController> controllers) { this.controllers = controllers; }

    public void register(TicketController controller) {
        if (!controllers.add(controller)) throw new IllegalArgumentException("Duplicate ticket controller " + controller.id());
    }
}
