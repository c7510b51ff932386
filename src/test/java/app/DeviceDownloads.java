package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The device's download service (registered in robolectric.properties): Robolectric's
 * ShadowDownloadManager, with the download provider's row ids (from 1) and a query cursor whose
 * columns come in the provider's order, `_id` first, as on a device. AppDriver's `download`
 * command does the downloading and the completion broadcast.
 */
@Implements(DownloadManager.class)
public class DeviceDownloads extends ShadowDownloadManager {
    /**
     * One list for the JVM: a request's id is its index plus 1, so the third request gets id 3 at
     * index 2.
     */
    private static final List<DownloadManager.Request> queue = new ArrayList<>();
    /** The application the queue belongs to: each test has its own device. */
    private static Object owner;

    private static List<DownloadManager.Request> queue() {
        // A new application means a new test, so the list empties and ids start again at 1.
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            queue.clear();
        }
        return queue;
    }

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        // Every use holds the list's lock, because queue() may clear it.
        synchronized (queue) {
            queue().add(request);
            // The id is the list size after the add.
            shadowOf(request).setId(queue.size());
            return queue.size();
        }
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // Null ids means no id filter, so every row is returned.
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_URI, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_MEDIA_TYPE});
        synchronized (queue) {
            for (long id = 1; id <= queue().size(); id++) {
                if (ids != null && !contains(ids, id)) continue;
                ShadowRequest r = shadowOf(queue.get((int) id - 1));
                cursor.addRow(new Object[] {id, r.getStatus(), String.valueOf(r.getUri()), r.getTitle(), r.getMimeType()});
            }
        }
        return cursor;
    }

    private static boolean contains(long[] ids, long id) {
        for (long each : ids) if (each == id) return true;
        return false;
    }

    @Override
    public DownloadManager.Request getRequest(long id) {
        synchronized (queue) {
            // Ids of 0, negative ones and ids past the end give null.
            return id >= 1 && id <= queue().size() ? queue.get((int) id - 1) : null;
        }
    }

    @Override
    public int getRequestCount() {
        synchronized (queue) {
            return queue().size();
        }
    }
}
