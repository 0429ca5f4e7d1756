/*
 * Converts book chapter text between plain text and several stored formats, and decides from a
 * stored chapter's header whether the current user may read it. Writing goes through
 * encodeContent, which DES-encrypts the body and, for VIP chapters, prepends a header holding a
 * timestamp and the session user id. updateHeader upgrades the older 3.0, legacy-hex and
 * download-time layouts to that 3.1 layout and adds the current user, while replaceContent swaps
 * in a new encrypted body. Reading goes through deEncrypt, which picks a decoder by prefix and
 * returns either the text or the &NOT_PURCHASE& marker. The short public methods with other names
 * only forward to these.
 */
package com.nornenex.account;

import android.util.Base64;

import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.thirdplatform.share.UmengAnalytics;

import java.util.AbstractList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChapterContentCodec {
    /**
     * Logging settings passed to every Logger call in this class, tagged with the class's simple
     * name.
     */
    private static final Logger.LogConfig log = new Logger.LogConfig() {
        @Override
        public String tag() {
            return ChapterContentCodec.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    public static String encodeContent(String chapterContentTxt, int isVip) {
        if (chapterContentTxt == null) return null;
        // Only null yields null; an empty body is replaced by a fixed placeholder message, so an
        // empty chapter is never stored.
        chapterContentTxt = chapterContentTxt.length() <= 0 ? "该章节内容已下架" : chapterContentTxt;
        String curUserId = UserSession.getUserId();
        // The timestamp and user id end up only in the VIP header; non-VIP chapters carry just the
        // version marker and the encrypted body.
        long lastTime = System.currentTimeMillis();
        chapterContentTxt = cipher(chapterContentTxt, true);
        // 版本号头--3.1
        if (isVip == 1) chapterContentTxt = "<version_3.1>@#XXSY_USERID" + lastTime + "&&" + curUserId + "XXSY_USERID#@" + chapterContentTxt;
        else chapterContentTxt = "<version_3.1>" + chapterContentTxt;
        return chapterContentTxt;
    }

    public static String encode(String chapterContentTxt, int isVip) { return encodeContent(chapterContentTxt, isVip); }

    // 更新文章header，转为3.1格式并追加当前用户
    public static String updateHeader(String oldContent) {
        if (oldContent == null || oldContent.length() <= 0) return null;
        String curUserId = UserSession.getUserId();
        long lastTime = System.currentTimeMillis();
        String newContent = "";
        // These three prefixes mark content that already lists owning users between
        // "@#XXSY_USERID" and "XXSY_USERID#@"; each is rewritten to 3.1 with the current user
        // appended after "_".
        if (oldContent.startsWith("<version_3.1>@#XXSY_USERID")
            || oldContent.startsWith("<version_3.0>@#XXSY_USERID")
            || oldContent.startsWith("@#XXSY_USERID")) {
            String textTmp = "";
            if (oldContent.startsWith("@#XXSY_USERID")) {
                // Legacy bodies are hex-packed, so they are unpacked to text with hexDecode and
                // then re-encrypted with cipher.
                textTmp = cipher(hexDecode(oldContent.split("XXSY_USERID#@")[1]), true);
                // Example: "@#XXSY_USERID1700&&42XXSY_USERID#@<hex>" with current user 7 becomes
                // "<version_3.1>@#XXSY_USERID1700&&42_7XXSY_USERID#@<DES body>"; the old timestamp
                // is kept.
                newContent = ("<version_3.1>@#XXSY_USERID" + oldContent.split("@#XXSY_USERID")[1]).split("XXSY_USERID#@")[0]
                    + "_" + curUserId + "XXSY_USERID#@" + textTmp;
            } else if (oldContent.startsWith("<version_3.0>@#XXSY_USERID")) {
                textTmp = cipher(xorObfuscate(oldContent.split("XXSY_USERID#@")[1]), true);
                newContent = ("<version_3.1>@#XXSY_USERID" + oldContent.split("<version_3.0>@#XXSY_USERID")[1]).split("XXSY_USERID#@")[0]
                    + "_" + curUserId + "XXSY_USERID#@" + textTmp;
            } else {
                // A 3.1 body is already DES-encrypted, so only the user list changes; the user is
                // appended without checking whether it is already listed.
                newContent = oldContent.split("XXSY_USERID#@")[0] + "_" + curUserId + "XXSY_USERID#@" + oldContent.split("XXSY_USERID#@")[1];
            }
        } else if (oldContent.startsWith("@#DOWNLOAD_TIME")) {
            // Download-time content gets a fresh timestamp and a user list containing only the
            // current user, and its hex body is converted as in the legacy branch.
            newContent = "<version_3.1>@#XXSY_USERID" + lastTime + "&&" + curUserId + "XXSY_USERID#@" + cipher(hexDecode(oldContent.split("DOWNLOAD_TIME#@")[1]), true);
        } else if (oldContent.startsWith("<version_3.0>")) {
            newContent = "<version_3.1>@#XXSY_USERID" + lastTime + "&&" + curUserId + "XXSY_USERID#@" + cipher(xorObfuscate(oldContent.split("<version_3.0>")[1]), true);
        } else if (oldContent.startsWith("<version_3.1>")) {
            // A 3.1 body without users keeps its encrypted body unchanged and gains a new header.
            newContent = "<version_3.1>@#XXSY_USERID" + lastTime + "&&" + curUserId + "XXSY_USERID#@" + oldContent.split("<version_3.1>")[1];
        } else {
            // Content with no known prefix is used unchanged as the body of a new 3.1 header.
            newContent = "<version_3.1>@#XXSY_USERID" + lastTime + "&&" + curUserId + "XXSY_USERID#@" + oldContent;
        }
        return newContent;
    }

    public static String encodeContent(String oldContent) { return updateHeader(oldContent); }
    public static String encode(String oldContent) { return updateHeader(oldContent); }
    /**
     * Despite its name, this rewrites the header exactly like updateHeader and performs no
     * decryption.
     */
    public static String decode(String oldContent) { return updateHeader(oldContent); }

    /**
     * Builds replacement content for an existing chapter by encrypting the new text and reusing
     * the old header's user list; returns null if either argument is null or empty, or if the old
     * content has no recognised prefix.
     */
    public static String replaceContent(String text, String oldContent) {
        Logger.d(log, "encrypt:replace old content: ");
        if (text == null || text.length() <= 0 || oldContent == null || oldContent.length() <= 0) return null;
        long lastTime = System.currentTimeMillis();
        String encryptedText = cipher(text, true);
        String replaceContent = null;
        if (oldContent.startsWith("<version_3.1>@#XXSY_USERID")
            || oldContent.startsWith("<version_3.0>@#XXSY_USERID")
            || oldContent.startsWith("@#XXSY_USERID")) {
            // Example: old "<version_3.1>@#XXSY_USERID1700&&42_7XXSY_USERID#@X" at time 1800 gives
            // "1800&&42_7XXSY_USERID#@<enc>"; the leading version and "@#XXSY_USERID" markers are
            // not part of the result.
            replaceContent = lastTime + "&&" + oldContent.split("&&")[1].split("XXSY_USERID#@")[0] + "XXSY_USERID#@" + encryptedText;
        } else if (oldContent.startsWith("@#DOWNLOAD_TIME") || oldContent.startsWith("<version_3.0>") || oldContent.startsWith("<version_3.1>")) {
            // For headers without users only the bare encrypted body is returned.
            replaceContent = "" + encryptedText;
        }

        if (replaceContent == null) Logger.i(log, "encrypt: old content has no head,return null");

        return replaceContent;
    }

    public static String decode(String text, String oldContent) { return replaceContent(text, oldContent); }

    /**
     * Returns true when the reader must buy the chapter. oldContent is read only when isvip is 1,
     * because the check on isvip comes first.
     */
    public static boolean isNeedPurchase(String oldContent, String bookBelongTo, int isvip, boolean isLocalExist) {
        Logger.i(log, "isNeedPurchase------>userId,isvip,isLocalExist: " + bookBelongTo + ", " + isvip + ", " + isLocalExist);
        boolean isNeedPurchase = false;
        if (isvip == 1 && (oldContent.startsWith("<version_3.1>@#XXSY_USERID") || oldContent.startsWith("<version_3.0>@#XXSY_USERID") || oldContent.startsWith("@#XXSY_USERID"))) {
            Logger.i(log, "isNeedPurchase------>11111111111111111111");
            // A missing, empty or "0" owner id always needs a purchase, whatever users the header
            // lists.
            if (bookBelongTo == null || bookBelongTo.length() <= 0 || "0".equals(bookBelongTo)) {
                isNeedPurchase = true;
            } else {
                String headStr = oldContent.split("XXSY_USERID#@")[0];
                // Otherwise the owner id is looked for as a substring of the whole header before
                // "XXSY_USERID#@".
                isNeedPurchase = !headStr.contains(bookBelongTo);
            }
        } else {
            Logger.i(log, "isNeedPurchase------>22222222222222222");
            // Content without a user header needs a purchase only for a VIP chapter that already
            // exists locally.
            if (isvip == 1 && isLocalExist) {
                isNeedPurchase = true;
            }
        }
        return isNeedPurchase;
    }

    public static boolean isPurchaseRequired(String oldContent, String bookBelongTo, int isvip, boolean isLocalExist) { return isNeedPurchase(oldContent, bookBelongTo, isvip, isLocalExist); }
    public static boolean verify(String oldContent, String bookBelongTo, int isvip, boolean isLocalExist) { return isNeedPurchase(oldContent, bookBelongTo, isvip, isLocalExist); }

    /**
     * Picks the decoder from the prefix: "<version_3.1>" uses DES, "<version_3.0>" uses XOR, and
     * anything else goes to the hex-based oldDeEncrypt. Any null oldContent fails here on
     * startsWith.
     */
    public static String deEncrypt(String bookId, String chapterName, String oldContent, int version, boolean isLocalExist) {
        String text = "";
        if (oldContent.startsWith("<version_3.1>")) {
            Logger.d(log, "deEncrypt-----use deEncrypt_31---->" + bookId);
            text = deEncrypt31(bookId, chapterName, oldContent, version, isLocalExist);
        } else if (oldContent.startsWith("<version_3.0>")) {
            Logger.d(log, "deEncrypt-----use deEncrypt_30");
            text = deEncrypt30(bookId, chapterName, oldContent, version, isLocalExist);
        } else {
            Logger.d(log, "deEncrypt-----use oldDeEncrypt");
            text = oldDeEncrypt(bookId, chapterName, oldContent, version, isLocalExist);
        }
        return text;
    }

    /**
     * Takes chapterName before bookId and swaps them back when forwarding.
     */
    public static String buildContent(String chapterName, String bookId, String oldContent, int version, boolean isLocalExist) { return deEncrypt(bookId, chapterName, oldContent, version, isLocalExist); }

    /**
     * Decodes 3.0 content. A user header grants the text only if it contains the session user id;
     * otherwise the result is the &NOT_PURCHASE& marker with no text.
     */
    private static String deEncrypt30(String bookId, String chapterName, String oldContent, int version, boolean isLocalExist) {
        String currentUserId = UserSession.getUserId();
        String text = "";
        if (oldContent.startsWith("<version_3.0>@#XXSY_USERID")) {
            String headStr = oldContent.split("XXSY_USERID#@")[0];
            String belongToUsers = headStr;
            if (belongToUsers.contains(currentUserId)) {
                String contentPart = "";
                try {
                    // A header with no body is reported through reportError with the book and
                    // chapter, and an empty string is returned.
                    if (oldContent.split("XXSY_USERID#@").length < 2) {
                        UmengAnalytics.reportError(AppManager.getContext(), "deEncrypt_30--->bookId,chapterName,chapterContent--->" + chapterName + "   " + bookId + "   " + oldContent);
                        return text;
                    }
                    contentPart = oldContent.split("XXSY_USERID#@")[1];
                } catch (Exception e) {
                    UmengAnalytics.reportError(AppManager.getContext(), e.getMessage());
                    Logger.i(log, "");
                    return text;
                }
                // The body is XORed back to plain text, the same operation that produced it.
                text = xorObfuscate(contentPart);
                text = text.replace("", "\n\n");
            } else {
                text = "&NOT_PURCHASE&";
            }
        } else {
            String contentPart = oldContent;
            // Headerless 3.0 content has its version marker stripped before XOR decoding.
            if (contentPart.startsWith("<version_3.0>"))
                contentPart = contentPart.split("<version_3.0>")[1];
            text = xorObfuscate(contentPart);
            text = text.replace("", "\n\n");
            if (text.contains("") || text.contains("") || text.contains("")
                || text.contains("")) {
                text = text.replaceAll("", "\n\n");
            }
            // Unheaded content keeps its text but gets the &NOT_PURCHASE& marker prepended when
            // version is 1 and the chapter exists locally, mirroring isNeedPurchase.
            if (version == 1 && isLocalExist) {
                text = "&NOT_PURCHASE&" + text;
            }
        }
        return text;
    }

    /**
     * Same flow as deEncrypt30 for 3.1 content, but the body is DES-decrypted through cipher(...,
     * false), and the whole body is wrapped in a Throwable catch.
     */
    private static String deEncrypt31(String bookId, String chapterName, String oldContent, int version, boolean isLocalExist) {
        String text = "";
        // 出错时返回已处理到的内容
        String contentPart = oldContent;
        try {
            String currentUserId = UserSession.getUserId();
            if (oldContent.startsWith("<version_3.1>@#XXSY_USERID")) {
                String headStr = oldContent.split("XXSY_USERID#@")[0];
                String belongToUsers = headStr;
                if (belongToUsers.contains(currentUserId)) {
                    try {
                        if (oldContent.split("XXSY_USERID#@").length < 2) {
                            UmengAnalytics.reportError(AppManager.getContext(), "deEncrypt_31--->bookId,chapterName,chapterContent--->" + chapterName + "   " + bookId + "   " + oldContent);
                            return "";
                        }
                        contentPart = oldContent.split("XXSY_USERID#@")[1];
                    } catch (Exception e) {
                        UmengAnalytics.reportError(AppManager.getContext(), e.getMessage());
                        Logger.i(log, "");
                        return "";
                    }

                    // cipher returns a fixed error message rather than throwing when decryption
                    // fails, so that message can reach the reader as chapter text.
                    text = cipher(contentPart, false);
                    text = text.replace("", "\n\n");
                } else {
                    text = "&NOT_PURCHASE&";
                }
            } else {
                if (contentPart.startsWith("<version_3.1>"))
                    contentPart = contentPart.split("<version_3.1>")[1];
                text = cipher(contentPart, false);
                text = text.replace("", "\n\n");
                if (text.contains("") || text.contains("") || text.contains("")
                    || text.contains("")) {
                    text = text.replaceAll("", "\n\n");
                }
                if (version == 1 && isLocalExist) {
                    text = "&NOT_PURCHASE&" + text;
                }
            }
        } catch (Throwable e) {
            // contentPart still holds the whole stored content if the failure happens before the
            // split, or the still-encrypted body if it happens later.
            e.printStackTrace();
            text = contentPart;
        }
        return text;
    }

    /**
     * Decodes legacy content whose body is hex-packed, either after a "@#XXSY_USERID" user header
     * or after a "@#DOWNLOAD_TIME" header, with the same user and purchase rules as the versioned
     * decoders.
     */
    public static String oldDeEncrypt(String bookId, String chapterName, String oldContent, int version, boolean isLocalExist) {
        String text = "";
        if (oldContent.startsWith("@#XXSY_USERID")) {
            String headStr = oldContent.split("XXSY_USERID#@")[0];
            String belongToUsers = headStr;
            if (belongToUsers.contains(UserSession.getUserId())) {
                String contentPart = "";
                try {
                    if (oldContent.split("XXSY_USERID#@").length < 2) {
                        UmengAnalytics.reportError(AppManager.getContext(), "oldDeEncrypt111111--->bookId,chapterName,chapterContent--->" + chapterName + "   " + bookId + "   " + oldContent);
                        return text;
                    }
                    contentPart = oldContent.split("XXSY_USERID#@")[1];
                } catch (Exception e) {
                    UmengAnalytics.reportError(AppManager.getContext(), e.getMessage());
                    Logger.i(log, "");
                    return text;
                }
                text = hexDecode(contentPart);
                text = text.replace("", "\n\n");
            } else {
                text = "&NOT_PURCHASE&";
            }
        } else {
            String contentPart = oldContent;
            // The download-time header carries no users, so only the text after "DOWNLOAD_TIME#@"
            // is decoded.
            if (contentPart.startsWith("@#DOWNLOAD_TIME"))
                contentPart = contentPart.split("DOWNLOAD_TIME#@")[1];
            text = hexDecode(contentPart);
            text = text.replace("", "\n\n");
            if (text.contains("") || text.contains("") || text.contains("")
                || text.contains("")) {
                text = text.replaceAll("", "\n\n");
            }
            if (version == 1 && isLocalExist) {
                text = "&NOT_PURCHASE&" + text;
            }
        }
        return text;
    }

    /**
     * Unpacks text in which each character is written as four digits from a reordered hex
     * alphabet.
     */
    private static String hexDecode(String content) {
        if (content == null) return null;
        String CA = buildKey("0");
        int len = content.length();
        StringBuilder retStrBur = new StringBuilder();
        // Reads whole groups of four only, so up to three trailing characters are dropped.
        for (int i = 0; i + 4 <= len; i += 4) {
            String subStr = content.substring(i, i + 4);
            int n = 0;
            int m = 1;
            // Digits are read most significant first: characters at alphabet positions 1, 0, 2 and
            // 15 give 1*4096 + 0*256 + 2*16 + 15 = 4143, appended as one char.
            for (int k = 3; k >= 0; k--) {
                int p = CA.indexOf(subStr.charAt(k));
                n += p * m;
                m *= 16;
            }
            retStrBur.append((char) n);
        }
        return retStrBur.toString();
    }

    /**
     * Builds the digit alphabet used by hexDecode by ordering characters by their first appearance
     * in the upper-cased digest.
     */
    private static String buildKey(String originKey) {
        String key = NetworkUtil.digest(32, "" + originKey).toUpperCase(Locale.getDefault());
        Set<Character> keysets = new LinkedHashSet<Character>(toCharList(key));
        // Appending every hex digit afterwards ensures all sixteen are present; a LinkedHashSet
        // skips those already seen and keeps insertion order.
        keysets.addAll(toCharList("0123456789ABCDEF"));
        Character[] keyArray = keysets.toArray(new Character[]{});
        StringBuilder sb = new StringBuilder();
        for (Character c : keyArray) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns a read-only list view over the string rather than a copy, which is enough for the
     * set constructors above.
     */
    private static List<Character> toCharList(String str){
        return new AbstractList<Character>() {
            @Override
            public Character get(int location) {
                return str.charAt(location);
            }

            @Override
            public int size() {
                return str.length();
            }

        };
    }

    /**
     * direct true encrypts to Base64 and false decrypts from Base64. The key comes from the same
     * call both times, so decryption only reverses encryption if that call yields the same key
     * each time.
     */
    public static String cipher(String text, boolean direct) {
        final String seedPlus = "";
        String seed = NetworkUtil.randomString(8, seedPlus);
        String cipher = direct ? desEncrypt(text, seed) : desDecrypt(text, seed);
        return cipher;
    }

    private static String desEncrypt(String plainText, String key) {
        String encryptedText = "";
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

            // The key bytes also serve as the IV, so they must encode to exactly 8 UTF-8 bytes for
            // DES/CBC; otherwise init throws and the empty result is returned.
            DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

            IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);

            byte[] encryptedBuffer = cipher.doFinal(plainText.getBytes("UTF-8"));
            // Base64.DEFAULT inserts line breaks into long output, and desDecrypt's Base64.DEFAULT
            // decode accepts them.
            encryptedText = Base64.encodeToString(encryptedBuffer, Base64.DEFAULT);
        } catch (Throwable e) {
            // On any failure the result is an empty string, which callers store as the encrypted
            // body.
            e.printStackTrace();
        }
        return encryptedText;
    }

    private static String desDecrypt(String encryptedText, String key) {
        String plainText = "";
        try {
            byte[] encryptedBuffer = Base64.decode(encryptedText, Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

            IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            byte[] decryptedBuffer = cipher.doFinal(encryptedBuffer);
            // Uses the platform default charset, which on Android is UTF-8, matching the encoding
            // used in desEncrypt.
            plainText = new String(decryptedBuffer);
        } catch (Throwable e) {
            e.printStackTrace();
            // On failure a fixed user-facing message is returned in place of the chapter text.
            plainText = "文章内容解密失败，请删除本章节的缓存，然后重新下载！";
        }
        return plainText;
    }

    /**
     * Reversible transform used for 3.0 bodies; applying it twice with the same key returns the
     * input.
     */
    public static String xorObfuscate(String content) {
        String key = NetworkUtil.getKey("");
        char[] content_arr = content.toCharArray();
        char[] key_arr = key.toCharArray();
        // Each key character is first XORed with its distance from the end; for a five-character
        // key the first character is XORed with 5, and only that value is used below.
        for (int i = 0; i < key_arr.length; i++)
            key_arr[i] = (char) (key_arr[i] ^ (key_arr.length - i));

        // 每个字符都只与密钥的第一个字符异或
        for (int i = 0; i < content_arr.length; i++)
            content_arr[i] = (char) (content_arr[i] ^ key_arr[0]);
        return new String(content_arr);
    }

}
