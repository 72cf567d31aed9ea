package kd.bos.ext.scmc.validation;

/**
 * 配置了信控扩展插件时使用的信控校验器：校验结果交给扩展插件（CheckResultHandler）处理
 */
public class CheckCreditValidator extends kd.bos.ext.scmc.creditcontrol.operation.validation.CheckCreditValidator {
}
