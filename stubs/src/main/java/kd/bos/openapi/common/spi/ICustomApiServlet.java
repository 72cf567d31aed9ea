// Stand-in for the Kingdee platform's ICustomApiServlet: a custom open API that the open-API host hands its requests to.
package kd.bos.openapi.common.spi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ICustomApiServlet {

    String getInputParameter();

    String getOutputParameter();

    void doAction(HttpServletRequest req, HttpServletResponse resp);
}
