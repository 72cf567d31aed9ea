/*
 * Works out which print template each bill should be printed with and returns a map from template
 * id to the list of bill primary keys. The constructor loads the user's saved print setting for
 * the form, and getTemplateIdByPK picks one of three sources: the personal setting (advanced
 * filter conditions, bill-type matching or a personal default template), an enabled preferred
 * print scheme, or bill-type defaults with the template-management default behind them. Before
 * matching, filterPKIds drops bills that their bill type blocks, such as print-after-audit or a
 * maximum print count. Its helper isBillPrintenable fills the bill-type caches that
 * PrintTemplateMatcher reads later, so filtering must run before matching. Problems go into
 * errorMsg rather than being thrown, and template status lookups are kept in templateStatusMap for
 * the instance's lifetime.
 */
package kd.bos.ext.fi.bei.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.printop.PrintTemplateMatcher;
import kd.bos.form.operate.printop.PrintTypes;
import kd.bos.form.plugin.print.ComplexSettingItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.servicehelper.user.UserService;

/**
 * Instances hold per-call state (caches, collected messages, the resolved default template), so
 * one instance serves one form and one user, and results of earlier calls affect later ones.
 */
public class PrintServiceCopy {
        
        /**
         * Written only when a bill type id cannot be loaded in isBillPrintenable.
         */
        private static final Log log = LogFactory.getLog(PrintServiceCopy.class);
        /**
         * Bill status code that counts as audited; when a bill type requires print-after-audit,
         * any other status blocks printing.
         */
        private static final String AUDIT = "C";
        /**
         * Each row of this print-log entity whose bizobjid matches a bill counts as one print of
         * that bill.
         */
        private static final String FORMID_PRINTLOG = "bos_print_logs";
        private static final String FORMID_BILLTYPE = "bos_billtype";
        /**
         * Appended to the form id to build the user-config key, e.g. form "demo_bill" reads the
         * setting stored under "demo_bill_printsetting".
         */
        private static final String CFG_SUFFIX = "_printsetting";
        /**
         * 单据类型对象缓存对，key=单据类型Id--> value=dynamicObject
         */
        private Map<Long, DynamicObject> billTypeObjCache = new HashMap<>();

        /**
         * 缓存 单据主键与单据类型Id的对应关系，key=单据主键 --> value=单据类型Id
         */
        private Map<Object, Long> billidToBillTypeId = new HashMap<>();
        
        /**
         * Collects user-facing messages across every call on this instance. Several branches check
         * whether it is still empty before adding a generic message or returning early, so the
         * first, more specific message usually wins.
         */
        private StringBuilder errorMsg = new StringBuilder();
        private Object dPrinter;
        
        /**
         * <p>
         * 模板缓存
         * </p>
         * 同一模板的状态只需查询一次。 <b>key=模板Id --> value=模板状态（删除0、有效1、禁用2）</b>
         */
        private Map<String, Integer> templateStatusMap = new HashMap<>(16);

        protected PrintTypes printTypes;
        
        private static final String PRINTERID = "printerid";
        
        /**
         * Key in printSetting holding the personal template id; a non-blank value alone makes
         * isExistUserSetting true.
         */
        private static final String TEMPLATEID = "templateid";
        
        private static final String BOS_FORM_BUSINESS = "bos-form-business";
        
        /**
         * Key in printSetting for the basic setting, which enables bill-type template matching.
         */
        private static final String BASESETTING = "basesetting";
        
        /**
         * Key for the advanced filter list in printSetting and also the name of the
         * advanced-setting collection on a print scheme.
         */
        private static final String COMPLEXSETTING = "complexsetting";
        
        private static final String TEMPLATE = "template";
        
        private static final String ENABLE = "enable";
        
        /**
         * Reference path read from template-management rows; it is used both as the selected field
         * and as a filter field.
         */
        private static final String PRINTTPLIDID = "printtplid.id";

        /**
         * Template-management entity, queried for the form's default template and for each
         * template's enabled state.
         */
        private static final String BAS_MANAGEPRINTTPL = "bas_manageprinttpl";
        
        /**
         * 个人设置（Key=表单标识_printsetting)，打印设置，json
         */
        private Map<String, Object> printSetting = new HashMap<>(16);
        
        /**
         * Parsed with Long.parseLong in the constructor, so it must be a numeric string or
         * construction fails with NumberFormatException.
         */
        private String userId;
        /**
         * Remembers the last resolved default template, so a value found once is reused by later
         * getDefaultTemplateId calls.
         */
        private Object dTemplateId;
        private String formId;
        private String caption;
        
        /**
         * The caption is read from the form config before the setting is loaded.
         */
        public PrintServiceCopy(String formId, String userId) {
            this.formId = formId;
            this.userId = userId;
            this.caption = FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue();
            // printSetting is a new empty map at this point, so the stored setting is always
            // looked up here.
            if (printSetting.isEmpty()) {
                String configKey = formId + CFG_SUFFIX;
                String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(this.userId), configKey);
                if (StringUtils.isNotBlank(settingData)) {
                    // Replaces the empty map only when a non-blank setting is stored; otherwise
                    // printSetting stays empty and every personal-setting branch is skipped.
                    printSetting = SerializationUtils.fromJsonString(settingData, Map.class);
                }
            }
        }
        
        /**
         * <b>获取逻辑:</b>
         * <p>
         * 若个人设置中模板Id不为空，获取其值作为默认模板 ； 否则根据打印方案获取其对应的默认模板； 再根据管理工具设置的默认值获取对应的模板；
         * 上述几种情况下仍取不到值则返回空字符串
         * 
         * @return 模板Id
         */
        public Object getDefaultTemplateId() {
            // With an empty printSetting the field keeps what an earlier call stored, and a
            // non-empty stored value then skips both lookups below.
            if (!this.printSetting.isEmpty()) {
                this.dTemplateId = this.printSetting.get(TEMPLATEID);
            }

            // The preferred-scheme default is consulted only when the personal template id is
            // absent or empty.
            if (ObjectUtils.isEmpty(dTemplateId)) {
                DynamicObject preferenceScheme = this.getEnableScheme();
                if (preferenceScheme != null) {
                    dTemplateId = preferenceScheme.get("defaulttemplate");
                }
            }
            // 如果打印方案为空，则根据管理工具设置的默认值进行判断
            if (ObjectUtils.isEmpty(dTemplateId)) {
                // Returns "" when no enabled default template exists, so callers must treat a
                // blank result as "none found".
                dTemplateId = getDefaulttplInManangeTool(formId);
            }
            return dTemplateId;
        }
        
        /**
         * 获取需要打印的单据和模板对照关系，根据pkid
         * 
         * @param pks 单据的主键列表
         * 
         * @return 模板Id（主键）和单据Id（主键）列表的对应关系
         */
        public Map<Object, List<Object>> getTemplateIdByPK(List<Object> pks) {

            // Any non-empty personal template, basic or advanced setting routes all bills through
            // personal matching, and the scheme is then ignored.
            boolean isExistUserSetting = this.isExistUserSetting();
            Map<Object, List<Object>> myjobs;
            // 根据个人的打印设置来匹配模板。
            if (isExistUserSetting) {
                myjobs = this.buildPrintJobsForPC(pks);
                // An empty result from personal matching (for example, no filter matched) falls
                // back to the personal default template, which may still add nothing.
                if (myjobs.size() == 0) {
                    this.getPCDefaultPrintJobs(myjobs, pks);
                }
                // 若个人设置中没有
            } else {
                // Without personal settings, an enabled preferred scheme wins over bill-type
                // defaults.
                DynamicObject scheme = this.getEnableScheme();
                if (scheme != null) {
                    // 按照对应的打印方案处理
                    myjobs = this.buildJobsByScheme(pks, scheme);
                } else {
                    myjobs = this.buildJobsByDefault(pks);
                }
            }
            return myjobs;

        }
        
        /**
         * 判断个人设置中是否设置了模板、基础设置或高级设置
         * 
         * @return 存在个人设置返回true
         */
        private boolean isExistUserSetting() {
            // Checks each source in turn, e.g. a setting with a blank templateid but a non-empty
            // basesetting still returns true.
            boolean isExistUserSetting = printSetting.containsKey(TEMPLATEID)
                    && StringUtils.isNotBlank(printSetting.get(TEMPLATEID));
            if (!isExistUserSetting && printSetting.containsKey(BASESETTING)) {
                Object baseSetting = printSetting.get(BASESETTING);
                if (!ObjectUtils.isEmpty(baseSetting)) {
                    isExistUserSetting = true;
                }
            }
            if (!isExistUserSetting && printSetting.containsKey(COMPLEXSETTING)) {
                Object complexSetting = printSetting.get(COMPLEXSETTING);
                if (!ObjectUtils.isEmpty(complexSetting)) {
                    isExistUserSetting = true;
                }
            }
            return isExistUserSetting;
        }
        
        /**
         * Advanced filtering takes priority when at least one advanced item is enabled. Otherwise
         * the basic bill-type matching runs, and the personal default template is the last
         * fallback.
         */
        private Map<Object, List<Object>> buildPrintJobsForPC(List<Object> pkids) {
            // 返回的模板和单据关系
            Map<Object, List<Object>> pcJobs = new HashMap<>();
            
            // 获取高级设置的控件
            Object complexSettingJson = printSetting.get(COMPLEXSETTING);
            // 获取基础设置的控件
            Object baseSetting = printSetting.get(BASESETTING);
            // 是否存在已启用的高级设置
            boolean hasEnableComplexSetting = false;
            // Stays empty when no advanced setting is stored, which keeps hasEnableComplexSetting
            // false.
            List<ComplexSettingItem> objs = new ArrayList<>();
            // 如果获取的值不为空，说明用户进行了高级的配置
            if (!ObjectUtils.isEmpty(complexSettingJson)) {
                // The stored value may be a JSON string or an already parsed structure; the
                // structure is serialized back to JSON so both shapes parse into the same item
                // list.
                if (complexSettingJson instanceof String) {
                    objs = SerializationUtils.fromJsonStringToList(complexSettingJson.toString(),
                            ComplexSettingItem.class);
                } else {
                    objs = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(complexSettingJson),
                            ComplexSettingItem.class);
                }

                // Only enabled items switch on filter mode; if every item is disabled, the basic
                // setting path runs even though advanced items exist.
                hasEnableComplexSetting = objs.stream().anyMatch(ComplexSettingItem::isEnable);
            }

            if (hasEnableComplexSetting) {

                // 获取高级设置中已启用且设置了模板的过滤条件
                List<ComplexSettingItem> availableFilterSetting = objs.stream()
                        .filter(p -> p.isEnable() && StringUtils.isNotBlank(p.getFiltertemplateid()))
                        .collect(Collectors.toList());

                // Only enabled items that name a template can produce jobs; enabled items without
                // a template lead to the message in the else branch.
                if (!availableFilterSetting.isEmpty()) {
                    // Narrowing first keeps bills blocked by their bill type out of filter
                    // matching, and it fills the bill-type caches as a side effect.
                    pkids = this.filterPKIds(pkids);
                    pcJobs = this.getPrintJobByFilter(pkids, availableFilterSetting, null);
                    // This message is added only if filtering recorded nothing, so specific
                    // messages such as a deleted template or an unaudited bill are kept instead.
                    if (pcJobs.isEmpty() && errorMsg.length() == 0) {
                        // The "other" item (filtertype 2) is searched in the full list. It can
                        // exist with a blank template, which keeps it out of
                        // availableFilterSetting and leads to the more specific message below.
                        Optional<ComplexSettingItem> other = objs.stream().filter(o -> o.getFiltertype() == 2)
                                .findFirst();
                        if (other.isPresent()) {
                            // 判断其他条件是否设置了
                            ComplexSettingItem item = other.get();
                            if (StringUtils.isBlank(item.getFiltertemplateid())) {
                                errorMsg.append(
                                        ResManager.loadKDString("所选单据不符合过滤条件， 并且类型为【其它】的条件没有设置打印模板。请检查单据或重新设置【打印设置】。",
                                                "AbstractPrint_7", BOS_FORM_BUSINESS, new Object[0]));
                            } else {
                                errorMsg.append(ResManager.loadKDString("所选单据不符合过滤条件，已被过滤。请检查单据或打印设置。",
                                        "AbstractPrint_8", BOS_FORM_BUSINESS, new Object[0]));
                            }
                        } else {
                            errorMsg.append(ResManager.loadKDString("所选单据不符合过滤条件，已被过滤。请检查单据或打印设置。",
                                    "AbstractPrint_8", BOS_FORM_BUSINESS, new Object[0]));
                        }
                    }
                } else {
                    // Enabled advanced items exist, but none of them names a template, so no job
                    // can be built.
                    errorMsg.append(ResManager.loadKDString("已启用打印的高级设置，但未设置打印模板，请到【打印设置】-【高级】中重新设置。",
                            "AbstractPrint_9", BOS_FORM_BUSINESS, new Object[0]));
                }
            } else {
                if (!ObjectUtils.isEmpty(baseSetting)) {
                    // Bill-type matching needs a bill-type field on the entity; without one the
                    // personal default template is used directly.
                    boolean isContainBillType = this.isContainBillType();
                    if (isContainBillType) {
                        List<Object> printenablePKIds = this.filterPKIds(pkids);
                        // Any message already collected, including one from bill-type filtering,
                        // ends the basic path with no jobs and no default fallback.
                        if (errorMsg.length() != 0) {
                            return pcJobs;
                        }

                        if (!printenablePKIds.isEmpty()) {
                            pcJobs = getPrintJobByBillType(printenablePKIds);
                            // 若根据个人设置中的单据类型匹配到模板，则直接返回，否则再取默认模板
                        }
                        // An empty result here falls through to the personal default template
                        // below.
                        if (!pcJobs.isEmpty()) {
                            return pcJobs;
                        }
                    }
                }

                // Receives the unfiltered keys; getPCDefaultPrintJobs applies filterPKIds itself.
                getPCDefaultPrintJobs(pcJobs, pkids);
            }

            return pcJobs;
        }
        
        /**
         * 若PC个人设置中高级的设置为启用，则『单据类型的设置根据过滤结果处理』无效。以过滤设置为主。
         * 
         * @param pkids    需要过滤的单据Id
         * @param objs     个人设置中的高级选项值
         * @param wfParams 打印方案参数
         * 
         * @return 过滤后的打印任务
         */
        @SuppressWarnings("unchecked")
        private Map<Object, List<Object>> getPrintJobByFilter(List<Object> pkids, List<ComplexSettingItem> objs,
                Map<String, Object> wfParams) {
            // Maps each matched template to bill ids. Condition items (filtertype 1) are run as
            // database filters, then the first "other" item collects every bill that no condition
            // matched.
            Map<Object, List<Object>> fJobs = new HashMap<>(16);
            String entityTypeId = this.formId;

            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityTypeId);
            Iterator<ComplexSettingItem> iterator = objs.iterator();
            while (iterator.hasNext()) {
                ComplexSettingItem item = iterator.next();

                // Items of other types or with a blank condition are skipped in this loop; the
                // "other" item is handled after it.
                if (StringUtils.isNotBlank(item.getFiltercondition()) && item.getFiltertype() == 1) {
                    // Template status is looked up once per template id and cached. 0 (deleted)
                    // and 2 (disabled) skip the item with a message, and any other value lets it
                    // run.
                    int result = 1;
                    if (templateStatusMap.containsKey(item.getFiltertemplateid())) {
                        result = templateStatusMap.get(item.getFiltertemplateid());
                    } else {
                        result = this.getTtplInManangeToolisenable(item.getFiltertemplateid());
                        templateStatusMap.put(item.getFiltertemplateid(), result);
                    }
                    if (0 == result) {
                        errorMsg.append(ResManager.loadKDString("当前条件设置的打印模板已被删除，请到【打印设置】重新选择模板", "AbstractPrint_12",
                                BOS_FORM_BUSINESS, new Object[0]));
                        continue;
                    } else if (2 == result) {
                        errorMsg.append(ResManager.loadKDString("当前条件设置的打印模板为禁用状态，请到【打印设置】重新选择模板", "AbstractPrint_13",
                                BOS_FORM_BUSINESS, new Object[0]));
                        continue;
                    }
                    FilterCondition filterCondition = null;

                    // Same string-or-structure handling as for the advanced setting list: a
                    // non-string condition is serialized to JSON and read back as a
                    // FilterCondition.
                    if (item.getFiltercondition() instanceof String) {
                        filterCondition = SerializationUtils
                                .fromJsonString(item.getFiltercondition().toString(), FilterCondition.class);
                    } else {
                        filterCondition = SerializationUtils
                                .fromJsonString(SerializationUtils.toJsonString(item.getFiltercondition()), FilterCondition.class);
                    }

                    // Builds a query filter from the saved condition against the form's entity
                    // metadata.
                    FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition, true);
                    filterBuilder.setUserService(new UserService());
                    filterBuilder.buildFilter(true);
                    String pkName = dt.getPrimaryKey().getName();
                    // The primary-key "in" filter limits loading to the requested bills; the
                    // loaded map is keyed by primary key.
                    QFilter[] filters = {filterBuilder.getQFilter(), new QFilter(pkName, "in", pkids)};
                    Map<Object, DynamicObject> filterObjs = BusinessDataServiceHelper.loadFromCache(entityTypeId,
                            filters);
                    // Two items with the same template overwrite each other, so the later item's
                    // matches replace the earlier one's; a bill matching conditions for two
                    // different templates appears under both.
                    if (filterObjs.size() > 0) {
                        List<Object> pkIds = new ArrayList<>(filterObjs.keySet());
                        fJobs.put(item.getFiltertemplateid(), pkIds);
                    }
                }

            }
            // Only items that reached this method are considered, so an "other" item with a blank
            // template never gets here from either caller.
            Optional<ComplexSettingItem> other = objs.stream().filter(o1 -> o1.getFiltertype() == 2).findFirst();
            if (other.isPresent()) {
                ComplexSettingItem item = other.get();
                if (StringUtils.isNotBlank(item.getFiltertemplateid())) {
                    int result = 1;
                    if (templateStatusMap.containsKey(item.getFiltertemplateid())) {
                        result = templateStatusMap.get(item.getFiltertemplateid());
                    } else {
                        result = this.getTtplInManangeToolisenable(item.getFiltertemplateid());
                        templateStatusMap.put(item.getFiltertemplateid(), result);
                    }
                    if (0 == result) {
                        errorMsg.append(ResManager.loadKDString("当前条件设置的打印模板已被删除，请到【打印设置】重新选择模板", "AbstractPrint_12",
                                BOS_FORM_BUSINESS, new Object[0]));

                    } else if (2 == result) {
                        errorMsg.append(ResManager.loadKDString("当前条件设置的打印模板为禁用状态，请到【打印设置】重新选择模板", "AbstractPrint_13",
                                BOS_FORM_BUSINESS, new Object[0]));
                    } else {
                        // E.g. pkids [1,2,3] with condition jobs {T1:[1]} gives the "other"
                        // template [2,3]; when every bill matched a condition, no entry is added.
                        List<Object> otherMatchIds = new ArrayList<>();
                        for (Object id : pkids) {
                            // Each id is checked against every matched list, so cost grows with
                            // bills times matched ids.
                            boolean isMatch = fJobs.values().stream().anyMatch(p -> p.contains(id));
                            if (!isMatch) {
                                otherMatchIds.add(id);
                            }
                        }
                        if (!otherMatchIds.isEmpty()) {
                            fJobs.put(item.getFiltertemplateid(), otherMatchIds);
                        }
                    }
                }
            }

            return fJobs;
        }
        
        /**
         * 注意：若高级的设置有启用，则此方法不再使用。以高级的设置过滤为主。 对应个人设置 【打印设置】的【基础】下的【单据类型匹配模板】，
         * 若获取到的列表中有对应的匹配项，则不再取流程和打印方案中的匹配项。
         * 
         * @param pkids 单据Id集合
         * 
         * @return 模板Id(主键)和单据Id(主键)的对应关系
         */
        private Map<Object, List<Object>> getPrintJobByBillType(List<Object> pkids) {
            // The matcher gets the personal settings plus the caches filled by filterPKIds, which
            // is why that filter must run first.
            PrintTemplateMatcher printTemplateMatcher = new PrintTemplateMatcher(printSetting, billTypeObjCache,
                    billidToBillTypeId, true);
            Map<Object, List<Object>> tplBillIdMap = new HashMap<>(16);
            for (Object pkid : pkids) {
                // Per bill, the order is personal bill-type mapping, then the bill type's own
                // default, then the form-level default from getDefaultTemplateId.
                Object templateId = printTemplateMatcher.getTemplateBySetting(pkid);
                // 在上述取设置中的模板值为空时，则根据默认数据库中的设置，判断数据单据类型下的设置
                if (StringUtils.isBlank(templateId)) {
                    templateId = printTemplateMatcher.getTemplateByDefault(pkid);
                }
                // 如果获取到默认的模板为空，则使用getDefaultTemplateId方法来获取默认模板
                if (StringUtils.isBlank(templateId)) {
                    templateId = getDefaultTemplateId();
                }
                if (StringUtils.isNotBlank(templateId)) {
                    int result = 1;
                    if (templateStatusMap.containsKey(templateId)) {
                        result = templateStatusMap.get(templateId);
                    } else {
                        // The cast assumes the matcher and getDefaultTemplateId return String ids;
                        // another type would throw ClassCastException.
                        result = this.getTtplInManangeToolisenable((String) templateId);
                        templateStatusMap.put((String) templateId, result);
                    }
                    if (0 == result) {
                        errorMsg.append(ResManager.loadKDString("当前单据类型设置的打印模板已被删除，请到【打印设置】重新选择模板", "AbstractPrint_14",
                                BOS_FORM_BUSINESS, new Object[0]));
                        // A deleted or disabled template drops only this bill; the message is
                        // appended once per affected bill, so three such bills add it three times.
                        continue;
                    } else if (2 == result) {
                        errorMsg.append(ResManager.loadKDString("当前单据类型设置的打印模板为禁用状态，请到【打印设置】重新选择模板",
                                "AbstractPrint_15", BOS_FORM_BUSINESS, new Object[0]));
                        continue;
                    }
                    // 若已存在该模板，则按模板分组。
                    if (tplBillIdMap.containsKey(templateId)) {
                        tplBillIdMap.get(templateId).add(pkid);
                    } else {
                        List<Object> pks = new ArrayList<>();
                        pks.add(pkid);
                        tplBillIdMap.put(templateId, pks);
                    }
                }
            }
            return tplBillIdMap;
        }
        
        /**
         * 是否包含单据类型字段， 若满足有单据类型才根据单据类型设置的值进行判断。
         * 
         * @return true：包含
         */
        private boolean isContainBillType() {
            // The cast throws ClassCastException when the form's entity type is not a bill entity.
            BillEntityType billDT = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);
            return StringUtils.isNotBlank(billDT.getBillType());
        }
        
        /**
         * 单据状态、打印次数不满足时，直接过滤掉。 对应【过滤】后，剩余的单据。
         * 
         * @param pkids 过滤前的单据Id集合
         * 
         * @return 可打印的单据Id集合
         */
        private List<Object> filterPKIds(List<Object> pkids) {
            // Bill-type checks run only when the entity has both a status field and a bill-type
            // field; otherwise the caller's list is returned as the same instance.
            List<Object> printEnableIds = new ArrayList<>();
            String entityTypeId = this.formId;
            BillEntityType billDT = (BillEntityType) EntityMetadataCache.getDataEntityType(entityTypeId);

            String billTypeFieldKey = billDT.getBillType();
            String billStatusFieldKey = billDT.getBillStatus();
            String billNOKey = billDT.getBillNo();

            if (StringUtils.isNotBlank(billStatusFieldKey) && StringUtils.isNotBlank(billTypeFieldKey)) {

                // The primary key is addressed by the literal field name "id", not by the entity's
                // key property name.
                QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", pkids)};
                StringBuilder sb = new StringBuilder();
                // Builds a select list such as "id,<status>, <billno>, <billtype>", and the bill
                // number is included only when the entity defines one.
                sb.append("id").append(",");
                sb.append(billStatusFieldKey).append(", ");
                if (StringUtils.isNotBlank(billNOKey)) {
                    sb.append(billNOKey).append(", ");
                }
                sb.append(billTypeFieldKey);
                Map<Object, DynamicObject> cacheDatas = BusinessDataServiceHelper.loadFromCache(entityTypeId,
                        sb.toString(), qFilters);
                // Ids missing from the loaded map, or rows with a blank status or no bill type,
                // never reach printEnableIds and are dropped silently.
                for (Map.Entry<Object, DynamicObject> cacheData : cacheDatas.entrySet()) {
                    Object pkId = cacheData.getKey();
                    DynamicObject obj = cacheData.getValue();
                    Object statusObj = obj.get(billStatusFieldKey);
                    DynamicObject billTypeObj = (DynamicObject) obj.get(billTypeFieldKey);
                    if (StringUtils.isNotBlank(statusObj) && !ObjectUtils.isEmpty(billTypeObj)) {
                        Long billTypeId = (Long) billTypeObj.getPkValue();
                        String billNO = "";
                        if (StringUtils.isNotBlank(billNOKey)) {
                            // Falls back to "" when the entity has no bill-number field; the
                            // number is used only in messages.
                            billNO = obj.get(billNOKey).toString();
                        }
                        boolean isCanPt = isBillPrintenable(billTypeId, statusObj.toString(), pkId, billNO);
                        // Each primary key is kept once even if it repeats in the caller's list.
                        if (isCanPt && !printEnableIds.contains(pkId)) {
                            printEnableIds.add(pkId);
                        }
                    }
                }
            } else {
                printEnableIds = pkids;
            }
            return printEnableIds;
        }
        
        /**
         * <b>校验逻辑：
         * <ol>
         * <li>根据单据类型Id查询单据类型的数据，（若不存在则默认可打印）。</li>
         * <li>单据Id以单据主键和单据类型Id的对应关系，缓存起来。</li>
         * <li>判断单据类型中是否为【审核后打印】，若是，则判断单据状态。</li>
         * <li>判断单据类型中是否控制单据打印次数，若是，则根据logs表中的记录计算对应单据的打印次数。</li>
         * </ol>
         * <p>
         * 若不满足，则添加错误消息提示。提示示例：
         * </p>
         * <li>1.单据类型:中设置了【审核后打印】，而单据：“1231”未审核。</li>
         * <li>2.单据类型:销售不允许打印 中设置了【最大打印次数】15 次，当前单据已到达最大打印次数</li> </b>
         *
         * @param billTypeId 单据类型Id
         * @param billStatus 单据状态编码值，例如：C，B
         * @param pkId       单据主键
         * @param billNo     单据编号
         * 
         * @return 可打印返回true
         */
        private boolean isBillPrintenable(Long billTypeId, String billStatus, Object pkId, String billNo) {

            // Loads only the flags these checks need from the bill-type entity.
            String selectProperties = "id, printafteraudit, controlprintcount, maxprintcount";
            // 从单据类型中查询数据
            DynamicObject billTypeObj = BusinessDataServiceHelper.loadSingleFromCache(billTypeId, FORMID_BILLTYPE,
                    selectProperties);
            // A bill whose bill type cannot be loaded counts as printable and is not cached, so
            // later matching finds no bill type for it.
            if (billTypeObj == null) {
                log.error("单据类型不存在！ 主键：" + billTypeId + " 对应的单据类型对象不存在");
                return true;
            }
            // 缓存单据ID和对应单据类型的对象,避免在下边的getTemplateByDefault()方法中又一次去查询
            billTypeObjCache.put(billTypeId, billTypeObj);
            // These two caches are written before the status checks, so bills rejected below stay
            // cached as well; PrintTemplateMatcher reads them to avoid another load.
            billidToBillTypeId.put(pkId, billTypeId);
            // 如果单据状态为空，则不过滤。例如有些单据上不存在单据状态
            if (StringUtils.isBlank(billStatus)) {
                // With a blank status both checks are skipped and the bill prints.
                return true;
            }

            // A bill type with print-after-audit blocks every status except the audited code,
            // whatever its print-count limit.
            boolean printAfterAudit = billTypeObj.getBoolean("printafteraudit");
            boolean controlPrintCount = billTypeObj.getBoolean("controlprintcount");
            int maxPrintCount = billTypeObj.getInt("maxprintcount");

            // 判断审核后打印
            if (printAfterAudit && !AUDIT.equals(billStatus)) {
                // When an unaudited message already exists, it is rewritten in place: every "和"
                // becomes "、" and the closing "未审核。" becomes "和\"<billNo>\"未审核。". Successive
                // unaudited bills A, B, C then read as one sentence listing "A"、"B" and "C".
                String auditErrMsg;
                if (errorMsg.toString()
                        .contains(ResManager.loadKDString("未审核", "PrintServiceCopy_0", "tmc-bei-business", new Object[0]))) {
                    auditErrMsg = errorMsg.toString()
                            .replace(ResManager.loadKDString("和", "PrintServiceCopy_1", "tmc-bei-business", new Object[0]),
                                    ResManager.loadKDString("、", "PrintServiceCopy_2", "tmc-bei-business", new Object[0]))
                            .replace(ResManager.loadKDString("未审核。", "PrintServiceCopy_3", "tmc-bei-business", new Object[0]),
                                    ResManager.loadKDString("和\"%1$s\"未审核。", "PrintServiceCopy_6", "tmc-bei-business", new Object[] { billNo }));

                } else {
                    // 格式串的占位符为 %2$s、%3$s，第一个参数占位
                    auditErrMsg = String
                            .format(ResManager.loadKDString("单据类型:%2$s中设置了【审核后打印】，而单据：\"%3$s\"未审核。",
                                            "AbstractPrint_18", BOS_FORM_BUSINESS, new Object[0]),
                                    "", billTypeObj.getLocaleString("name").getLocaleValue(), billNo);
                }

                // The whole buffer is replaced, so in the first-unaudited-bill case any message
                // collected before it is discarded.
                errorMsg.delete(0, errorMsg.length()).append(auditErrMsg);
                return false;
            } else {
                // 判断最大打印次数，
                if (controlPrintCount && maxPrintCount <= currentPrintCount(pkId)) {
                    // The count query runs only when control is on. Printing is blocked once the
                    // log count reaches the limit, e.g. limit 15 with 15 logged prints, and a
                    // limit of 0 blocks every bill.
                    errorMsg.append(
                            ResManager.loadKDString("单据类型:", "AbstractPrint_17", BOS_FORM_BUSINESS, new Object[0]))
                            .append(billTypeObj.getLocaleString("name").getLocaleValue())
                            .append(ResManager.loadKDString(" 中设置了【最大打印次数】", "AbstractPrint_20", BOS_FORM_BUSINESS, new Object[0]))
                            .append(maxPrintCount)
                            .append(ResManager.loadKDString(" 次，当前单据已到达最大打印次数", "AbstractPrint_21", BOS_FORM_BUSINESS, new Object[0]));
                    // The message is appended again for each blocked bill, and later bills keep
                    // being checked.
                    return false;
                }
            }

            return true;
        }
        
        
        /**
         * 获取某单据的打印次数
         * 
         * @param pkid 单据Id
         * 
         * @return 返回对应单据的打印次数
         */
        private int currentPrintCount(Object pkid) {
            // Runs one query per bill and counts its log rows; only the id is selected because
            // only the row count is used.
            QFilter[] qFilters = {new QFilter("bizobjid", "=", pkid.toString())};
            DynamicObjectCollection printCount = QueryServiceHelper.query(FORMID_PRINTLOG, "id", qFilters);
            return printCount != null ? printCount.size() : 0;
        }
        
        /**
         * 获取通过打印模板管理工具设置的默认模板
         * 
         * @param formId 单据标识
         * 
         * @return 模板Id（主键）
         */
        private String getDefaulttplInManangeTool(String formId) {

            // Stays "" when no enabled default template is configured for the form; when several
            // rows match, only one is read.
            String tplId = "";
            QFilter[] qFilters = {new QFilter("billformid", "=", formId),
                    new QFilter("isdefault", "=", true), new QFilter(ENABLE, "=", true)};
            DynamicObject defaultObj = QueryServiceHelper.queryOne(BAS_MANAGEPRINTTPL, PRINTTPLIDID, qFilters);

            if (defaultObj != null) {
                // The cast assumes the reference id is stored as a String.
                tplId = (String) defaultObj.get(PRINTTPLIDID);
            }

            return tplId;
        }
        
        /**
         * 获取模板管理中的模板状态
         * 
         * @param tplId 模板Id
         * 
         * @return 返回模板状态，有效返回1；无效返回0；禁用返回2。
         */
        private int getTtplInManangeToolisenable(String tplId) {
            // Starts at 0 so that a template with no management row reports as deleted; callers
            // cache this value per template id.
            int result = 0;
            QFilter[] qFilters = {new QFilter(PRINTTPLIDID, "=", tplId)};
            // 没有找到返回0；启用值为“1”或空返回1；否则返回2
            DynamicObject defaultObj = QueryServiceHelper.queryOne(BAS_MANAGEPRINTTPL, ENABLE, qFilters);
            if (defaultObj != null) {
                String enable = (String) defaultObj.get(ENABLE);
                if (enable.equals("1") || enable.equals("")) {
                    result = 1;
                } else {
                    result = 2;
                }
            }
            return result;
        }
        
        /**
         * 判断模板是否存在
         * 
         * @param tplId 模板Id
         * 
         * @return 有值返回true，否则false
         */
        private boolean isExistTplInManangeTool(Object tplId) {
            // Returns true as soon as any management row refers to the template, whatever its
            // enabled state.
            QFilter[] qFilters = {new QFilter("printtplid", "=", tplId)};
            return QueryServiceHelper.exists(BAS_MANAGEPRINTTPL, qFilters);
        }
        
        /**
         * 获取启用和作为默认的打印方案
         * 
         * @return 打印方案
         */
        private DynamicObject getEnableScheme() {
            // Returns null when no enabled preferred scheme exists for the form, which callers
            // read as "no scheme".
            DynamicObject scheme = null;
            // 根据 formid、启用、作为默认 三个维度去查询打印方案表
            String formId = this.formId;
            QFilter[] filters = new QFilter[] { new QFilter("billformid", "=", formId),
                    new QFilter("ispreference", "=", true), new QFilter("enable", "=", true) };
            Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("bos_printingscheme", filters);
            if (!schemes.isEmpty()) {
                // 取查找到的第一个打印方案
                Optional<DynamicObject> firstScheme = schemes.values().stream().findFirst();
                // With several matching schemes, whichever the returned map iterates first is
                // used.
                scheme = firstScheme.get();
                
            }
            return scheme;
        }
        
        /**
         * 根据打印方案匹配对应的模板
         * 
         * @param pkids            单据Id列表
         * @param preferenceScheme 打印方案
         * 
         * @return 模板Id - 单据Id 对应关系
         */
        private Map<Object, List<Object>> buildJobsByScheme(List<Object> pkids, DynamicObject preferenceScheme) {
            // Without advanced rows every bill goes to the scheme's default template. With them,
            // enabled rows that name a template are turned into filter items and handled like the
            // personal advanced setting.
            Map<Object, List<Object>> jobs = new HashMap<>();
            preferenceScheme.get("defaultprinter");
            Object template = preferenceScheme.get("defaulttemplate");
            Map<String, Object> wfParams = new HashMap<>();
            wfParams.put("approveline", preferenceScheme.get("approveline"));
            // An empty collection means the scheme has no advanced rows, which is the simplest
            // case.
            DynamicObjectCollection complexSetting = preferenceScheme.getDynamicObjectCollection(COMPLEXSETTING);
            if (complexSetting.isEmpty()) {
                // A scheme with neither a default template nor advanced rows yields no jobs, only
                // a message.
                if (ObjectUtils.isEmpty(template)) {
                    errorMsg.append(ResManager.loadKDString("已配置打印方案，但未设置打印模板，请重新设置。",
                            "AbstractPrint_22", BOS_FORM_BUSINESS, new Object[0]));
                } else {
                    jobs.put(template, pkids);
                }
            } else {
                boolean isExistEnableFilter = false;
                List<ComplexSettingItem> filters = new ArrayList<>();
                // Each scheme row is converted into the same item type as the personal advanced
                // setting, with "ischecked" mapping to enabled, so getPrintJobByFilter can process
                // both.
                for (Object o : complexSetting) {
                    DynamicObject o1 = (DynamicObject) o;
                    String filterTemplateid = o1.getString("filtertemplateid");
                    boolean isEnable = o1.getBoolean("ischecked");
                    // Records that at least one row is enabled, even when it has no template, to
                    // choose the right message below.
                    if(isEnable && !isExistEnableFilter) {
                        isExistEnableFilter = true;
                    }
                    if (isEnable && StringUtils.isNotBlank(filterTemplateid)) {
                        ComplexSettingItem item = new ComplexSettingItem();
                        
                        item.setEnable(true);
                        item.setFiltercondition(o1.getString("filtercondition"));
                        item.setFiltername(o1.getString("filtername"));
                        item.setFiltertemplateid(o1.getString("filtertemplateid"));
                        item.setFiltertype(o1.getInt("filtertype"));  

                        filters.add(item);
                    }
                    
                }
                // Unlike the personal path, bills are not narrowed by bill-type rules before
                // scheme filters run.
                if(!filters.isEmpty()) {
                    jobs = this.getPrintJobByFilter(pkids, filters, wfParams);
                    // The generic message is added only when filtering recorded no more specific
                    // one.
                    if (jobs.isEmpty() && errorMsg.length() == 0) {
                        errorMsg.append(ResManager.loadKDString("所选单据不符合过滤条件，已被过滤。请检查单据或打印方案。",
                                "AbstractPrint_23", BOS_FORM_BUSINESS, new Object[0]));
                    }
                }else if(isExistEnableFilter) {
                    // Enabled rows exist, but none names a template, so no jobs are built.
                    errorMsg.append(ResManager.loadKDString("打印方案中存在已启用但未设置模板的过滤条件，请检查并进行设置。",
                                "AbstractPrint_24", BOS_FORM_BUSINESS, new Object[0]));
                }else {
                    // When every advanced row is disabled, the scheme behaves as if it had none
                    // and every bill goes under the default template.
                    jobs.put(template, pkids);
                }
                
            }

            return jobs;
        }
        
        /**
         * 根据单据类型和打印管理工具，获取对应的默认模板
         * 
         * @param pkids 单据Id列表
         * 
         * @return 模板Id（主键）和单据Id 对应关系
         */
        private Map<Object, List<Object>> buildJobsByDefault(List<Object> pkids) {

            // Tries each bill type's default template first, then falls back to the
            // template-management default for the form.
            Map<Object, List<Object>> mjobs = new HashMap<>(16);
            // Starts as the caller's list; it is replaced by the filtered list when the entity has
            // a bill-type field.
            List<Object> defaultJobIds = pkids;
            if (isContainBillType()) {
                List<Object> printenablePKIds = this.filterPKIds(pkids);
                defaultJobIds = printenablePKIds;
                // When filtering blocks every bill, an empty map returns at once and the
                // management-tool fallback is skipped.
                if (printenablePKIds.isEmpty()) {
                    return mjobs;
                }
                // Passing no personal setting makes the matcher use only the bill types' own
                // default templates.
                PrintTemplateMatcher printTemplateMatcher = new PrintTemplateMatcher(null, billTypeObjCache,
                        billidToBillTypeId, true);

                Map<Object, List<Object>> tplBillIdMap = new HashMap<>(16);
                // 上边获取可打印的pkid列表为空时，下边就不执行了。 循环每一个pkid
                for (int i = 0; i < printenablePKIds.size(); i++) {
                    Object pkid = printenablePKIds.get(i);
                    String templateId = printTemplateMatcher.getTemplateByDefault(pkid);

                    // Bills whose bill type gives no template are left out here and are picked up
                    // only if the whole map ends up empty.
                    if (StringUtils.isNotBlank(templateId)) {
                        // 判断模板是否可用
                        int result = 1;
                        if (templateStatusMap.containsKey(templateId)) {
                            result = templateStatusMap.get(templateId);
                        } else {
                            result = this.getTtplInManangeToolisenable(templateId);
                            templateStatusMap.put(templateId, result);
                        }
                        // Deleted or disabled templates drop the bill and append a message per
                        // affected bill, as in getPrintJobByBillType.
                        if (0 == result) {
                            errorMsg.append(
                                    ResManager.loadKDString("当前单据类型设置的打印模板已被删除，请到【打印设置】重新选择模板",
                                            "AbstractPrint_14", BOS_FORM_BUSINESS, new Object[0]));
                            continue;
                        } else if (2 == result) {
                            errorMsg.append(
                                    ResManager.loadKDString("当前单据类型设置的打印模板为禁用状态，请到【打印设置】重新选择模板",
                                            "AbstractPrint_15", BOS_FORM_BUSINESS, new Object[0]));
                            continue;
                        }

                        if (tplBillIdMap.containsKey(templateId)) {
                            tplBillIdMap.get(templateId).add(pkid);
                        } else {
                            List<Object> pks = new ArrayList<>();
                            pks.add(pkid);
                            tplBillIdMap.put(templateId, pks);
                        }
                    }
                }
                mjobs = tplBillIdMap;
            }
            
            // Runs when the entity has no bill-type field or no bill produced a usable template,
            // and puts all remaining bills under one template.
            if(mjobs.isEmpty()) {
                String tplId = getDefaulttplInManangeTool(formId);
                
                // The key is "" when no default template is configured, so callers may receive a
                // job under a blank template id.
                mjobs.put(tplId, defaultJobIds);
                
            }
            return mjobs;
        }
        
        /**
         * 根据个人设置中的默认模板生成打印任务
         * 
         * @param pcJobs 需要进行赋值的结果对象
         * @param pkids  单据Id
         */
        private void getPCDefaultPrintJobs(Map<Object, List<Object>> pcJobs, List<Object> pkids) {
            // Resolution order is the personal template id, then the personal template number,
            // then the "selecttpl" number; a number is turned into an id through form metadata.
            Object defaultTemplateId = printSetting.get(TEMPLATEID);
            Object defaultTemplate = printSetting.get(TEMPLATE);
            Object selectTpl = printSetting.get("selecttpl");
            // 模板Id为空时，根据模板编码获取模板Id
            if (StringUtils.isBlank(defaultTemplateId)) {
                if (StringUtils.isBlank(defaultTemplate)) {
                    defaultTemplate = selectTpl;
                }
                if (StringUtils.isNotBlank(defaultTemplate)) {
                    defaultTemplateId = MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
                }
            }
            if (StringUtils.isNotBlank(defaultTemplateId)) {
                // The status is queried directly here, without templateStatusMap.
                int result = this.getTtplInManangeToolisenable((String) defaultTemplateId);
                if (result == 1) {
                    // Bills are narrowed by bill-type rules, and the template entry is stored even
                    // when no bill remains.
                    List<Object> printenablePKIds = this.filterPKIds(pkids);
                    pcJobs.put(defaultTemplateId, printenablePKIds);
                } else if (result == 0) {
                    // Messages for deleted or disabled templates are added only when nothing was
                    // recorded before.
                    if (errorMsg.length() == 0) {
                        errorMsg.append(ResManager.loadKDString("当前模板已被删除，请到【打印设置】重新选择模板",
                                "AbstractPrint_10", BOS_FORM_BUSINESS, new Object[0]));
                    }
                } else if (errorMsg.length() == 0) {
                    errorMsg.append(ResManager.loadKDString("当前模板已为禁用状态，请到【打印设置】重新选择模板",
                            "AbstractPrint_11", BOS_FORM_BUSINESS, new Object[0]));
                }
            }
        }
    }
