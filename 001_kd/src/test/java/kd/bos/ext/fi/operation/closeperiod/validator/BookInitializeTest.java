/*
 * Tests how closing looks up each book's record in the app's book table. A book the app does not
 * know is refused with a book-information error while the other books still close. When the
 * register names a book type field, the book is found through that type. A book already refused by
 * the lock check gets only the lock error, so its record is not looked up.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.fcm.CheckHost;
import kd.bos.ext.fi.operation.closeperiod.CloseHost;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BookInitializeTest {

    private CloseHost host;

    @BeforeEach
    void host() throws Exception {
        host = new CloseHost();
    }

    @Test
    void aBookTheAppsServiceDoesNotKnowHasNoBookInformation() throws Exception {
        // Org 13's book is refused alone; org 11's book still moves to 1002.
        assertEquals(Collections.singletonMap(13L, "账簿信息不存在"), host.errors(host.close(11, 13)));
        assertEquals(1002L, host.period(11));
    }

    @Test
    void theBookOfAnAppWithABookTypeIsFoundByItsType() throws Exception {
        // Setting booktypefield on the register and a booktype on the ar_init record makes the
        // lookup go through the type; both are saved before closing.
        DynamicObject register = DataStore.select("bd_bookregister", null).get(0);
        register.set("booktypefield", "booktype");
        DynamicObject book = DataStore.select("ar_init", null).get(0);
        book.set("booktype", CheckHost.ref("bd_booktype", 5L));
        SaveServiceHelper.save(new DynamicObject[]{register, book});
        CheckHost.checkItems(); // no check items: the lookup of the book is the case here

        host.close(11);
        assertEquals(1002L, host.period(11));
    }

    @Test
    void aBookAlreadyRefusedIsNotLookedUp() throws Exception {
        // With org 13's lock held by another closing, the lock error is the only one reported,
        // though org 13's book is also unknown.
        host.lockElsewhere(13L);

        assertEquals(Collections.singletonMap(13L, "当前组织正在结账中"), host.errors(host.close(13)));
    }
}
