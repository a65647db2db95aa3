/*
 * Labels an identifier string by its shape only, so describeIdentity can log the kind without the
 * value itself.
 */
package app.vpn;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.text.Regex;

public abstract class IdentityClassifier {
    public static final Regex hwidPattern = new Regex("^[0-9a-fA-F]{16}$");
    public static final Regex uuidPattern = new Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    public static final ConcurrentHashMap cache = new ConcurrentHashMap<>();

    /**
     * str must be non-null. "0123456789abcdef" matches the 16-hex pattern and gives "hwid"; a
     * 36-character dashed hex string gives "uuid_like".
     */
    public static final String classify(String str) {
        if (str.length() == 0) {
            return "empty";
        }
        if (hwidPattern.matches(str)) {
            return "hwid";
        }
        return uuidPattern.matches(str) ? "uuid_like" : "other";
    }

    public static final String describeIdentity(String str, String str2) {
        return "API_IDENTITY site=" + str + " kind=" + classify(str2);
    }
}
