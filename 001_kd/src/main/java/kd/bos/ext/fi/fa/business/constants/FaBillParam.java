/*
 * Gathers string constants for the fa_billparam entity and its fa_billparam_type entity: the
 * entity names and the field keys used when building query filters and select lists.
 * FiBillParamUtil uses ENTITYNAME with PARAM, BIZCLOUD, BIZAPP and ENABLE to filter rows. It uses
 * ID, ORG, DEPREUSE, ENTITY, VALUE, DESCRIPTION, ENABLE and SYSPRE to choose the loaded fields.
 */
package kd.bos.ext.fi.fa.business.constants;

public class FaBillParam {

    // ------------------fa_billparam 开始 ------------------------------
    public static final String ID = "id";
    public static final String ENTITYNAME = "fa_billparam";
    public static final String BIZCLOUD = "bizcloud";
    public static final String BIZAPP = "bizapp";
    public static final String ORG = "org";
    public static final String ASSETBOOK = "assetbook";
    public static final String DEPREUSE = "depreuse";
    public static final String ENTITY = "entity";
    public static final String PARAM = "param";
    public static final String PARAMTYPE = "paramtype";
    public static final String VALUETYPE = "valuetype";
    public static final String VALUE = "value";
    public static final String PASSWORDVAL = "passwordval";
    public static final String BOOLEANVAL = "booleanval";
    public static final String COMBOXVAL = "comboxval";
    public static final String DATEVAL = "dateval";
    public static final String LONGVAL = "longval";
    public static final String DECIMALVAL = "decimalval";
    /**
     * The lookups in FiBillParamUtil spell this field as the literal "value_tag" instead of using
     * this constant.
     */
    public static final String VALUE_TAG = "value_TAG";
    public static final String DESCRIPTION = "description";
    public static final String ENABLE = "enable";
    public static final String SYSPRE = "syspre";
    public static final String CANMODIFY = "canmodify";
    // ------------------fa_billparam 结束 ------------------------------

    // ============================================================================

    // ------------------fa_billparam_type 开始 ------------------------------
    public static final String ENTITYNAME_BILLPARAM_TYPE = "fa_billparam_type";
    /**
     * From here on the keys belong to the fa_billparam_type entity; they share the class namespace
     * with the fa_billparam keys above, so a new name must not clash with those.
     */
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String PARAMRANGE = "paramrange";
    public static final String DEFAULTVAL = "defaultval";
    public static final String SERVICENAME = "servicename";
}
