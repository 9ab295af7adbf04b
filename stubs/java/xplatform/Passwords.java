/*
 * Part of the stand-in for the native core library "xplatform" (see XplatformCore): password generation
 * (GeneratePasswordRequest {passwordType Characters|Words|Pin|PasswordRules, size, separatorType,
 * wordListType FullWords|Syllables, requireSymbols, requireDigits, capitalizeOne, rules} to
 * GeneratePasswordResponse {password, entropy (bits), tokens [{type atom|separator, content}],
 * strengthPercent, strengthHexColor}) and password strength (PasswordStrengthRequest {password} to
 * PasswordStrengthResponse {strength}, 0..100). Strength is the zxcvbn guess estimate in bits, capped at
 * 100; the full-word list is zxcvbn's English dictionary.
 */
package xplatform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nulabinc.zxcvbn.StandardDictionaries;
import com.nulabinc.zxcvbn.Zxcvbn;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Passwords {

    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";
    private static final String SYMBOLS = "!@#$%^&*()-_=+[]{};:,.<>?/~";
    private static final String CONSONANTS = "bcdfghjklmnprstvwz";
    private static final String VOWELS = "aeiou";
    private static final int FULL_WORD_COUNT = 8192;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static Zxcvbn sZxcvbn;
    private static List<String> sFullWords;
    private static List<String> sSyllables;

    private Passwords() {
    }

    static JsonNode strength(JsonNode request) throws Exception {
        ObjectNode response = XplatformCore.MAPPER.createObjectNode();
        response.put("strength", strengthPercent(XplatformCore.text(request, "password")));
        return response;
    }

    static JsonNode generate(JsonNode request) throws Exception {
        String type = XplatformCore.text(request, "passwordType");
        int size = request.path("size").asInt(0);
        if (size <= 0) {
            throw new XplatformCore.CoreException("Invalid size");
        }
        List<String[]> tokens = new ArrayList<>();
        double entropy;
        if (type.equals("Characters")) {
            String pool = LOWER + UPPER;
            List<String> required = new ArrayList<>();
            if (request.path("requireDigits").asBoolean(false)) {
                pool += DIGITS;
                required.add(DIGITS);
            }
            if (request.path("requireSymbols").asBoolean(false)) {
                pool += SYMBOLS;
                required.add(SYMBOLS);
            }
            entropy = characters(tokens, size, pool, required);
        } else if (type.equals("Pin")) {
            entropy = characters(tokens, size, DIGITS, new ArrayList<String>());
        } else if (type.equals("PasswordRules")) {
            entropy = byRules(tokens, size, request.path("rules").asText(""));
        } else if (type.equals("Words")) {
            entropy = words(tokens, size, request);
        } else {
            throw new XplatformCore.CoreException("Unknown password type: " + type);
        }

        StringBuilder password = new StringBuilder();
        ArrayNode tokenArray = XplatformCore.MAPPER.createArrayNode();
        for (String[] token : tokens) {
            password.append(token[1]);
            ObjectNode t = tokenArray.addObject();
            t.put("type", token[0]);
            t.put("content", token[1]);
        }
        float percent = strengthPercent(password.toString());
        ObjectNode response = XplatformCore.MAPPER.createObjectNode();
        response.put("password", password.toString());
        response.put("entropy", (float) entropy);
        response.set("tokens", tokenArray);
        response.put("strengthPercent", percent);
        response.put("strengthHexColor", colorFor(percent));
        return response;
    }

    static synchronized float strengthPercent(String password) {
        if (password.isEmpty()) {
            return 0f;
        }
        if (sZxcvbn == null) {
            sZxcvbn = new Zxcvbn();
        }
        double bits = sZxcvbn.measure(password).getGuessesLog10() * Math.log(10) / Math.log(2);
        return (float) Math.max(0, Math.min(100, bits));
    }

    private static String colorFor(float percent) {
        if (percent < 25) {
            return "#D0021B";
        } else if (percent < 50) {
            return "#F5A623";
        } else if (percent < 75) {
            return "#F8E71C";
        } else if (percent < 100) {
            return "#7ED321";
        }
        return "#4A90E2";
    }

    /** size characters from pool, one from each required set at a random place; one atom per character. */
    private static double characters(List<String[]> tokens, int size, String pool, List<String> required) {
        char[] chars = new char[size];
        for (int i = 0; i < size; i++) {
            chars[i] = pool.charAt(RANDOM.nextInt(pool.length()));
        }
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            free.add(i);
        }
        for (String set : required) {
            if (free.isEmpty()) {
                break;
            }
            int at = free.remove(RANDOM.nextInt(free.size()));
            chars[at] = set.charAt(RANDOM.nextInt(set.length()));
        }
        for (char c : chars) {
            tokens.add(new String[]{"atom", String.valueOf(c)});
        }
        return size * log2(pool.length());
    }

    /**
     * Rules in the form "minlength: 8; maxlength: 20; required: lower; required: digit; allowed: upper, [-_]"
     * (classes lower, upper, digit, special, ascii-printable, unicode, or [characters]).
     */
    private static double byRules(List<String[]> tokens, int size, String rules) {
        int min = 1;
        int max = Integer.MAX_VALUE;
        List<String> required = new ArrayList<>();
        StringBuilder allowed = new StringBuilder();
        for (String rule : rules.split(";")) {
            int colon = rule.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = rule.substring(0, colon).trim().toLowerCase(Locale.US);
            String value = rule.substring(colon + 1).trim();
            if (name.equals("minlength")) {
                min = Integer.parseInt(value);
            } else if (name.equals("maxlength")) {
                max = Integer.parseInt(value);
            } else if (name.equals("required") || name.equals("allowed")) {
                StringBuilder set = new StringBuilder();
                for (String cls : value.split(",(?![^\\[]*\\])")) {
                    set.append(characterClass(cls.trim()));
                }
                if (name.equals("required")) {
                    required.add(set.toString());
                }
                allowed.append(set);
            }
        }
        String pool = allowed.length() > 0 ? unique(allowed.toString()) : LOWER + UPPER + DIGITS + SYMBOLS;
        int length = Math.max(min, Math.min(max, size));
        return characters(tokens, length, pool, required);
    }

    private static String characterClass(String cls) {
        String name = cls.toLowerCase(Locale.US);
        if (name.startsWith("[") && name.endsWith("]")) {
            return cls.substring(1, cls.length() - 1);
        } else if (name.equals("lower")) {
            return LOWER;
        } else if (name.equals("upper")) {
            return UPPER;
        } else if (name.equals("digit")) {
            return DIGITS;
        } else if (name.equals("special")) {
            return SYMBOLS;
        } else if (name.equals("ascii-printable") || name.equals("unicode")) {
            return LOWER + UPPER + DIGITS + SYMBOLS;
        }
        return "";
    }

    private static String unique(String chars) {
        Set<Character> set = new LinkedHashSet<>();
        for (char c : chars.toCharArray()) {
            set.add(c);
        }
        StringBuilder sb = new StringBuilder();
        for (char c : set) {
            sb.append(c);
        }
        return sb.toString();
    }

    /** size words joined by separators; capitalizeOne upper-cases the first letter of one word. */
    private static double words(List<String[]> tokens, int size, JsonNode request) throws Exception {
        boolean fullWords = "FullWords".equals(request.path("wordListType").asText("FullWords"));
        List<String> list = fullWords ? fullWords() : syllables();
        String separatorType = request.path("separatorType").asText("Hyphens");
        String separatorPool;
        if (separatorType.equals("Digits")) {
            separatorPool = DIGITS;
        } else if (separatorType.equals("DigitsAndSymbols")) {
            separatorPool = DIGITS + SYMBOLS;
        } else if (separatorType.equals("Spaces")) {
            separatorPool = " ";
        } else if (separatorType.equals("Underscores")) {
            separatorPool = "_";
        } else if (separatorType.equals("Periods")) {
            separatorPool = ".";
        } else if (separatorType.equals("Commas")) {
            separatorPool = ",";
        } else {
            separatorPool = "-";
        }
        boolean capitalize = request.path("capitalizeOne").asBoolean(false);
        int capitalized = capitalize ? RANDOM.nextInt(size) : -1;
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                tokens.add(new String[]{"separator",
                        String.valueOf(separatorPool.charAt(RANDOM.nextInt(separatorPool.length())))});
            }
            String word = list.get(RANDOM.nextInt(list.size()));
            if (i == capitalized) {
                word = word.substring(0, 1).toUpperCase(Locale.US) + word.substring(1);
            }
            tokens.add(new String[]{"atom", word});
        }
        return size * log2(list.size()) + (size - 1) * log2(separatorPool.length())
                + (capitalize ? log2(size) : 0);
    }

    private static synchronized List<String> fullWords() throws Exception {
        if (sFullWords == null) {
            List<String> words = new ArrayList<>();
            for (String w : StandardDictionaries.ENGLISH_WIKIPEDIA_LOADER.load().getFrequencies()) {
                if (w.length() >= 4 && w.length() <= 8 && w.matches("[a-z]+")) {
                    words.add(w);
                    if (words.size() == FULL_WORD_COUNT) {
                        break;
                    }
                }
            }
            sFullWords = words;
        }
        return sFullWords;
    }

    /** Pronounceable syllables: consonant-vowel and consonant-vowel-consonant. */
    private static synchronized List<String> syllables() {
        if (sSyllables == null) {
            List<String> list = new ArrayList<>();
            for (char c : CONSONANTS.toCharArray()) {
                for (char v : VOWELS.toCharArray()) {
                    list.add("" + c + v);
                    for (char e : CONSONANTS.toCharArray()) {
                        list.add("" + c + v + e);
                    }
                }
            }
            sSyllables = list;
        }
        return sSyllables;
    }

    private static double log2(double n) {
        return Math.log(n) / Math.log(2);
    }
}
