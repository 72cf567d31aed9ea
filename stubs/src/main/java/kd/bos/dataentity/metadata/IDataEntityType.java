// Stand-in for the Kingdee platform's IDataEntityType: an entity type, its name and its properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends java.io.Serializable {

    String getName();

    /** The type this one is an entry of; a main entity type has none. */
    default IDataEntityType getParent() {
        return null;
    }

    DataEntityPropertyCollection getProperties();

    /** The type's name as users read it; its name when none is set. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }
}
