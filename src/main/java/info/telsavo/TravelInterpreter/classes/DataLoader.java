package info.telsavo.TravelInterpreter.classes;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Queues file downloads and fetches them one at a time on a background AsyncTask. Each file is
 * written to "path.tmp", resumed from there, and renamed to "path.done" when complete. Listeners
 * get Bundles with "name"/"percent"/"size" for progress, "finish" with the url of each finished
 * item, and "finishAll" when no work is left.
 */
public class DataLoader {

    public interface OnActionListener {
        void OnAction(Bundle data);
    }

    /**
     * An item goes NEW -> PROGRESS -> DONE. removeTask or destroy can set a NEW or PROGRESS item
     * to CANCELLED, and so does a download that fails.
     */
    private static final int STATUS_NEW = 0;
    private static final int STATUS_PROGRESS = 1;
    private static final int STATUS_DONE = 2;
    private static final int STATUS_CANCELLED = 3;

    private ArrayList<OnActionListener> observers = new ArrayList<>();
    // The background task scans the list while the main thread adds and cancels items.
    private CopyOnWriteArrayList<LoadItem> loadList = new CopyOnWriteArrayList<>();
    private AsyncLoad loader;

    class LoadItem {
        public String name;
        public String path;
        public String url;
        public volatile int status;
        /**
         * A size of 0 means unknown. It is then set from the bytes already on disk plus the
         * response's content length.
         */
        public long size;

        public LoadItem(String name, String path, String url, long size) {
            this.name = name;
            this.path = path;
            this.url = url;
            status = STATUS_NEW;
            this.size = size;
        }
    }

    /**
     * Each run handles one item. onPostExecute starts a new task for the next one, so the chain
     * stops only when doInBackground returns false.
     */
    class AsyncLoad extends AsyncTask<Void, Integer, Boolean> {
        private LoadItem currentItem;

        @Override
        protected Boolean doInBackground(Void... voids) {
            //find first not downloaded Item
            currentItem = null;
            for (LoadItem item : loadList) {
                if (item.status == STATUS_NEW) {
                    currentItem = item;
                    break;
                }
            }

            //check if not downloaded item not found
            if (currentItem == null)
                return false;

            currentItem.status = STATUS_PROGRESS;

            String tempPath = currentItem.path + ".tmp";
            try {
                URL url = new URL(currentItem.url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                int downloadedSize = 0;
                boolean isAppend = false;

                File tempDb = new File(tempPath);
                if (tempDb.exists()) {
                    // Resumes after the bytes already in the temp file, so the file is opened for
                    // append. For example, 5000 bytes on disk sends "bytes=5000-".
                    urlConnection.setRequestProperty("Range",
                            "bytes=" + tempDb.length() + "-");
                    downloadedSize = (int) tempDb.length();
                    isAppend = true;
                }

                // A server that ignores the range sends the whole file with 200, which then
                // replaces the temp file instead of being appended to it.
                if (isAppend && urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    downloadedSize = 0;
                    isAppend = false;
                }

                // For example, 5000 bytes on disk and a remaining content length of 3000 gives a
                // size of 8000.
                if (currentItem.size == 0)
                    currentItem.size = downloadedSize + urlConnection.getContentLength();

                // A temp file that already has the full size counts as finished without reading
                // the body.
                if (tempDb.length() == currentItem.size) {
                    if (currentItem.status == STATUS_PROGRESS)
                        currentItem.status = STATUS_DONE;
                    return true;
                }

                //взять файл из инета
                InputStream input = new BufferedInputStream(urlConnection.getInputStream());

                OutputStream output = new BufferedOutputStream(new FileOutputStream(tempPath, isAppend));

                //записать в файл
                byte data[] = new byte[8192];
                int count;
                int cycleCount = 0;

                // Stops at end of stream or on cancel. A cancelled item keeps its status, so
                // onPostExecute leaves its .tmp file unrenamed and sends no "finish".
                do {
                    //push data to file
                    count = input.read(data);
                    if (count == -1)
                        break;

                    output.write(data, 0, count);
                    downloadedSize += count;
                    cycleCount++;

                    // Progress is sent every 150 reads of up to 8192 bytes. For example, 4000000
                    // of 8000000 bytes gives percent 50 and size 4000000.
                    if (cycleCount % 150 == 0 && currentItem.size > 0)
                        publishProgress((int) (((float) downloadedSize / currentItem.size) * 100), downloadedSize);

                    if (currentItem.status == STATUS_CANCELLED || this.isCancelled()) {
                        break;
                    }

                }
                while (true);

                //close streams
                output.flush();
                output.close();
                input.close();
            }
            catch (Exception e) {
                // A failed item is dropped, and the chain goes on with the next one. A later
                // addTask for the same url resumes from the temp file.
                currentItem.status = STATUS_CANCELLED;
                return true;
            }

            if (currentItem.status == STATUS_PROGRESS)
                currentItem.status = STATUS_DONE;

            return true;
        }

        private void notifyUpdate(String url) {
            Bundle bundle = new Bundle();
            bundle.putString("finish", url);
            for (OnActionListener observer : observers) {
                observer.OnAction(bundle);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                //mark the finished file as done
                File tempDb = new File(currentItem.path + ".tmp");
                // Renaming only DONE items keeps partial or cancelled downloads as .tmp for a
                // later resume.
                if (tempDb.exists() && currentItem.status == STATUS_DONE)
                    tempDb.renameTo(new File(currentItem.path + ".done"));

                if (currentItem.status == STATUS_DONE)
                    notifyUpdate(currentItem.url);

                //start loading the next item
                startLoading();
            }
            else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("finishAll", true);
                for (OnActionListener observer : observers) {
                    observer.OnAction(bundle);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Bundle bundle = new Bundle();
            bundle.putString("name", currentItem.name);
            bundle.putInt("percent", values[0]);
            bundle.putInt("size", values[1]);
            for (int i = 0; i < observers.size() ; i++) {
                observers.get(i).OnAction(bundle);
            }
        }
    }

    /**
     * Uses the thread pool so this task does not wait behind other AsyncTasks on the default
     * serial executor.
     */
    @SuppressLint("NewApi")
    private void startLoading() {
        loader = new AsyncLoad();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            loader.execute();
    }

    public DataLoader() {
    }

    /**
     * The fragment must implement OnActionListener, or the cast throws ClassCastException.
     */
    public void addCallback(Fragment callback) {
        this.observers.add((OnActionListener)callback);
    }

    public void removeCallback(Fragment callback) {
        this.observers.remove(callback);
    }

    public void addTask(String name, String path, String url, long size) {
        loadList.add(new LoadItem(name, path, url, size));

        // A new task is started only when none is running. A running chain finds the new item
        // itself, because each run scans loadList for the first NEW item.
        if (loader == null || loader.getStatus() == AsyncTask.Status.FINISHED) {
            startLoading();
        }
    }

    /**
     * A null url cancels the item in progress. Otherwise the first item with that url that is NEW
     * or in PROGRESS is cancelled. Only one item is ever changed.
     */
    public void removeTask(String url) {
        for (LoadItem item : loadList) {
            if (url == null && item.status == STATUS_PROGRESS) {
                item.status = STATUS_CANCELLED;
                break;
            }

            if (item.url.equals(url) && (item.status == STATUS_PROGRESS || item.status == STATUS_NEW)) {
                item.status = STATUS_CANCELLED;
                break;
            }
        }
    }

    public String getCurrentTask() {
        String result = null;
        for (LoadItem item : loadList) {
            if (item.status == STATUS_PROGRESS) {
                result = item.name;
                break;
            }
        }
        return result;
    }

    /**
     * Cancels every unfinished item and interrupts the running task. After cancel, AsyncTask skips
     * onPostExecute, so no "finishAll" is sent.
     */
    public void destroy() {
        for (LoadItem item : loadList) {
            if (item.status == STATUS_PROGRESS || item.status == STATUS_NEW)
                item.status = STATUS_CANCELLED;
        }

        if (loader != null) {
            if (loader.getStatus() == AsyncTask.Status.RUNNING)
                loader.cancel(true);
            loader = null;
        }

    }

}
