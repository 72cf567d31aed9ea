/*
 * Checks on convert rules. checkGroupByModeStrategy throws unless StdConfig exempts the rule or
 * its entry grouping setting passes; ruleIsSetting tells whether a target field has a usable
 * mapping; isPushAndSave decides whether a pushed bill will be saved.
 */
package kd.bos.ext.fi.plugin.ArApConvert.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.plugin.ArApConvert.util.StdConfig;

public class BOTPHelper {

    public static void checkGroupByModeStrategy(ConvertRuleElement rule){

        String noCheckRuleIds = StdConfig.get("noCheckGroupByModeRuleId");
        if(noCheckRuleIds != null){
            // The exemption list is split on commas without trimming, so "a, b" exempts "a" and "
            // b", not "b".
            Set<String> noCheckRuleIdSet = Arrays.stream(noCheckRuleIds.split(",")).collect(Collectors.toSet());

            // 免校验的规则直接返回
            if (noCheckRuleIdSet.contains(rule.getId())){
                return;
            }
        }

        int groupByMode2 = rule.getGroupByPolicy().getGroupByMode2().getValue();
        String groupByField2 = rule.getGroupByPolicy().getGroupByField2();
        // Passes when mode2 is non-zero, unless it is 2 with a grouping field set; e.g. mode 1
        // passes, mode 2 with no field passes, mode 0 or mode 2 with a field throws.
        if (0 != groupByMode2 && (2 != groupByMode2 || ObjectUtils.isEmpty(groupByField2))) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("不允许分录行合并下推，请修改转换规则>分单合并>单据体行合并策略。", "BOTPHelper_3", "bos-ext-fi", new Object[0]));
    }

    /**
     * 判断转换规则中，是否有配置指定字段。
     *
     * @param rule
     * @param onlySourceField 是否只当设置源字段才返回 true
     * @param fieldKey        目标字段 fieldkey
     * @return
     */
    public static boolean ruleIsSetting(ConvertRuleElement rule, boolean onlySourceField, String fieldKey) {
        boolean isSetting = false;

        if (rule == null || ObjectUtils.isEmpty(fieldKey)) return isSetting;

        // 获取转换规则中所有的字段映射策略列表
        List<FieldMapItem> fieldMaps = rule.getFieldMapPolicy().getFieldMaps();

        // 遍历所有字段映射策略
        for (FieldMapItem field : fieldMaps) {

            // 获取目标字段，如果不是指定字段，跳过
            String targetFieldKey = field.getTargetFieldKey();
            // Only the first mapping whose target matches decides the result; the loop returns on
            // it either way.
            if (!fieldKey.equals(targetFieldKey)) continue;

            // 获取转换类型
            String convertType = field.getConvertType();
            // 判断是否设置了源字段
            if ("SourceField".equals(convertType) && !ObjectUtils.isEmpty(field.getSourceFieldKey())) {
                isSetting = true;
                return isSetting;
            }

            // Formula-type mappings count only when onlySourceField is false and the formula is
            // non-empty.
            if (!onlySourceField && !"SourceField".equals(convertType) &&
                    !ObjectUtils.isEmpty(field.getFormula())) {
                isSetting = true;
                return isSetting;
            }
            return isSetting;
        }

        return isSetting;

    }

    public static boolean isPushAndSave(ConvertRuleElement rule, DynamicObject bill) {
        // True if the rule saves automatically or the bill already has a non-zero id.
        return rule.isAutoSave() || (bill.getLong("id") != 0);
    }

}
