/*
 * Serves the app's JSON API and a few pages under one context path. start() normalizes the
 * context, adding a leading slash and cutting trailing ones, so "Ski/" becomes "/Ski". It then
 * binds with a four-thread pool, and only after that gives SkiStore the base URL, since getBaseUrl
 * reads the bound port. serve() drops the context from the path and fills one map first from the
 * query and then from the body, so a body field wins over a query field of the same name. Head
 * images and the two HTML pages are answered directly. Every other path goes through route() to
 * SkiStore, where a RuntimeException becomes a state-1 "参数错误" reply; an unknown path gives a 404,
 * and any other RuntimeException gives a 400.
 */
package server;

import com.galsabex.ski.bean.PointData;
import com.galsabex.ski.bean.SkiData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's own backend (BaseApi's http://.../Ski), which cannot be had: a small
 * HTTP server on 127.0.0.1 with the JDK's HttpServer and Gson. 参数来自 query string、
 * urlencoded 表单或 multipart 表单 (the head image), the records live in SkiStore.
 * Answers: {"state":0|1,"msg":"...","data":...}.
 */
public class SkiServer
{
    public static final int DEFAULT_PORT = 7070;
    public static final String DEFAULT_CONTEXT = "/Ski";

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)(?:^|[;\\s])filename=\"([^\"]*)\"");

    private final SkiStore store = new SkiStore();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private HttpServer httpServer;
    private ExecutorService executor;
    private String context;

    /**
     * 启动: port 0 takes a free port, context e.g. "/Ski".
     */
    public synchronized void start(int port, String context) throws IOException
    {
        String c = context == null ? "" : context.trim();
        if (c.length() > 0 && !c.startsWith("/"))
        {
            c = "/" + c;
        }
        while (c.endsWith("/"))
        {
            c = c.substring(0, c.length() - 1);
        }
        this.context = c;
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        httpServer.setExecutor(executor);
        httpServer.createContext(c.length() == 0 ? "/" : c, new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                serve(exchange);
            }
        });
        httpServer.start();
        store.setBaseUrl(getBaseUrl());
    }

    public void start() throws IOException
    {
        start(DEFAULT_PORT, DEFAULT_CONTEXT);
    }

    public synchronized void stop()
    {
        if (httpServer != null)
        {
            httpServer.stop(0);
            executor.shutdownNow();
            httpServer = null;
        }
    }

    public synchronized int getPort()
    {
        return httpServer.getAddress().getPort();
    }

    /**
     * e.g. http://127.0.0.1:7070/Ski, what BaseApi's URL is to point at
     */
    public synchronized String getBaseUrl()
    {
        return "http://127.0.0.1:" + getPort() + context;
    }

    /**
     * 最后发给该手机号的验证码 (any purpose), null when none was sent
     */
    public String lastCode(String mobile)
    {
        return store.lastCode(mobile);
    }

    /**
     * args: [port [context]]; else the system properties ski.server.port / ski.server.context;
     * else 7070 and /Ski.
     */
    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("ski.server.port", "" + DEFAULT_PORT));
        String context = args.length > 1 ? args[1] : System.getProperty("ski.server.context", DEFAULT_CONTEXT);
        SkiServer server = new SkiServer();
        server.start(port, context);
        System.out.println("Ski server at " + server.getBaseUrl());
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath().substring(context.length());
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data"))
            {
                parseMultipart(body, boundary(contentType), params, files);
            }
            else if (body.length > 0)
            {
                parseForm(new String(body, "UTF-8"), params);
            }

            if (path.startsWith("/headImg/"))
            {
                String id = path.substring("/headImg/".length()).replace(".jpg", "");
                byte[] img = store.headImg(Long.parseLong(id));
                if (img == null)
                {
                    send(exchange, 404, "text/plain; charset=UTF-8", "没有头像".getBytes("UTF-8"));
                }
                else
                {
                    send(exchange, 200, "image/jpeg", img);
                }
                return;
            }
            if (path.equals("/view/viewSkiData") || path.equals("/play/initPlayGame"))
            {
                long id = Long.parseLong(params.get("skiDataId"));
                SkiData run = store.skiData(id);
                if (run == null)
                {
                    send(exchange, 404, "text/plain; charset=UTF-8", "该记录不存在".getBytes("UTF-8"));
                }
                else
                {
                    String html = path.equals("/view/viewSkiData") ? viewPage(run) : playPage(run, store.pointsOf(id));
                    send(exchange, 200, "text/html; charset=UTF-8", html.getBytes("UTF-8"));
                }
                return;
            }
            SkiStore.Reply reply;
            try
            {
                reply = route(path, params, files);
            }
            catch (RuntimeException e)
            {
                reply = new SkiStore.Reply(1, "参数错误", null);
            }
            if (reply == null)
            {
                send(exchange, 404, "text/plain; charset=UTF-8", "Not Found".getBytes("UTF-8"));
            }
            else
            {
                send(exchange, 200, "application/json; charset=UTF-8", gson.toJson(reply).getBytes("UTF-8"));
            }
        }
        catch (RuntimeException e)
        {
            send(exchange, 400, "text/plain; charset=UTF-8", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    /**
     * the store call for a path, null when there is no such path
     */
    private SkiStore.Reply route(String path, Map<String, String> p, Map<String, byte[]> files)
    {
        switch (path)
        {
            case "/captcha/requestRegisterSmsCaptcha":
                return store.requestCode(p.get("mobile"), SkiStore.REGISTER);
            case "/captcha/requestForGetPasswordSmsCaptcha":
                return store.requestCode(p.get("mobile"), SkiStore.PASSWORD);
            case "/captcha/requestBindMobileSmsCaptcha":
                return store.requestCode(p.get("mobile"), SkiStore.BIND);
            case "/captcha/validateCaptcha":
                return store.validateCaptcha(p.get("mobile"), p.get("captcha"));
            case "/account/register":
                return store.register(p.get("username"), p.get("password"), p.get("captcha"),
                        p.get("nickname"), files.get("headImg"));
            case "/account/login":
                return store.login(p.get("username"), p.get("password"));
            case "/account/modifyPassword":
                return store.modifyPassword(p.get("username"), p.get("oldPassword"), p.get("newPassword"));
            case "/account/resetPassword":
                return store.resetPassword(p.get("username"), p.get("captcha"), p.get("newPassword"));
            case "/account/updateAccountInfo":
                return store.updateAccountInfo(Long.parseLong(p.get("accountId")), p.get("nickName"), files.get("headImg"));
            case "/account/changeMobile":
                return store.changeMobile(Long.parseLong(p.get("accountId")), p.get("mobile"), p.get("captcha"));
            case "/account/changeSkiDataCanVisible":
                return store.changeSkiDataCanVisible(Long.parseLong(p.get("accountId")),
                        Boolean.parseBoolean(p.get("visible")));
            case "/skiData/uploadSkiData":
                return store.uploadSkiData(p.get("skiDataJsonString"));
            case "/skiData/uploadPointDataCollection":
                return store.uploadPointDataCollection(p.get("pointDataCollectionJsonString"), p.get("skiDataJsonString"));
            case "/skiData/getUserSkiDataList":
                return store.getUserSkiDataList(Long.parseLong(p.get("accountId")), p.get("preSkiDataId"));
            case "/skiData/getAllUserSkiDataList":
                return store.getAllUserSkiDataList(Integer.parseInt(p.get("currentPage")), Integer.parseInt(p.get("orderType")));
            case "/skiData/getFriendSkiDataList":
                return store.getFriendSkiDataList(p.get("contactListJsonString"),
                        Integer.parseInt(p.get("currentPage")), Integer.parseInt(p.get("orderType")));
            case "/skiData/getHistorySkiTime":
                return store.getHistorySkiTime(Long.parseLong(p.get("accountId")));
            case "/skiData/getSkiDataListOfPeriod":
                return store.getSkiDataListOfPeriod(Long.parseLong(p.get("accountId")),
                        Long.parseLong(p.get("startTime")), Long.parseLong(p.get("endTime")));
            case "/skiData/deleteSkiData":
                return store.deleteSkiData(Long.parseLong(p.get("skiDataId")));
            case "/skiData/changeSkiDataToCanVisible":
                return store.changeSkiDataToCanVisible(Long.parseLong(p.get("skiDataId")));
            default:
                return null;
        }
    }

    /**
     * 分享链接的页面
     */
    private static String viewPage(SkiData run)
    {
        String name = run.getAccount().getNickname() == null || run.getAccount().getNickname().length() == 0
                ? run.getAccount().getUsername() : run.getAccount().getNickname();
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>滑雪记录</title></head><body>\n"
                + "<h1>" + escape(name) + " 的滑雪记录</h1>\n<table>\n"
                + row("雪场", escape(run.getSkiFieldName()))
                + row("日期", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(run.getStartSkiTime())))
                + row("滑行距离", String.format("%.2f 米", run.getMovedDistance()))
                + row("平均速度", String.format("%.2f km/h", run.getAverageSpeed()))
                + row("最高速度", String.format("%.2f km/h", run.getTheMaxSpeed()))
                + row("落差", String.format("%.2f 米", run.getTheDrop()))
                + row("运动时间", (run.getExerciseTime() / 1000) + " 秒")
                + "</table>\n</body></html>\n";
    }

    /**
     * 轨迹回放的页面: the run's track points
     */
    private static String playPage(SkiData run, List<PointData> points)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>轨迹回放</title></head><body>\n")
                .append("<h1>").append(escape(run.getSkiFieldName())).append(" 轨迹回放</h1>\n")
                .append("<p>").append(points.size()).append(" 个轨迹点</p>\n<table>\n")
                .append("<tr><th>lat</th><th>lng</th><th>alt</th><th>time</th></tr>\n");
        for (PointData point : points)
        {
            sb.append("<tr><td>").append(point.getLat()).append("</td><td>").append(point.getLng())
                    .append("</td><td>").append(point.getAlt()).append("</td><td>").append(point.getTime())
                    .append("</td></tr>\n");
        }
        return sb.append("</table>\n</body></html>\n").toString();
    }

    private static String row(String name, String value)
    {
        return "<tr><th>" + name + "</th><td>" + value + "</td></tr>\n";
    }

    private static String escape(String s)
    {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException
    {
        if (form == null || form.length() == 0)
        {
            return;
        }
        for (String pair : form.split("&"))
        {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (name.length() > 0)
            {
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
    }

    private static String boundary(String contentType)
    {
        int i = contentType.toLowerCase().indexOf("boundary=");
        if (i < 0)
        {
            throw new IllegalArgumentException("multipart without boundary");
        }
        String b = contentType.substring(i + "boundary=".length());
        int semicolon = b.indexOf(';');
        if (semicolon >= 0)
        {
            b = b.substring(0, semicolon);
        }
        b = b.trim();
        if (b.startsWith("\"") && b.endsWith("\"") && b.length() >= 2)
        {
            b = b.substring(1, b.length() - 1);
        }
        return b;
    }

    /**
     * multipart/form-data: fields into params, parts with a filename into files
     */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                                       Map<String, byte[]> files) throws UnsupportedEncodingException
    {
        byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
        byte[] headerEnd = "\r\n\r\n".getBytes("ISO-8859-1");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0)
        {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-'))
            {
                break;  // 结束分隔符
            }
            start += 2;  // CRLF after the delimiter
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd < 0)
            {
                break;
            }
            String headers = new String(body, start, headersEnd - start, "UTF-8");
            int dataStart = headersEnd + headerEnd.length;
            int next = indexOf(body, delimiter, dataStart);
            if (next < 0)
            {
                break;
            }
            byte[] data = Arrays.copyOfRange(body, dataStart, Math.max(dataStart, next - 2));  // CRLF before it
            Matcher name = NAME.matcher(headers);
            if (name.find())
            {
                if (FILENAME.matcher(headers).find())
                {
                    files.put(name.group(1), data);
                }
                else
                {
                    params.put(name.group(1), new String(data, "UTF-8"));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j])
                {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
        exchange.close();
    }
}
