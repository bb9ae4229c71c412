// Stand-in for Forge 47's net.minecraftforge.registries.RegisterEvent: one mod-bus event; each attached DeferredRegister fills its entries.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/**
 * No registry key.
 */
public class RegisterEvent extends Event implements IModBusEvent {
    public RegisterEvent() {
    }
}
