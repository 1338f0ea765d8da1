package evaluation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A PMML model file at a path under the app's files. When it is built with a stream (the
 * unzipped download), save() writes that stream to the path first.
 */
public class ModelFile {
    private final String path;
    /**
     * Null when the file was stored earlier and is only read from disk.
     */
    private final InputStream content;

    public ModelFile(String path, InputStream content) {
        this.path = path;
        this.content = content;
    }

    public String getPath() {
        return path;
    }

    /**
     * Writes the downloaded content to the path, replacing an older copy, and closes the stream.
     * Without content the stored file is used as it is.
     */
    public File save() throws IOException {
        File file = new File(path);
        if (content != null) {
            // FileOutputStream truncates an older copy, and both streams close even when the copy
            // fails. The stream is spent after this, so save() is meant to be called once.
            try (InputStream in = content; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        }
        // Also catches a model without content whose file was never stored.
        if (!file.isFile()) {
            throw new IOException("Model file missing: " + path);
        }
        return file;
    }
}
