/*
 * Holds the entity, temporary and field name prefixes and several fixed identifier strings as
 * static constants.
 */
package kd.bos.ext.fi.ai.v2.fah.constant;

public class FormBuilderConstant {

    public static final String PREFIX = "fah_e_";
    public static final String TEMP_PREFIX = "fah_et_";

    public static final String FIELD_PREFIX = "f";

    public static String BIZ_APP_ID = "2FMS=8GUFGGN"; // 应用ID

    public static String BIZ_UNIT_ID = "2FP0A1RGU=KY"; // 业务单元ID

    public static final String DEFAULT_PARENT_ID = "a86lFs0z24";

    public static final String BILL_TEMPLATE_ID = "33W3M7KO+8N8";

}
