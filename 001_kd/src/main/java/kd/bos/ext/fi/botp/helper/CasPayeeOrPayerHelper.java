/*
 * Builds field maps that fill payee or payer details on payment and receipt bills from supplier,
 * customer, employee or company base data. The type argument is matched against AsstActTypeEnum
 * values to pick the entity. The chosen bank entry, number, name, account name and default address
 * are then copied into a map whose keys depend on whether billName is the pay bill or the receipt
 * bill value. The first getPayeeOrPayerInfo overload loads the supplier or customer and its
 * addresses itself. The second works on an object and an address map the caller has already
 * loaded, so callers handling many rows can batch those reads.
 */
package kd.bos.ext.fi.botp.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.botp.enums.AsstActTypeEnum;
import kd.bos.ext.fi.botp.enums.SourceBillTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CasPayeeOrPayerHelper {
    /**
     * Returns an empty map when the type is neither supplier nor customer, or when payeeOrPayer is
     * empty. The loop never breaks, so the last qualifying bank entry wins. With payeeBankNum
     * given, that is the last entry whose bankaccount equals it. Without it, entry 0 qualifies,
     * and so does every entry flagged default; for example, entries [A, B default, C default] end
     * on C, and a list with no default ends on A.
     */
    public static Map<String, Object> getPayeeOrPayerInfo(Object payeeBankNum, Object payeeOrPayer, Object payeeOrPayerType, String billName) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        String entityNameTemp = "";
        String addressPropName = "";
        if (isSupplier(payeeOrPayerType)) {
            entityNameTemp = AsstActTypeEnum.SUPPLIER.getValue();
            addressPropName = "supplieraddress";
        } else if (isCustomer(payeeOrPayerType)) {
            entityNameTemp = AsstActTypeEnum.CUSTOMER.getValue();
            addressPropName = "customeraddress";
        }
        Object bankaccount = null;
        DynamicObject payeebank = null;
        Object accountname = null;

        if (!CasHelper.isEmpty(entityNameTemp) && !CasHelper.isEmpty(payeeOrPayer)) {
            // Loads only number, name, the bank entry fields and the address reference field for
            // the chosen type, so later reads must stay within these fields.
            DynamicObject supplierCustDO = BusinessDataServiceHelper.loadSingle(payeeOrPayer, entityNameTemp,
                    "number,name,entry_bank.isdefault_bank,entry_bank.bankaccount,entry_bank.bank,entry_bank.accountname,entry_address."
                            + addressPropName);
            if (!CasHelper.isEmpty(supplierCustDO)) {
                DynamicObjectCollection entry_banks = supplierCustDO.getDynamicObjectCollection("entry_bank");
                if (!CasHelper.isEmpty(entry_banks)) {
                    for (int i = 0; i < entry_banks.size(); i++) {
                        Boolean isBank = false;
                        DynamicObject entry_bank = entry_banks.get(i);
                        if (CasHelper.isNotEmpty(payeeBankNum)) { //银行账户不为空，获取账号匹配，匹配到带入数据
                            if (payeeBankNum.equals(entry_bank.get("bankaccount"))) {
                                isBank = true;
                            }
                        } else { //银行账户为空，获取默认账号 默认账号为空，或者有多个时，带一条数据
                            if (i == 0 || entry_banks.get(i).getBoolean("isdefault_bank")) {
                                isBank = true;
                            }
                        }

                        if (isBank) {
                            bankaccount = entry_bank.get("bankaccount");
                            payeebank = entry_bank.getDynamicObject("bank");
                            accountname = entry_bank.getLocaleString("accountname").getLocaleValue();
                        }
                    }
                }
            }
            // Number and name are written for every loaded supplier or customer, whether or not a
            // bank entry was chosen.
            String payeenumber = supplierCustDO.getString("number");
            String payeename = supplierCustDO.getString("name");
            resultMap.put("payeenumber", payeenumber);
            resultMap.put("payeename", payeename);
            // Keys follow billName. A pay bill receives payeebanknum and payeebank, and a receipt
            // bill receives payeracctbanknum and f7_payerbank. Any other billName gets neither
            // pair but still gets number, name and accountname.
            if (!CasHelper.isEmpty(bankaccount)) {
                if (SourceBillTypeEnum.PAYBILL.getValue().equals(billName)) {
                    resultMap.put("payeebanknum", bankaccount);
                }
                if (SourceBillTypeEnum.RECBILL.getValue().equals(billName)) {
                    resultMap.put("payeracctbanknum", bankaccount);
                }

            }
            if (!CasHelper.isEmpty(payeebank)) {
                if (SourceBillTypeEnum.PAYBILL.getValue().equals(billName)) {
                    resultMap.put("payeebank", payeebank);
                }
                if (SourceBillTypeEnum.RECBILL.getValue().equals(billName)) {
                    resultMap.put("f7_payerbank", payeebank);
                }
            }
            if (!CasHelper.isEmpty(accountname)) {
                //收/付款银行账户名称 银行账户名称为空时，带基础资料单位名称。
                if (SourceBillTypeEnum.PAYBILL.getValue().equals(billName)) {
                    resultMap.put("accountname", accountname);
                }
                if (SourceBillTypeEnum.RECBILL.getValue().equals(billName)) {
                    resultMap.put("accountname", accountname);
                }
            } else {
                // This fallback is written for every billName, while a non-empty bank account name
                // is written only for the pay and receipt bills.
                accountname = supplierCustDO.getLocaleString("name").getLocaleValue();
                resultMap.put("accountname", accountname);
            }


            //根据地址ID查询地址的默认信息
            // 批量查询地址
            DynamicObjectCollection addressls = supplierCustDO.getDynamicObjectCollection("entry_address");
            if (addressls != null && addressls.size() > 0) {
                // Address ids are gathered into a set so duplicates are queried once, and all
                // addresses are fetched in one load. The first returned address flagged default
                // supplies email and detail address; if none is default, neither key is written.
                Set<Object> addressIds = new HashSet<>();
                for (DynamicObject a : addressls) {
                    // Reads the reference id through the key built from the type, e.g.
                    // supplieraddress_id for a supplier.
                    addressIds.add(a.get(addressPropName + "_id"));
                }
                DynamicObject[] addresses = BusinessDataServiceHelper.load("bd_address", "default,detailaddress,addemail", new QFilter[]{new QFilter("id", "in", addressIds)});
                if (addresses != null) {
                    for (DynamicObject address : addresses) {
                        if (address.getBoolean("default")) {
                            resultMap.put("payeeemail", address.getString("addemail"));
                            resultMap.put("payeeaddress", address.getString("detailaddress"));
                            break;
                        }
                    }
                }
            }

        }

        return resultMap;
    }

    /**
     * 使用已加载的供应商/客户对象及地址映射取收付款方信息
     */
    public static Map<String, Object> getPayeeOrPayerInfo(Object payeeBankNum, Object payeeOrPayer,
                                                          Object payeeOrPayerType, String billName,
                                                          DynamicObject dynamicObject, Map<Long, DynamicObject> addressDynamicObject) {

        // Produces the same result keys as the overload above, but dynamicObject replaces the
        // load, so it must already carry number, name, entry_bank and entry_address. Here
        // payeeOrPayer is only checked for emptiness.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        String entityNameTemp = "";
        String addressPropName = "";
        if (isSupplier(payeeOrPayerType)) {
            entityNameTemp = AsstActTypeEnum.SUPPLIER.getValue();
            addressPropName = "supplieraddress";
        } else if (isCustomer(payeeOrPayerType)) {
            entityNameTemp = AsstActTypeEnum.CUSTOMER.getValue();
            addressPropName = "customeraddress";
        }
        Object bankaccount = null;
        DynamicObject payeebank = null;
        Object accountname = null;

        if (!CasHelper.isEmpty(entityNameTemp) && !CasHelper.isEmpty(payeeOrPayer)) {
            DynamicObject supplierCustDO = dynamicObject;
            if (!CasHelper.isEmpty(supplierCustDO)) {
                DynamicObjectCollection entry_banks = supplierCustDO.getDynamicObjectCollection("entry_bank");
                if (!CasHelper.isEmpty(entry_banks)) {
                    for (int i = 0; i < entry_banks.size(); i++) {
                        Boolean isBank = false;
                        DynamicObject entry_bank = entry_banks.get(i);
                        if (CasHelper.isNotEmpty(payeeBankNum)) { //银行账户不为空，获取账号匹配，匹配到带入数据
                            if (payeeBankNum.equals(entry_bank.get("bankaccount"))) {
                                isBank = true;
                            }
                        } else { //银行账户为空，获取默认账号 默认账号为空，或者有多个时，带一条数据
                            if (i == 0 || entry_banks.get(i).getBoolean("isdefault_bank")) {
                                isBank = true;
                            }
                        }

                        if (isBank) {
                            bankaccount = entry_bank.get("bankaccount");
                            payeebank = entry_bank.getDynamicObject("bank");
                            accountname = entry_bank.getLocaleString("accountname").getLocaleValue();
                            // Unlike the loading overload, this loop stops early. With
                            // payeeBankNum set, the first matching entry wins. Without it, entry 0
                            // is kept unless a later entry is flagged default, and the scan stops
                            // at the first default entry; for example, [A, B default, C default]
                            // ends on B, and [A default, B default] ends on A.
                            if (CasHelper.isNotEmpty(payeeBankNum) || entry_bank.getBoolean("isdefault_bank")) {
                                break;
                            }
                        }
                    }
                }
            }
            // Number and name are written whenever the preloaded object passes the type and id
            // checks, independent of the bank entry chosen.
            String payeenumber = supplierCustDO.getString("number");
            String payeename = supplierCustDO.getString("name");
            resultMap.put("payeenumber", payeenumber);
            resultMap.put("payeename", payeename);
            if (!CasHelper.isEmpty(bankaccount)) {
                if (SourceBillTypeEnum.PAYBILL.getValue().equals(billName)) {
                    resultMap.put("payeebanknum", bankaccount);
                }
                if (SourceBillTypeEnum.RECBILL.getValue().equals(billName)) {
                    resultMap.put("payeracctbanknum", bankaccount);
                }

            }
            if (!CasHelper.isEmpty(payeebank)) {
                if (SourceBillTypeEnum.PAYBILL.getValue().equals(billName)) {
                    resultMap.put("payeebank", payeebank);
                }
                if (SourceBillTypeEnum.RECBILL.getValue().equals(billName)) {
                    resultMap.put("f7_payerbank", payeebank);
                }
            }
            if (!CasHelper.isEmpty(accountname)) {
                //收/付款银行账户名称 银行账户名称为空时，带基础资料单位名称。
                if (SourceBillTypeEnum.PAYBILL.getValue().equals(billName)) {
                    resultMap.put("accountname", accountname);
                }
                if (SourceBillTypeEnum.RECBILL.getValue().equals(billName)) {
                    resultMap.put("accountname", accountname);
                }
            } else {
                accountname = supplierCustDO.getLocaleString("name").getLocaleValue();
                resultMap.put("accountname", accountname);
            }


            //根据地址ID查询地址的默认信息
            DynamicObjectCollection addressls = supplierCustDO.getDynamicObjectCollection("entry_address");
            if (addressls != null && addressls.size() > 0) {
                DynamicObject address = null;
                for (DynamicObject a : addressls) {
                    // Takes the first address row whose id is a key in addressDynamicObject. The
                    // map is read whenever entry_address has rows, so it must be non-null then.
                    address = addressDynamicObject.get(a.get(addressPropName + "_id"));
                    // 取任意一个地址
                    if (address != null) {
                        break;
                    }
                }


                // Details are written only when that one found address is default; a non-default
                // first hit leaves email and address unset even if another mapped address is
                // default.
                if (address != null && address.getBoolean("default")) {
                    resultMap.put("payeeemail", address.getString("addemail"));
                    resultMap.put("payeeaddress", address.getString("detailaddress"));
                }
            }

        }

        return resultMap;
    }

    /**
     * Picks the employee or company entity from type and returns a map holding only payeenumber.
     * The map is empty when the type matches neither, the id is empty or no record is found.
     */
    public static Map<String, Object> getUserOrOrgNumber(Object id, Object type) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        String entityNameTemp = "";
        if (isUser(type)) {
            entityNameTemp = AsstActTypeEnum.EMPLOYEE.getValue();
        }
        if (isOrg(type)) {
            entityNameTemp = AsstActTypeEnum.COMPANY.getValue();
        }
        if (!CasHelper.isEmpty(entityNameTemp) && !CasHelper.isEmpty(id)) {
            DynamicObject userOrgDO = BusinessDataServiceHelper.loadSingle(id, entityNameTemp, "number");
            if (!CasHelper.isEmpty(userOrgDO)) {
                String payeenumber = userOrgDO.getString("number");
                resultMap.put("payeenumber", payeenumber);
            }
        }

        return resultMap;
    }

    public static boolean isSupplier(Object payeeType) {
        return isAimType(AsstActTypeEnum.SUPPLIER, payeeType);
    }

    public static boolean isCustomer(Object payeeType) {
        return isAimType(AsstActTypeEnum.CUSTOMER, payeeType);
    }

    public static boolean isUser(Object payeeType) {
        return isAimType(AsstActTypeEnum.EMPLOYEE, payeeType);
    }

    public static boolean isOrg(Object payeeType) {
        return isAimType(AsstActTypeEnum.COMPANY, payeeType);
    }

    public static boolean isAimType(AsstActTypeEnum asstactType, Object payeeType) {
        // Compares the enum's value with payeeType using equals, so payeeType must be the same
        // class as that value; null or any other object gives false.
        return asstactType.getValue().equals(payeeType);
    }
}
