// Stand-in for the book site's server: a small HTTP server on this machine that answers the
// requests the app sends (app/webservice/WebService and NetworkRequest, the version and settings
// addresses), from the data set in stubs/standin/server/data and what earlier requests stored.
// The app reaches it through the JVM system property nornenex.server=http://127.0.0.1:<port>.
// Sign-in and billing are plain stand-ins: nothing can be bought through it, a VIP chapter needs
// a purchase that only a test marks (markPurchased), and QQ sign-in never succeeds; phone and
// image codes are written to stdout. It also serves the site's web pages the app's web screens
// load (book detail, comments, cheer, chapter subscribe, the book city's web page, find and
// search), made from the same data, and the reader's fonts (a copy of a font this machine has).
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BookSiteServer {

    public static final int DEFAULT_PORT = 8080;
    /** Relative to the project root, where the README command runs. */
    public static final String DEFAULT_DATA_DIR = "stubs/standin/server/data";
    /** Stands in the data files for the server's own address ("http://host:port"). */
    private static final String SERVER_PLACEHOLDER = "{server}";
    private static final String[] STATIC_FILES = {
            "bookcity_header.json", "book_city_0.json", "book_city_1.json", "book_city_2.json",
            "book_city_999.json", "bookcity_person.json", "shelf_recommend.json", "version.json",
            "settings.json"};

    private final int requestedPort;
    private final File dataDir;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, JsonElement> staticJson = new HashMap<String, JsonElement>();
    /** Downloads published by publishFile, by path. */
    private final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();
    private SiteStore store;
    private HttpServer server;
    private ExecutorService executor;

    /** port 0 takes any free port (see getPort); dataDir is the data folder. */
    public BookSiteServer(int port, String dataDir) {
        this.requestedPort = port;
        this.dataDir = new File(dataDir);
    }

    /** Reads the data folder (every start begins with a fresh per-user state) and starts serving. */
    public synchronized void start() throws IOException {
        store = new SiteStore(dataDir);
        for (String name : STATIC_FILES) {
            staticJson.put(name, store.read(name));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", new NotFoundHandler());
        server.createContext("/AppMember/", new AppMemberHandler());
        server.createContext("/appmember/", new LowerAppMemberHandler());
        server.createContext("/appindex/", new AppIndexHandler());
        server.createContext("/version", new GetJsonHandler("/version", "version.json"));
        server.createContext("/Version/configure", new GetJsonHandler("/Version/configure", "settings.json"));
        PageHandler pages = new PageHandler();
        server.createContext("/Info", pages);
        server.createContext("/Book/", pages);
        server.createContext("/book/", pages);
        server.createContext("/Chapter/", pages);
        server.createContext("/appvercode", new ImageCodeHandler());
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The port it listens on (the one chosen when constructed with 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the system property nornenex.server. */
    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---------------------------------------------------------------- for tests only (no HTTP)

    /**
     * Starts the site's state afresh from the data folder, as a new start does: per-user state,
     * the release and the published files.
     */
    public synchronized void reset() throws IOException {
        store = new SiteStore(dataDir);
        for (String name : STATIC_FILES) {
            staticJson.put(name, store.read(name));
        }
        files.clear();
    }

    /** Lets the user read the VIP chapter, as if it had been bought on the site. */
    public void markPurchased(String userId, String chapterId) {
        store.markPurchased(userId, chapterId);
    }

    /**
     * Makes a WeChat code good for one sign-in (WeiXinLogin) or authorization (wxauthorize) as
     * the user; the real SDK gives codes only with a WeChat client, so no other code is accepted.
     */
    public void registerWeChatCode(String code, String userId) {
        store.registerWeChatCode(code, userId);
    }

    /** The last phone code written to stdout for the mobile, or null. */
    public String getSentCode(String mobile) {
        return store.sentCode(mobile);
    }

    /** The image code last drawn by /appvercode and not yet used, or null. */
    public String getImageCode() {
        return store.imageCode();
    }

    /** The read-time records the user has uploaded (Entity.ReadTime JSON objects). */
    public JsonArray getReadTimes(String userId) {
        return store.readTimes(userId);
    }

    /**
     * Publishes a release: GET /version answers this version, patch version and update text
     * ("<p>" for a new line). A null version puts the data set's version.json back.
     */
    public void setVersion(String version, String patchVersion, String updateContent) {
        JsonElement json;
        try {
            json = store.read("version.json");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (version != null) {
            JsonObject release = json.getAsJsonObject();
            release.addProperty("version", version);
            release.addProperty("patchVersion", patchVersion == null ? "" : patchVersion);
            release.addProperty("updateContent", updateContent == null ? "" : updateContent);
        }
        staticJson.put("version.json", json);
    }

    /**
     * Serves the bytes at the path (GET, whatever the query), as the site serves its downloads:
     * the installation package, the patch, a skin. Null content takes the file away again.
     */
    public void publishFile(String path, byte[] content) {
        if (content == null) {
            files.remove(path);
        } else {
            files.put(path, content);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String dataDir = args.length > 1 ? args[1] : DEFAULT_DATA_DIR;
        BookSiteServer server = new BookSiteServer(port, dataDir);
        server.start();
        System.out.println("Book site stand-in at " + server.getAddress() + " (data: "
                + new File(dataDir).getAbsolutePath() + "); start the app with -Dnornenex.server="
                + server.getAddress());
    }

    // ---------------------------------------------------------------- requests and replies

    /** A request's fields, decoded, and the address the client used for this server. */
    private static class Request {
        final Map<String, String> raw;
        final String base;

        Request(Map<String, String> raw, String base) {
            this.raw = raw;
            this.base = base;
        }

        /** The field decoded from URL-safe Base64; "" when absent or not Base64. */
        String get(String name) {
            return decode(raw.get(name));
        }
    }

    private static String decode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    static String encode(String value) {
        if (value == null) {
            return "";
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** name=value&... (query string and form body), each part form-URL-decoded. */
    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(urlDecode(name), urlDecode(value));
        }
    }

    /** The sign as NetworkUtil makes it: encode of the other pairs ordered by name, joined by '&'. */
    private static boolean checkSign(Map<String, String> raw) {
        String sign = raw.get("sign");
        if (sign == null) {
            return false;
        }
        List<String> names = new ArrayList<String>(raw.keySet());
        names.remove("sign");
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        });
        StringBuilder joined = new StringBuilder();
        for (String name : names) {
            if (joined.length() > 0) {
                joined.append('&');
            }
            joined.append(name).append('=').append(raw.get(name));
        }
        return sign.equals(encode(joined.toString()));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static String baseOf(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    private void send(HttpExchange exchange, int status, String text, String base) throws IOException {
        byte[] body = text.replace(SERVER_PLACEHOLDER, base).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The reply the callers parse: {Code, Message, Data, Attachments}. */
    private static JsonObject reply(int code, String message, JsonElement data, JsonElement attachments) {
        JsonObject r = new JsonObject();
        r.addProperty("Code", code);
        r.addProperty("Message", message);
        if (data != null) {
            r.add("Data", data);
        }
        r.add("Attachments", attachments);
        return r;
    }

    private static JsonObject ok(JsonElement data) {
        return reply(0, "成功", data, new JsonPrimitive(""));
    }

    private static JsonObject ok(String data) {
        return ok(new JsonPrimitive(data));
    }

    private static JsonObject ok(boolean data) {
        return ok(new JsonPrimitive(data));
    }

    private static JsonObject fail(String message) {
        return reply(1, message, null, new JsonPrimitive(""));
    }

    private static final String NOT_SIGNED_IN = "请先登录";

    /** One path family: POST (or GET) of signed, encoded fields, answered by name. */
    private abstract class FamilyHandler implements HttpHandler {
        private final String prefix;
        private final List<String> names;

        FamilyHandler(String prefix, String... names) {
            this.prefix = prefix;
            this.names = Arrays.asList(names);
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                String name = path.substring(prefix.length());
                Map<String, String> raw = new LinkedHashMap<String, String>();
                parseForm(exchange.getRequestURI().getRawQuery(), raw);
                parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), raw);
                Request request = new Request(raw, baseOf(exchange));
                if (!names.contains(name)) {
                    send(exchange, 404, "{\"Code\":404,\"Message\":\"not found\"}", "");
                } else if (!checkSign(raw)) {
                    // The chapter reply's Attachments is an int there; 4 = a message.
                    JsonPrimitive attachments = "chaptergetdetail".equals(name) ? new JsonPrimitive(4) : new JsonPrimitive("");
                    send(exchange, 200, gson.toJson(reply(1, "签名错误", null, attachments)), "");
                } else {
                    send(exchange, 200, gson.toJson(answer(name, request)), request.base);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "{\"Code\":500,\"Message\":\"server error\"}", "");
            }
        }

        /** The reply for one of the family's names, for a request whose sign is right. */
        abstract JsonObject answer(String name, Request r);
    }

    /** Paths under /AppMember/ (this case, as the app writes them). */
    private class AppMemberHandler extends FamilyHandler {
        AppMemberHandler() {
            super("/AppMember/", "clientrecommendtion", "bookgetlist", "GetMultipleBookUpdateTimes",
                    "bookcaseget", "bookcaseset", "bookcasedelete", "chaptergetdetail", "getdirectories",
                    "UploadPageVisit", "UploadUserAction", "ServerTime", "QQLogin", "WeiXinLogin",
                    "wxauthorize", "WhiteList");
        }

        @Override
        JsonObject answer(String name, Request r) {
            String userId = r.get("userid");
            switch (name) {
                case "clientrecommendtion": {
                    int count = toInt(r.get("count"), 3);
                    JsonArray list = new JsonArray();
                    for (JsonElement id : store.site().getAsJsonArray("recommend")) {
                        JsonObject book = store.book(id.getAsString());
                        if (book != null && list.size() < count) {
                            list.add(store.withReadState(userId, book));
                        }
                    }
                    return ok(list);
                }
                case "bookgetlist":
                    return ok(books(userId, r.get("ids")));
                case "GetMultipleBookUpdateTimes":
                    return ok(books(userId, r.get("bookids")));
                case "bookcaseget": {
                    if (!store.isUser(userId)) {
                        return fail(NOT_SIGNED_IN);
                    }
                    int size = toInt(r.get("size"), 20);
                    return ok(store.bookcase(userId, toInt(r.get("index"), 0) * size, size));
                }
                case "bookcaseset": {
                    if (!store.isUser(userId)) {
                        return fail(NOT_SIGNED_IN);
                    }
                    String bookId = r.get("bookid");
                    if (store.book(bookId) == null) {
                        return fail("书籍不存在");
                    }
                    String chapterId = r.get("chapterid");
                    store.addToBookcase(userId, bookId, chapterId.isEmpty() ? "0" : chapterId);
                    return ok("1");
                }
                case "bookcasedelete":
                    if (!store.isUser(userId)) {
                        return fail(NOT_SIGNED_IN);
                    }
                    for (String bookId : r.get("bookid").split(",")) {
                        store.removeFromBookcase(userId, bookId.trim());
                    }
                    return ok("1");
                case "chaptergetdetail":
                    return chapterDetail(r);
                case "getdirectories": {
                    JsonArray dir = store.directory(r.get("bookid"));
                    if (dir == null) {
                        return fail("书籍不存在");
                    }
                    for (JsonElement c : dir) {
                        JsonObject chapter = c.getAsJsonObject();
                        chapter.addProperty("Purchased", store.isPurchased(userId, chapter.get("Id").getAsString()) ? 1 : 0);
                    }
                    return ok(dir);
                }
                case "UploadPageVisit":
                case "UploadUserAction":
                    return ok(true);
                case "ServerTime":
                    return ok(SiteStore.now());
                case "QQLogin":
                    return fail("QQ登录暂不可用");
                case "WeiXinLogin": {
                    String uid = store.useWeChatCode(r.get("code"));
                    if (uid == null || !store.isUser(uid)) {
                        return fail("微信授权失败");
                    }
                    store.signedIn(uid);
                    // LoginBaseActivity decodes this Data with NetworkUtil.decode before parsing it.
                    return reply(0, "登录成功", new JsonPrimitive(encode(gson.toJson(store.publicUser(uid)))),
                            new JsonPrimitive(store.newCookie()));
                }
                case "wxauthorize": {
                    String uid = store.useWeChatCode(r.get("code"));
                    return uid == null || !store.isUser(uid) ? fail("微信授权失败") : ok("1");
                }
                default:
                    // WhiteList
                    return ok(store.site().get("whiteList").getAsString());
            }
        }
    }

    /** The known books among comma-separated ids, with the user's reading state. */
    private JsonArray books(String userId, String ids) {
        JsonArray list = new JsonArray();
        for (String id : ids.split(",")) {
            JsonObject book = store.book(id.trim());
            if (book != null) {
                list.add(store.withReadState(userId, book));
            }
        }
        return list;
    }

    /**
     * /AppMember/chaptergetdetail. Attachments (an int here) picks the outcome the readers act on:
     * 0 the chapter, 2 a VIP chapter for a user who is not signed in, 3 a VIP chapter not bought,
     * 4 a message. With an updatetime no older than the chapter's, Content is left empty: the
     * chapter has not changed.
     */
    private JsonObject chapterDetail(Request r) {
        JsonObject chapter = store.chapter(r.get("chapterid"));
        if (chapter == null) {
            return reply(1, "章节不存在", null, new JsonPrimitive(4));
        }
        String userId = r.get("userid");
        String chapterId = chapter.get("Id").getAsString();
        if (chapter.get("IsVip").getAsInt() == 1) {
            if (!store.isUser(userId)) {
                return reply(0, NOT_SIGNED_IN, chapter, new JsonPrimitive(2));
            }
            if (!store.isPurchased(userId, chapterId)) {
                return reply(0, "该章节需要订阅", chapter, new JsonPrimitive(3));
            }
            chapter.addProperty("Purchased", 1);
        }
        // GetChapteDetailReq writes the spaces of updatetime as %20 before encoding it.
        long since = parseTime(urlDecode(r.get("updatetime")));
        if (since == 0 || parseTime(chapter.get("UpdateTime").getAsString()) > since) {
            try {
                chapter.addProperty("Content", store.readChapterText(chapterId));
            } catch (IOException e) {
                return reply(1, "章节内容读取失败", null, new JsonPrimitive(4));
            }
        } else {
            chapter.addProperty("Content", "");
        }
        return reply(0, "成功", chapter, new JsonPrimitive(0));
    }

    private static long parseTime(String time) {
        String[] patterns = {SiteStore.TIME_PATTERN, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                Date date = format.parse(time.trim());
                return date.getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }

    private static int toInt(String s, int fallback) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Paths under /appmember/ (this case, as the app writes them). */
    private class LowerAppMemberHandler extends FamilyHandler {
        LowerAppMemberHandler() {
            super("/appmember/", "GetMemberByID", "ShelfEffects", "ReadProgressGet", "ReadProgressSave",
                    "ReadTime", "GetAuthorRedPacket", "ActiveShareSuccess", "person", "GetNewUserMessage",
                    "GetShareBook", "SendLoginCode", "LoginByCode", "LoginByPass", "FindPasswordUser",
                    "SendFindPasswordCode", "ValFindPassword", "FindPassword", "PublishComment");
        }

        @Override
        JsonObject answer(String name, Request r) {
            String userId = r.get("userid");
            switch (name) {
                case "GetMemberByID": {
                    JsonObject user = store.publicUser(userId);
                    return user == null ? fail("用户不存在") : ok(user);
                }
                case "ShelfEffects":
                    return ok(staticJson.get("shelf_recommend.json"));
                case "ReadProgressGet":
                    return store.isUser(userId) ? ok(store.progress(userId, r.get("bookid"))) : fail(NOT_SIGNED_IN);
                case "ReadProgressSave":
                    return saveProgress(r, userId);
                case "ReadTime": {
                    if (!store.isUser(userId)) {
                        return fail(NOT_SIGNED_IN);
                    }
                    JsonElement records;
                    try {
                        records = JsonParser.parseString(r.get("readTimeArray"));
                    } catch (RuntimeException e) {
                        records = null;
                    }
                    if (records == null || !records.isJsonArray()) {
                        return fail("阅读时间格式错误");
                    }
                    return ok(String.valueOf(store.addReadTimes(userId, records.getAsJsonArray())));
                }
                case "GetAuthorRedPacket":
                    return ok(store.site().get("redPacket"));
                case "ActiveShareSuccess":
                    return store.isUser(userId) ? ok(true) : fail(NOT_SIGNED_IN);
                case "person": {
                    JsonArray pages = staticJson.get("bookcity_person.json").getAsJsonArray();
                    int index = toInt(r.get("index"), 0);
                    JsonObject data = new JsonObject();
                    data.add("items", index >= 0 && index < pages.size() ? pages.get(index) : new JsonArray());
                    return ok(data);
                }
                case "GetNewUserMessage": {
                    JsonObject user = store.publicUser(userId);
                    if (user == null) {
                        return fail(NOT_SIGNED_IN);
                    }
                    // DataFragment: userType 0 is a new user (welfare on its userLoginDay-th day), 2 is not.
                    boolean isNew = user.has("isNewUser") && user.get("isNewUser").getAsInt() == 1;
                    JsonObject newUser = new JsonObject();
                    newUser.addProperty("userType", isNew ? 0 : 2);
                    newUser.addProperty("userLoginDay", isNew ? Math.max(1, store.loginDayCount(userId)) : 0);
                    return ok(newUser);
                }
                case "GetShareBook":
                    return ok(store.book(store.site().get("shareBook").getAsString()));
                case "PublishComment": {
                    // The comments page (/Book/Comment) shows what is kept here.
                    if (!store.isUser(userId)) {
                        return fail(NOT_SIGNED_IN);
                    }
                    String bookId = r.get("bookid");
                    if (store.book(bookId) == null) {
                        return fail("书籍不存在");
                    }
                    String content = r.get("content").trim();
                    if (content.isEmpty()) {
                        return fail("书评内容不能为空");
                    }
                    store.addComment(userId, bookId, content);
                    return ok(true);
                }
                default:
                    return signIn(name, r, userId);
            }
        }
    }

    /** /appmember/ReadProgressSave: the progress a later ReadProgressGet gives back. */
    private JsonObject saveProgress(Request r, String userId) {
        if (!store.isUser(userId)) {
            return fail(NOT_SIGNED_IN);
        }
        String bookId = r.get("bookid");
        JsonObject chapter = store.chapter(r.get("chapterid"));
        JsonArray dir = store.directory(bookId);
        if (chapter == null || dir == null || !bookId.equals(chapter.get("BookId").getAsString())) {
            return fail("章节不存在");
        }
        JsonObject p = new JsonObject();
        p.addProperty("ChapterId", toInt(chapter.get("Id").getAsString(), 0));
        p.addProperty("ReadIndex", toInt(r.get("readindex"), 0));
        p.addProperty("BookId", toInt(bookId, 0));
        p.addProperty("VolumeId", chapter.get("VolumeId").getAsInt());
        p.addProperty("Rate", chapter.get("ChapterSort").getAsInt() * 100 / dir.size());
        p.addProperty("UserId", toInt(userId, 0));
        p.addProperty("UpdateTime", SiteStore.now());
        p.addProperty("ChapterTitle", chapter.get("Title").getAsString());
        p.addProperty("ChapterWords", toInt(r.get("chapterwords"), 0));
        store.saveProgress(userId, p);
        return ok(true);
    }

    /** Password and phone-code sign-in and the find-password steps (codes go to stdout). */
    private JsonObject signIn(String name, Request r, String userId) {
        if ("LoginByPass".equals(name)) {
            String username = r.get("username");
            // After 3 wrong passwords for a name, or whenever the app sends one, an image code is
            // checked first: 9 asks the app to show it, 2 is a wrong one.
            if ("1".equals(r.get("showflag")) || store.loginFailures(username) >= 3) {
                if (!"1".equals(r.get("showflag"))) {
                    return reply(9, "请输入图形验证码", null, new JsonPrimitive(""));
                }
                if (!store.useImageCode(r.get("imagecode"))) {
                    return reply(2, "图形验证码错误", null, new JsonPrimitive(""));
                }
            }
            String uid = store.findUser(username);
            boolean failed = uid == null || !store.checkPassword(uid, r.get("userpassword"));
            store.countLoginFailure(username, failed);
            if (failed) {
                return fail("用户名或密码错误");
            }
            JsonElement verify = store.publicUser(uid).get("LoginVerify");
            if (verify != null && verify.getAsInt() == 1) {
                // LoginAccountActivity: 11 opens the web verify page with Message as its ticket.
                return reply(11, store.newCookie(), null, new JsonPrimitive(""));
            }
            return signedIn(uid);
        } else if ("SendLoginCode".equals(name)) {
            String mobile = r.get("mobile");
            if (!mobile.matches("1\\d{10}")) {
                return fail("请输入正确的手机号码");
            }
            store.sendCode(mobile);
            return ok("");
        } else if ("LoginByCode".equals(name)) {
            String mobile = r.get("mobile");
            if (!store.checkCode(mobile, r.get("code"))) {
                return fail("验证码错误");
            }
            String uid = mobile.isEmpty() ? null : findByMobile(mobile);
            String password = r.get("userpass");
            if (uid == null) {
                if (password.isEmpty()) {
                    // LoginPhoneActivity: 10 = a new user, who sets a password next.
                    return reply(10, "新用户请设置密码", null, new JsonPrimitive(""));
                }
                uid = store.addUser(mobile, password);
            } else if (!password.isEmpty()) {
                store.setPassword(uid, password);
            }
            store.dropCode(mobile);
            return signedIn(uid);
        } else if ("FindPasswordUser".equals(name)) {
            String uid = store.findUser(r.get("mobile"));
            if (uid == null) {
                return fail("用户不存在");
            }
            JsonObject user = store.publicUser(uid);
            String mobile = SiteStore.str(user, "Mobile");
            JsonObject found = new JsonObject();
            found.addProperty("Mobile", mobile == null ? "" : mobile);
            found.addProperty("HideMobile", mobile == null || mobile.length() < 11 ? ""
                    : mobile.substring(0, 3) + "****" + mobile.substring(7));
            found.addProperty("IsBanding", mobile == null || mobile.isEmpty() ? 0 : 1);
            found.addProperty("UserName", SiteStore.str(user, "Nickname"));
            found.addProperty("Uid", uid);
            return ok(found);
        }
        // SendFindPasswordCode, ValFindPassword, FindPassword: the user's own bound mobile.
        JsonObject user = store.publicUser(userId);
        String mobile = user == null ? null : SiteStore.str(user, "Mobile");
        if (mobile == null || mobile.isEmpty()) {
            return fail("该账户未绑定手机号");
        }
        if ("SendFindPasswordCode".equals(name)) {
            if (!mobile.equals(r.get("mobile"))) {
                return fail("手机号码不符");
            }
            if (!store.useImageCode(r.get("imagecode"))) {
                return reply(2, "图形验证码错误", null, new JsonPrimitive(""));
            }
            store.sendCode(mobile);
            return ok("");
        } else if ("ValFindPassword".equals(name)) {
            if (!mobile.equals(r.get("mobile")) || !store.checkCode(mobile, r.get("smscode"))) {
                return fail("验证码错误");
            }
            return ok("");
        } else {
            if (!store.checkCode(mobile, r.get("smscode"))) {
                return fail("验证码错误");
            }
            if (r.get("userpass").isEmpty()) {
                return fail("密码不能为空");
            }
            store.setPassword(userId, r.get("userpass"));
            store.dropCode(mobile);
            return ok("");
        }
    }

    private String findByMobile(String mobile) {
        String uid = store.findUser(mobile);
        return uid != null && mobile.equals(SiteStore.str(store.publicUser(uid), "Mobile")) ? uid : null;
    }

    /** A sign-in reply: Data the user (Password left out), Attachments the session cookie. */
    private JsonObject signedIn(String uid) {
        store.signedIn(uid);
        return reply(0, "登录成功", store.publicUser(uid), new JsonPrimitive(store.newCookie()));
    }

    /** Paths under /appindex/: the book city. */
    private class AppIndexHandler extends FamilyHandler {
        AppIndexHandler() {
            super("/appindex/", "header", "page");
        }

        @Override
        JsonObject answer(String name, Request r) {
            if ("header".equals(name)) {
                return ok(staticJson.get("bookcity_header.json"));
            }
            JsonElement page = staticJson.get("book_city_" + r.get("index") + ".json");
            return page == null ? fail("栏目不存在") : ok(page);
        }
    }

    /** GET of a JSON file as it is: the version and the settings (control) JSON. */
    private class GetJsonHandler implements HttpHandler {
        private final String path;
        private final String file;

        GetJsonHandler(String path, String file) {
            this.path = path;
            this.file = file;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            readAll(exchange.getRequestBody());
            if (path.equals(exchange.getRequestURI().getPath())) {
                send(exchange, 200, gson.toJson(staticJson.get(file)), baseOf(exchange));
            } else {
                send(exchange, 404, "{\"Code\":404,\"Message\":\"not found\"}", "");
            }
        }
    }

    /**
     * GET /appvercode?time=&mac=: the picture of a fresh image code, which LoginByPass (when it
     * asks for one) and SendFindPasswordCode check. The picture is plain; the code is written to
     * stdout, as the phone codes are.
     */
    private class ImageCodeHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            readAll(exchange.getRequestBody());
            store.drawImageCode();
            BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, 0xE8EEF4);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            OutputStream out = exchange.getResponseBody();
            out.write(png.toByteArray());
            out.close();
        }
    }

    /**
     * GET of the site's web pages, made from the data set: /Info?bookid= (book detail),
     * /Info/Jiayou?bookid= (cheer), /Book/Comment?bookid= (comments), /Chapter/DingYue?bookid=
     * &chapterid= (chapter subscribe: billing answers unpaid), /book/default (the book city's web
     * page), /book/find and /Book/Search?keywords= (find and search).
     */
    private class PageHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                readAll(exchange.getRequestBody());
                Map<String, String> query = new LinkedHashMap<String, String>();
                parseForm(exchange.getRequestURI().getRawQuery(), query);
                String html = pageFor(exchange.getRequestURI().getPath().toLowerCase(Locale.US), query, baseOf(exchange));
                if (html == null) {
                    sendHtml(exchange, 404, page("页面不存在", "<p>页面不存在</p>"));
                } else {
                    sendHtml(exchange, 200, html);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                sendHtml(exchange, 500, page("服务器错误", "<p>服务器错误</p>"));
            }
        }

        private String pageFor(String path, Map<String, String> query, String base) {
            String bookId = value(query, "bookid");
            if ("/info".equals(path)) {
                JsonObject book = store.book(bookId);
                return book == null ? null : detailPage(book, base);
            } else if ("/info/jiayou".equals(path)) {
                JsonObject book = store.book(bookId);
                return book == null ? null : page("为作品加油", "<h1>为《" + esc(SiteStore.str(book, "Title"))
                        + "》加油</h1><p>账户余额：0</p><p>余额不足，请先充值</p>");
            } else if ("/book/comment".equals(path)) {
                JsonObject book = store.book(bookId);
                return book == null ? null : commentPage(book, base);
            } else if ("/chapter/dingyue".equals(path)) {
                JsonObject chapter = store.chapter(value(query, "chapterid"));
                if (chapter == null || !bookId.equals(SiteStore.str(chapter, "BookId"))) {
                    return null;
                }
                StringBuilder body = new StringBuilder("<h1>" + esc(SiteStore.str(chapter, "Title")) + "</h1>");
                if (chapter.get("IsVip").getAsInt() == 1) {
                    body.append("<p>本章价格：").append(chapter.get("Price").getAsInt()).append("</p>")
                            .append("<p>账户余额：0</p><p>余额不足，请先充值</p>");
                } else {
                    body.append("<p>本章免费</p>");
                }
                return page("章节订阅", body.toString());
            } else if ("/book/default".equals(path)) {
                return page("书城", "<h1>书城</h1>" + bookList(store.allBooks(), base));
            } else if ("/book/find".equals(path)) {
                return page("发现", "<form action=\"" + base + "/Book/Search\" method=\"get\">"
                        + "<input name=\"keywords\"><button type=\"submit\">搜索</button></form>"
                        + bookList(store.allBooks(), base));
            } else if ("/book/search".equals(path)) {
                String keywords = value(query, "keywords").trim();
                if (keywords.isEmpty()) {
                    return page("搜索", "<p>请输入关键词</p>");
                }
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject book : store.allBooks()) {
                    if (SiteStore.str(book, "Title").contains(keywords) || SiteStore.str(book, "Author").contains(keywords)) {
                        found.add(book);
                    }
                }
                return page("搜索", "<h1>“" + esc(keywords) + "”的搜索结果</h1>"
                        + (found.isEmpty() ? "<p>没有找到相关作品</p>" : bookList(found, base)));
            }
            return null;
        }

        private String detailPage(JsonObject book, String base) {
            String bookId = SiteStore.str(book, "Id");
            StringBuilder body = new StringBuilder();
            body.append("<h1>").append(esc(SiteStore.str(book, "Title"))).append("</h1>")
                    .append("<p>").append(esc(SiteStore.str(book, "Author"))).append(" · ")
                    .append(esc(SiteStore.str(book, "ClassName"))).append(" · ")
                    .append(esc(SiteStore.str(book, "Status"))).append("</p>")
                    .append("<p>").append(esc(SiteStore.str(book, "Intro"))).append("</p><ol>");
            String firstVip = null;
            for (JsonElement e : store.directory(bookId)) {
                JsonObject chapter = e.getAsJsonObject();
                boolean vip = chapter.get("IsVip").getAsInt() == 1;
                if (vip && firstVip == null) {
                    firstVip = SiteStore.str(chapter, "Id");
                }
                body.append("<li>").append(esc(SiteStore.str(chapter, "Title"))).append(vip ? "（VIP）" : "").append("</li>");
            }
            body.append("</ol><p><a href=\"").append(base).append("/Book/Comment?bookid=").append(bookId).append("\">书评</a>");
            body.append(" <a href=\"").append(base).append("/Info/Jiayou?bookid=").append(bookId).append("\">加油</a>");
            if (firstVip != null) {
                body.append(" <a href=\"").append(base).append("/Chapter/DingYue?bookid=").append(bookId)
                        .append("&amp;chapterid=").append(firstVip).append("\">订阅</a>");
            }
            return page(SiteStore.str(book, "Title"), body.append("</p>").toString());
        }

        private String commentPage(JsonObject book, String base) {
            String bookId = SiteStore.str(book, "Id");
            StringBuilder body = new StringBuilder("<h1>《" + esc(SiteStore.str(book, "Title")) + "》书评</h1>");
            JsonArray list = store.comments(bookId);
            if (list.size() == 0) {
                body.append("<p>暂无书评</p>");
            }
            body.append("<ul>");
            for (JsonElement e : list) {
                JsonObject comment = e.getAsJsonObject();
                body.append("<li><b>").append(esc(SiteStore.str(comment, "Nickname"))).append("</b> ")
                        .append(esc(SiteStore.str(comment, "CreateTime"))).append("<p>")
                        .append(esc(SiteStore.str(comment, "Content"))).append("</p></li>");
            }
            // XXSYWebView opens this address in the app's comment editor.
            body.append("</ul><p><a href=\"").append(base).append("/Book/PublishComment?bookid=").append(bookId)
                    .append("\">写书评</a></p>");
            return page("书评", body.toString());
        }

        private String bookList(List<JsonObject> books, String base) {
            StringBuilder list = new StringBuilder("<ul>");
            for (JsonObject book : books) {
                list.append("<li><a href=\"").append(base).append("/Info?bookid=").append(SiteStore.str(book, "Id"))
                        .append("\">").append(esc(SiteStore.str(book, "Title"))).append("</a> ")
                        .append(esc(SiteStore.str(book, "Author"))).append("</li>");
            }
            return list.append("</ul>").toString();
        }
    }

    private static String value(Map<String, String> query, String name) {
        String v = query.get(name);
        return v == null ? "" : v;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + body + "</body></html>";
    }

    private static String esc(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendHtml(HttpExchange exchange, int status, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private class NotFoundHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            byte[] file = files.get(path);
            if (file == null && path.startsWith("/font/")) {
                // the reader's fonts: each name is served from data/font.ttf, a copy of a font
                // this machine has (the site's own fonts can't be had)
                file = java.nio.file.Files.readAllBytes(new File(dataDir, "font.ttf").toPath());
            }
            if (file == null) {
                send(exchange, 404, "{\"Code\":404,\"Message\":\"not found\"}", "");
                return;
            }
            // a download published by publishFile, or a font
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length);
            OutputStream out = exchange.getResponseBody();
            out.write(file);
            out.close();
        }
    }
}
