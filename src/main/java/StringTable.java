/*
 * Loads the 68 UI strings from one resource holding two modified-UTF strings. The first is all the
 * text joined together; the second has one char per entry giving that entry's length. Entries are
 * cut out in order into the shared static array.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {
    public static String[] strings = new String[68];

    public static final void load(String path) throws IOException {
        InputStream resource;
        if ((resource = StringTable.class.getResourceAsStream(path)) == null) {
            // A missing resource fails before the array changes.
            throw new IOException(path + ": File not found");
        } else {
            DataInputStream stream = new DataInputStream(resource);

            String text;
            String lengths;
            try {
                text = stream.readUTF();
                lengths = stream.readUTF();
            } finally {
                // The stream is closed even when reading fails. readUTF limits each part to 65535
                // encoded bytes.
                stream.close();
            }

            int count;
            // A wrong count throws before any entry is replaced.
            if ((count = lengths.length()) != 68) {
                throw new IOException("Wrong string count: " + count);
            } else {
                // each char of the second string is the length of one entry in the first
                int offset = 0;

                // Example: lengths 3 and 5 take text[0,3) and text[3,8). If the lengths overrun
                // the text, substring throws and the entries already cut keep their new values.
                for(int i = 0; i < 68; ++i) {
                    int length = lengths.charAt(i);
                    strings[i] = text.substring(offset, offset + length);
                    offset += length;
                }

            }
        }
    }
}
