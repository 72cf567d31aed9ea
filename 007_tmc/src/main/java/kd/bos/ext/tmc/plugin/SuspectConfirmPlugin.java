/*
 * Shows the bills passed in as custom parameters next to tabs of their suspected duplicate bills,
 * and lets the user confirm some of them. afterCreateNewData opens the list of current bills, then
 * queries fcs_suspectbill rows. It groups the suspect ids by bill and then by entity, stores the
 * groups in the page cache and opens one tab per entity. propertyChanged rebuilds those tabs from
 * the cached groups, so it depends on afterCreateNewData having filled the cache first.
 * beforeDoOperation handles confirm and close, and beforeClosed returns the unconfirmed ids to the
 * parent unless the page cache records a confirm.
 */
package kd.bos.ext.tmc.plugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 疑似重复收付款单据展示+确认
 */
public class SuspectConfirmPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(SuspectConfirmPlugin.class);
    private static final String SUSPECT_TABAP = "suspect_tabap";
    private static final String CURRENTDATA_FLEXPANELAP = "currentdata_flexpanelap";
    private static final String FCS_INCONTAINER_LIST = "fcs_incontainer_list";
    /**
     * Aliases the suspectentry fields, so each returned row can be read with getLong("billid"),
     * getString("suspectbillentity") and getLong("suspectbillid").
     */
    private static final String SELECTFIELDS =
            "billid,suspectentry.suspectbillentity suspectbillentity,suspectentry.suspectbillid suspectbillid,suspectset.number,destdescribe";
    /**
     * Page cache keys: SUSPECTDATA holds the raw query rows, and SUSPECTRESULTDATA holds the
     * per-bill, per-entity suspect ids that showSuspectDataForm deserializes.
     */
    private static final String SUSPECTRESULTDATA = "suspectResultData";
    private static final String SUSPECTDATA = "suspectData";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both parameters come from the opener; billid is a JSON array of ids, and nothing is
        // built unless it and billentity are present.
        String billentity = (String) getView().getFormShowParameter().getCustomParam("billentity");
        JSONArray billIds = (JSONArray) getView().getFormShowParameter().getCustomParam("billid");
        // 当前业务数据展示list
        if (EmptyUtil.isNoEmpty(billentity) && billIds != null) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(billentity);
            listShowParameter.setFormId(FCS_INCONTAINER_LIST);
            listShowParameter.setMultiSelect(true);
            // All passed bills start selected in the embedded list, which matches the full id
            // string written to selectdataid below.
            listShowParameter.setSelectedRows(billIds.toArray());
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            listShowParameter.getOpenStyle().setTargetKey(CURRENTDATA_FLEXPANELAP);
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", billIds));
            listShowParameter.addCustPlugin("kd.bos.ext.tmc.plugin.IncontainerListPlugin");
            listShowParameter.getCustomParams().put("flexType", "currentdata");
            // The billentity + "_currentdata_" prefix keeps this page id apart from the
            // "_susdata_" ids that showSuspectDataForm creates and closes.
            listShowParameter.setPageId(billentity + "_currentdata_" + listShowParameter.getPageId());
            getView().showForm(listShowParameter);
            // The ids are stored as a comma-joined string, for example "1,2,3". propertyChanged
            // and the confirm operation split and parse this string back into ids.
            getModel().setValue("selectdataid",
                    billIds.stream().map(Object::toString).collect(Collectors.joining(",")));
            // 疑似数据查询
            Set<Long> billIdSet = billIds.stream().mapToLong(s -> Long.valueOf(s.toString())).boxed()
                    .collect(Collectors.toSet());
            // Each returned row pairs one bill with one suspect; a bill with two suspects gives
            // two rows.
            DynamicObjectCollection suspectBills = getRealSuspectDatas(billentity, billIdSet);
            Map<Long, Set<Long>> billIdFoundSuspectBillIdMap = suspectBills.stream().collect(
                    Collectors.groupingBy(s -> s.getLong("billid"),
                            Collectors.mapping(s -> s.getLong("suspectbillid"), Collectors.toSet())));
            // Each bill id is added to its own suspect set, so a group such as {2} becomes {2,1}
            // for bill 1. The merge in step 1 can then find bill 1 when it scans other bills'
            // sets.
            for (Map.Entry<Long, Set<Long>> entry : billIdFoundSuspectBillIdMap.entrySet()) {
                billIdFoundSuspectBillIdMap.get(entry.getKey()).add(entry.getKey());
            }
            // Records the entity of every id seen, as billentity for the billid side and the row's
            // suspectbillentity for the suspect side. A later row overwrites an earlier entry for
            // the same id.
            Map<Long, String> billIdFoundEntityNumber = new HashMap<>(suspectBills.size());
            for (DynamicObject row : suspectBills) {
                billIdFoundEntityNumber.put(row.getLong("billid"), billentity);
                billIdFoundEntityNumber.put(row.getLong("suspectbillid"), row.getString("suspectbillentity"));
            }
            // Only bills the user passed in get an entry. The inner sets built here are mutated in
            // step 2, and only then cached.
            Map<Long, Map<String, Set<Long>>> resultMap = suspectBills.stream().filter(s -> billIdSet.contains(s.getLong("billid")))
                    .collect(Collectors.groupingBy(s -> s.getLong("billid"),
                            Collectors.groupingBy(s -> s.getString("suspectbillentity"),
                                    Collectors.mapping(s -> s.getLong("suspectbillid"), Collectors.toSet()))));
            // 补全合并数据
            Map<Long, Set<Long>> tempMap = new HashMap<>(billIdFoundSuspectBillIdMap);
            // Worked case: rows 1→2 and 3→1 give {1:{2,1}, 3:{1,3}}. For bill 1, both sets contain
            // 1, so bill 1's set grows to {1,2,3}. Step 2 then files 2 and 3 under their entities
            // and skips 1. The HashMap copy holds the same set objects, so these additions also
            // change billIdFoundSuspectBillIdMap.
            for (Long billId : billIdSet) {
                // 1合并数据--当前单据全部疑似单据加入当前单据确认疑似
                for (Map.Entry<Long, Set<Long>> entry : billIdFoundSuspectBillIdMap.entrySet()) {
                    if (entry.getValue().contains(billId)) {
                        tempMap.get(billId).addAll(entry.getValue());
                    }
                }
                // 2归类--当前单据全部疑似单据按单据归类处理
                Map<String, Set<Long>> suspectDatas = resultMap.get(billId);
                Set<Long> suspectIds = tempMap.get(billId);
                for (Long id : suspectIds) {
                    if (billId.equals(id)) {
                        continue;
                    }
                    // The entity comes from the id map above, so a suspect found only through
                    // another bill's row is still filed under the right entity.
                    String entityNumber = billIdFoundEntityNumber.get(id);
                    if (!suspectDatas.containsKey(entityNumber)) {
                        suspectDatas.put(entityNumber, new HashSet<>(16));
                    }
                    suspectDatas.get(entityNumber).add(id);
                }
            }
            // 3缓存--疑似数据及按单据归类后的结果
            getView().getPageCache().put(SUSPECTDATA, SerializationUtils.serializeToBase64(suspectBills));
            // The cached value holds resultMap after the merge, so the tabs show the combined
            // suspects and not only each bill's direct rows.
            getView().getPageCache().put(SUSPECTRESULTDATA, SerializationUtils.serializeToBase64(resultMap));
            // 疑似单据展示
            showSuspectDataForm(billIdSet);
        }
    }

    /**
     * @Description: 获取真实，和相关单据ID
     */
    private DynamicObjectCollection getRealSuspectDatas(String billentity, Set<Long> billIdSet) {
        // Both queries keep only landing rows for the same bill entity.
        QFilter qFilter = new QFilter("ctrltype", "=", "landing").and("billentity", "=", billentity);
        // The first query reads only unconfirmed rows of the given bills, and collects their
        // suspect ids.
        QFilter qFilter1 = new QFilter("billid", "in", billIdSet).and("confirm", "=", false);
        DynamicObjectCollection suspectBills1 = QueryServiceHelper.query("fcs_suspectbill",
                "suspectentry.suspectbillid suspectbillid", new QFilter[] {qFilter, qFilter1});
        Set<Long> suspectBillIds = suspectBills1.stream().map(s -> s.getLong("suspectbillid")).collect(Collectors.toSet());

        // The given bills are added to the suspect ids, so the second query also finds rows where
        // one of them is the suspect of another bill.
        suspectBillIds.addAll(billIdSet);

        // This filter has no confirm condition, so the returned rows can include confirmed records
        // linked by either side.
        QFilter qFilter2 =
                new QFilter("suspectentry.suspectbillid", "in", suspectBillIds).or("billid", "in", billIdSet);
        return QueryServiceHelper.query("fcs_suspectbill", SELECTFIELDS, new QFilter[] {qFilter, qFilter2});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only a change to selectdataid rebuilds the tabs. An empty value leaves the current tabs
        // open.
        if ("selectdataid".equals(propName)) {
            // 勾选的当前业务数据ID集合
            String selectDataIdStr = (String) this.getModel().getValue("selectdataid");
            if (EmptyUtil.isNoEmpty(selectDataIdStr)) {
                // For example, "5,7" becomes {5,7}; any non-numeric part makes Long.parseLong
                // throw.
                Set<Long> selectDataIds =
                        Arrays.stream(selectDataIdStr.split(",")).map(Long::parseLong).collect(Collectors.toSet());
                showSuspectDataForm(selectDataIds);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        Map<String, Object> returnData = new HashMap<>(16);
        returnData.put("executeOperate", getView().getFormShowParameter().getCustomParam("executeOperate"));
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam("billentity");
        returnData.put("billentity", entityNumber);
        JSONArray billIds = (JSONArray) getView().getFormShowParameter().getCustomParam("billid");
        // Starts as every passed id; on confirm the selected ids are removed, leaving those the
        // user did not confirm.
        Set<Long> notConfirmBilllIds =
                billIds.stream().map(s -> Long.parseLong(s.toString())).collect(Collectors.toSet());
        if ("confirm".equals(formOperate.getOperateKey())) {
            // 疑似重复单确认
            returnData.put("operate", "confirm");
            String selectDataIdStr = (String) this.getModel().getValue("selectdataid");
            if (EmptyUtil.isNoEmpty(selectDataIdStr)) {
                // 确认的当前业务数据ID集合
                Set<Long> confirmBilllIds =
                        Arrays.stream(selectDataIdStr.split(",")).map(Long::parseLong).collect(Collectors.toSet());
                // Passed [1,2,3] with "1,3" selected leaves notConfirmBilllIds = {2}.
                notConfirmBilllIds.removeAll(confirmBilllIds);
                returnData.put("notConfirmBilllIds", notConfirmBilllIds);
                logger.info("返回的疑似重复data：" + returnData.toString());

                // 服务端处理--更新疑似重复
                QFilter qFilter = new QFilter("billid", "in", confirmBilllIds);
                qFilter.and("ctrltype", "=", "landing");
                qFilter.and("confirm", "=", false);
                List<Long> selectedBillIds = QueryServiceHelper
                        .query("fcs_suspectbill", "id", qFilter.toArray()).stream()
                        .map(s -> s.getLong("id")).collect(Collectors.toList());
                Map<String, Set<Long>> writeBackIds = new HashMap<>(4);
                writeBackIds.put(entityNumber, confirmBilllIds);
                DispatchServiceHelper.invokeBizService("tmc", "fcs", "suspectRepeatService",
                        "updateSuspectRepeatInfo", new Object[] {selectedBillIds, writeBackIds, "1"});

                // 返回参数到父页面
                getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                // Marking the cache with confirm stops beforeClosed from sending a second,
                // all-unconfirmed result to the parent.
                getView().getPageCache().put("operate", "confirm");
            } else {
                // 未勾选数据提示
                getView().showTipNotification(ResManager.loadKDString("请勾选当前业务数据后，再操作【确认付款】。",
                        "SuspectBillListPlugin_3", "bos-ext-tmc", new Object[] {}));
                // Cancelling keeps the page open when nothing is selected, so no result is
                // returned and no service call is made.
                args.setCancel(true);
            }
        } else if ("close".equals(formOperate.getOperateKey())) {
            // Close is recorded, but because it is not "confirm", beforeClosed still sends every
            // passed id back as unconfirmed.
            getView().getPageCache().put("operate", "close");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Any close that did not follow a confirm, including the window's own close, reports all
        // passed ids as not confirmed.
        String operate = getView().getPageCache().get("operate");
        if (!"confirm".equals(operate)) {
            executeOperate();
        }
    }

    private void executeOperate() {
        Map<String, Object> returnData = new HashMap<>(16);
        returnData.put("executeOperate", getView().getFormShowParameter().getCustomParam("executeOperate"));
        returnData.put("billentity", getView().getFormShowParameter().getCustomParam("billentity"));
        // The raw billid parameter is returned unchanged as the unconfirmed list.
        returnData.put("notConfirmBilllIds", getView().getFormShowParameter().getCustomParam("billid"));
        // 关闭，返回参数到父页面
        getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
    }

    /**
     * @Description: 疑似重复单据展示
     */
    private void showSuspectDataForm(Set<Long> selectDataIds) {
        // Deserialized fresh on each call, so merges here never change the cached data.
        Map<Long, Map<String, Set<Long>>> suspectResultData = (Map<Long, Map<String, Set<Long>>>) SerializationUtils
                .deSerializeFromBase64(getView().getPageCache().get(SUSPECTRESULTDATA));
        Map<String, Set<Long>> SuspectIdsOfEntity = new HashMap<>(16);
        // 合并所选单据的疑似数据
        for (Long id : selectDataIds) {
            // The first selected id with a non-empty map is taken as is. Later ids are merged,
            // taking the union of sets for the same entity, for example {A:{4}} and {A:{5},B:{6}}
            // give {A:{4,5},B:{6}}.
            if (SuspectIdsOfEntity.isEmpty()) {
                SuspectIdsOfEntity = suspectResultData.get(id);
            } else {
                // map合并，key相同，值取并集
                SuspectIdsOfEntity = Stream.of(SuspectIdsOfEntity, suspectResultData.get(id)).flatMap(map -> map.entrySet().stream()).collect(Collectors
                        .toMap(Map.Entry::getKey, Map.Entry::getValue, (set1, set2) -> {
                    Set<Long> mergeSet = new HashSet<>(set1);
                    mergeSet.addAll(set2);
                    return mergeSet;
                }));
            }
        }
        // 先关闭已打开的疑似单据页面
        String openPageIds = getView().getPageCache().get("openPageIds");
        // Tabs opened by a previous call are closed on the server. The client is also told to
        // close them, so only tabs for the current selection stay open.
        if (EmptyUtil.isNoEmpty(openPageIds)) {
            List<Map<String, String>> tabListClose = new ArrayList<>(10);
            List<String> pageIDs = SerializationUtils.fromJsonStringToList(openPageIds, String.class);
            for (String tabKey : pageIDs) {
                IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
                // Pages already gone are skipped and not sent in the closeWindow action.
                if (formView != null) {
                    formView.close();
                    tabListClose.add(Collections.singletonMap("pageId", tabKey));
                }
            }
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("closeWindow", tabListClose);
        }
        // 遍历每种单据查询结果，数据打开
        List<String> pageIDs = new ArrayList<>(10);
        for (Map.Entry<String, Set<Long>> entry : SuspectIdsOfEntity.entrySet()) {
            String entityNumber = entry.getKey();
            // Re-queries the entity, so only ids that still exist there are shown and counted.
            List<Long> suspectIds = QueryServiceHelper.query(entityNumber, "id",
                    new QFilter[] {new QFilter("id", "in", entry.getValue())}).stream().map(s -> s.getLong("id"))
                    .collect(Collectors.toList());
            LocaleString displayName = MetadataServiceHelper.getDataEntityType(entityNumber).getDisplayName();
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(entityNumber);
            listShowParameter.setFormId(FCS_INCONTAINER_LIST);
            listShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            listShowParameter.getOpenStyle().setTargetKey(SUSPECT_TABAP);
            // pre加载数据，做过滤用
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", suspectIds));
            listShowParameter.getCustomParams().put("suspectIds", suspectIds);
            listShowParameter.getCustomParams().put("entityNumber", entityNumber);
            listShowParameter.getCustomParams().put("flexType", "susdata");
            // For three ids the caption is "（3条）" followed by the entity's display name.
            listShowParameter.setCaption(
                    ResManager.loadKDString("（%s条）", "SuspectBillListPlugin_4", "bos-ext-tmc",
                            suspectIds.size()) + displayName);
            listShowParameter.addCustPlugin("kd.bos.ext.tmc.plugin.IncontainerListPlugin");
            listShowParameter.setPageId(entityNumber + "_susdata_" + listShowParameter.getPageId());
            pageIDs.add(listShowParameter.getPageId());
            getView().showForm(listShowParameter);
        }
        // These page ids are saved so the next call can close these tabs before opening new ones.
        getView().getPageCache().put("openPageIds", SerializationUtils.toJsonString(pageIDs));
    }
}
