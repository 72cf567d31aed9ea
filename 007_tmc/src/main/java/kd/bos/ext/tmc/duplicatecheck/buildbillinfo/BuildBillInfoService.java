/*
 * Implements IBuildBillInfo as the entry point of the duplicate-push check. Source ids of the
 * target bills are grouped by "source!target" type key through BillRelation. Pairs with a blank
 * source type, or listed in the no-check configuration, are skipped. A group whose target type
 * differs from the operation's type is rejected. Each remaining group goes to one shared
 * BuildBillInfo and the records are combined. Business exceptions pass through unchanged, while
 * any other failure is logged and rethrown as a business exception carrying the request trace id.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BuildBillInfoService implements IBuildBillInfo{
    private static final Log logger = LogFactory.getLog(BuildBillInfoService.class);
    /**
     * Set per call in doBuildBillInfo, and read by getsBillIds and buildBillInfos, which must run
     * after it.
     */
    private String tBillType;

    @Override
    public Collection<BillDataInfo> doBuildBillInfo(DynamicObject[] tbills, String tBillType, OperateEnum operate)
    {
        // Returns null, not an empty collection, for empty input or a missing operation.
        if (tbills == null || tbills.length == 0 || operate == null)
            return null;
        this.tBillType = tBillType;
        try
        {
            logger.info( "{}begin_doBuildBillInfo:{}","duplicatePushCheck:", tbills == null ? 0 : tbills.length);
            Map<String, Set<Long>> stIds = getsBillIds(tbills);
            if (stIds == null)
                return null;
            return buildBillInfos(tbills,stIds,operate);
        }
        catch (KDBizException ex)
        {
            // Business validation errors reach the caller unchanged, so their specific messages
            // are kept.
            throw ex;
        }
        catch (Exception ex)
        {
            // The full stack trace goes only to the log, and the user sees just the trace id for
            // lookup.
            logger.info("{}doBuildBillInfo_error:{}","duplicatePushCheck:",
                    ex.getMessage() + Arrays.toString(ex.getStackTrace()));
            logger.error(ex);
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "防重检查发生异常，请联系管理员查看日志(traceId:%1$s)",
                    "BuildBillInfoService_1","bos-ext-tmc",new Object[0])
                    ,RequestContext.get().getTraceId()));
        }
    }

    private Map<String, Set<Long>> getsBillIds(DynamicObject[] tbills)
    {
        BillRelation relation = BillRelation.getInstance();
        // The relation head is built from the target type alone, since source types are only known
        // after grouping.
        return relation.getsIds(tbills,relation.iniRelationHead(null,tBillType));
    }

    private Collection<BillDataInfo> buildBillInfos(DynamicObject[] tbills, Map<String, Set<Long>> stTypesIds,
                                                    OperateEnum operate)
    {
        Collection <BillDataInfo> returns = new ArrayList<>(tbills.length);
        // One instance is reused for every group; its relationHead is reset on each buildBillInfo
        // call.
        BuildBillInfo billInfoService = new BuildBillInfo();
        String stType,sType,tType;
        logger.info("{}begin_buildBillInfos:{}","duplicatePushCheck:", stTypesIds == null ? 0 : stTypesIds.size());
        for (Map.Entry<String,Set<Long>> stTypesEntry : stTypesIds.entrySet())
        {
            stType = stTypesEntry.getKey();
            sType = stType.split("!")[0];
            tType = stType.split("!")[1];
            if (!checkOk(sType, tType))
                continue;
            // Every group must target the operation's bill type, otherwise the whole check fails
            // instead of skipping the group.
            if (!tBillType.equals(tType))
                throw  new KDBizException(String.format(
                        ResManager.loadKDString("数据包的目标单据类型(%1$s)不是本次操作类型(%2$s),防重校验失败。",
                        "BuildBillInfoService_2","bos-ext-tmc",new Object[0]),
                        tType,tBillType));
            returns.addAll(billInfoService.buildBillInfo(stType,stTypesEntry.getValue(),tbills,operate));
        }
        logger.info("{}end_buildBillInfos_returns:{}","duplicatePushCheck:",returns==null ? 0 : returns.size());
        return returns;
    }

    private boolean checkOk(String sType,String tType) {
        if (StringUtils.isBlank(sType) || isNotNeedDo(sType, tType)) {
            logger.info( "{}begin do checkOk_false.", "duplicatePushCheck:");
            return false;
        }
        return true;
    }

    // 配置中列出的源单!目标单关系不做防重校验
    private boolean isNotNeedDo(String sType,String tType) {
        // The config value is trimmed and lower-cased as a whole, then split on commas, and a pair
        // is skipped on an exact "sType!tType" match. Example: value "a!b,c!d" skips a to b. A
        // missing or empty value skips nothing.
        QFilter qFilterNum = new QFilter("number", "=", "fi.cas.model.nocheckrelation");
        DynamicObject payWriteConfig = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{qFilterNum});
        if (payWriteConfig != null) {
            String relations = payWriteConfig.getString("configvalue").trim().toLowerCase(Locale.getDefault());
            if(!StringUtils.isEmpty(relations)) {
                Set<String> relationSets = new HashSet<>(Arrays.asList(relations.split(",")));
                return relationSets.contains(sType + "!" + tType);
            }
        }
        return false;
    }
}
