// Stand-in for the Kingdee platform's ICustomController: adds its own filters to a list before it opens.
package kd.bos.filter;

import kd.bos.list.ListShowParameter;

public interface ICustomController {

    void setCustomQFilters(ListShowParameter listShowParameter);
}
