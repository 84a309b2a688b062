package kr.cynetia.pet.dev;

import java.text.Normalizer;

/**
 * Ranks a contact name against a search query; lower is better and a negative rank drops the
 * contact. A field match ranks 30, so whole, prefix, substring and initial-consonant name matches
 * sort before it and a typo match after it.
 */
public final class JayNameMatcher {
    private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

    private JayNameMatcher() {
    }

    public static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    public static int rank(String query, String name) {
        String q = JayNativeDeviceCommands.folded(query.trim()), n = JayNativeDeviceCommands.folded(name);
        if (n.equals(q)) return 0;
        if (n.startsWith(q)) return 5;
        if (n.contains(q)) return 10;
        String spaced = query.replace(" ", "");
        if (!spaced.isEmpty() && spaced.chars().allMatch(ch -> INITIALS.indexOf(ch) >= 0)
                && initials(name).contains(spaced)) return 20;
        // A typo of one letter, or two in a query of five or more, against the name or one word.
        int bound = q.length() < 3 ? 0 : q.length() < 5 ? 1 : 2, best = distance(q, n);
        for (String word : n.split("\\s+")) best = Math.min(best, distance(q, word));
        return best <= bound ? 40 + best : -1;
    }

    private static String initials(String name) {
        StringBuilder out = new StringBuilder();
        for (char ch : Normalizer.normalize(name, Normalizer.Form.NFC).toCharArray())
            if (ch >= 0xAC00 && ch <= 0xD7A3) out.append(INITIALS.charAt((ch - 0xAC00) / 588));
            else if (ch != ' ') out.append(ch);
        return out.toString();
    }

    private static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) row[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1),
                        diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }
}
