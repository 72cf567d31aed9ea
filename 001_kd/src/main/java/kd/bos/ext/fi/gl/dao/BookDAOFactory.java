/*
 * Hands out the book data-access object for an app; each call returns the same shared
 * BookMServiceDAO, whatever app number is passed.
 */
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
        return BOOK_M_SERVICE_DAO;
    }
}
