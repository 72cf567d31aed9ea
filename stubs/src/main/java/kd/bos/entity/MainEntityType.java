// Stand-in for the Kingdee platform's MainEntityType: the type of a bill or base data entity, primary key id.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }
}
