/*
 * Decides on each launch whether to ask the user to rate the app, and shows that request only
 * after an image has downloaded. app_launched counts launches and records the first-launch time in
 * the "apprater2" preferences, then calls showRateDialog once both thresholds are met. It passes
 * its own editor along, so the launch counters and the later button choices are all written
 * through one editor. Either dialog button sets "dontshowagain", and from then on app_launched
 * returns at once on every launch.
 */
package timer.call.callback.redialer.redailer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

public class AppRater {
    private static String APP_TITLE = "香港新聞 Compact";// App Name
    private static String APP_PNAME = "global.fantasyfighter.hongkongnews";// Package Name

    private final static String firstPreferenceName = "apprater";
    private final static String secondPreferenceName = "apprater2";

    private static final String link = "https://picblaze.com/images/exampleuser/dogweneedyoureview.png";

    private static final int DAYS_UNTIL_PROMPT = 1;//Min number of days
    private static final int LAUNCHES_UNTIL_PROMPT = 2;//Min number of launches

    private static final String TAG = "AppRater";

    /**
     * Needs a MainActivity as context, because showRateDialog inflates its layout through that
     * cast. With the thresholds of 2 launches and 1 day, the first launch stores count 1 and the
     * current time. A later launch with count 2 or more shows the dialog only once 86,400,000 ms
     * have passed since that stored time.
     */
    public static void app_launched(Context mContext) {
        APP_TITLE = mContext.getResources().getString(R.string.app_name);
        SharedPreferences prefs = mContext.getSharedPreferences(secondPreferenceName, Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch has been recorded yet, so the current time becomes the
        // start of the waiting period.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                // The dialog appears later, from the download callback. It is therefore tried on
                // every qualifying launch until a button sets dontshowagain; closing it any other
                // way leaves the flag unset.
                showRateDialog(mContext, editor);
            }
        }

        // Saves the new launch count and any first-launch time whether or not the dialog was
        // requested. This commit runs before the image arrives, so the button handlers commit
        // again on the same editor.
        editor.commit();
    }

    /**
     * Builds a new request queue for a single image request. The dialog is built only when that
     * image loads, and on an error nothing is shown. APP_PNAME is read from resources first, so
     * the agree button targets this application id.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        APP_PNAME = mContext.getResources().getString(R.string.applicationid);
        final RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        ImageRequest imageRequest = new ImageRequest(link, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                Log.d(TAG, "onResponse");
                // This queue serves only this one request, so it is stopped as soon as the result
                // arrives.
                requestQueue.stop();
                final Dialog dialog = new Dialog(mContext);
                dialog.setTitle("Rate " + APP_TITLE);

                View view = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.dialog_apprater, null, false);

                TextView tv = (TextView) view.findViewById(R.id.textview_content);

                tv.setText(mContext.getString(R.string.ifyouenjoy) +"\n" + mContext.getString(R.string.weneedyou));

                tv.setWidth(240);
                tv.setPadding(4, 0, 4, 10);
                ImageView imageView = (ImageView) view.findViewById(R.id.imageview_apprater);
                imageView.setImageBitmap(response);

                Button b1 = (Button) view.findViewById(R.id.agree);
                b1.setTextColor(mContext.getResources().getColor(R.color.yellow_tranlucent));
                b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the market details URI for APP_PNAME, then records dontshowagain
                        // so that app_launched stops prompting.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
                Button b3 = (Button) view.findViewById(R.id.disagree);
                b3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });

                dialog.setContentView(view);
                dialog.show();
            }
        }, 0, 0, Bitmap.Config.ARGB_4444, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
            }
        });
        requestQueue.add(imageRequest);
    }
}
