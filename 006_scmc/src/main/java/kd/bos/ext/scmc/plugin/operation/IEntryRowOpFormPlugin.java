/*
 * Single-method contract: an implementation recomputes quantity-type fields from the given
 * EntryRowOpArgs after a row is split.
 */
package kd.bos.ext.scmc.plugin.operation;

import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;

/**
 * 拆分行插件：拆分行后计算新行及源行的数量类字段
 */
public interface IEntryRowOpFormPlugin {

    void calQtyTypeFields(EntryRowOpArgs args);
}
