/*
 * Maintains the link subentries that point a bill's entry rows back to source rows. Entries are
 * found by walking the bill type's properties and keeping any value that is a
 * DynamicObjectCollection. A row's link collection is the property named after the entry key plus
 * _lk. clearBillLink empties those link collections. addBillLink gives each row of a copied bill
 * one link to the source bill's row at the same index.
 */
package kd.bos.ext.scmc.chargeagainst.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 单据的BOTP关联关系：分录行上的关联子分录（分录标识_lk）
 */
public class BotpLinkHelper {

    private static final String LINK_SUFFIX = "_lk";

    /**
     * 清除单据各分录行的关联关系
     */
    public static void clearBillLink(DynamicObject bill) {
        // Only top-level collection values are treated as entries, and subentries nested inside
        // rows are not walked.
        for (IDataEntityProperty property : bill.getDynamicObjectType().getProperties()) {
            Object value = bill.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                clearBillEntryLink((DynamicObjectCollection) value);
            }
        }
    }

    /**
     * 清除分录行的关联关系
     */
    public static void clearBillEntryLink(DynamicObjectCollection entryList) {
        for (DynamicObject entry : entryList) {
            for (IDataEntityProperty property : entry.getDynamicObjectType().getProperties()) {
                // Any row property whose name ends in _lk is cleared, whichever entry the row
                // belongs to.
                if (property.getName().endsWith(LINK_SUFFIX)) {
                    entry.getDynamicObjectCollection(property.getName()).clear();
                }
            }
        }
    }

    /**
     * 复制出来的单据逐行关联到原单的对应行
     */
    public static void addBillLink(DynamicObject srcBill, DynamicObject copyBill) {
        for (IDataEntityProperty property : copyBill.getDynamicObjectType().getProperties()) {
            String entryKey = property.getName();
            Object copyValue = copyBill.get(entryKey);
            if (!(copyValue instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection copyEntries = (DynamicObjectCollection) copyValue;
            DynamicObjectCollection srcEntries = srcBill.getDynamicObjectCollection(entryKey);
            // Rows pair by index and stop at the shorter collection. For example, 3 copy rows and
            // 2 source rows link only rows 0 and 1.
            for (int i = 0; i < copyEntries.size() && i < srcEntries.size(); i++) {
                // Names are derived from the entry key: billentry gives billentry_lk, with fields
                // billentry_lk_stableid, billentry_lk_sbillid and billentry_lk_sid.
                String linkKey = entryKey + LINK_SUFFIX;
                // addNew appends, so running clearBillLink beforehand leaves exactly one link per
                // row when this runs again on the same copy.
                DynamicObject link = copyEntries.get(i).getDynamicObjectCollection(linkKey).addNew();
                link.set(linkKey + "_stableid",
                        EntityMetadataCache.loadTableDefine(srcBill.getDataEntityType().getName(), entryKey).getTableId());
                link.set(linkKey + "_sbillid", srcBill.getPkValue());
                link.set(linkKey + "_sid", srcEntries.get(i).getPkValue());
            }
        }
    }
}
