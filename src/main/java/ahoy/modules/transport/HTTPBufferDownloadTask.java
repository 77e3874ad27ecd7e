/*
 * Loads one resource on a worker thread and returns it as a result. On a cache hit, the cached
 * file is piped into the stream from openStream. Otherwise a GET over HttpURLConnection is read in
 * 4096-byte chunks, posting progress and checking cancellation after each read. Every outcome
 * passes through done, which turns a byte buffer into a DataRes or hands a failed stream to
 * terminateStream. Subclasses change the destination by overriding these hooks.
 */
package ahoy.modules.transport;

import ahoy.Ahoy;
import ahoy.modules.resources.ResourceDescriptor;
import ahoy.modules.resources.cache.Cache;
import ahoy.modules.tasks.Cancelled;
import ahoy.modules.tasks.DataRes;
import ahoy.modules.tasks.Res;
import ahoy.modules.tasks.Task;
import ahoy.utils.IO;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Task that downloads something by http, or reads it from the cache if present,
 * and returns it as a byte array.
 */

public class HTTPBufferDownloadTask extends Task<Res> {

    private static final String MODULE = "Ahoy:HTTPBufferDownloadTask";

    private final ResourceDescriptor descriptor;
    private final Cache cache;

    public HTTPBufferDownloadTask(ResourceDescriptor resourceDescriptor, Cache cache) {
        this.descriptor = resourceDescriptor;
        this.cache = cache;
    }

    /**
     * Opens an output stream to copy the data into.
     * Overriding this is what actually makes different
     * versions of this task behave differently.
     * @throws IOException If the stream cannot be opened
     */
    public OutputStream openStream() throws IOException {
        // The default in-memory destination, which done later converts into the result bytes.
        return new ByteArrayOutputStream();
    }

    /**
     * Closes the stream in case of some error occurred.
     */
    public void terminateStream(OutputStream output) {
    }

    /**
     * Called when the operation is done, pass a result which will be returned to the caller.
     */
    public Res done(Res result, OutputStream data) {
        // On failure the stream goes to terminateStream. On success with a ByteArrayOutputStream,
        // the empty placeholder result is replaced by the buffered bytes. Other stream types keep
        // the placeholder DataRes with zero bytes.
        if (!result.isOk()) {
            if (data != null) this.terminateStream(data);
        } else if (data instanceof ByteArrayOutputStream) {
            result = new DataRes(((ByteArrayOutputStream) data).toByteArray());
        }
        return result;
    }

    @Override
    public Res perform(Progress progress) {
        // Check if resource is cached
        FileInputStream local = this.cache == null ? null : this.cache.open(this.descriptor);

        Res out;
        // cache.open yields null on a miss, and it is also null when no cache was given, which
        // sends the task down the network path.
        if (local != null) {
            Ahoy.logs.d(MODULE, "Serving resource %s from cache", this.descriptor.toString());

            OutputStream document = null;

            try {
                document = this.openStream();
                IO.pipe(local, document);
                // The empty DataRes only marks success; done swaps in the real bytes for a byte
                // buffer.
                out = new DataRes(new byte[0]);
                out = this.done(out, document);
            } catch (IOException e) {
                out = this.done(Res.error(Res.Error.IS_RECOVERABLE, "Couldn't pipe cached resource", e), document);
            }
        } else {
            Ahoy.logs.d(MODULE, "Loading resource %s by http", this.descriptor.toString());
            InputStream in = null;
            OutputStream document = null;
            HttpURLConnection client = null;
            try {
                client = (HttpURLConnection) this.descriptor.toURL().openConnection();
                client.connect();

                // Download contents
                if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final int fileLength = client.getContentLength();
                    // getContentLength returns -1 when the length is unknown, and then no progress
                    // is posted. A declared length of zero posts a single 0.5.
                    if (fileLength == 0) progress.post(0.5f);

                    in = client.getInputStream();
                    document = this.openStream();

                    byte data[] = new byte[4096];
                    int count;
                    long total = 0;
                    while ((count = in.read(data)) != -1) {
                        // Cancellation is seen only between chunks. A blocked read delays it, and
                        // the finally block still closes the streams and disconnects.
                        if (this.isCancelled()) {
                            in.close();
                            this.terminateStream(document);
                            out = new Cancelled();
                            out = this.done(out, document);
                            return out;
                        }
                        total += count;
                        // For example, 8192 of 16384 bytes read posts 0.5.
                        if (fileLength > 0) progress.post((total * 1f) / fileLength);
                        document.write(data, 0, count);
                    }

                    out = new DataRes(new byte[0]);
                    out = this.done(out, document);
                    // Only a successful network load is written to the cache, using the bytes that
                    // done produced. A file download has no cache, so it skips this step.
                    if (out.isOk() && this.cache != null){
                        this.cache.put(this.descriptor, ((DataRes) out).getData());
                    }
                } else {
                    // Any status other than 200 becomes an error. Passing a null stream means done
                    // skips terminateStream.
                    out = this.done(Res.error(3, "Server returned HTTP " + client.getResponseCode() + " " + client.getResponseMessage()), null);
                }
            } catch (Exception e2) {
                // Catches every failure from opening the connection to writing. document is null
                // if the failure came before openStream, so nothing is terminated.
                out = this.done(Res.error(3, "Couldn't read from HTTP", e2), document);
            } finally {
                // An IOException while closing document is swallowed and skips closing in, but the
                // disconnect below still runs.
                try {
                    if (document != null) document.close();
                    if (in != null) in.close();
                } catch (IOException ignored) {

                }
                if (client != null) client.disconnect();
            }
        }

        return out;
    }

    @Override
    public String identity() {
        // Buffer and file downloads of the same descriptor share this identity, so TaskingModule
        // treats them as one running task.
        return this.descriptor.cacheFileName();
    }
}
