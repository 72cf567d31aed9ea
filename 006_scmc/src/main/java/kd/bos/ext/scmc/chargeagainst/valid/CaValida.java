/*
 * A charge-against check that throws to block the given bills.
 */
package kd.bos.ext.scmc.chargeagainst.valid;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 冲销校验：不允许冲销时抛出异常
 */
public interface CaValida {

    void validate(List<DynamicObject> dataEntity);
}
