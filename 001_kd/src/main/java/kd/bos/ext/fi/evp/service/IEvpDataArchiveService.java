package kd.bos.ext.fi.evp.service;

import kd.bos.ext.fi.evp.model.ArchiveParamVo;
import kd.bos.ext.fi.evp.model.ArchiveReturnVo;
import kd.bos.ext.fi.evp.model.ReverseParamVo;

public interface IEvpDataArchiveService {

    /**
     * 凭证归档
     * 
     * @param archiveParamVo xml的json
     * @return ArchiveReturnVo 返回参数凭证ID
     */
    public ArchiveReturnVo doArchive(ArchiveParamVo archiveParamVo);

    /**
     * 凭证归档反写
     * 
     * @param reverseParamVo xml的json
     * @return ArchiveReturnVo 返回参数凭证ID
     */
    public ArchiveReturnVo reverseArchive(ReverseParamVo reverseParamVo);
}
