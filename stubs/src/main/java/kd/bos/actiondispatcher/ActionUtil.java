// Stand-in for the Kingdee platform's ActionUtil: writes a JSON answer to the client.
package kd.bos.actiondispatcher;

import java.io.IOException;

import javax.servlet.ServletResponse;

public class ActionUtil {

    public static void writeResponseJson(ServletResponse response, String json) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json);
        response.getWriter().flush();
    }
}
