/*
 * Holds the hard-coded list of source-to-target bill push settings used for duplicate checking,
 * and serves filtered copies of that list. The list is filled lazily on the first
 * getDuplicateSetInfo call by registerSys, which calls register once per pairing. Register builds
 * each DuplicateSetInfo through DuplicateSetService.buildDuplicateSetInfo and appends it to the
 * shared register field. Lookups copy the list before filtering, so callers can append to the
 * result without changing the registry; DuplicateSetService does this when it merges database
 * rows. The instance is a lazily created singleton reached through getInstance.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.ext.tmc.duplicatecheck.enums.DealCheckTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.fs.util.StringUtils;

/**
 * 单据拆单、源单信息集
 */
public class DuplicateSetCode implements IDuplicateSetInfoGet {

    /**
     * Registry shared by every call on the singleton; it is null until the first lookup and then
     * holds the 15 entries added by registerSys.
     */
    private List<DuplicateSetInfo> register;

    /**
     * Holder class: the JVM creates the instance only when getInstance first touches Singleton.
     */
    static class Singleton{
        private static DuplicateSetCode instance = new DuplicateSetCode();
    }

    public static DuplicateSetCode getInstance(){
        return Singleton.instance;
    }

    @Override
    public List<DuplicateSetInfo> getDuplicateSetInfo(String souceBillType,String targetBillType) {
        // Fills the registry on first use. An empty list is also treated as unfilled, so
        // registerSys runs again rather than returning nothing. Capacity 16 holds the 15 system
        // entries without growing.
        if( register == null || register.size() == 0 ) {
            register = new ArrayList<>(16);
            registerSys();
        }
        // Works on a copy, so the stream filters below and any additions by the caller never reach
        // the registry.
        List<DuplicateSetInfo> values = new ArrayList<>(register);
        // Only a non-empty source type narrows the list, matched without regard to case; with both
        // types empty the whole registry is returned. For example, source bei_intelrec alone
        // yields three entries (targets cas_recbill twice and fca_transupbill), and adding target
        // cas_recbill leaves two.
        if (StringUtils.isNotEmpty(souceBillType)) {
            values = values
                    .stream()
                    .filter(o -> o.getsType().equalsIgnoreCase(souceBillType))
                    .collect(Collectors.toList());
        }
        // The target filter runs on the result of the source filter, so an entry must match both.
        // For example, target cas_paybill alone yields eight entries.
        if (StringUtils.isNotEmpty(targetBillType)) {
            values = values
                    .stream()
                    .filter(o -> o.gettType().equalsIgnoreCase(targetBillType))
                    .collect(Collectors.toList());
        }
        return values;
    }

    /**
     * Passes its 17 arguments unchanged and in the same order to
     * DuplicateSetService.buildDuplicateSetInfo. Most of them are Strings, so a swapped position
     * still compiles but builds a wrong setting. The source and target condition strings are
     * filter expressions stored on the entry.
     */
    private void register(String sBillType,
                          String sPushEntity,
                          String sTotalField,
                          String sPushField,
                          String tBillType,
                          String tPushedEntity,
                          String tPushedField,
                          int verId,
                          String tsEntryIdField,
                          String tsIdPos,
                          String tsIdFeild,
                          String tsTypePos,
                          String tsTypeField,
                          DealCheckTypeEnum headCheckType,
                          DealCheckTypeEnum entryCheckType,
                          String sConditions,//源单过滤条件
                          String tConditions)//目标单过滤条件
    {
        DuplicateSetInfo set = DuplicateSetService.getInstance().buildDuplicateSetInfo(
                sBillType,
                sPushEntity,
                sTotalField,
                sPushField,
                tBillType,
                tPushedEntity,
                tPushedField,
                verId,
                tsEntryIdField,
                tsIdPos,
                tsIdFeild,
                tsTypePos,
                tsTypeField,
                headCheckType,
                entryCheckType,
                sConditions,
                tConditions);

        // Appends to the shared list, so this method must only run after the register field has
        // been assigned in getDuplicateSetInfo.
        register.add(set);
    }

    /**
     * Registers every built-in pairing in a fixed order, which is also the order lookups return
     * them in. Every entry uses version 1 and an empty target condition. All but one use ABS2 for
     * the head check and ABS for the entry check.
     */
    private void registerSys(){
        // Only this entry and the entry-level cas_recbill-to-cas_recbill one name a target field
        // that holds the source entry id; the rest pass an empty string.
        register("cas_payapplybill",
                "cas_payinfo",
                "payeeamount",
                "entry_payeeamount",
                "cas_paybill",
                "entry",
                "e_actamt",
                1,
                "e_sourcebillentryid",
                "entry",
                "e_sourcebillid",
                "head",
                "sourcebilltype",
                DealCheckTypeEnum.ABS2,
                DealCheckTypeEnum.ABS,
                "",
                "");
        // This entry and the next pair the same source and target types but differ in where the
        // target is pushed. Here it is the target entry field e_actamt, with the source id read
        // from the entry. Next it is the head field actrecamt, with the id read from the head.
        register("bei_intelrec",
                "head",
                "creditamount",
                "creditamount",
                "cas_recbill",
                "entry",
                "e_actamt",
                1,
                "",
                "entry",
                "e_sourcebillid",
                "head",
                "sourcebilltype",
                DealCheckTypeEnum.ABS2,
                DealCheckTypeEnum.ABS,
                "",
                "");
        register("bei_intelrec",
                "head",
                "creditamount",
                "creditamount",
                "cas_recbill",
                "head",
                "actrecamt",
                1,
                "",
                "head",
                "sourcebillid",
                "head",
                "sourcebilltype",
                DealCheckTypeEnum.ABS2,
                DealCheckTypeEnum.ABS,
                "",
                "");
        // Targets of type fca_transupbill keep the source bill type in sourcetype rather than
        // sourcebilltype; fca_transdownbill below does the same.
        register("bei_intelrec",
                "head",
                "creditamount",
                "creditamount",
                "fca_transupbill",
                "head",
                "amount",
                1,
                "",
                "head",
                "sourcebillid",
                "head",
                "sourcetype",
                DealCheckTypeEnum.ABS2,
                DealCheckTypeEnum.ABS,
                "",
                "");
        // The three bei_intelpay entries mirror the bei_intelrec ones but use debitamount, pushing
        // cas_paybill to either entry e_actamt or head dpamt.
        register("bei_intelpay",
                "head",
                "debitamount",
                "debitamount",
                "cas_paybill",
                "entry",
                "e_actamt",
                1,
                "",
                "entry",
                "e_sourcebillid",
                "head",
                "sourcebilltype",
                DealCheckTypeEnum.ABS2,
                DealCheckTypeEnum.ABS,
                "",
                "");
        register("bei_intelpay",
                "head",
                "debitamount",
                "debitamount",
                "cas_paybill",
                "head",
                "dpamt",
                1,
                "",
                "head",
                "sourcebillid",
                "head",
                "sourcebilltype",
                DealCheckTypeEnum.ABS2,
                DealCheckTypeEnum.ABS,
                "",
                "");
        register("bei_intelpay",
                "head",
                "debitamount",
                "debitamount",
                "fca_transdownbill",
                "head",
                "amount",
                1,
                "",
                "head",
                "sourcebillid",
                "head",
                "sourcetype",
                DealCheckTypeEnum.ABS2,
                DealCheckTypeEnum.ABS,
                "",
                "");
        // cas_claimcenterbill has the same two cas_paybill variants, totalled and pushed through
        // payamount.
        register("cas_claimcenterbill",
                "head",
                "payamount",
                "payamount",
                "cas_paybill",
                "entry",
                "e_actamt",
                1,
                "",
                "entry",
                "e_sourcebillid",
                "head",
                "sourcebilltype",
                DealCheckTypeEnum.ABS2,
                DealCheckTypeEnum.ABS,
                "",
                "");
        register("cas_claimcenterbill",
                "head",
                "payamount",
                "payamount",
                "cas_paybill",
                "head",
                "dpamt",
                1,
                "",
                "head",
                "sourcebillid",
                "head",
                "sourcebilltype",
                DealCheckTypeEnum.ABS2,
                DealCheckTypeEnum.ABS,
                "",
                "");
        // A cas_paybill-to-cas_paybill entry from dpamt to actpayamt, limited by the source
        // condition to bills whose entrustorg.id is above zero.
        register("cas_paybill",
                "head",
                "dpamt",
                "dpamt",
                "cas_paybill",
                "head",
                "actpayamt",
                1,
                "",
                "head",
                "sourcebillid",
                "head",
                "sourcebilltype",
                DealCheckTypeEnum.ABS2,
                DealCheckTypeEnum.ABS,
                "entrustorg.id > 0",
                "");
        // A second cas_paybill-to-cas_paybill entry, from fee to dpamt, limited to sources with
        // singlestream = true.
        register("cas_paybill",
                "head",
                "fee",
                "fee",
                "cas_paybill",
                "head",
                "dpamt",
                1,
                "",
                "head",
                "sourcebillid",
                "head",
                "sourcebilltype",
                DealCheckTypeEnum.ABS2,
                DealCheckTypeEnum.ABS,
                "singlestream = true",
                "");
        // The only entry whose head check type is ABS instead of ABS2; it applies to source bills
        // with isagent = true.
        register("cas_recbill",
                "head",
                "actrecamt",
                "actrecamt",
                "cas_recbill",
                "head",
                "actrecamt",
                1,
                "",
                "head",
                "sourcebillid",
                "head",
                "sourcebilltype",
                DealCheckTypeEnum.ABS,
                DealCheckTypeEnum.ABS,
                "isagent = true",
                "");
        // An entry-level cas_recbill push with an empty source total field, matching source and
        // target rows through e_sourcebillentryid.
        register("cas_recbill",
                "entry",
                "",
                "e_actamt",
                "cas_recbill",
                "entry",
                "e_actamt",
                1,
                "e_sourcebillentryid",
                "head",
                "sourcebillid",
                "head",
                "sourcebilltype",
                DealCheckTypeEnum.ABS2,
                DealCheckTypeEnum.ABS,
                "",
                "");
        // This entry and the next link cas_recbill and cas_paybill in both directions on actrecamt
        // and actpayamt.
        register("cas_recbill",
                "head",
                "actrecamt",
                "actrecamt",
                "cas_paybill",
                "head",
                "actpayamt",
                1,
                "",
                "head",
                "sourcebillid",
                "head",
                "sourcebilltype",
                DealCheckTypeEnum.ABS2,
                DealCheckTypeEnum.ABS,
                "",
                "");
        register("cas_paybill",
                "head",
                "actpayamt",
                "actpayamt",
                "cas_recbill",
                "head",
                "actrecamt",
                1,
                "",
                "head",
                "sourcebillid",
                "head",
                "sourcebilltype",
                DealCheckTypeEnum.ABS2,
                DealCheckTypeEnum.ABS,
                "",
                "");
    }

}
