// Stand-in for the Kingdee platform's OpBizRuleService, the business-rule service of a server operation: the rules
// would add the fields they need as the operation prepares its fields; the stand-in's host sets no rules.
package kd.bos.service.operation;

import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class OpBizRuleService {

    public void firePreparePropertys(PreparePropertysEventArgs args) {
    }
}
