/*
 * Fills in and derives the fields of payment bills created by a bill conversion, and narrows the
 * source query before that conversion runs. Before the query, afterBuildQueryParemeter drops
 * source bills (ap_finapbill) or source entries (ap_payapply) whose counterpart is a supplier with
 * payhold set. After conversion, afterConvert first batch-loads every lookup it needs (payees,
 * addresses, currencies, settlement types, payment types, orgs, bank org info, source payable
 * bills). It then walks each target bill in a fixed order: payee, org data, currencies, settlement
 * type, payer account, rates, channel, different-currency rates, amounts, fund flow items, project
 * and contract. The amount totals and the empty-local-amount flag are fields shared across
 * calculateAmt calls, so the order and count of bills affects what each bill receives.
 */
package kd.bos.ext.fi.botp.convert;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.fi.botp.enums.AsstActTypeEnum;
import kd.bos.ext.fi.botp.enums.PaymentChannelEnum;
import kd.bos.ext.fi.botp.enums.SettleMentTypeEnum;
import kd.bos.ext.fi.botp.helper.BaseDataHelper;
import kd.bos.ext.fi.botp.helper.CasHelper;
import kd.bos.ext.fi.botp.helper.CasPayeeOrPayerHelper;
import kd.bos.ext.fi.botp.helper.OrgHelper;
import kd.bos.ext.fi.botp.helper.QuotationHelper;
import kd.bos.ext.fi.botp.helper.SystemStatusCtrolHelper;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 下推付款单BOTP插件
 *
 */
public class PaymentBillConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Shared logger; also used by setDefaultExratetable to record a failed exchange-rate-table
     * lookup instead of stopping the conversion.
     */
    private static Log logger = LogFactory.getLog(PaymentBillConvertPlugin.class);
    /**
     * Running total of row actual amounts, added to by calculateAmt and written to each bill's
     * actpayamt. It is reset before each bill only when more than one bill converts. Example: one
     * bill with rows 100 and 50 gives actpayamt 150.
     */
    private BigDecimal actPayAmtSum = BigDecimal.ZERO;
    /**
     * Running total of row local amounts, kept like actPayAmtSum. It is written to localamt only
     * while isEmpty is true.
     */
    private BigDecimal localAmtSum = BigDecimal.ZERO;
    /**
     * Becomes true the first time any bill reaches calculateAmt with an empty localamt and never
     * turns back. From then on every later bill's localamt is overwritten with the running local
     * total.
     */
    private AtomicBoolean isEmpty = new AtomicBoolean(false);

    /**
     * Restricts which source data is loaded so that suppliers on payment hold are left out. For
     * ap_finapbill it removes whole bill ids from the id filter in place. For ap_payapply it keeps
     * the bills but appends an entry.id filter that lists only the allowed entries.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs args) {
        super.afterBuildQueryParemeter(args);
        String srcEntityName = this.getSrcMainType().getName();
        // Only these two source types carry a counterpart field this method knows how to read; any
        // other source keeps its query unchanged.
        if (!"ap_finapbill".equals(srcEntityName) && !"ap_payapply".equals(srcEntityName)) {
            return;
        }
        List<QFilter> filters = args.getQFilters();
        // Ids of ap_payapply entries that may still be loaded; it is used only when entryFiltered
        // is set.
        Set<Long> entryIds = new HashSet(2);
        boolean entryFiltered = false;
        // Walks the query filters. Handling the first filter whose property is "id" ends the loop
        // through break.
        Iterator filterIterator = filters.iterator();

        while (filterIterator.hasNext()) {
            QFilter filter = (QFilter) filterIterator.next();
            // The filter value is taken as the set of source bill ids. For ap_finapbill this same
            // set object is pruned and written back to the filter.
            Set<Long> billIds = (Set) filter.getValue();
            // The field paths differ by source. ap_finapbill holds the counterpart on the header
            // and its entry id under detailentry. ap_payapply holds the counterpart on each entry,
            // so its query returns one row per entry.
            String entityKey = "ap_finapbill".equals(srcEntityName) ? "ap_finapbill" : "ap_payapply";
            String entryId = "ap_finapbill".equals(srcEntityName) ? "detailentry.id" : "entry.id";
            String asstactTypeKey = "ap_finapbill".equals(srcEntityName) ? "asstacttype" : "entry.e_asstacttype";
            String asstactKey = "ap_finapbill".equals(srcEntityName) ? "asstact" : "entry.e_asstact";
            // Flat query: returns one row per entry, with the header id and counterpart fields
            // repeated on each row.
            DynamicObjectCollection bills = QueryServiceHelper.query(entityKey, "id," + entryId + "," + asstactTypeKey + "," + asstactKey, new QFilter[]{new QFilter("id", "in", billIds)});
            // Nothing found for these ids: returns at once, and no entry filter is added.
            if (ObjectUtils.isEmpty(bills)) {
                return;
            }

            // Distinct counterpart ids from rows whose counterpart type is a supplier; only these
            // can be on payment hold.
            Set<Object> supplierIds = (Set) bills.stream().filter((supplier) -> {
                return "bd_supplier".equals(supplier.get(asstactTypeKey));
            }).map((supplier) -> {
                return supplier.get(asstactKey);
            }).collect(Collectors.toSet());
            // Keeps just the suppliers in that set whose payhold flag is true.
            List<Object> payHoldSupplierPks = QueryServiceHelper.queryPrimaryKeys("bd_supplier", new QFilter[]{new QFilter("payhold", "=", Boolean.TRUE), new QFilter("id", "in", supplierIds)}, "", -1);
            if ("id".equals(filter.getProperty())) {
                if ("ap_finapbill".equals(srcEntityName)) {
                    Iterator billIterator = bills.iterator();

                    while (billIterator.hasNext()) {
                        DynamicObject bill = (DynamicObject) billIterator.next();
                        // Example: bill 1001 has supplier 7, and 7 is in payHoldSupplierPks, so
                        // 1001 is removed from billIds and never loads. The same bill repeated
                        // over several entry rows is removed once.
                        if ("bd_supplier".equals(bill.getString(asstactTypeKey)) && payHoldSupplierPks.contains(bill.getLong(asstactKey))) {
                            billIds.remove(bill.getLong("id"));
                        }
                    }

                    // Stores the pruned id set back on the same filter so the conversion query
                    // uses it.
                    filter.__setValue(billIds);
                    break;
                }

                // ap_payapply path: filters per entry, so a bill with mixed counterparts keeps its
                // allowed rows.
                Iterator billIterator = bills.iterator();

                while (billIterator.hasNext()) {
                    DynamicObject bill = (DynamicObject) billIterator.next();
                    // An entry is kept unless it is both supplier-typed and held. Example: a
                    // customer entry is kept, and an entry for held supplier 7 is skipped.
                    if (!"bd_supplier".equals(bill.getString(asstactTypeKey)) || !payHoldSupplierPks.contains(bill.getLong(asstactKey))) {
                        entryIds.add(bill.getLong(entryId));
                    }
                }
                // Marks that the entry filter must be appended. It is added after the loop so the
                // filter list is not changed while it is being iterated.
                entryFiltered = true;
                break;
            }
        }

        if (entryFiltered) {
            // Restricts loaded payapply entries to the ones collected above, on top of the
            // existing bill id filter.
            filters.add(new QFilter("entry.id", "in", entryIds));
        }

    }


    /**
     * Completes every converted payment bill. Lookup data is loaded once for the whole batch
     * before the loop, so each bill reads from maps instead of querying. Within a bill the order
     * matters: currency and settlement type are replaced before the payer account check, the
     * exchange-rate table and date come before the rate lookup, and the rates come before
     * setDiffPayInfo and calculateAmt.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        logger.info("执行下推付款处理BOTP");
        super.afterConvert(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        // All target payment bills produced by this conversion for the target main entity.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<Long, DynamicObject> supplierIdMap = null;
        Map<Long, DynamicObject> customerIdMap = null;
        // Supplier fields: the bank entry's commissionbearer feeds setFeePayerDefaultValue, and
        // entry_address feeds the address lookup.
        String selectProperties = "id,number,name,type,entry_bank.isdefault_bank,entry_bank.commissionbearer,entry_bank.currency,entry_bank.bankaccount,entry_bank.bank,entry_bank.accountname,entry_address.supplieraddress";
        //payee type为供应商下，payee存储供应商
        supplierIdMap = queryDynamicObjectMap(billDataEntitys, AsstActTypeEnum.SUPPLIER.getValue(), selectProperties);

        // Customer fields omit bank currency and commissionbearer, which only the supplier path
        // reads.
        selectProperties = "id,number,name,type,entry_bank.isdefault_bank,entry_bank.bankaccount,entry_bank.bank,entry_bank.accountname,entry_address.customeraddress";
        customerIdMap = queryDynamicObjectMap(billDataEntitys, AsstActTypeEnum.CUSTOMER.getValue(), selectProperties);
        Map<Long, DynamicObject> payeeDynamicObjects = new HashMap<>(4);
        // Combines customers and suppliers into one map keyed by id, so supplePayeeInfo can look
        // up any payee by its id. A supplier replaces a customer that has the same id.
        if (customerIdMap != null && supplierIdMap != null) {
            customerIdMap.putAll(supplierIdMap);
            payeeDynamicObjects = customerIdMap;
        } else if (customerIdMap == null) {
            payeeDynamicObjects = supplierIdMap;
        } else {
            payeeDynamicObjects = customerIdMap;
        }
        // Address ids from both payee kinds. getAddressMap then keeps only the addresses flagged
        // as default.
        Set<Object> addressIdSet = new HashSet<>(4);
        addressIdSet.addAll(getAddressIdSet(supplierIdMap, "supplieraddress"));
        addressIdSet.addAll(getAddressIdSet(customerIdMap, "customeraddress"));
        Map<Long, DynamicObject> addressDynamicObject = getAddressMap(addressIdSet);

        // Each map below is built from the distinct ids referenced across all target bills, with
        // one load per entity.
        Map<Long, DynamicObject> currencyIdMap = queryCurrencyMap(billDataEntitys);
        Map<Long, DynamicObject> settleTypeIdMap = getIdMapDynamicObject(billDataEntitys, "bd_settlementtype", "settletype");
        Map<Long, DynamicObject> paymentTypeMap = getIdMapDynamicObject(billDataEntitys, "cas_paymentbilltype", "paymenttype");
        Map<Object, DynamicObject> finApBillMap = getFinApBill(billDataEntitys);
        Map<Long, DynamicObject> orgMap = getIdMapDynamicObject(billDataEntitys, "bos_org", "org");
        //支付国家默认为付款人银行信息对应的国家
        Map<Long, DynamicObject> finOrgInfoMap = getIdMapDynamicObject(billDataEntitys, "bd_finorginfo", "payerbank");
        // Caches the AP parameter per settlement org, so each org's parameter is read at most once
        // per conversion. Example: two bills with settle org 10 read it once and then hit the
        // cache.
        Map<Long, Integer> settleParamMap = new HashMap<>(billDataEntitys.length);
        ExtendedDataEntity[] entities = billDataEntitys;
        int entityCount = billDataEntitys.length;

        for (int i = 0; i < entityCount; ++i) {
            ExtendedDataEntity billDataEntity = entities[i];
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // Payee data is filled for every bill, including bills without an org.
            this.supplePayeeInfo(targetBill, payeeDynamicObjects, addressDynamicObject);
            DynamicObject org = targetBill.getDynamicObject("org");
            // All header defaults from here to the end of this block need the org id. A bill
            // without an org skips them and goes straight to the project and contract step.
            if (org != null) {
                long orgId = org.getLong("id");
                DynamicObject targetOrg = orgMap.get(orgId);
                if (null != targetOrg) {
                    //设置单据税号
                    targetBill.set("uniformsocialcreditcode", targetOrg.getString("uniformsocialcreditcode"));
                    //设置付款人编码
                    targetBill.set("payernumber", targetOrg.getString("number"));
                }

                // The org's base currency replaces the converted value only when the org has one.
                DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
                if (baseCurrency != null) {
                    targetBill.set("basecurrency", baseCurrency);
                }

                DynamicObject currency = targetBill.getDynamicObject("currency");
                if (currency != null) {
                    // Swaps the converted currency for the fully loaded one, so later steps can
                    // read its id and amtprecision. If the map has no match, the local variable
                    // becomes null while the bill keeps its own value. The fee payer then stays
                    // 01, and the rate lookup and the account currency filter are skipped.
                    currency = currencyIdMap.get(currency.getPkValue());
                    if (CasHelper.isNotEmpty(currency)) {
                        targetBill.set("currency", currency);
                    }
                }
                // The bill's currency is passed to the parameter named baseCurrency; it only has
                // to be non-null for the supplier fee-payer rule to apply.
                setFeePayerDefaultValue(targetBill, currency, supplierIdMap);

                DynamicObject dpCurrency = targetBill.getDynamicObject("dpcurrency");
                if (dpCurrency != null) {
                    dpCurrency = currencyIdMap.get(dpCurrency.getPkValue());
                    if (CasHelper.isNotEmpty(dpCurrency)) {
                        targetBill.set("dpcurrency", dpCurrency);
                    }
                }

                DynamicObject settletype = targetBill.getDynamicObject("settletype");
                if (settletype != null) {
                    // Same swap for the settlement type; the loaded record is needed to read
                    // settlementtype and the virtual flag.
                    settletype = settleTypeIdMap.get(settletype.getPkValue());
                    if (CasHelper.isNotEmpty(settletype)) {
                        targetBill.set("settletype", settletype);
                    }
                }

                DynamicObject payerAcctBank = targetBill.getDynamicObject("payeracctbank");
                if (payerAcctBank != null) {
                    // Reloads the payer account with its isvirtual flag. The account is cleared
                    // when that flag disagrees with the settlement type's virtual flag. Example: a
                    // virtual settlement type with a non-virtual account leaves payeracctbank
                    // empty.
                    payerAcctBank = BusinessDataServiceHelper.loadSingleFromCache(payerAcctBank.getPkValue(), "bd_accountbanks", "id,bankaccountnumber,bank,isdefaultpay,openorg,isopenbank,issetbankinterface,isvirtual");
                    boolean isvirtual = payerAcctBank.getBoolean("isvirtual");
                    if (BaseDataHelper.isSettleTypeVirtual(settletype) && !isvirtual || !BaseDataHelper.isSettleTypeVirtual(settletype) && isvirtual) {
                        payerAcctBank = null;
                        targetBill.set("payeracctbank", payerAcctBank);
                    }
                } else if (settletype == null || !SettleMentTypeEnum.MONEY.getValue().equals(settletype.getString("settlementtype"))) {
                    QFilter filter = new QFilter("company", "=", org.getPkValue());
                    QFilter recFilter = new QFilter("isdefaultpay", "=", true);
                    QFilter statusFilter = new QFilter("acctstatus", "=", "normal");
                    QFilter currFilter = null;
                    if (CasHelper.isNotEmpty(currency)) {
                        currFilter = new QFilter("currency.fbasedataid.id", "=", currency.getPkValue());
                    }

                    DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,bankaccountnumber,bank,isdefaultpay,openorg,isopenbank,issetbankinterface", new QFilter[]{filter, recFilter, statusFilter, currFilter});
                    if (accountBanks != null && accountBanks.length > 0) {
                        // Several accounts can match; the first one returned is used.
                        payerAcctBank = accountBanks[0];
                        targetBill.set("payeracctbank", payerAcctBank);
                        // payerbank and openorg are filled only when empty. openorg must be in
                        // place before setSettleorg copies it to the rows.
                        this.setValueIfAbsent(targetBill, "payerbank", payerAcctBank.getDynamicObject("bank"));
                        this.setValueIfAbsent(targetBill, "openorg", payerAcctBank.getDynamicObject("openorg"));
                        this.setSettleorg(targetBill);
                    }
                }

                // Runs after payerbank may have been filled just above, so a newly chosen account
                // can supply the pay country.
                setPayCountryValue(targetBill, finOrgInfoMap);

                // Only an empty exchange-rate table is defaulted. If the lookup fails the table
                // stays null, and the rate falls back to 1 below.
                if (CasHelper.isEmpty(targetBill.getDynamicObject("exratetable"))) {
                    this.setDefaultExratetable(targetBill, orgId);
                }

                // Today's date becomes the rate date unless one came from the source.
                this.setValueIfAbsent(targetBill, "exratedate", DateUtils.getCurrentDate());
                BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
                // An incoming rate other than 1 is trusted and kept, and only the quotation is
                // defaulted to "0". An empty rate or a rate of 1 is recomputed.
                if (!CasHelper.isEmpty(exchangeRate) && exchangeRate.compareTo(BigDecimal.ONE) != 0) {
                    this.setValueIfAbsent(targetBill, "payquotation", "0");
                } else {
                    exchangeRate = BigDecimal.ONE;
                    String payquotation = "0";
                    // The rate is looked up only when both currencies are known, they differ, and
                    // a rate table exists. Example: currency id 5, base id 1 and a table give the
                    // pair's right side as the rate and its left side as the quotation. Otherwise
                    // the rate is 1 and the quotation is "0".
                    if (currency != null && baseCurrency != null) {
                        long srcCurrencyId = currency.getLong("id");
                        long destCurrencyId = baseCurrency.getLong("id");
                        boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                        if (isCurrencyDifferent) {
                            Date exrateDate = targetBill.getDate("exratedate");
                            DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
                            if (CasHelper.isNotEmpty(exrateTable)) {
                                Pair<String, BigDecimal> exchangeRateByTable = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                                exchangeRate = exchangeRateByTable.getRight();
                                payquotation = exchangeRateByTable.getLeft();
                            }
                        }
                    }

                    // Written even when no lookup happened, so a bill in its base currency ends
                    // with rate 1 and quotation "0".
                    targetBill.set("exchangerate", exchangeRate);
                    targetBill.set("payquotation", payquotation);
                }

                // The channel is derived only when the source left it empty; payerAcctBank may be
                // null here after the virtual-flag check.
                if (CasHelper.isEmpty(targetBill.getString("paymentchannel"))) {
                    this.setPaymentChannelValue(targetBill, payerAcctBank);
                }

                // Reads exratetable, exratedate, exchangerate and payquotation as set above, so it
                // must run after them.
                this.setDiffPayInfo(targetBill, orgId);
                // With several bills each one starts from zero totals. With a single bill the
                // totals keep what earlier calls on this plugin instance added.
                if (billDataEntitys.length > 1) {
                    this.actPayAmtSum = BigDecimal.ZERO;
                    this.localAmtSum = BigDecimal.ZERO;
                }

                // Fills row amounts and header totals, then the different-currency amounts and
                // loss.
                this.calculateAmt(targetBill);
                DynamicObject paymentType = targetBill.getDynamicObject("paymenttype");
                if (paymentType != null) {
                    // Swaps in the loaded payment type to read its default fund flow item, which
                    // fills only the rows that lack one.
                    paymentType = paymentTypeMap.get(paymentType.getPkValue());
                    this.fillFundflowItem(targetBill, paymentType.getDynamicObject("fundflowitem"));
                }
            }


            // This step runs for every bill, with or without an org. It is keyed on the first
            // row's settle org only.
            DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
            if (entry.size() > 0) {
                DynamicObject settleOrg = entry.get(0).getDynamicObject("settleorg");
                if (settleOrg != null) {
                    Long orgPk = settleOrg.getLong("id");
                    Integer param = settleParamMap.get(orgPk);
                    if (param == null) {
                        param = getApParam(orgPk, "ap_003");
                        settleParamMap.put(orgPk, param);
                    }

                    // The project and contract carry-over runs only when the parameter is 2;
                    // getApParam returns 1 when the parameter is absent.
                    if (param == 2) {
                        this.setValueProjectAndContract(targetBill, finApBillMap);
                    }
                }
            }
        }

    }

    /**
     * Collects the distinct primary keys of one reference property across all bills and loads them
     * in one call, keyed by the loaded "id". Duplicate ids collapse in the set, so each record
     * loads once.
     */
    private Map<Long, DynamicObject> getIdMapDynamicObject(ExtendedDataEntity[] billDataEntitys, String entityName, String propertyName) {
        Set<Object> idSet = Arrays.stream(billDataEntitys).map((o) -> {
            DynamicObject targetBill = o.getDataEntity();
            DynamicObject paymentType = targetBill.getDynamicObject(propertyName);
            // A bill without the property contributes null to the id set.
            return getPkValue(paymentType);
        }).collect(Collectors.toSet());
        DynamicObject[] paymentTypeDO = BusinessDataServiceHelper.load(idSet.toArray(new Object[0]), (DynamicObjectType) EntityMetadataCache.getDataEntityType(entityName));
        return Arrays.stream(paymentTypeDO).collect(Collectors.toMap((k) -> {
            return k.getLong("id");
        }, (v) -> {
            return v;
        }));
    }

    private Object getPkValue(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        } else {
            return dynamicObject.getPkValue();
        }
    }

    /**
     * Loads both bill currencies and different-pay currencies in one call, so the lookups for
     * currency and dpcurrency share a single map.
     */
    private Map<Long, DynamicObject> queryCurrencyMap(ExtendedDataEntity[] billDataEntitys) {
        Set<Object> idSet0 = Arrays.stream(billDataEntitys).map((o) -> {
            DynamicObject targetBill = o.getDataEntity();
            DynamicObject currency = targetBill.getDynamicObject("currency");
            return getPkValue(currency);
        }).collect(Collectors.toSet());
        Set<Object> idSet1 = Arrays.stream(billDataEntitys).map((o) -> {
            DynamicObject targetBill = o.getDataEntity();
            DynamicObject currency = targetBill.getDynamicObject("dpcurrency");
            return getPkValue(currency);
        }).collect(Collectors.toSet());
        Set<Object> idSet = new HashSet(4);
        idSet.addAll(idSet0);
        idSet.addAll(idSet1);
        DynamicObject[] supplierDO = BusinessDataServiceHelper.load(idSet.toArray(new Object[0]), (DynamicObjectType) EntityMetadataCache.getDataEntityType("bd_currency"));
        return Arrays.stream(supplierDO).collect(Collectors.toMap((k) -> {
            return k.getLong("id");
        }, (v) -> {
            return v;
        }));
    }

    /**
     * Returns an empty map without querying when no address ids exist. Otherwise only addresses
     * flagged as default are kept, so non-default ones never reach the payee helper.
     */
    private Map<Long, DynamicObject> getAddressMap(Set<Object> addressIdSet) {
        Map<Long, DynamicObject> result = new HashMap<>(4);
        if (addressIdSet.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", addressIdSet);
            qFilter.and("default", "=", Boolean.TRUE);
            DynamicObject[] addresses = BusinessDataServiceHelper.load("bd_address", "id,default,detailaddress,addemail", new QFilter[]{qFilter});
            result = Arrays.stream(addresses).collect(Collectors.toMap((k) -> {
                return k.getLong("id");
            }, (v) -> {
                return v;
            }));
        }

        return result;
    }

    /**
     * Maps each source payable bill id to the first row of its detail entry. Every payment row
     * that points to that bill then takes project and contract data from that one row.
     */
    private Map<Object, DynamicObject> getFinApBill(ExtendedDataEntity[] billDataEntitys) {
        Map<Object, DynamicObject> result = new HashMap<>(4);
        // Bills whose source type is not ap_finapbill yield null here; the merge below skips those
        // nulls.
        Set<Set<Long>> collect = (Set) Arrays.stream(billDataEntitys).map((o) -> {
            DynamicObject targetBill = o.getDataEntity();
            String sourType = targetBill.getString("sourcebilltype");
            if ("ap_finapbill".equals(sourType)) {
                DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
                Set<Long> billIdSet = (Set) entry.stream().map((row) -> {
                    return row.getLong("e_sourcebillid");
                }).collect(Collectors.toSet());
                return billIdSet;
            } else {
                return null;
            }
        }).collect(Collectors.toSet());
        Set<Long> idSet = new HashSet(4);
        Iterator iterator;
        // Merges the per-bill id sets into one flat set of source bill ids.
        if (collect.size() > 0) {
            iterator = collect.iterator();

            addSourceBillIds:
            while (true) {
                Set item;
                do {
                    if (!iterator.hasNext()) {
                        break addSourceBillIds;
                    }

                    item = (Set) iterator.next();
                } while (item == null);

                idSet.addAll(item);
            }
        }

        if (idSet.size() > 0) {
            // One load for all referenced payable bills, with only the contract and project fields
            // of their detail rows.
            DynamicObject[] finBills = BusinessDataServiceHelper.load("ap_finapbill", "id,detailentry.e_conbillentity,detailentry.e_conbillnumber,detailentry.e_conbillrownum,detailentry.e_conbillid,detailentry.e_conbillentryid,detailentry.e_contract,detailentry.project", new QFilter[]{new QFilter("id", "in", idSet)});
            iterator = Arrays.stream(finBills).iterator();

            while (true) {
                while (true) {
                    DynamicObjectCollection finEntry;
                    DynamicObject finBill;
                    do {
                        if (!iterator.hasNext()) {
                            return result;
                        }

                        finBill = (DynamicObject) iterator.next();
                        finEntry = finBill.getDynamicObjectCollection("detailentry");
                    } while (result.get(finBill.get("id")) != null);

                    // A source bill with no detail rows gets no entry, and its payment rows are
                    // left unchanged later.
                    if (finEntry.size() > 0) {
                        result.put(finBill.get("id"), finEntry.get(0));
                    }
                }
            }
        } else {
            return result;
        }
    }

    /**
     * Gathers referenced address ids from every payee's address rows. The "_id" suffix reads the
     * raw id of the referenced address, not a loaded object.
     */
    private Set<Object> getAddressIdSet(Map<Long, DynamicObject> payeeDynamicObjects, String addressPropName) {
        Set<Object> addressIds = new HashSet();
        Iterator entryIterator = payeeDynamicObjects.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<Long, DynamicObject> entry = (Map.Entry) entryIterator.next();
            DynamicObject obj = entry.getValue();
            DynamicObjectCollection addressls = obj.getDynamicObjectCollection("entry_address");
            Iterator addressIterator = addressls.iterator();

            while (addressIterator.hasNext()) {
                DynamicObject address = (DynamicObject) addressIterator.next();
                addressIds.add(address.get(addressPropName + "_id"));
            }
        }

        return addressIds;
    }

    /**
     * Loads the payees of one kind. entityName is also compared with the supplier value to choose
     * whether supplier-typed or customer-typed bills contribute their payee. Bills of the other
     * kind contribute null.
     */
    private Map<Long, DynamicObject> queryDynamicObjectMap(ExtendedDataEntity[] billDataEntitys, String entityName, String selectProperties) {
        Set<Object> idSet = Arrays.stream(billDataEntitys).map((o) -> {
            DynamicObject targetBill = o.getDataEntity();
            Object payeeType = targetBill.get("payeetype");
            Object payee = targetBill.get("payee");
            if (entityName.equalsIgnoreCase(AsstActTypeEnum.SUPPLIER.getValue())) {
                if (CasPayeeOrPayerHelper.isSupplier(payeeType)) {
                    return payee;
                }
            } else if (CasPayeeOrPayerHelper.isCustomer(payeeType)) {
                return payee;
            }

            return null;
        }).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", idSet);
        DynamicObject[] supplierDO = BusinessDataServiceHelper.load(entityName, selectProperties, new QFilter[]{qFilter});
        // Keys the loaded payees by their numeric id to match the payee lookups in later steps.
        return Arrays.stream(supplierDO).collect(Collectors.toMap((k) -> {
            return k.getLong("id");
        }, (v) -> {
            return v;
        }));
    }

    /**
     * Sets to null the payee account, payee bank and all receiving-bank location and code fields
     * on one bill.
     */
    private void clearPayeeInfo(DynamicObject targetBill) {
        targetBill.set("payeebanknum", null);
        targetBill.set("payeeaccformid", null);
        targetBill.set("payeeacctbank", null);
        targetBill.set("payeebank", null);
        targetBill.set("payeebankname", null);
        targetBill.set("reccountry", null);
        targetBill.set("recprovince", null);
        targetBill.set("reccity", null);
        targetBill.set("recbanknumber", null);
        targetBill.set("recswiftcode", null);
        targetBill.set("recroutingnum", null);
        targetBill.set("recothercode", null);
        targetBill.set("recbankaddress", null);
    }

    /**
     * 设置支付渠道默认值
     *
     * @param targetBill
     * @param payerAcctBank
     */
    private void setPaymentChannelValue(DynamicObject targetBill, DynamicObject payerAcctBank) {
        // Picks a default channel from the payer account when the settlement type is missing or
        // COLLECT. It is online bank if the account is an open bank, the direct bank interface if
        // one is set up, and counter otherwise. Every other case gets counter. Example: an account
        // with isopenbank false and issetbankinterface true gives BEI.
        String defChannel = "";
        DynamicObject settletype = targetBill.getDynamicObject("settletype");
        if (payerAcctBank != null && (settletype == null || SettleMentTypeEnum.COLLECT.getValue().equals(settletype.getString("settlementtype")))) {
            if (payerAcctBank.getBoolean("isopenbank")) {
                defChannel = PaymentChannelEnum.ONLINEBANK.getValue();
            } else if (payerAcctBank.getBoolean("issetbankinterface")) {
                defChannel = PaymentChannelEnum.BEI.getValue();
            } else {
                defChannel = PaymentChannelEnum.COUNTER.getValue();
            }
        } else {
            defChannel = PaymentChannelEnum.COUNTER.getValue();
        }

        DynamicObject paymentIdentify = targetBill.getDynamicObject("paymentidentify");
        String paymentChannel = targetBill.getString("paymentchannel");
        // A payment identity of type "1" forces counter whenever the channel is still empty,
        // overriding the choice above.
        if (null != paymentIdentify && "1".equals(paymentIdentify.getString("type")) && CasHelper.isEmpty(paymentChannel)) {
            defChannel = PaymentChannelEnum.COUNTER.getValue();
        }

        targetBill.set("paymentchannel", defChannel);
    }

    /**
     * 设置汇率表默认值
     *
     * @param targetBill
     * @param orgId
     */
    private void setDefaultExratetable(DynamicObject targetBill, Long orgId) {
        // A failed lookup is only logged. The table is then set to null, and the caller's rate
        // step falls back to rate 1.
        DynamicObject exchangeRateTable = null;

        try {
            exchangeRateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
        } catch (Exception e) {
            logger.error(e);
        }

        targetBill.set("exratetable", exchangeRateTable);
    }

    /**
     * 设置异币别支付相关信息
     *
     * @param targetBill
     * @param orgId
     */
    private void setDiffPayInfo(DynamicObject targetBill, Long orgId) {
        // Always copies the main rate table and date to their different-pay counterparts first, so
        // the rates below use the same table and date. The different-pay rate converts dpcurrency
        // into the base currency. The agreed rate converts the bill currency into dpcurrency.
        targetBill.set("dpexratetable", targetBill.get("exratetable"));
        targetBill.set("dpexratedate", targetBill.get("exratedate"));
        DynamicObject dpCurrency = targetBill.getDynamicObject("dpcurrency");
        if (targetBill.getBoolean("isdiffcur") && CasHelper.isNotEmpty(dpCurrency)) {
            BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");
            // As with the main rate, an existing different-pay rate other than 1 is kept, and an
            // empty rate or a rate of 1 is recomputed.
            if (CasHelper.isEmpty(dpExchangeRate) || dpExchangeRate.compareTo(BigDecimal.ONE) == 0) {
                dpExchangeRate = BigDecimal.ONE;
                String dppayquotation = "0";
                DynamicObject baseCurrency = targetBill.getDynamicObject("basecurrency");
                if (CasHelper.isNotEmpty(baseCurrency)) {
                    long srcCurrencyId = dpCurrency.getLong("id");
                    long destCurrencyId = baseCurrency.getLong("id");
                    boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                    if (isCurrencyDifferent) {
                        Date exrateDate = targetBill.getDate("dpexratedate");
                        DynamicObject exrateTable = targetBill.getDynamicObject("dpexratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
                            Pair<String, BigDecimal> exchangeRateByTable = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                            dpExchangeRate = exchangeRateByTable.getRight();
                            dppayquotation = exchangeRateByTable.getLeft();
                        }
                    }
                }

                targetBill.set("dpexchangerate", dpExchangeRate);
                targetBill.set("dppayquotation", dppayquotation);
            }

            // Covers the case where an incoming rate was kept and no quotation came with it.
            this.setValueIfAbsent(targetBill, "dppayquotation", "0");
            BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
            // The agreed rate uses the main exratedate and exratetable, with currency as source
            // and dpcurrency as target. Example: matching ids leave rate 1 and quotation "0".
            if (CasHelper.isEmpty(agreedRate) || agreedRate.compareTo(BigDecimal.ONE) == 0) {
                agreedRate = BigDecimal.ONE;
                String agreedquotation = "0";
                DynamicObject currency = targetBill.getDynamicObject("currency");
                if (CasHelper.isNotEmpty(currency)) {
                    long srcCurrencyId = currency.getLong("id");
                    long destCurrencyId = dpCurrency.getLong("id");
                    boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                    if (isCurrencyDifferent) {
                        Date exrateDate = targetBill.getDate("exratedate");
                        DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
                            Pair<String, BigDecimal> exchangeRateByTable = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                            agreedRate = exchangeRateByTable.getRight();
                            agreedquotation = exchangeRateByTable.getLeft();
                        }
                    }
                }

                targetBill.set("agreedrate", agreedRate);
                targetBill.set("agreedquotation", agreedquotation);
            }

            this.setValueIfAbsent(targetBill, "agreedquotation", "0");
        } else {
            // Not a different-currency payment: the different-pay fields mirror the main ones, and
            // the agreed rate is 1. Later, calculateDpAmt then yields dpamt equal to actpayamt.
            targetBill.set("dpcurrency", targetBill.get("currency"));
            targetBill.set("dpexchangerate", targetBill.get("exchangerate"));
            targetBill.set("dppayquotation", targetBill.get("payquotation"));
            targetBill.set("agreedrate", BigDecimal.ONE);
            this.setValueIfAbsent(targetBill, "agreedquotation", "0");
        }

    }

    /**
     * 计算原币、本位币金额相关
     *
     * @param targetBill
     */
    private void calculateAmt(DynamicObject targetBill) {
        // Fills missing local and actual amounts on each row and sums them into the shared totals.
        // Conversions round to the base currency's amtprecision, or to 10 places when there is no
        // base currency.
        DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
        BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
        String payquotation = targetBill.getString("payquotation");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }

        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        Iterator rowIterator = entry.iterator();

        while (rowIterator.hasNext()) {
            DynamicObject rowInfo = (DynamicObject) rowIterator.next();
            BigDecimal payAmount = rowInfo.getBigDecimal("e_payableamt");
            BigDecimal payablelocamt = rowInfo.getBigDecimal("e_payablelocamt");
            BigDecimal payLocAmt;
            // A local amount is derived only when the row lacks one, so amounts brought over from
            // the source are kept.
            if (payAmount != null && CasHelper.isEmpty(payablelocamt)) {
                payLocAmt = QuotationHelper.callToCurrency(payAmount, exchangeRate, payquotation, round);
                rowInfo.set("e_payablelocamt", payLocAmt);
            }

            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            BigDecimal discountlocamt = rowInfo.getBigDecimal("e_discountlocamt");
            if (discountAmt != null && CasHelper.isEmpty(discountlocamt)) {
                payLocAmt = QuotationHelper.callToCurrency(discountAmt, exchangeRate, payquotation, round);
                rowInfo.set("e_discountlocamt", payLocAmt);
            }

            BigDecimal actAmt = rowInfo.getBigDecimal("e_actamt");
            // Actual amount is payable minus discount when empty. Example: payable 100 and
            // discount 5 give e_actamt 95.
            if (payAmount != null && discountAmt != null && CasHelper.isEmpty(actAmt)) {
                actAmt = payAmount.subtract(discountAmt);
                rowInfo.set("e_actamt", actAmt);
            }

            // Read again because the row may already have held a value that the step above did not
            // replace.
            actAmt = rowInfo.getBigDecimal("e_actamt");
            sumAmt = sumAmt.add(actAmt);
            BigDecimal actLocalAmt = rowInfo.getBigDecimal("e_localamt");
            if (CasHelper.isEmpty(actLocalAmt)) {
                payLocAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, payquotation, round);
                rowInfo.set("e_localamt", payLocAmt);
            }

            actLocalAmt = rowInfo.getBigDecimal("e_localamt");
            sumLocalAmt = sumLocalAmt.add(actLocalAmt);
            // Both the unsettled and the unlocked amounts start at the full payable amount, not
            // the actual amount.
            rowInfo.set("e_unsettledamt", payAmount);
            rowInfo.set("e_unlockamt", payAmount);
        }

        this.actPayAmtSum = this.actPayAmtSum.add(sumAmt);
        this.localAmtSum = this.localAmtSum.add(sumLocalAmt);
        // actpayamt is the running total. With several bills it was reset before this bill, so it
        // equals this bill's own row sum.
        targetBill.set("actpayamt", this.actPayAmtSum);
        BigDecimal localAmt = targetBill.getBigDecimal("localamt");
        // One bill with an empty localamt switches the flag on for this and every later bill in
        // this plugin instance.
        if (CasHelper.isEmpty(localAmt)) {
            this.isEmpty.compareAndSet(false, true);
        }

        if (this.isEmpty.get()) {
            targetBill.set("localamt", this.localAmtSum);
        }

        // Must follow the actpayamt and localamt writes, because calculateDpAmt reads them back
        // from the bill.
        this.calculateDpAmt(targetBill);
    }

    /**
     * 计算异币别支付金额及损益金额
     *
     * @param targetBill
     */
    private void calculateDpAmt(DynamicObject targetBill) {
        // Converts actpayamt into dpcurrency with the agreed rate, converts that into the base
        // currency with the different-pay rate, and records the gap to localamt as a loss.
        DynamicObject dpcurrency = targetBill.getDynamicObject("dpcurrency");
        DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
        DynamicObject currency = targetBill.getDynamicObject("currency");
        BigDecimal actPayAmt = targetBill.getBigDecimal("actpayamt");
        String agreedquotation = targetBill.getString("agreedquotation");
        String dppayquotation = targetBill.getString("dppayquotation");
        if (currency != null) {
            // Rounding mode 4 is BigDecimal's half-up mode. Example: 10.125 at precision 2 becomes
            // 10.13.
            actPayAmt = actPayAmt.setScale(currency.getInt("amtprecision"), 4);
        }

        BigDecimal localAmt = targetBill.getBigDecimal("localamt");
        BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
        // With an agreed rate of zero nothing is computed, and dpamt, dplocalamt and lossamt keep
        // their converted values.
        if (agreedRate.compareTo(new BigDecimal(0)) != 0) {
            BigDecimal dpAmt = BigDecimal.ZERO;
            if (dpcurrency != null) {
                dpAmt = QuotationHelper.callToCurrency(actPayAmt, agreedRate, agreedquotation, dpcurrency.getInt("amtprecision"));
            } else {
                dpAmt = QuotationHelper.callToCurrency(actPayAmt, agreedRate, agreedquotation, 10);
            }

            BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");
            BigDecimal dpLocalAmt = BigDecimal.ZERO;
            if (basecurrency != null) {
                dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, basecurrency.getInt("amtprecision"));
            } else {
                dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, 10);
            }

            targetBill.set("dpamt", dpAmt);
            targetBill.set("dplocalamt", dpLocalAmt);
            // Example: localamt 700 and dplocalamt 695 give lossamt 5; a negative result means the
            // different-currency path cost more.
            targetBill.set("lossamt", localAmt.subtract(dpLocalAmt));
        }
    }

    /**
     * 设置支付国家默认值
     *
     * @param targetBill
     * @param finOrgInfoMap
     */
    private void setPayCountryValue(DynamicObject targetBill, Map<Long, DynamicObject> finOrgInfoMap) {
        // Fills the pay country only when it is empty and a payer bank is set, taking the country
        // of that bank's financial org record.
        DynamicObject payerBank = targetBill.getDynamicObject("payerbank");
        if (payerBank != null && CasHelper.isEmpty(targetBill.getDynamicObject("paycountry"))) {
            payerBank = finOrgInfoMap.get(payerBank.getPkValue());
            if (CasHelper.isNotEmpty(payerBank)) {
                targetBill.set("paycountry", payerBank.getDynamicObject("country"));
            }
        }

    }

    /**
     * 补充收款人信息
     *
     * @param targetBill
     * @param payeeDynamicObjects
     * @param addressDynamicObject
     */
    private void supplePayeeInfo(DynamicObject targetBill, Map<Long, DynamicObject> payeeDynamicObjects, Map<Long, DynamicObject> addressDynamicObject) {
        // Fills empty payee fields from the helper's result and then sets the private-payment
        // flag. payeeName is read before the fill, so isPersonPay logs the name as it arrived.
        Object payee = targetBill.get("payee");
        Object payeeType = targetBill.get("payeetype");
        String payeeName = targetBill.getString("payeename");
        String billName = targetBill.getDataEntityType().getName();
        Object payeeBankNum = targetBill.get("payeebanknum");
        DynamicObject payeeDynamicObj = payeeDynamicObjects.get(payee);
        Map<String, Object> resultMap = CasPayeeOrPayerHelper.getPayeeOrPayerInfo(payeeBankNum, payee, payeeType, billName, payeeDynamicObj, addressDynamicObject);
        // A non-empty result means payee bank data was found. Account, name, email, address,
        // number and name are each set only when empty.
        if (resultMap.size() > 0) {
            Object bankaccount = resultMap.get("payeebanknum");
            Object accountname = resultMap.get("accountname");
            DynamicObject payeebank = (DynamicObject) resultMap.get("payeebank");

            // 补充收款账号、户名、邮箱、地址等信息
            this.setValueIfAbsent(targetBill, "payeebanknum", bankaccount);
            this.setValueIfAbsent(targetBill, "recaccbankname", accountname);
            this.setValueIfAbsent(targetBill, "recemail", resultMap.get("payeeemail"));
            this.setValueIfAbsent(targetBill, "recaddress", resultMap.get("payeeaddress"));
            this.setValueIfAbsent(targetBill, "payeenumber", resultMap.get("payeenumber"));
            this.setValueIfAbsent(targetBill, "payeename", resultMap.get("payeename"));
            if (!CasHelper.isEmpty(payeebank)) {
                // Reloads the payee bank with its country and bank codes, because the helper's
                // object may not carry them.
                payeebank = BusinessDataServiceHelper.loadSingle(payeebank.getDataEntityType().getName(), "id,name,number,country.name,country.id,country.number,provincetxt,citytxt,union_number,swift_code,routingnum,other_code,address_eng", new QFilter[]{new QFilter("id", "=", payeebank.getPkValue())});
                if (CasHelper.isNotEmpty(payeebank)) {
                    this.setValueIfAbsent(targetBill, "payeebank", payeebank);
                    this.setValueIfAbsent(targetBill, "payeebankname", payeebank.getString("name"));
                    this.setValueIfAbsent(targetBill, "reccountry", payeebank.getLong("country.id"));
                    this.setValueIfAbsent(targetBill, "recprovince", payeebank.getString("provincetxt"));
                    this.setValueIfAbsent(targetBill, "reccity", payeebank.getString("citytxt"));
                    this.setValueIfAbsent(targetBill, "recbanknumber", payeebank.getString("union_number"));
                    this.setValueIfAbsent(targetBill, "recswiftcode", payeebank.getString("swift_code"));
                    this.setValueIfAbsent(targetBill, "recroutingnum", payeebank.getString("routingnum"));
                    this.setValueIfAbsent(targetBill, "recothercode", payeebank.getString("other_code"));
                    this.setValueIfAbsent(targetBill, "recbankaddress", payeebank.getString("address_eng"));
                }
            }
        } else {
            // No bank data: only the payee number is looked up, for a user or org payee.
            resultMap = CasPayeeOrPayerHelper.getUserOrOrgNumber(payee, payeeType);
            if (!resultMap.isEmpty()) {
                this.setValueIfAbsent(targetBill, "payeenumber", resultMap.get("payeenumber"));
            }
        }

        // Read as a number for isPersonPay, which compares it with 0.
        Long payeeLong = targetBill.getLong("payee");
        String payeeTypeString = targetBill.getString("payeetype");
        targetBill.set("ispersonpay", this.isPersonPay(payeeTypeString, payeeLong, payeeName, payeeDynamicObj));
    }

    /**
     * Gives each row without a settlement org the bill's opening org; rows that already have one
     * keep it.
     */
    private void setSettleorg(DynamicObject targetBill) {
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        DynamicObject openorg = targetBill.getDynamicObject("openorg");
        Iterator rowIterator = entry.iterator();

        while (rowIterator.hasNext()) {
            DynamicObject rowInfo = (DynamicObject) rowIterator.next();
            this.setValueIfAbsent(rowInfo, "settleorg", openorg);
        }

    }

    /**
     * @param targetBill 當前付款單
     * @param key        需要设置的字段key
     * @param value      需要设置的值
     */
    private void setValueIfAbsent(DynamicObject targetBill, String key, Object value) {
        // Writes only when CasHelper treats the current value as empty, so values carried from the
        // source bill always win over defaults.
        if (CasHelper.isEmpty(targetBill.get(key))) {
            targetBill.set(key, value);
        }

    }

    /**
     * 设值默认的手续费收费类型
     *
     * @param targetBill 当前付款单
     */
    private void setFeePayerDefaultValue(DynamicObject targetBill, DynamicObject baseCurrency, Map<Long, DynamicObject> supplierIdMap) {
        // The fee payer defaults to "01". A supplier payee with a currency, a payee id, an account
        // number and a loaded supplier gets "0" followed by the supplier bank's commissionbearer.
        // Example: commissionbearer "2" gives "02"; a null bearer keeps "01".
        String value = "01";
        String payeeType = targetBill.get("payeetype").toString();
        if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)) {
            Long payeeId = Long.valueOf(targetBill.get("payee").toString());
            String payeeBankNum = targetBill.getString("payeebanknum");
            if(null != baseCurrency && CasHelper.isNotEmpty(payeeId) && CasHelper.isNotEmpty(payeeBankNum)){
                DynamicObject supplier = supplierIdMap.get(payeeId);
                if(Objects.nonNull(supplier)) {
                    //取供应商银行的手续费承担方式，为空时默认01
                    value =  Optional.ofNullable(supplier.getString("entry_bank.commissionbearer")).map(commissionbearer -> String.format("0%s", commissionbearer)).orElseGet(() -> "01");
                }
            }
        }
        targetBill.set("feepayer", value);
    }

    /**
     * 带入收支项目默认值
     *
     * @param targetBill
     * @param defaultFundsItem
     */
    private void fillFundflowItem(DynamicObject targetBill, DynamicObject defaultFundsItem) {
        // Sets the payment type's default fund flow item on each row that has none; a null item or
        // an empty entry changes nothing.
        if (defaultFundsItem == null) {
            return;
        }
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        if (entry != null && entry.size() > 0) {
            Iterator rowIterator = entry.iterator();
            while (rowIterator.hasNext()) {
                DynamicObject row = (DynamicObject) rowIterator.next();
                this.setValueIfAbsent(row, "e_fundflowitem", defaultFundsItem);
            }
            return;
        }
    }

    /**
     * 标记是否对私支付，默认取收款人是否个人
     *
     * @param payeeType
     * @param payee
     * @param payeeName
     */
    private boolean isPersonPay(String payeeType, Long payee, String payeeName, DynamicObject payeeObject) {
        // Decides private payment by payee type. Empty type or bos_user gives true, and bos_org or
        // other gives false. A supplier or customer gives false for payee id 0, or true when the
        // loaded payee's type is "4". A supplier or customer not found in the map, or any other
        // type, falls through to true.
        logger.info("付款单是否对私付款判断：payeeType={}，payee={},payeeName={}", payeeType, payee, payeeName);
        if (StringUtils.isEmpty(payeeType)) {
            return true;
        } else if ("bos_user".equals(payeeType)) {
            return true;
        } else if ("bd_supplier".equals(payeeType) || "bd_customer".equals(payeeType)) {
            if (payee == 0L) {
                return false;
            }

            if (payeeObject != null) {
                return "4".equals(payeeObject.getString("type"));
            }
        } else {
            if ("bos_org".equals(payeeType)) {
                return false;
            }

            if ("other".equals(payeeType)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 源单为财务应付单时，带出项目及合同信息
     *
     * @param targetBill
     * @param projectAndContractInfoMap
     */
    private void setValueProjectAndContract(DynamicObject targetBill, Map<Object, DynamicObject> projectAndContractInfoMap) {
        // Applies only to bills whose source type is ap_finapbill. Each row looks up its source
        // bill id, and empty project, contract and contract-bill fields are filled from that
        // bill's first detail row.
        String sourType = targetBill.getString("sourcebilltype");
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        if ("ap_finapbill".equals(sourType)) {
            Iterator rowIterator = entry.iterator();

            while (rowIterator.hasNext()) {
                DynamicObject row = (DynamicObject) rowIterator.next();
                Object srcBillId = row.get("e_sourcebillid");
                DynamicObject info = projectAndContractInfoMap.get(srcBillId);
                // Rows whose source bill had no detail rows, or was not loaded, are left
                // unchanged.
                if (!ObjectUtils.isEmpty(info)) {
                    if (CasHelper.isEmpty(row.get("project"))) {
                        row.set("project", info.get("project"));
                    }

                    if (CasHelper.isEmpty(row.get("contractnumber"))) {
                        // The row's contractnumber takes the source's e_contract value.
                        row.set("contractnumber", info.get("e_contract"));
                    }

                    if (CasHelper.isEmpty(row.get("conbillentity"))) {
                        row.set("conbillentity", info.get("e_conbillentity"));
                    }

                    if (CasHelper.isEmpty(row.get("conbillnumber"))) {
                        row.set("conbillnumber", info.get("e_conbillnumber"));
                    }

                    if (CasHelper.isEmpty(row.get("conbillid"))) {
                        row.set("conbillid", info.get("e_conbillid"));
                    }
                }
            }
        }

    }

    /**
     * Reads an integer application parameter for one org in the accounting view, from the
     * parameter cache. It returns 1 when the parameter is not set. Example: a stored value "2"
     * returns 2.
     */
    private static int getApParam(Object orgPk, String param) {
        int result = 1;
        AppParam appParam = new AppParam("+HKZHSKFXOX", Long.parseLong(orgPk.toString()));
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        Object settleParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam, param);
        if (settleParam != null) {
            result = Integer.parseInt(settleParam.toString());
        }

        return result;
    }

}
