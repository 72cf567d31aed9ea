/*
 * Reads an application's row from the book registry and converts it into BookRegisterInfo.
 * isBookOnOrg builds on that lookup to decide whether books are keyed by organization alone. Every
 * call queries again, because nothing is cached here.
 */
package kd.bos.ext.fi.gl.closeperiod;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 账簿注册服务：各业务应用在账簿注册表（bd_bookregister）登记结账所需的账簿信息
 */
public class BookRegisterService {
    private static final String ENTITY_BOOK_REGISTER = "bd_bookregister";
    /**
     * queryByBizApp reads each of these columns back, so adding a field means changing both this
     * list and that method.
     */
    private static final String SELECT_FIELDS = "bizapp,bookentity,booktypefieldonbook,closeentity,closeopkey,"
            + "orgfield,booktypefield,querybookmservice,validatebeforetx";

    /**
     * 按业务应用查询注册的账簿信息
     * @param bizAppNumber 业务应用编码
     * @return 账簿注册信息，未注册时为null
     */
    public static BookRegisterInfo queryByBizApp(String bizAppNumber) {
        DynamicObject register = QueryServiceHelper.queryOne(ENTITY_BOOK_REGISTER, SELECT_FIELDS,
                new QFilter("bizapp", "=", bizAppNumber).toArray());
        // An application with no registry row gets null, which callers such as isBookOnOrg must
        // handle.
        if (register == null) {
            return null;
        }
        BookRegisterInfo info = new BookRegisterInfo();
        info.setBizApp(register.getString("bizapp"));
        info.setBookEntityId(register.getString("bookentity"));
        info.setBookTypeFieldOnBookEntity(register.getString("booktypefieldonbook"));
        info.setCloseEntityOfCloseOp(register.getString("closeentity"));
        info.setCloseOperationKey(register.getString("closeopkey"));
        info.setOrgFieldOnCloseEntity(register.getString("orgfield"));
        info.setBookTypeFieldOnCloseEntity(register.getString("booktypefield"));
        info.setQueryBookMservice(register.getString("querybookmservice"));
        // A null column counts as true, the same as the bean's default.
        info.setValidateBeforeTX(register.get("validatebeforetx") == null || register.getBoolean("validatebeforetx"));
        return info;
    }

    /**
     * 业务应用的账簿是否只按组织区分（未注册，或未注册账簿类型字段）
     * @param bizAppNumber 业务应用编码
     * @return 是否按组织建账
     */
    public static boolean isBookOnOrg(String bizAppNumber) {
        BookRegisterInfo info = queryByBizApp(bizAppNumber);
        // Example: an unregistered application gives true, as does one whose close entity has no
        // book type field.
        return info == null || StringUtils.isEmpty(info.getBookTypeFieldOnCloseEntity());
    }
}
