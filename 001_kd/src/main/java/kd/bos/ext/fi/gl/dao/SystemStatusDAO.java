/*
 * Reads account-book status for a set of organizations from bd_systemstatus through the platform's
 * cached load, and returns it as a table keyed by organization id and book type id, the same shape
 * BookMServiceDAO builds from a service reply. The app's registration decides whether the book
 * type is part of the filter.
 */
package kd.bos.ext.fi.gl.dao;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * use warpper on systemStatus
 *
 */
public class SystemStatusDAO implements IBookDAO {
    @Override
    public Table<Long, Long, BookVO> query(String appNumber, List<Long> orgIdList, Long bookTypeId) {
        //注册信息
        BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(appNumber);
        //账簿
        List<QFilter> filters = new ArrayList<>(3);
        //实体账簿
        filters.add(new QFilter("appnum", QCP.equals, appNumber));
        //核算组织
        filters.add(new QFilter("org", QCP.in, orgIdList));
        //账簿类型
        String bookTypeFieldOnBookMetaData = bookRegisterInfo.getBookTypeFieldOnCloseEntity();
        // The book type filter is added only when the registration names a book type field on the
        // close entity; otherwise rows of every book type for the listed orgs are returned.
        if (StringUtils.isNotEmpty(bookTypeFieldOnBookMetaData)) {
            filters.add(new QFilter("booktype", QCP.equals, bookTypeId));
        }

        //完整过滤条件下sql缓存
        Map<Object, DynamicObject> systemStatusDyns = BusinessDataServiceHelper.loadFromCache("bd_systemstatus",
                "org.id,booktype,periodtype.id,startperiod.id,curperiod.id,isendinit",
                filters.toArray(new QFilter[0]));

        // Each loaded row reads only fields named in the select string passed to loadFromCache, so
        // a field read here must also be listed there.
        Table<Long, Long, BookVO> bookTable = HashBasedTable.create();
        systemStatusDyns.values().stream()
                .map(x -> {
                    BookVO bookVO = new BookVO();
                    bookVO.setOrgId(x.getLong("org.id"));
                    bookVO.setBookTypeId(x.getLong("booktype"));
                    bookVO.setPeriodTypeId(x.getLong("periodtype.id"));
                    bookVO.setStartPeriodId(x.getLong("startperiod.id"));
                    bookVO.setCurPeriodId(x.getLong("curperiod.id"));
                    bookVO.setEndInit(x.getBoolean("isendinit"));
                    return bookVO;
                })
                .forEach(x -> {
                    // Rows sharing an org and book type collapse to one cell, holding the last one
                    // read.
                    BookVO vo = bookTable.put(x.getOrgId(), x.getBookTypeId(), x);
                });

        return bookTable;
    }
}
