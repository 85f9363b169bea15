/*
 * Holds a password policy made of four character-class requirements, checks passwords against it,
 * and generates random passwords that pass. The policy comes from a letter code (U, L, N, S) or
 * from four flags. getConfigString writes the same code back, so a validator built from that
 * string has the same policy. Generation uses validate as its only acceptance test.
 */
package com.pelvirio.bpms.identity.password;

import com.pelvirio.bpms.Constants;

import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;

public class PasswordValidator {

    private final boolean requireUpperCase;

    private final boolean requireLowerCase;

    private final boolean requireNumber;

    private final boolean requireSymbol;

    private static final char[] upperChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private static final char[] lowerChars = "abcdefghijklmnopqrstuvwxyz".toCharArray();

    private static final char[] numberChars = "0123456789".toCharArray();

    private static final char[] symbolChars = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~".toCharArray();

    private static final char[] availableChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~".toCharArray();

    /**
     * Length of every generated password, in both the random tries and the fallback.
     */
    private static final int PASSWORD_LENGTH = 10;

    public PasswordValidator() {
        this("");
    }
    /**
     * Each letter is matched anywhere in the string and case-sensitively, so "SNLU" sets all four
     * flags and other characters are ignored. A null config throws NullPointerException.
     */
    public PasswordValidator(String config) {
        requireUpperCase = config.contains("U");
        requireLowerCase = config.contains("L");
        requireNumber = config.contains("N");
        requireSymbol = config.contains("S");
    }

    public PasswordValidator(boolean requireUpperCase, boolean requireLowerCase, boolean requireNumber, boolean requireSymbol) {
        this.requireUpperCase = requireUpperCase;
        this.requireLowerCase = requireLowerCase;
        this.requireNumber= requireNumber;
        this.requireSymbol = requireSymbol;
    }

    /**
     * Letters always come out in U, L, N, S order; for example, every flag except symbols gives
     * "ULN".
     */
    public String getConfigString() {
        StringBuffer sb = new StringBuffer();
        sb.append(requireUpperCase ? "U" : "");
        sb.append(requireLowerCase ? "L" : "");
        sb.append(requireNumber ? "N" : "");
        sb.append(requireSymbol ? "S" : "");
        return sb.toString();
    }

    public boolean validate(String password) {
        // Both length bounds are inclusive. A null password throws NullPointerException here.
        if (password.length() < Constants.MIN_STRING_PASSWORD_LENGTH || password.length() > Constants.MAX_STRING_PASSWORD_LENGTH) {
            return false;
        }

        // Only the 94 ASCII letters, digits and punctuation listed above are allowed, so a space
        // or any non-ASCII character rejects the password.
        if (!StringUtils.containsOnly(password, availableChars)) {
            // 使用可能文字以外を含んでいる場合
            return false;
        }

        // Each required class needs at least one character. For example, under policy "UN",
        // "abcdef1234" fails here for lack of an uppercase letter.
        if (requireUpperCase && StringUtils.containsNone(password, upperChars)) {
            return false;
        }
        if (requireLowerCase && StringUtils.containsNone(password, lowerChars)) {
            return false;
        }
        if (requireNumber && StringUtils.containsNone(password, numberChars)) {
            return false;
        }
        if (requireSymbol && StringUtils.containsNone(password, symbolChars)) {
            return false;
        }
        return  true;
    }

    public String generateValidPassword() {
        SecureRandom random = new SecureRandom();
        int tryCount = 0;
        // Up to 1000 uniformly random strings are tried, and a string is returned only if validate
        // accepts it. If the Constants bounds exclude length 10, every try fails.
        for (tryCount = 0; tryCount < 1000; tryCount++) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < PASSWORD_LENGTH; i++) {
                sb.append(availableChars[random.nextInt(availableChars.length)]);
            }
            String password = sb.toString();
            if (this.validate(password)) {
                return password;
            }
        }
        // The fallback puts one uppercase letter, one lowercase letter and one symbol first, then
        // seven digits, so all four classes are present. It is still rechecked against the length
        // bounds.
        StringBuilder sb = new StringBuilder();
        sb.append(upperChars[random.nextInt(upperChars.length)]);
        sb.append(lowerChars[random.nextInt(lowerChars.length)]);
        sb.append(symbolChars[random.nextInt(symbolChars.length)]);
        for (int i = 0; i < PASSWORD_LENGTH - 3; i++) {
            sb.append(numberChars[random.nextInt(numberChars.length)]);
        }
        String password = sb.toString();
        if (this.validate(password)) {
            return password;
        }
        // Reached only when even the fixed-shape fallback fails validate, for example when length
        // 10 lies outside the Constants bounds.
        throw new RuntimeException("can't generate valid password");
    }


    public boolean isRequireUpperCase() {
        return requireUpperCase;
    }

    public boolean isRequireLowerCase() {
        return requireLowerCase;
    }

    public boolean isRequireNumber() {
        return requireNumber;
    }

    public boolean isRequireSymbol() {
        return requireSymbol;
    }

}
