package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The application's texts, read once from the resource /res/messages.properties, one key=text
 * line each. An unknown key gives the key itself.
 */
public final class Messages {

    private static Hashtable texts;

    public static synchronized String get(String key) {
        if (texts == null) {
            texts = load("/res/messages.properties");
        }
        String text = (String) texts.get(key);
        return text != null ? text : key;
    }

    /**
     * The text of the key with {0}, {1} … replaced by the values.
     */
    public static String format(String key, Object[] values) {
        return fill(get(key), values);
    }

    /**
     * Replaces each {n} of the pattern by values[n]; a null value or an index out of range gives
     * an empty text, a brace without a number stays as it is.
     */
    public static String fill(String pattern, Object[] values) {
        StringBuffer result = new StringBuffer();
        int pos = 0;
        while (pos < pattern.length()) {
            char c = pattern.charAt(pos);
            int end = c == '{' ? pattern.indexOf('}', pos) : -1;
            if (end > pos + 1) {
                try {
                    int index = Integer.parseInt(pattern.substring(pos + 1, end));
                    if (index >= 0 && index < values.length && values[index] != null) {
                        result.append(values[index]);
                    }
                    pos = end + 1;
                    continue;
                } catch (NumberFormatException e) {
                    // not a placeholder: the brace is kept as text
                }
            }
            result.append(c);
            pos++;
        }
        return result.toString();
    }

    private static Hashtable load(String name) {
        Hashtable result = new Hashtable();
        try {
            InputStream in = Messages.class.getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                if (c == '\n' || c == -1) {
                    int separator = line.toString().indexOf('=');
                    if (line.length() > 0 && line.charAt(0) != '#' && separator > 0) {
                        result.put(line.toString().substring(0, separator).trim(),
                                unescape(line.toString().substring(separator + 1)));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Turns \n and \\ escapes into their characters.
     */
    private static String unescape(String text) {
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
                if (c == 'n') {
                    c = '\n';
                }
            }
            buffer.append(c);
        }
        return buffer.toString();
    }
}
