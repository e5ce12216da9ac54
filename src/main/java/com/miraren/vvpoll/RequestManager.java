/*
 * Owns the app's single Volley request queue and tracks which requests are still outstanding.
 * getRequestQueue builds the queue lazily over a disk cache laid out by CacheManager.
 * AppRequestQueue.add records each request in a set it shares with TrackingDelivery. The delivery
 * drops a request when its final result or error is posted, and a finished listener drops it
 * otherwise, so isQueueEmpty can answer per tag prefix. StartupDiskCache indexes only chosen files
 * at start and reads the rest from disk on first lookup.
 */
package com.miraren.vvpoll;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.ExecutorDelivery;
import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class RequestManager {
    private AppRequestQueue requestQueue;
    private static RequestManager instance;
    private RequestManager(){

    }
    public static RequestManager getInstance() {
        if(instance == null){
            instance = new RequestManager();
        }
        return instance;
    }
    public <T> void addToRequestQueue(Request<T> r, String tag) {
        // A null or empty tag becomes the default tag, which matters for the prefix test in
        // isQueueEmpty.
        r.setTag(TextUtils.isEmpty(tag) ? "Request Urls" : tag);

        this.getRequestQueue().add(r);
    }
    public AppRequestQueue getRequestQueue() {
        // The queue is built once, on first use, from the application context; pruneCache runs
        // only after the queue has been created and started.
        if (this.requestQueue == null) {
            CacheManager cacheManager = new CacheManager(VVPollApp.getInstance().getApplicationContext());
            this.requestQueue = newRequestQueue(VVPollApp.getInstance().getApplicationContext(),
                    cacheManager.getCacheDirectory(),
                    cacheManager.getFilesToCache());
            cacheManager.pruneCache();
        }
        return this.requestQueue;
    }

    /**
     * Builds and starts the app's queue: the real Volley network stack over a disk cache in
     * cacheDir whose start-up index holds only filesToCache (see StartupDiskCache).
     */
    private static AppRequestQueue newRequestQueue(Context context, File cacheDir, File[] filesToCache) {
        AppRequestQueue queue = new AppRequestQueue(new StartupDiskCache(cacheDir, filesToCache),
                new BasicNetwork(new HurlStack()), new TrackingDelivery());
        queue.start();
        return queue;
    }

    /**
     * A Volley queue that also answers whether requests with a given tag are still outstanding.
     */
    public static class AppRequestQueue extends RequestQueue {
        private final Set<Request<?>> pending;

        private AppRequestQueue(Cache cache, Network network, TrackingDelivery delivery) {
            // Uses 4 network dispatcher threads; the delivery's pending set becomes this queue's
            // set.
            super(cache, network, 4, delivery);
            this.pending = delivery.pending;
            // Also removes requests that finish without a delivered result, such as cancelled
            // ones, so they do not keep isQueueEmpty false.
            addRequestFinishedListener(new RequestFinishedListener<Object>() {
                @Override
                public void onRequestFinished(Request<Object> request) {
                    pending.remove(request);
                }
            });
        }

        @Override
        public <T> Request<T> add(Request<T> request) {
            // The request is recorded before super.add, so one that completes at once cannot be
            // removed before it was added and then stay in the set.
            pending.add(request);
            return super.add(request);
        }

        /**
         * True when no request whose String tag starts with tagPrefix is still waiting or in
         * flight. A request counts as done once its final result (or error) has been handed to
         * delivery, so a listener of the last such request already sees the queue empty.
         */
        public boolean isQueueEmpty(String tagPrefix) {
            // The set is concurrent, so iterating here while other threads remove entries does not
            // throw. An empty prefix matches every String tag, and non-String tags never match.
            // Example: a pending request tagged "Poll_7" makes isQueueEmpty("Poll_") false.
            for (Request<?> request : pending) {
                Object tag = request.getTag();
                if (tag instanceof String && ((String) tag).startsWith(tagPrefix)) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Main-thread delivery that drops a request from the pending set when its result is posted. */
    private static class TrackingDelivery extends ExecutorDelivery {
        /**
         * Backed by a ConcurrentHashMap because requests are added on the caller's thread and
         * removed from dispatcher threads and the finished listener.
         */
        final Set<Request<?>> pending = Collections.newSetFromMap(new ConcurrentHashMap<Request<?>, Boolean>());

        TrackingDelivery() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void postResponse(Request<?> request, Response<?> response, Runnable runnable) {
            // An intermediate response, a cached result delivered before a refresh, leaves the
            // request pending until its final response. Removal happens before the post, so the
            // main-thread listener already sees the request gone.
            if (!response.intermediate) {
                pending.remove(request);
            }
            super.postResponse(request, response, runnable);
        }

        @Override
        public void postError(Request<?> request, VolleyError error) {
            pending.remove(request);
            super.postError(request, error);
        }
    }

    /**
     * Volley's disk cache with the app's file naming (AppUtils.hashedFileName of the cache key,
     * the names CacheManager lists) and a short start-up: initialize() indexes only the files
     * CacheManager chose to cache at start, and any other entry is indexed from its file when it
     * is first asked for.
     */
    static class StartupDiskCache extends DiskBasedCache {
        /**
         * Every file that loadFile accepts must start with this value; any other file is treated
         * as unusable and deleted.
         */
        private static final int CACHE_MAGIC = 0x20150306;
        private final File rootDirectory;
        private final File[] startupFiles;

        StartupDiskCache(File rootDirectory, File[] startupFiles) {
            super(rootDirectory);
            this.rootDirectory = rootDirectory;
            this.startupFiles = startupFiles != null ? startupFiles : new File[0];
        }

        @Override
        public File getFileForKey(String key) {
            return new File(rootDirectory, AppUtils.hashedFileName(key));
        }

        @Override
        public synchronized void initialize() {
            // A missing directory is created and holds nothing to index, so the method returns
            // early.
            if (!rootDirectory.exists()) {
                rootDirectory.mkdirs();
                return;
            }
            for (File file : startupFiles) {
                loadFile(file, null);
            }
        }

        @Override
        public synchronized Cache.Entry get(String key) {
            // An index miss falls back to the key's file on disk, checked against the key, so
            // entries not loaded at start-up are still found.
            Cache.Entry entry = super.get(key);
            if (entry == null) {
                entry = loadFile(getFileForKey(key), key);
            }
            return entry;
        }

        /** Reads a cache file written by DiskBasedCache and indexes it; null if unusable. */
        private Cache.Entry loadFile(File file, String expectedKey) {
            // A missing path or a directory gives null without touching anything.
            if (file == null || !file.isFile()) {
                return null;
            }
            InputStream in = null;
            // The file layout is little-endian: magic int, key, etag, serverDate, lastModified,
            // ttl, softTtl, header count, that many name/value pairs, then the body up to end of
            // file. Any IOException, including a short read, deletes the file and gives null.
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                if (readInt(in) != CACHE_MAGIC) {
                    throw new IOException("not a cache file");
                }
                String key = readString(in);
                // A file that records a different key from the one asked for is left on disk and
                // not indexed.
                if (expectedKey != null && !expectedKey.equals(key)) {
                    return null;
                }
                Cache.Entry entry = new Cache.Entry();
                entry.etag = readString(in);
                if (entry.etag.length() == 0) entry.etag = null;
                entry.serverDate = readLong(in);
                entry.lastModified = readLong(in);
                entry.ttl = readLong(in);
                entry.softTtl = readLong(in);
                int count = readInt(in);
                if (count < 0) {
                    throw new IOException("bad header count " + count);
                }
                List<Header> headers = new ArrayList<>();
                Map<String, String> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 0; i < count; i++) {
                    Header header = new Header(readString(in).intern(), readString(in).intern());
                    headers.add(header);
                    headerMap.put(header.getName(), header.getValue());
                }
                entry.allResponseHeaders = headers;
                entry.responseHeaders = headerMap;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                entry.data = body.toByteArray();
                // The stream is closed and cleared before super.put rewrites the entry, so the
                // finally block does not close it a second time.
                in.close();
                in = null;
                // Indexes the entry under the key stored in the file, so later lookups hit the
                // in-memory index.
                super.put(key, entry);
                return entry;
            } catch (IOException e) {
                file.delete();
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        private static int readByte(InputStream in) throws IOException {
            int b = in.read();
            if (b == -1) throw new EOFException();
            return b;
        }

        private static int readInt(InputStream in) throws IOException {
            int n = 0;
            // Bytes are read low-order first. readByte returns 0..255, so OR-ing cannot
            // sign-extend. Example: bytes 06 03 15 20 give 0x20150306.
            for (int shift = 0; shift < 32; shift += 8) n |= readByte(in) << shift;
            return n;
        }

        private static long readLong(InputStream in) throws IOException {
            long n = 0;
            // Each byte is widened to long before shifting, because an int shift uses only the low
            // five bits and a shift of 40 would act as 8.
            for (int shift = 0; shift < 64; shift += 8) n |= ((long) readByte(in)) << shift;
            return n;
        }

        private static String readString(InputStream in) throws IOException {
            long length = readLong(in);
            // The length is a little-endian long; a negative value or one above Integer.MAX_VALUE
            // cannot size an array and counts as a corrupt file.
            if (length < 0 || length > Integer.MAX_VALUE) throw new IOException("bad string length");
            byte[] bytes = new byte[(int) length];
            int off = 0;
            // read may return fewer bytes than asked, so this loops until the array is full;
            // reaching end of stream first throws EOFException.
            while (off < bytes.length) {
                int read = in.read(bytes, off, bytes.length - off);
                if (read == -1) throw new EOFException();
                off += read;
            }
            return new String(bytes, "UTF-8");
        }
    }
}
