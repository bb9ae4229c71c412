// Stand-in for Forge's net.minecraftforge.eventbus.api.Event: base of every event.
package net.minecraftforge.eventbus.api;

public class Event {
    /**
     * No setCanceled here.
     */
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }
}
