package kd.bos.service.operation;

/**
 * 事件及分录操作服务基类：与生成分录并传总账的操作服务同一处理（系统方法中custom=0#1特殊处理）
 */
public abstract class DapEntityOperateService2 extends BuildAcctJEAndGLOperateService {
}
