// Stand-in for NeoForge's AddReloadListenerEvent (net.neoforged.neoforge.event): collects the server data reload
// listeners mods add; the host runs getListeners() when it (re)loads data.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public AddReloadListenerEvent() {
    }

    public void addListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    public List<PreparableReloadListener> getListeners() {
        return Collections.unmodifiableList(listeners);
    }
}
