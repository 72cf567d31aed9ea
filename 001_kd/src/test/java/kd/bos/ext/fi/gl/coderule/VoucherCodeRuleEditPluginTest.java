/*
 * Tests VoucherCodeRuleEditPlugin for gl_voucher. Of the filter columns offered for a voucher with
 * billno, org and billstatus, beforeInitFilterCondition must keep only billstatus, limited to the
 * CHECKBOXEQUAL compare type. Of the field keys, it must keep only "BillStatus".
 */
package kd.bos.ext.fi.gl.coderule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.coderule.ext.BeforeInitFilterConditionArgs;
import kd.bos.coderule.ext.ICodeRuleEditPlugin;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;

class VoucherCodeRuleEditPluginTest {

    @Test
    void onlyTheCheckBoxStatusMayBeMadeRequiredAndOnlyAsCheckBoxEqual() {
        MainEntityType voucher = new MainEntityType("gl_voucher");
        voucher.addProperty(new DynamicProperty("billno", String.class));
        voucher.addProperty(new BasedataProp("org", "bos_org"));
        // billstatus is declared Boolean, as a check box field.
        voucher.addProperty(new DynamicProperty("billstatus", Boolean.class));
        ICodeRuleEditPlugin plugin = new VoucherCodeRuleEditPlugin();
        // the code rule editor offers the fields of the entity the rule is for to its plug-ins
        List<Map<String, Object>> columns = new ArrayList<>();
        for (FilterField field : new EntityTypeUtil().getFilterFields(true, voucher, true)) {
            columns.add(field.createFilterColumn());
        }
        // A null column is included, and the plugin must pass over it without failing.
        columns.add(null);
        BeforeInitFilterConditionArgs args = new BeforeInitFilterConditionArgs(columns,
                new ArrayList<>(java.util.Arrays.asList("billno", "org", "BillStatus")));

        assertEquals("gl_voucher", plugin.getBizObjectNumber());
        plugin.beforeInitFilterCondition(args);

        // The billno and org columns are removed, and so is the null column.
        assertEquals(1, args.getFilterColumns().size());
        Map<String, Object> status = args.getFilterColumns().get(0);
        assertEquals("billstatus", status.get("fieldName"));
        assertEquals(Collections.singletonList(CompareTypeEnum.CHECKBOXEQUAL.getId()), ((List<?>) status.get("compareTypes"))
                .stream().map(x -> ((CompareTypeDto) x).getId()).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("BillStatus"), args.getFieldKeys());
    }
}
