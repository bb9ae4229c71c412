// Stand-in for Forge 47's net.minecraftforge.fml.event.IModBusEvent: marker for events posted on a mod's own bus.
package net.minecraftforge.fml.event;

public interface IModBusEvent {
}
