package kd.bos.ext.fi.evp.model;

/**
 * 
 * 归档、归档反写接口的返回参数
 *
 */
public class ArchiveReturnVo {

}
