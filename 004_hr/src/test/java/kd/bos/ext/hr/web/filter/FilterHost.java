package kd.bos.ext.hr.web.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import kd.bos.context.RequestContext;

/**
 * The web host of a filter in the tests: an embedded Jetty on 127.0.0.1 with a free port, context /ierp. Each
 * request starts with a new RequestContext, its Referer read as UTF-8 (the HR pages' links join their parameters with
 * a full-width ＆); the servlet behind the filter answers "reached" with the account and the HR ticket of the
 * context and the params parameter it got. A request's answer is handed back once the filter has returned (a filter
 * may go on after it has sent its answer).
 */
final class FilterHost implements AutoCloseable {

    private final Server server = new Server();

    private final ServerConnector connector = new ServerConnector(server);

    /**
     * Counts requests whose filter chain has returned, so get can wait until the filter under test
     * has finished.
     */
    private final Semaphore handled = new Semaphore(0);

    FilterHost(Filter filter) throws Exception {
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; get reads the actual one from the connector.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ierp");
        // Registered ahead of the filter under test, so it runs first.
        context.addFilter(new FilterHolder(new Filter() {
            @Override
            public void init(FilterConfig filterConfig) {
            }

            @Override
            public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
                // A fresh context per request keeps values set by an earlier request on the same
                // pooled thread out of the answer.
                RequestContext.set(new RequestContext());
                // The header bytes arrive decoded as ISO-8859-1; taking those bytes back and
                // decoding them as UTF-8 restores characters such as ＆.
                String referer = ((Request) req).getHeader("Referer");
                if (referer != null) {
                    ((Request) req).getHttpFields().put("Referer",
                            new String(referer.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
                try {
                    chain.doFilter(req, resp);
                } finally {
                    // Released in finally, so a filter that throws still counts and get does not
                    // wait the full 10 seconds.
                    handled.release();
                }
            }

            @Override
            public void destroy() {
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // Prints null for the account or ticket when no filter has set them.
                resp.getWriter().write("reached " + RequestContext.get().getAccountId() + " "
                        + RequestContext.get().getYzjAppTicket() + " " + req.getParameter("params"));
            }
        }), "/*");
        server.setHandler(context);
        server.start();
    }

    /** Sends a GET with the headers given ("Name: value", UTF-8 like a browser's Referer) and gives the raw answer. */
    String get(String pathAndQuery, String... headers) throws IOException, InterruptedException {
        // A new connection per request; with Connection: close the server ends the stream after
        // the answer, which ends the read loop.
        try (Socket socket = new Socket("127.0.0.1", connector.getLocalPort())) {
            StringBuilder request = new StringBuilder("GET /ierp" + pathAndQuery + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
            for (String header : headers) {
                request.append(header).append("\r\n");
            }
            request.append("Connection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                answer.write(buffer, 0, n);
            }
            // The answer can be complete before the filter returns, so wait for it, at most 10
            // seconds.
            if (!handled.tryAcquire(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the filter did not return");
            }
            return new String(answer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
