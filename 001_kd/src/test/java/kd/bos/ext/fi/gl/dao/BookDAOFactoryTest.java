/*
 * Tests BookDAOFactory for an app whose bd_bookregister row names a query service. For app "fa"
 * the factory must return a BookMServiceDAO, which calls that service through
 * DispatchServiceHelper and turns its JSON answer into a table of BookVO keyed by org and book
 * type.
 */
package kd.bos.ext.fi.gl.dao;

import static kd.bos.ext.fi.fcm.CheckHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Table;

import kd.bos.ext.fi.fcm.CheckHost;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.servicehelper.DispatchServiceHelper;

class BookDAOFactoryTest {

    /** The fa app's book query service: the asset books of the orgs asked for. */
    public static class BookQueryService {
        /**
         * Answers one book for org 7, book type 1, with start period 1001 and current period 1002,
         * only when org 7 is among orgIds, and null otherwise.
         */
        public String queryBooks(Map<String, Object> param) {
            return ((java.util.List<?>) param.get("orgIds")).contains(7L) ? "[{\"orgId\":7,\"bookTypeId\":1,\"periodTypeId\":1,"
                    + "\"startPeriodId\":1001,\"currentPeriodId\":1002,\"isEndInit\":\"1\"}]" : null;
        }
    }

    @BeforeEach
    void host() {
        CheckHost.reset();
        // The querybookmservice value names the cloud, the app, the service and the method, and
        // the factory dispatches through that value.
        save("bd_bookregister", "bizapp", "fa", "orgfield", "org", "booktypefield", "depreuse",
                "querybookmservice", "fi,fa,BookQueryService,queryBooks");
        DispatchServiceHelper.registerService("fi", "fa", "BookQueryService", new BookQueryService());
    }

    @Test
    void anAppsBooksAreAskedThroughItsBookService() {
        IBookDAO faDAO = BookDAOFactory.getBookDAO("fa");
        // Asks for orgs 7 and 9 with book type 1, but only org 7 gets a book back.
        Table<Long, Long, BookVO> faBooks = faDAO.query("fa", Arrays.asList(7L, 9L), 1L);

        assertTrue(faDAO instanceof BookMServiceDAO);
        BookVO faBook = faBooks.get(7L, 1L);
        assertEquals(1002L, faBook.getCurPeriodId().longValue());
        assertEquals(1001L, faBook.getStartPeriodId());
        assertTrue(faBook.isEndInit());
        // The first recorded dispatch must carry the app number and the book type in its map.
        Map<?, ?> asked = (Map<?, ?>) DispatchServiceHelper.getCalls().get(0).params[0];
        assertEquals("fa", asked.get("appNum"));
        assertEquals(1L, asked.get("bookTypeId"));
        // A null answer from the service yields an empty table, here with a null book type.
        assertTrue(BookDAOFactory.getBookDAO("fa").query("fa", Arrays.asList(9L), null).isEmpty(), "the service found no book");
    }
}
