/*
 * Holds one process-wide Volley request queue and image loader. On first creation it downloads the
 * tutorial images, but only while the "keytutorial" preferences say they have not been read. Each
 * image fills the placeholder at its link's index in bitmapList, which SelfAdActivity pages
 * through. When all four arrive, the flag is saved and SelfAdActivity is started as a new task. A
 * failed download is only logged, so the counter never reaches four, the flag stays false, and the
 * downloads run again the next time the process creates the singleton.
 */
package timer.call.callback.redialer.redailer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

public class MySingleton {
    private static MySingleton mInstance;
    /**
     * The application context of the first getInstance call is kept for the life of the process.
     */
    private static Context mCtx;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private SharedPreferences prefs;
    private boolean hasReadTutorial = false;
    private String[] downloadsLink = {"https://picblaze.com/images/exampleuser/startautocalling.png",
                            "https://picblaze.com/images/exampleuser/stopautocalling.png",
                            "https://picblaze.com/images/exampleuser/preventautohangup.png",
                            "https://picblaze.com/images/exampleuser/howtoenter.png"};

    private static final String KEYTUTORIAL = "keytutorial";

    private static final String KEYHASREADTUTORIAL = "hasreadtutorial";

    private static final String TAG = "MySingleton";

    /**
     * Counts successful downloads only, and is compared against downloadsLink.length, which is 4.
     */
    private int downloadCounter = 0;

    /**
     * Holds one entry per link, in link order. An entry keeps downloaded false and a null bitmap
     * until its image arrives.
     */
    public ArrayList<DownloadEntity> bitmapList = new ArrayList<DownloadEntity>();
    public class DownloadEntity {
        public DownloadEntity(Bitmap b, boolean downloaded) {
            this.downloaded = downloaded;
            this.b = b;
        }
        public boolean downloaded;
        public Bitmap b;
    }

    private MySingleton(Context context) {
        mCtx = context.getApplicationContext();
        // mRequestQueue is still null at this point, so this call creates the queue from the
        // application context.
        mRequestQueue = getRequestQueue();

        ActivityManager activityManager = (ActivityManager) mCtx.getSystemService(mCtx.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        bitmapList = new ArrayList<DownloadEntity>();
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so the limit of 20 counts bitmaps, not bytes.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });

        prefs = context.getSharedPreferences(KEYTUTORIAL, Context.MODE_PRIVATE);
        hasReadTutorial = prefs.getBoolean(KEYHASREADTUTORIAL, false);

        // Once the tutorial is read, no images are fetched and bitmapList stays empty, so a
        // SelfAdActivity opened then shows no pages.
        if (hasReadTutorial) { return; }

        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }

        for (final String link : downloadsLink) {
            // The index is taken before the add, so the four links get indices 0 to 3 whatever
            // order their responses come back in.
            final int index = bitmapList.size();
            bitmapList.add(new DownloadEntity(null, false));
            ImageRequest imageRequest = new ImageRequest(link, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    Log.d(TAG, "onResponse volley");
                    // Each image fills its link's placeholder, so the list keeps link order.
                    bitmapList.set(index, new DownloadEntity(response, true));
                    downloadCounter ++;
                    Log.d(TAG, "downloaded a image counter: " + downloadCounter + " " + link);
                    if (downloadCounter == downloadsLink.length) {
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(KEYHASREADTUTORIAL, true);
                        Log.d(TAG, "set boolean has tutorial: true");
                        editor.commit();
                        Intent i = new Intent(mCtx, SelfAdActivity.class);
                        // Needed because mCtx is the application context, not an activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mCtx.startActivity(i);
                    }
                }
            }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "volley error: " + error);
                }
            });
            mRequestQueue.add(imageRequest);
        }
    }

    /**
     * synchronized keeps two threads from each building an instance. Only the first caller's
     * context is used; the context passed in later calls is ignored.
     */
    public static synchronized MySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MySingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
