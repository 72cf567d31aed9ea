/*
 * Drives a list view opened inside a container of a parent form, in one of two modes read from the
 * "flexType" custom parameter. In "currentdata" mode, each row click or select-all writes the
 * selected primary keys, joined with commas, to the parent's "selectdataid" field and pushes the
 * change to the parent view. In "susdata" mode, afterCreateNewData builds one card per
 * duplicate-check rule and comparison description from suspect records cached by the parent.
 * afterBindData then hides the list check boxes and selects the first card once, and clicking a
 * card filters the list to that card's bill ids.
 */
package kd.bos.ext.tmc.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;

/**
* @Description 容器界面插件
*/
public class IncontainerListPlugin extends AbstractListPlugin implements RowClickEventListener{

    /**
     * Page cache key on the parent view under which the Base64-serialized suspect records are
     * stored.
     */
    private static final String SUSPECTDATA = "suspectData";

    @Override
    public void registerListener(EventObject e) {
        BillList billList = this.getView().getControl("billlistap");
        if (billList != null) {
            billList.addListRowSelectAllListeners(new Consumer<ListRowSelectAllEvent>()
            {
                @Override
                public void accept(ListRowSelectAllEvent arg0)
                {
                    String flexType = (String)IncontainerListPlugin.this.getView().getFormShowParameter().getCustomParam("flexType");
                    if ("currentdata".equals(flexType))
                    {
                        IncontainerListPlugin.this.returnListSelectData();
                    }

                }
            });
        }
        //添加卡片分录监听事件
        CardEntry cardEntry = this.getControl("cardentry");
        // Registers this plugin so that entryRowClick receives clicks on the cards.
        cardEntry.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billList = this.getView().getControl("billlistap");
        String flexType = (String)this.getView().getFormShowParameter().getCustomParam("flexType");
        if (billList != null && "susdata".equals(flexType))
        {
            // Suspect records are read from the parent view's page cache, so the parent must store
            // them before this view creates its data.
            DynamicObjectCollection suspectData = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(this.getView().getParentView().getPageCache().get(SUSPECTDATA));
            String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
            //容器分录
            DynamicObjectCollection cardentry = getModel().getEntryEntity("cardentry");
            // Existing cards are cleared so that each data creation rebuilds them from scratch.
            cardentry.clear();
            if (EmptyUtil.isNoEmpty(entityNumber)) {
                //获取所有当前容器单据对应的记录
                Set<DynamicObject> data = suspectData.stream().filter(s -> entityNumber.equals(s.getString("suspectbillentity"))).collect(Collectors.toSet());
                //按照防重规则、比对描述分组收集疑似单据id
                Map<String, Map<String, Set<Long>>> cardMap = data.stream()
                        .collect(Collectors.groupingBy(s -> s.getString("suspectset.number"),
                                Collectors.groupingBy(s -> s.getString("destdescribe"),
                                        Collectors.mapping(s -> s.getLong("suspectbillid"), Collectors.toSet()))));
                //将单据id加入对应分组
                for (DynamicObject row:data) {
                    // Adds each row's own billid to the same group as its suspectbillid. Both
                    // lookups find existing keys because cardMap was built from these same rows.
                    // For example, rows (rule R1, description D, suspect 5, bill 1) and (R1, D,
                    // suspect 7, bill 2) give R1 → D → {1, 2, 5, 7}.
                    cardMap.get(row.getString("suspectset.number")).get(row.getString("destdescribe")).add(row.getLong("billid"));
                }
                //父页面传入的疑似单据id
                List<Long> suspectIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("suspectIds");
                for (Map.Entry<String, Map<String, Set<Long>>> entryMap : cardMap.entrySet()) {
                    String suspectNumber = entryMap.getKey();
                    for (Map.Entry<String, Set<Long>> entrySet : entryMap.getValue().entrySet()) {
                        // Copies the parent's ids so that retainAll leaves the custom parameter
                        // list unchanged. Only groups sharing at least one of those ids become
                        // cards. With suspectIds [1, 5, 9] and group {1, 2, 5, 7}, the card gets
                        // suspectbillids "1,5".
                        List<Long> tempList = new ArrayList<>(suspectIds);
                        tempList.retainAll(entrySet.getValue());
                        if (EmptyUtil.isNoEmpty(tempList)) {
                            DynamicObject card = cardentry.addNew();
                            card.set("title",ResManager.loadKDString("疑似重复关键字段（防重规则：%s）","IncontainerListPlugin_0", "bos-ext-tmc",suspectNumber));
                            card.set("detail", entrySet.getKey());
                            card.set("suspectbillids", tempList.stream().map(Object::toString).collect(Collectors.joining(",")));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        BillList billList = this.getView().getControl("billlistap");
        String flexType = (String)this.getView().getFormShowParameter().getCustomParam("flexType");
        if (billList != null)
        {
            if ("susdata".equals(flexType))
            {
                //获取客户端视图代理，隐藏列表勾选框
                ClientViewProxy clientViewProxy = (ClientViewProxy)this.getView().getService(IClientViewProxy.class);
                List<Object> listGridMetaData = new ArrayList(10);
                listGridMetaData.add(billList.getListGridViewKey());
                Map<String, Object> listGridClientConfig = new HashMap(4);
                listGridClientConfig.put("selcheckbox", false);
                listGridMetaData.add(listGridClientConfig);
                // Sends a client action that updates the list grid's metadata with selcheckbox set
                // to false, which hides the row check boxes in this mode.
                clientViewProxy.addAction("updateControlMetadata", listGridMetaData);
                getView().setVisible(true,"cardflex");
                //容器分录
                DynamicObjectCollection cardentry = getModel().getEntryEntity("cardentry");
                // The isClick page cache flag makes the first card selected only on the first bind
                // that has cards. Later binds do not move the selection back to card 0.
                if(EmptyUtil.isEmpty(getView().getPageCache().get("isClick")) && cardentry.size()>0) {
                    CardEntry cardEntry = (CardEntry) this.getControl("cardentry");
                    cardEntry.selectCard(0);
                    getView().getPageCache().put("isClick", "true");
                }
            }
            else
            {
                getView().setVisible(false,"cardflex");
            }

        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        String flexType = (String)this.getView().getFormShowParameter().getCustomParam("flexType");
        if ("currentdata".equals(flexType))
        {
            this.returnListSelectData();
        }}

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            String entryKey = ((CardEntry)source).getEntryKey();
            if ("cardentry".equals(entryKey)) {
                //获取点击的卡片
                DynamicObject card = this.getModel().getEntryEntity("cardentry").get(evt.getRow());
                // Parses the card's comma-joined ids, built in afterCreateNewData, into a set. The
                // list is then filtered and refreshed to show only those bills.
                Set<Long> suspectCardBillIds = Arrays.stream(card.getString("suspectbillids").split(",")).map(Long::parseLong).collect(Collectors.toSet());
                BillList billList = this.getView().getControl("billlistap");
                if (billList != null) {
                    billList.setFilter(new QFilter("id","in",suspectCardBillIds));
                    billList.refreshData();
                }
            }
        }
    }

    private void returnListSelectData() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
        // Selected primary keys are joined with commas; for example, keys 3 and 8 give "3,8".
        String selectDataIdStr = Arrays.stream(primaryKeyValues).map(Object::toString).collect(Collectors.joining(","));
        this.getView().getParentView().getModel().setValue("selectdataid", selectDataIdStr);
        // Sends the parent view's pending actions so that the selectdataid change reaches the
        // parent's client.
        this.getView().sendFormAction(this.getView().getParentView());

    }
}
