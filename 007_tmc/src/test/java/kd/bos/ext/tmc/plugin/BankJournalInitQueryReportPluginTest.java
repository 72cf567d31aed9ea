/*
 * Tests BankJournalInitQueryReportPlugin, which opens from the balance report with a
 * Base64-serialized FilterInfo in the "balance_filter" custom parameter. The plugin copies that
 * filter's values into the report's own filter fields and starts a search. host registers the
 * report type with org and currency multi-basedata fields and stores an org and a currency with id
 * 201. open builds the view and its controls and runs initDefaultQueryParam. The search count on
 * the "reportfilterap" ReportFilter shows whether a search was started.
 */
package kd.bos.ext.tmc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BankJournalInitQueryReportPluginTest {

    private static final String REPORT = "cas_bankjournalinitrpt";

    private ReportFilter reportFilter;

    @BeforeEach
    void host() {
        DataStore.clear();
        // Only org and currency are declared as properties; both are multi-basedata, so their
        // values are collections of rows.
        MainEntityType type = new MainEntityType(REPORT);
        type.addProperty(new MulBasedataProp("org", "bos_org"));
        type.addProperty(new MulBasedataProp("currency", "bd_currency"));
        EntityMetadataCache.registerDataEntityType(type);
        for (String entity : new String[] {"bos_org", "bd_currency"}) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
            obj.set("id", 201L);
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }

    /** The balance report links here with its filter; the report's query parameters are set up. */
    private FormView open(FilterInfo balanceFilter) {
        // When balanceFilter is null, the custom parameter is left out.
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(REPORT);
        if (balanceFilter != null) {
            parameter.setCustomParam("balance_filter", SerializationUtils.serializeToBase64(balanceFilter));
        }
        FormView view = new FormView(parameter);
        // Only org, currency and start date get controls; there is none for the end date.
        for (String key : new String[] {"org", "currency", "startdate"}) {
            view.addControl(new Control(key));
        }
        reportFilter = new ReportFilter("reportfilterap");
        view.addControl(reportFilter);
        BankJournalInitQueryReportPlugin plugin = new BankJournalInitQueryReportPlugin();
        plugin.setView(view);
        // The plugin reads the linked filter, fills the fields and searches while setting up the
        // default query parameters.
        plugin.initDefaultQueryParam(new ReportQueryParam());
        return view;
    }

    private static List<Object> ids(Object rows) {
        // Reads the primary key of each multi-basedata row's "fbasedataid".
        return ((DynamicObjectCollection) rows).stream().map(r -> r.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
    }

    @Test
    void theLinkedFilterFillsTheReportsFilterFieldsAndSearches() {
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", 201L);
        filter.addFilterItem("currency", 201L);
        filter.addFilterItem("startdate", "2026-01-01");
        filter.addFilterItem("enddate", "2026-12-31");
        FormView view = open(filter);

        // The single id 201 from the linked filter becomes the one selected org.
        assertEquals(Arrays.asList(201L), ids(view.getModel().getValue("org")));
        assertEquals(Arrays.asList(201L), ids(view.getModel().getValue("currency")));
        assertEquals("2026-01-01", view.getModel().getValue("startdate"));
        // The end date in the linked filter is not carried over; it stays null.
        assertEquals(null, view.getModel().getValue("enddate"));
        // One search is started after the fields are filled.
        assertEquals(1, reportFilter.getSearches());
    }

    @Test
    void withoutALinkedFilterTheReportIsLeftAsItIs() {
        open(null);

        // With no linked filter, no search is started.
        assertEquals(0, reportFilter.getSearches());
    }
}
