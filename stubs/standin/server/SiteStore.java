// Stand-in for the book site's server: its data (read from the data folder at start) and what
// each user's requests store while the server runs (bookcase, read progress, read times, sign-in
// codes, book comments, purchases marked by tests). Every member is synchronized on the store.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class SiteStore {

    static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private final File dataDir;
    /** Books by id (book JSON without its chapter list), in the data set's order. */
    private final Map<String, JsonObject> books = new LinkedHashMap<String, JsonObject>();
    /** Each book's directory: chapters as the app's Entity.Chapter, without Content. */
    private final Map<String, List<JsonObject>> directories = new HashMap<String, List<JsonObject>>();
    private final Map<String, JsonObject> chapters = new HashMap<String, JsonObject>();
    /** Users by Id, Password included; replies go through publicUser. */
    private final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
    private final JsonObject site;

    /** userId -> (bookId -> {InsertTime, chapterid}), in the order the books were added. */
    private final Map<String, LinkedHashMap<String, String[]>> bookcases = new HashMap<String, LinkedHashMap<String, String[]>>();
    /** userId -> (bookId -> ReadProgress JSON). */
    private final Map<String, Map<String, JsonObject>> progress = new HashMap<String, Map<String, JsonObject>>();
    private final Map<String, JsonArray> readTimes = new HashMap<String, JsonArray>();
    private final Map<String, Set<String>> loginDays = new HashMap<String, Set<String>>();
    /** bookId -> the comments published on it, oldest first ({UserId, Nickname, Content, CreateTime}). */
    private final Map<String, JsonArray> comments = new HashMap<String, JsonArray>();
    private final Set<String> purchases = new HashSet<String>();
    /** mobile -> the last code "sent" to it (written to stdout). */
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    /** The last image code drawn by /appvercode (written to stdout); null when none is out. */
    private String imageCode;
    /** Sign-in name -> wrong passwords since its last sign-in; from 3 on, an image code is asked. */
    private final Map<String, Integer> loginFailures = new HashMap<String, Integer>();
    /** WeChat code -> user id, registered by tests only. */
    private final Map<String, String> weChatCodes = new HashMap<String, String>();
    private final Random random = new Random();
    private int nextUserId = 20001;
    private int nextProgressId = 1;

    SiteStore(File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (JsonElement e : read("books.json").getAsJsonArray()) {
            JsonObject book = e.getAsJsonObject();
            String bookId = book.get("Id").getAsString();
            JsonArray list = book.remove("chapters").getAsJsonArray();
            List<JsonObject> dir = new ArrayList<JsonObject>();
            int words = 0;
            for (int i = 0; i < list.size(); i++) {
                JsonObject c = list.get(i).getAsJsonObject();
                String id = c.get("Id").getAsString();
                String text = readChapterText(id);
                c.addProperty("BookId", bookId);
                c.addProperty("AuthorId", book.get("AuthorId").getAsString());
                c.addProperty("ChapterSort", i + 1);
                c.addProperty("VolumeId", 1);
                c.addProperty("Check", 1);
                // Flag 1 marks a free chapter: ReadChapterController.fillChapterState reads it so.
                c.addProperty("Flag", c.get("IsVip").getAsInt() == 1 ? 0 : 1);
                c.addProperty("CreateTime", c.get("UpdateTime").getAsString());
                c.addProperty("Words", text.replace("<p>", "").length());
                c.addProperty("PreviousId", i > 0 ? list.get(i - 1).getAsJsonObject().get("Id").getAsString() : "0");
                c.addProperty("NextId", i + 1 < list.size() ? list.get(i + 1).getAsJsonObject().get("Id").getAsString() : "0");
                c.addProperty("DisCount", 0);
                c.addProperty("DisCountEndTime", "");
                words += c.get("Words").getAsInt();
                dir.add(c);
                chapters.put(id, c);
            }
            JsonObject last = dir.get(dir.size() - 1);
            book.addProperty("Words", String.valueOf(words));
            book.addProperty("ChapterId", last.get("Id").getAsString());
            book.addProperty("ChapterName", last.get("Title").getAsString());
            book.addProperty("UpdateTime", last.get("UpdateTime").getAsString());
            // Entity.Book has both Intro and intro; DatabaseHelper stores the lower-case one.
            book.addProperty("intro", book.get("Intro").getAsString());
            books.put(bookId, book);
            directories.put(bookId, dir);
        }
        for (JsonElement e : read("users.json").getAsJsonArray()) {
            JsonObject user = e.getAsJsonObject();
            users.put(user.get("Id").getAsString(), user);
        }
        site = read("site.json").getAsJsonObject();
    }

    /** A data file; "//" comment lines are allowed (Gson reads leniently). */
    JsonElement read(String name) throws IOException {
        Reader reader = new InputStreamReader(Files.newInputStream(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        try {
            return JsonParser.parseReader(reader);
        } finally {
            reader.close();
        }
    }

    /** The chapter text with "<p>" between paragraphs, as the app turns it into line breaks. */
    String readChapterText(String chapterId) throws IOException {
        List<String> lines = Files.readAllLines(new File(dataDir, "chapters/" + chapterId + ".txt").toPath(), StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append("<p>");
            }
            text.append(line);
        }
        return text.toString();
    }

    static String now() {
        return new SimpleDateFormat(TIME_PATTERN, Locale.US).format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    JsonObject site() {
        return site;
    }

    // ---------------------------------------------------------------- books and chapters

    synchronized JsonObject book(String bookId) {
        JsonObject book = books.get(bookId);
        return book == null ? null : book.deepCopy();
    }

    synchronized List<JsonObject> allBooks() {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject book : books.values()) {
            list.add(book.deepCopy());
        }
        return list;
    }

    /** The directory without texts, or null for an unknown book. */
    synchronized JsonArray directory(String bookId) {
        List<JsonObject> dir = directories.get(bookId);
        if (dir == null) {
            return null;
        }
        JsonArray array = new JsonArray();
        for (JsonObject c : dir) {
            array.add(c.deepCopy());
        }
        return array;
    }

    synchronized JsonObject chapter(String chapterId) {
        JsonObject c = chapters.get(chapterId);
        return c == null ? null : c.deepCopy();
    }

    synchronized boolean isPurchased(String userId, String chapterId) {
        return purchases.contains(userId + ":" + chapterId);
    }

    synchronized void markPurchased(String userId, String chapterId) {
        purchases.add(userId + ":" + chapterId);
    }

    // ---------------------------------------------------------------- users

    synchronized boolean isUser(String userId) {
        return users.containsKey(userId);
    }

    /** The user as replies carry it: no Password. Null for an unknown id. */
    synchronized JsonObject publicUser(String userId) {
        JsonObject user = users.get(userId);
        if (user == null) {
            return null;
        }
        JsonObject copy = user.deepCopy();
        copy.remove("Password");
        return copy;
    }

    /** The user whose Nickname or Mobile is name; null if none. */
    synchronized String findUser(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (JsonObject user : users.values()) {
            if (name.equals(str(user, "Nickname")) || name.equals(str(user, "Mobile"))) {
                return user.get("Id").getAsString();
            }
        }
        return null;
    }

    synchronized boolean checkPassword(String userId, String password) {
        JsonObject user = users.get(userId);
        return user != null && password != null && password.equals(str(user, "Password"));
    }

    synchronized void setPassword(String userId, String password) {
        users.get(userId).addProperty("Password", password);
    }

    /** A new user signed up by phone code. */
    synchronized String addUser(String mobile, String password) {
        String id = String.valueOf(nextUserId++);
        JsonObject user = new JsonObject();
        user.addProperty("Id", id);
        user.addProperty("Nickname", "书友" + id);
        user.addProperty("Password", password);
        user.addProperty("Mobile", mobile);
        user.addProperty("IsBindingMobile", 1);
        user.addProperty("Account", "0");
        user.addProperty("Fans", "0");
        user.addProperty("Level", 1);
        user.addProperty("Channel", 6);
        user.addProperty("Status", 1);
        user.addProperty("CreateTime", now());
        user.addProperty("isNewUser", 1);
        users.put(id, user);
        return id;
    }

    /** Records a sign-in: the last sign-in time and the day, for GetNewUserMessage. */
    synchronized void signedIn(String userId) {
        users.get(userId).addProperty("LastLoginTime", now());
        Set<String> days = loginDays.get(userId);
        if (days == null) {
            days = new HashSet<String>();
            loginDays.put(userId, days);
        }
        days.add(today());
    }

    synchronized int loginDayCount(String userId) {
        Set<String> days = loginDays.get(userId);
        return days == null ? 0 : days.size();
    }

    /** A fresh session cookie for a sign-in. */
    synchronized String newCookie() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
    }

    /** A six-digit code "sent" to the mobile: it is written to stdout. */
    synchronized String sendCode(String mobile) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("[book site stand-in] SMS code for " + mobile + ": " + code);
        return code;
    }

    synchronized boolean checkCode(String mobile, String code) {
        return code != null && !code.isEmpty() && code.equals(smsCodes.get(mobile));
    }

    synchronized void dropCode(String mobile) {
        smsCodes.remove(mobile);
    }

    synchronized String sentCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** A four-digit image code for the picture /appvercode serves: it is written to stdout. */
    synchronized String drawImageCode() {
        imageCode = String.format(Locale.US, "%04d", random.nextInt(10000));
        System.out.println("[book site stand-in] image code: " + imageCode);
        return imageCode;
    }

    /** True for the image code last drawn; a code is good for one check. */
    synchronized boolean useImageCode(String code) {
        boolean good = code != null && !code.isEmpty() && code.equals(imageCode);
        imageCode = null;
        return good;
    }

    synchronized String imageCode() {
        return imageCode;
    }

    synchronized int loginFailures(String name) {
        Integer count = loginFailures.get(name);
        return count == null ? 0 : count;
    }

    /** A wrong password for the name adds one; a sign-in clears the count. */
    synchronized void countLoginFailure(String name, boolean failed) {
        if (failed) {
            loginFailures.put(name, loginFailures(name) + 1);
        } else {
            loginFailures.remove(name);
        }
    }

    synchronized void registerWeChatCode(String code, String userId) {
        weChatCodes.put(code, userId);
    }

    /** The user a registered WeChat code stands for, or null; a code is good for one use. */
    synchronized String useWeChatCode(String code) {
        return weChatCodes.remove(code);
    }

    // ---------------------------------------------------------------- per-user records

    synchronized void addToBookcase(String userId, String bookId, String chapterId) {
        LinkedHashMap<String, String[]> bookcase = bookcases.get(userId);
        if (bookcase == null) {
            bookcase = new LinkedHashMap<String, String[]>();
            bookcases.put(userId, bookcase);
        }
        String[] entry = bookcase.get(bookId);
        if (entry == null) {
            bookcase.put(bookId, new String[]{now(), chapterId});
        } else if (!"0".equals(chapterId)) {
            entry[1] = chapterId;
        }
    }

    synchronized void removeFromBookcase(String userId, String bookId) {
        Map<String, String[]> bookcase = bookcases.get(userId);
        if (bookcase != null) {
            bookcase.remove(bookId);
        }
    }

    /** The bookcase, latest addition first, from position from on, at most size books. */
    synchronized JsonArray bookcase(String userId, int from, int size) {
        JsonArray array = new JsonArray();
        Map<String, String[]> bookcase = bookcases.get(userId);
        if (bookcase == null) {
            return array;
        }
        List<String> ids = new ArrayList<String>(bookcase.keySet());
        for (int i = ids.size() - 1 - from; i >= 0 && array.size() < size; i--) {
            String[] entry = bookcase.get(ids.get(i));
            JsonObject book = withReadState(userId, books.get(ids.get(i)).deepCopy());
            book.addProperty("InsertTime", entry[0]);
            book.addProperty("isCollect", 1);
            if (!book.has("lastReadChapterId") && !"0".equals(entry[1])) {
                book.addProperty("lastReadChapterId", entry[1]);
            }
            array.add(book);
        }
        return array;
    }

    /** The book with this user's reading state: readTime and lastReadChapterId from the progress. */
    synchronized JsonObject withReadState(String userId, JsonObject book) {
        Map<String, JsonObject> saved = progress.get(userId);
        JsonObject p = saved == null ? null : saved.get(book.get("Id").getAsString());
        if (p != null) {
            book.addProperty("readTime", p.get("UpdateTime").getAsString());
            book.addProperty("lastReadChapterId", p.get("ChapterId").getAsString());
        }
        return book;
    }

    synchronized void saveProgress(String userId, JsonObject p) {
        Map<String, JsonObject> saved = progress.get(userId);
        if (saved == null) {
            saved = new HashMap<String, JsonObject>();
            progress.put(userId, saved);
        }
        JsonObject old = saved.get(p.get("BookId").getAsString());
        p.addProperty("Id", old != null ? old.get("Id").getAsInt() : nextProgressId++);
        saved.put(p.get("BookId").getAsString(), p);
    }

    synchronized JsonObject progress(String userId, String bookId) {
        Map<String, JsonObject> saved = progress.get(userId);
        JsonObject p = saved == null ? null : saved.get(bookId);
        return p == null ? null : p.deepCopy();
    }

    synchronized int addReadTimes(String userId, JsonArray records) {
        JsonArray all = readTimes.get(userId);
        if (all == null) {
            all = new JsonArray();
            readTimes.put(userId, all);
        }
        all.addAll(records);
        return all.size();
    }

    synchronized JsonArray readTimes(String userId) {
        JsonArray all = readTimes.get(userId);
        return all == null ? new JsonArray() : all.deepCopy();
    }

    /** Keeps a comment the user published on the book. */
    synchronized void addComment(String userId, String bookId, String content) {
        JsonArray list = comments.get(bookId);
        if (list == null) {
            list = new JsonArray();
            comments.put(bookId, list);
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("UserId", userId);
        comment.addProperty("Nickname", str(users.get(userId), "Nickname"));
        comment.addProperty("Content", content);
        comment.addProperty("CreateTime", now());
        list.add(comment);
    }

    /** The book's comments, oldest first. */
    synchronized JsonArray comments(String bookId) {
        JsonArray list = comments.get(bookId);
        return list == null ? new JsonArray() : list.deepCopy();
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
