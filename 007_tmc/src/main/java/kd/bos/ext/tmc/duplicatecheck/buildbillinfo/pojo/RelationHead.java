/*
 * Carries the field mappings used to find source bills: the source entry names, a map from source
 * bill type to the field holding its bill id, and three string-keyed maps of ordered field-name
 * sets for source entry ids, source ids and source types. Nothing here creates a collection, so
 * each getter returns null until its setter has run.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo.pojo;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RelationHead {
    /**
     * 源单分录名
     */
    private Set<String> sEntryNames;

    /**
     * 源单类型，key:源单类型，value:单据id所在字段
     */
    private Map<String, String> srcTypeMaps;


    /**
     * 源单分录id字段
     */
    private Map<String, LinkedHashSet<String>> initsEntryIdFields;


    /**
     * 源单id字段
     */
    private Map<String, LinkedHashSet<String>> initsIdFields;


    /**
     * 源单类型字段
     */
    private Map<String, LinkedHashSet<String>> initsTypeFields;

    public Map<String, String> getSrcTypeMaps() {
        return srcTypeMaps;
    }

    public void setSrcTypeMaps(Map<String, String> srcTypeMaps) {
        this.srcTypeMaps = srcTypeMaps;
    }

    /**
     * LinkedHashSet keeps field names in the order they were added, so code that iterates these
     * sets sees that order.
     */
    public Map<String, LinkedHashSet<String>> getInitsTypeFields() {
        return initsTypeFields;
    }

    public void setInitsTypeFields(Map<String, LinkedHashSet<String>> initsTypeFields) {
        this.initsTypeFields = initsTypeFields;
    }

    public Set<String> getsEntryNames() {
        return sEntryNames;
    }

    public void setsEntryNames(Set<String> sEntryNames) {
        this.sEntryNames = sEntryNames;
    }


    public Map<String, LinkedHashSet<String>> getInitsEntryIdFields() {
        return initsEntryIdFields;
    }

    public void setInitsEntryIdFields(Map<String, LinkedHashSet<String>> initsEntryIdFields) {
        this.initsEntryIdFields = initsEntryIdFields;
    }

    public Map<String, LinkedHashSet<String>> getInitsIdFields() {
        return initsIdFields;
    }

    public void setInitsIdFields(Map<String, LinkedHashSet<String>> initsIdFields) {
        this.initsIdFields = initsIdFields;
    }
}
