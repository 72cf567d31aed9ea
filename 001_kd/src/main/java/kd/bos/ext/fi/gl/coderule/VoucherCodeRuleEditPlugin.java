/*
 * Narrows the required-field condition editor of the gl_voucher code rule to a single field.
 * getBizObjectNumber ties this plugin to the code-rule editor of that entity, and
 * beforeInitFilterCondition then rewrites the arguments it is given: only the billstatus column
 * survives, its operators are cut down to checkbox-equals, and the field keys are filtered to
 * billstatus in the same way.
 */
package kd.bos.ext.fi.gl.coderule;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.ext.BeforeInitFilterConditionArgs;
import kd.bos.coderule.ext.ICodeRuleEditPlugin;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;

/**
 * 凭证编码规则扩展点实现 - 限制必录项字段类型为复选框
 */
public class VoucherCodeRuleEditPlugin implements ICodeRuleEditPlugin {
    /**
     * 字段名 fieldName
     */
    private static final String FIELD_NAME = "fieldName";
    /**
     * 比较类型 compareTypes
     */
    private static final String COMPARE_TYPES = "compareTypes";
    /**
     * 凭证编码实体 gl_voucher
     */
    private static final String GL_VOUCHER = "gl_voucher";
    /**
     * 字段名 billstatus
     */
    private static final String BILLSTATUS = "billstatus";

    /**
     * 返回编码规则实体的编号，实体编号相同的编码规则编辑界面，会触发ICodeRuleEditPlugin接口实现逻辑
     *
     * @return 凭证实体编码
     */
    @Override
    public String getBizObjectNumber() {
        return GL_VOUCHER;
    }

    /**
     * 设置必录项字段中可选择的字段和字段类型
     *
     * @param args 前处理参数
     */
    @Override
    public void beforeInitFilterCondition(BeforeInitFilterConditionArgs args) {
        // 凭证表相关的字段集合
        List<Map<String, Object>> filterColumns = args.getFilterColumns();
        //过滤必录项支持的类型为复选框
        List<Map<String, Object>> VOUCHER_FILTER_COLUMNS = filterColumns.stream().filter(x -> {
            // Null column maps are dropped instead of failing the match.
            if (x == null) {
                return false;
            }
            String billStatus = BILLSTATUS;
            String nameKey = FIELD_NAME;
            // The match ignores case; a column with no fieldName turns into the string "null" and
            // is dropped.
            return billStatus.equalsIgnoreCase(String.valueOf(x.get(nameKey)));
        }).peek(x -> {
            String compareTypesKey = COMPARE_TYPES;
            // 所有复选框支持的算子
            Object compareTypes = x.get(compareTypesKey);
            // The operator list inside the column map is edited in place, and peek runs for every
            // kept column because collect pulls each element through; entries that are not
            // CompareTypeDto are kept, and only DTOs with an id other than checkbox-equals are
            // removed.
            if (compareTypes instanceof List) {
                // 修改支持的算子为复选框等于
                ((List<?>) compareTypes).removeIf(
                        c -> (c instanceof CompareTypeDto) && !(CompareTypeEnum.CHECKBOXEQUAL.getId().equalsIgnoreCase(
                                ((CompareTypeDto) c).getId())));
            }
        }).collect(Collectors.toList());
        // 设置新的编码规则必录项可选择字段
        args.setFilterColumns(VOUCHER_FILTER_COLUMNS);
        // 设置新的编码规则字段编码
        args.setFieldKeys((List) args.getFieldKeys()
                .stream()
                .filter(fieldKey -> BILLSTATUS.equalsIgnoreCase((String) fieldKey))
                .collect(Collectors.toList()));
    }
}
