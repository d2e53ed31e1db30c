/*
 * Checks a cookie token against the hashes saved by CampaignSubscriber: both tokens must hash to
 * the stored MD5 values, and the cookie token must have UUID form.
 */
package com.ralterel.sdk;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TokenValidator {

    /**
     * Matches 8-4-4-4-12 groups of hex digits in either case, with an optional opening and an
     * optional closing brace.
     */
    public final Pattern tokenPattern = Pattern.compile("^[{]?[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}[}]?$");

    public final boolean matchesStoredToken(Context context, String firebaseToken, String cookieToken) {
        final String shared_pref_external = "Ralterel";
        // TOKEN holds "firebaseHash cookieHash"; the first half is read here, and it is an empty
        // string when nothing is stored.
        String storedFirebaseTokenHash = context.getSharedPreferences(shared_pref_external, Context.MODE_PRIVATE).getString("TOKEN", "").split(" ")[0];
        String storedCookieTokenHash = context.getSharedPreferences(shared_pref_external, Context.MODE_PRIVATE).getString("TOKEN", "");
        // When TOKEN is unset, both stored hashes stay empty, so the hash checks below fail,
        // because md5 always returns 32 characters.
        if (!storedCookieTokenHash.isEmpty()) {
            storedCookieTokenHash = storedCookieTokenHash.split(" ")[1];
        }

        String firebaseTokenHash = md5(firebaseToken);

        // Returns false at the first mismatch; the UUID pattern is tested only after both hashes
        // match.
        if (!firebaseTokenHash.equals(storedFirebaseTokenHash)) {
            return false;
        }

        String cookieTokenHash = md5(cookieToken);

        if (!cookieTokenHash.equals(storedCookieTokenHash)) {
            return false;
        }

        Matcher matcher = this.tokenPattern.matcher(cookieToken);
        return matcher.matches();
    }

    /**
     * Hex of the MD5 digest over the string's default-charset bytes, left-padded with zeros to 32
     * characters, because BigInteger drops leading zeros: a digest starting 0x0A gives "0a…".
     */
    public static String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(input.getBytes());
            BigInteger number = new BigInteger(1, messageDigest);
            StringBuilder hashText = new StringBuilder(number.toString(16));
            while (hashText.length() < 32) {
                hashText.insert(0, "0");
            }
            return hashText.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

}
