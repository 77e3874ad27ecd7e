package ahoy.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO {

    /**
     * Copies everything from in to out; neither stream is closed.
     */
    public static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }
}
