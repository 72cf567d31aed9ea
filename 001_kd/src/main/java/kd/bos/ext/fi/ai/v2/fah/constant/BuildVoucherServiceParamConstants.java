/*
 * Holds the string keys that BuildAcctJEAndPostToGL uses to read the map returned by the
 * event-creation parameter form: page ID, entity ID, operate key, organisations, bill status, and
 * start and end dates sent as millisecond strings. It also holds request keys and comma-separated
 * task-group lists.
 */
package kd.bos.ext.fi.ai.v2.fah.constant;

public class BuildVoucherServiceParamConstants {

    public static final String SubmitPopWin_ReturnValue = "SubmitPopWinValue";
    public static final String SubmitPopWin_PageId = "pageId";
    public static final String SubmitPopWin_EntityId = "entityId";
    public static final String SubmitPopWin_OperateKey = "operateKey";
    public static final String SubmitPopWin_Orgs = "orgs";
    public static final String SubmitPopWin_StartDate = "startDate";
    public static final String SubmitPopWin_EndDate = "endDate";
    public static final String SubmitPopWin_BillStatus = "billstatus";
    public static final String SubmitPopWin_OperatorName = "operatorName";

    public static final String SubmitPopWin_PreviewMode = "isPreview";
    // 参数变量
    public static final String CREATE_MODE = "create_mode";
    // 单据对应的请求ID
    public static final String Request_RequestId = "requestId";

    // 计算过程中包含的任务组
    public static final String SubmitPopWin_IncludeTaskGrp = "includeTaskGrp";
    // 单据处理任务组
    public static final String TaskGrps_Bill_To_XLA = "12,13,14";
    /**
     * Each task-group value is a comma-separated list of numbers; the general-ledger list begins
     * with the three entries of the subledger list and adds five more.
     */
    public static final String TaskGrps_Bill_To_GL = "12,13,14,15,16,17,18,19";
    // 单据冲销 处理任务组
    public static final String TaskGrps_Reverse_Event_XLA = "42,15,16,17,18,43,44,19";
    // 单据冲销 处理任务组
    public static final String TaskGrps_Reverse_GL_XLA_Event = "43,42,41,44,19";
    
    // 请求处理进度缓存key
    public static final String Request_Progress_Value_Cache_Key = "FahRequestProgressValueCacheKey";

}
