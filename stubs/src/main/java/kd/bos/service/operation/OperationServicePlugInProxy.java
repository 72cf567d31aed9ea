// Stand-in for the Kingdee platform's OperationServicePlugInProxy, the plug-in proxy of a server operation: hands
// the operation's events to its operation plug-ins; the stand-in's host registers none, so the events go nowhere.
package kd.bos.service.operation;

import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class OperationServicePlugInProxy {

    public void firePreparePropertys(PreparePropertysEventArgs args) {
    }
}
