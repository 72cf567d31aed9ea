/*
 * Builds the layout of a dynamic entry grid from the display fields of one participating bill.
 */
package kd.bos.ext.scmc.wirteoff.wfmanual.common;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.scmc.wirteoff.wfmanual.consts.WfBillListField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

public class CreateEntryUtil {

    /**
     * 按参与方单据的显示字段构建分录：每个字段一列，列标识为带后缀的字段名
     */
    public static EntryAp createDynamicEntryAp(String entryKey, WfBillListField billListField) {
        // The entry key serves as both id and key. Each column below records it as its parent id,
        // which attaches the columns to this entry.
        EntryAp entryAp = new EntryAp();
        entryAp.setId(entryKey);
        entryAp.setKey(entryKey);
        // Creates one column per map, in list order: fieldName supplies the column id and key, and
        // fieldCaption supplies the title. A missing map key leaves that value null, and an empty
        // list yields an entry with no columns.
        for (Map<String, Object> field : billListField.getFields()) {
            String fieldName = (String) field.get("fieldName");
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setId(fieldName);
            fieldAp.setKey(fieldName);
            fieldAp.setName(new LocaleString((String) field.get("fieldCaption")));
            fieldAp.setParentId(entryKey);
            entryAp.getItems().add(fieldAp);
        }
        return entryAp;
    }
}
