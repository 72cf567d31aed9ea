/*
 * Serializable form of one bd_bookregister row, built by BookRegisterService.queryByBizApp. It
 * records which entity holds the books, which operation and entity close a period, which fields on
 * that entity give the organization and book type, and an optional microservice for listing books.
 * It is a plain bean with no checks. Fields stay null unless set, except validateBeforeTX, which
 * starts as true.
 */
package kd.bos.ext.fi.gl.closeperiod;

import java.io.Serializable;

/**
 * 业务应用注册的账簿信息：结账实体、组织及账簿类型字段、结账操作、账簿查询微服务
 */
public class BookRegisterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 业务应用编码 */
    private String bizApp;
    /** 账簿实体 */
    private String bookEntityId;
    /** 账簿实体上的账簿类型字段 */
    private String bookTypeFieldOnBookEntity;
    /** 结账操作的实体 */
    private String closeEntityOfCloseOp;
    /** 结账操作编码 */
    private String closeOperationKey;
    /** 结账实体上的组织字段 */
    private String orgFieldOnCloseEntity;
    /** 结账实体上的账簿类型字段，为空时账簿只按组织区分 */
    private String bookTypeFieldOnCloseEntity;
    /** 查询账簿的微服务：应用,服务所在应用,服务名,方法名；为空时按系统状态查询 */
    private String queryBookMservice;
    /** 结账检查是否在事务前执行 */
    private boolean validateBeforeTX = true;

    public String getBizApp() {
        return bizApp;
    }

    public void setBizApp(String bizApp) {
        this.bizApp = bizApp;
    }

    public String getBookEntityId() {
        return bookEntityId;
    }

    public void setBookEntityId(String bookEntityId) {
        this.bookEntityId = bookEntityId;
    }

    public String getBookTypeFieldOnBookEntity() {
        return bookTypeFieldOnBookEntity;
    }

    public void setBookTypeFieldOnBookEntity(String bookTypeFieldOnBookEntity) {
        this.bookTypeFieldOnBookEntity = bookTypeFieldOnBookEntity;
    }

    public String getCloseEntityOfCloseOp() {
        return closeEntityOfCloseOp;
    }

    /**
     * Together with closeOperationKey, names the operation whose run closes a period.
     */
    public void setCloseEntityOfCloseOp(String closeEntityOfCloseOp) {
        this.closeEntityOfCloseOp = closeEntityOfCloseOp;
    }

    public String getCloseOperationKey() {
        return closeOperationKey;
    }

    public void setCloseOperationKey(String closeOperationKey) {
        this.closeOperationKey = closeOperationKey;
    }

    public String getOrgFieldOnCloseEntity() {
        return orgFieldOnCloseEntity;
    }

    public void setOrgFieldOnCloseEntity(String orgFieldOnCloseEntity) {
        this.orgFieldOnCloseEntity = orgFieldOnCloseEntity;
    }

    public String getBookTypeFieldOnCloseEntity() {
        return bookTypeFieldOnCloseEntity;
    }

    /**
     * An empty value makes BookRegisterService.isBookOnOrg report that books are told apart by
     * organization alone.
     */
    public void setBookTypeFieldOnCloseEntity(String bookTypeFieldOnCloseEntity) {
        this.bookTypeFieldOnCloseEntity = bookTypeFieldOnCloseEntity;
    }

    public String getQueryBookMservice() {
        return queryBookMservice;
    }

    /**
     * Stored exactly as given; this class neither parses nor checks the comma-separated parts.
     */
    public void setQueryBookMservice(String queryBookMservice) {
        this.queryBookMservice = queryBookMservice;
    }

    /**
     * Only an explicit false turns the check into one that runs inside the transaction.
     */
    public boolean isValidateBeforeTX() {
        return validateBeforeTX;
    }

    public void setValidateBeforeTX(boolean validateBeforeTX) {
        this.validateBeforeTX = validateBeforeTX;
    }

    @Override
    public String toString() {
        // bookTypeFieldOnBookEntity is not printed, so two infos that differ only in that field
        // print the same.
        return "BookRegisterInfo{bizApp='" + bizApp + "', bookEntityId='" + bookEntityId + "', closeEntityOfCloseOp='"
                + closeEntityOfCloseOp + "', closeOperationKey='" + closeOperationKey + "', orgFieldOnCloseEntity='"
                + orgFieldOnCloseEntity + "', bookTypeFieldOnCloseEntity='" + bookTypeFieldOnCloseEntity
                + "', queryBookMservice='" + queryBookMservice + "', validateBeforeTX=" + validateBeforeTX + '}';
    }
}
