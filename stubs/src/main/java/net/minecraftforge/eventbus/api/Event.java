// Stand-in for Forge's event base class.
package net.minecraftforge.eventbus.api;

public class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    private boolean canceled;

    public boolean isCancelable() {
        return getClass().isAnnotationPresent(Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        // A cancel request on an event without @Cancelable is ignored here; Forge throws instead.
        if (isCancelable()) canceled = cancel;
    }
}
