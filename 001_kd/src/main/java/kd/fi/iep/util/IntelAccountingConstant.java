/*
 * Builds the distributed-lock key that keeps a schema to one run at a time, by appending the
 * schema id to a fixed path.
 */
package kd.fi.iep.util;

/**
 * 智能核算常量
 */
public class IntelAccountingConstant {

    private static final String INTELL_SCHEMA_EXECUTING = "fi/iep/intellschema/executing/";

    private IntelAccountingConstant() {
    }

    /**
     * 方案执行锁的键，同一方案同时只能执行一次
     */
    public static String getIntellSchemaExecutingKey(Long intelschemaId) {
        // A null id yields a key ending in "null".
        return INTELL_SCHEMA_EXECUTING + intelschemaId;
    }
}
