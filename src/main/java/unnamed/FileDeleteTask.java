/*
 * Deletes the single file at a path on the AsyncTask executor and reports the result on the main
 * thread.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the listener on the main
 * thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onFinished(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        final File file = new File(paths[0]);
        // Only paths[0] is used. The result is true when the file is deleted or was already
        // absent.
        return file.delete() || ! file.exists();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        listener.onFinished(success);
    }
}
