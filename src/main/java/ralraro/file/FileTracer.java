package ralraro.file;

import android.content.Context;

import com.tencent.base.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends trace lines to a file in the files dir of Global's context, and reads the file back for
 * the log upload. Without a context it does nothing.
 */
public class FileTracer {
    private final String fileName;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public FileTracer(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Appends "time level/tag: msg", then the stack trace of t when there is one.
     */
    public synchronized void trace(int level, String tag, String msg, Throwable t) {
        File file = getFile();
        if (file == null) {
            return;
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(timeFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg);
            if (t != null) {
                t.printStackTrace(out);
            }
        } catch (IOException e) {
            // a lost log line is not reported anywhere
        }
    }

    /**
     * Returns the whole log file, or an empty array when there is none.
     */
    public synchronized byte[] read() {
        File file = getFile();
        if (file == null || !file.exists()) {
            return new byte[0];
        }
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return data;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private File getFile() {
        Context context = Global.getContext();
        return context == null ? null : new File(context.getFilesDir(), fileName);
    }
}
