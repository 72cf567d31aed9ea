package kd.bos.ext.fi.gl.dao;

import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;

/**
 * bookDAO Factory
 *
 */
public class BookDAOFactory {
    private static final BookRegisterService BOOK_REGISTER_SERVICE = new BookRegisterService();
    private static final SystemStatusDAO SYSTEM_STATUS_DAO = new SystemStatusDAO();
    private static final BookMServiceDAO BOOK_M_SERVICE_DAO = new BookMServiceDAO();

    public static IBookDAO getBookDAO(String appNumber) {
        return kd.bos.util.StringUtils.isEmpty(BOOK_REGISTER_SERVICE.queryByBizApp(appNumber).getQueryBookMservice()) ? SYSTEM_STATUS_DAO : BOOK_M_SERVICE_DAO;
    }
}
