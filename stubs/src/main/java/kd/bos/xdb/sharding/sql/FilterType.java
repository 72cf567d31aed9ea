// Stand-in for the Kingdee platform's FilterType: how a sharding hint condition compares.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range, ge, le
}
