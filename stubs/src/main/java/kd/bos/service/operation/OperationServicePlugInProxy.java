// Stand-in for the Kingdee platform's plug-in proxy of a server operation: hands the operation's events to
// the operation plug-ins the host registered for it (registerPlugIn: the host's).
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class OperationServicePlugInProxy {

    private final List<Consumer<PreparePropertysEventArgs>> preparePropertysListeners = new ArrayList<>();

    public void registerPlugIn(Consumer<PreparePropertysEventArgs> preparePropertys) {
        preparePropertysListeners.add(preparePropertys);
    }

    public void firePreparePropertys(PreparePropertysEventArgs args) {
        for (Consumer<PreparePropertysEventArgs> listener : preparePropertysListeners) {
            listener.accept(args);
        }
    }
}
