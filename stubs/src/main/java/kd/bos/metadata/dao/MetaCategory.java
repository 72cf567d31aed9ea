// Stand-in for the Kingdee platform's MetaCategory: the kinds of design metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
