package kd.bos.ext.hr.func.constants;

/**
 * @description 成本中心成本维度常量类
 */
public class DimensionConstants {

    /**
     * 1 基础资料
     */
    public static final String TYPE_BASEDATA = "1";

    /**
     * 2 辅助资料
     */
    public static final String TYPE_ASSIST = "2";

    /**
     * 3 其他
     */
    public static final String TYPE_OTHER = "3";

    /**
     * 1 维度值
     */
    public static final String TYPE_DIMENSIONVAL = "1";

    /**
     * 2 维度编码
     */
    public static final String TYPE_DIMENSIONNUMBER = "2";

    //成本要素主数据
    public static final String LCS_COSTSTRU = "lcs_coststru";

    //成本要素主数据码值信息
    public static final String PCS_COSTSETUPCONST = "pcs_costsetupconst";

    //成本维度
    public static final String LCS_COSTDIMENSION = "lcs_costdimension";

    //基础资料
    public static final String BOS_ENTITYOBJECT = "bos_entityobject";

    //维度表头对应的维度分录标识
    public static final String DIMENSIONENTRY = "dimensionentry";

    //辅助资料表号
    public static final String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";

}
