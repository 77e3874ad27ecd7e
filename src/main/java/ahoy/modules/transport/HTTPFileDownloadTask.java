/*
 * Streams the response into a file at the given path rather than into memory, and never uses a
 * cache. On success the result is the empty placeholder DataRes, because the stream is not a byte
 * buffer.
 */
package ahoy.modules.transport;

import ahoy.modules.resources.ResourceDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HTTPFileDownloadTask extends HTTPBufferDownloadTask {

    File file = null;

    public HTTPFileDownloadTask(ResourceDescriptor descriptor, String pathToSave) {
        super(descriptor, null);
        this.file = new File(pathToSave);
        File parent = this.file.getParentFile();
        // A bare file name has no parent, so nothing is created.
        if (parent != null) parent.mkdirs();
    }

    @Override
    public OutputStream openStream() throws IOException {
        return new FileOutputStream(file);
    }

    @Override
    public void terminateStream(OutputStream output) {
        // Deletes the partial file after a failure or cancellation; output itself is left to the
        // caller's finally block.
        if (this.file != null && this.file.exists())
            this.file.delete();
    }
}
