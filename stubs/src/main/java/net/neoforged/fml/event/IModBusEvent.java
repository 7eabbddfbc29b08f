// Stand-in for the FML loader API: marks an event posted on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
