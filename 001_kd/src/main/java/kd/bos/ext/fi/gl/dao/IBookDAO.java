package kd.bos.ext.fi.gl.dao;

import com.google.common.collect.Table;

import java.util.List;

import kd.bos.ext.fi.gl.vo.BookVO;

public interface IBookDAO {
    /**
     * 查询
     * @param appNumber
     * @param orgIdList
     * @param bookTypeId
     * @return [orgId,bookType,vo]
     */
    Table<Long, Long, BookVO> query(String appNumber, List<Long> orgIdList, Long bookTypeId);
}
