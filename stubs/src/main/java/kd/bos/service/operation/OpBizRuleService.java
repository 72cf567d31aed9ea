// Stand-in for the Kingdee platform's business-rule service of a server operation: the rules' field needs
// are handed in as the operation prepares its fields (the stand-in's host sets no rules).
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class OpBizRuleService {

    private final List<String> ruleFieldKeys = new ArrayList<>();

    public void firePreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().addAll(ruleFieldKeys);
    }
}
