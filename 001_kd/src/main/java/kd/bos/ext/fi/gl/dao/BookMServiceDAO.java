/*
 * Fetches account-book status for a set of organizations by calling the microservice registered
 * for the business app, then reshapes the JSON reply into a table keyed by organization id and
 * book type id. The call target comes from BookRegisterService, so the app must be registered
 * before query is used, and its registered service string must split by commas into app, class
 * name, service name and method.
 */
package kd.bos.ext.fi.gl.dao;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 通过注册的微服务查询账簿
 *
 */
public class BookMServiceDAO implements IBookDAO {
    @Override
    public Table<Long, Long, BookVO> query(String appNumber, List<Long> orgIdList, Long bookTypeId) {
        //查询参数
        Map<String, Object> param = new LinkedHashMap<>(4);
        //实体账簿
        param.put("appNum", appNumber);
        //核算组织
        param.put("orgIds", orgIdList);
        // The book type is sent only when positive; null or 0 leaves the service call unfiltered
        // by type.
        if (bookTypeId != null && bookTypeId > 0) {
            //账簿类型
            param.put("bookTypeId", bookTypeId);
        }
        //注册信息
        BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(appNumber);
        //业务服务
        String[] mServiceInfo = bookRegisterInfo.getQueryBookMservice().split(",");
        //业务服务 serviceApp - 引用应用标识， serviceFullName - 完整的服务类名， serviceName -服务名，method-方法名
        String result = (String) DispatchServiceHelper.invokeBizService(mServiceInfo[0], mServiceInfo[1], mServiceInfo[2], mServiceInfo[3], new Object[]{param});

        //返回结果转换为Table格式
        Table<Long, Long, BookVO> bookTable = HashBasedTable.create();
        // An empty or null reply gives an empty table, not null.
        if (StringUtils.isEmpty(result)) {
            return bookTable;
        }

        List<Map<String, Object>> resultMaps = SerializationUtils.fromJsonStringToList(result, Map.class);
        resultMaps.stream()
                .map(x -> {
                    BookVO bookVO = new BookVO();
                    Object orgId = x.get("orgId");
                    // Each id is parsed from its string form, so 100 or "100" both become 100L; a
                    // missing key becomes 0.
                    bookVO.setOrgId(orgId == null ? 0 : Long.parseLong(orgId.toString()));

                    Object bookTypeIdOnBook = x.get("bookTypeId");
                    bookVO.setBookTypeId(bookTypeIdOnBook == null ? 0 : Long.parseLong(bookTypeIdOnBook.toString()));

                    Object periodTypeId = x.get("periodTypeId");
                    bookVO.setPeriodTypeId(periodTypeId == null ? 0 : Long.parseLong(periodTypeId.toString()));

                    Object startPeriodId = x.get("startPeriodId");
                    bookVO.setStartPeriodId(startPeriodId == null ? 0 : Long.parseLong(startPeriodId.toString()));

                    Object currentPeriodId = x.get("currentPeriodId");
                    bookVO.setCurPeriodId(currentPeriodId == null ? 0 : Long.parseLong(currentPeriodId.toString()));

                    // Only a value equal to the string "1" marks the book as end-initialized;
                    // anything else, including null, gives false.
                    bookVO.setEndInit("1".equals(x.get("isEndInit")));

                    return bookVO;
                })
                .forEach(x -> {
                    // A later row with the same orgId and bookTypeId replaces the earlier cell.
                    BookVO vo = bookTable.put(x.getOrgId(), x.getBookTypeId(), x);
                });

        return bookTable;
    }
}
