/*
 * Two-valued outcome of a control step: success or error.
 */
package kd.bos.ext.tmc.model;

/**
 * @Description 控制执行结果状态
 */
public enum ResultCode {
    SUCCESS,
    ERROR
}
