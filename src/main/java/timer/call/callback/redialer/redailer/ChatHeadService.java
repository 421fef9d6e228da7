/*
 * Keeps a draggable button floating above other apps as a system alert window, and lets the user
 * cancel a pending scheduled task from it. Other code reaches the running service through
 * getInstance or the LocalBinder. It hands over the current ScheduledFuture with passCurrentFuture
 * and registers a NoHangupCallBack with setCallBack. A second tap within one second, or a long
 * press, cancels that future and calls the callback; dragging moves the window, and removeView
 * hides or restores it. The touch, click and long-click listeners share the recButton coordinates
 * and touchconsumedbyMove.
 */
package timer.call.callback.redialer.redailer;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.ScheduledFuture;

public class ChatHeadService extends Service {
    private WindowManager windowManager;
    private MyImageView chatHead;
    /**
     * Set in onCreate and cleared in onDestroy. getInstance returns the running service, or null
     * when none exists.
     */
    public static ChatHeadService instance;
    private Drawable drawable;
    private Drawable drawablePressed;
    private WindowManager.LayoutParams params;
    private static final String TAG = "ChatHeadService";
    private Tracker appTracker;
    private ScheduledFuture lastFuture;

    private NoHangupCallBack callback;

    public void setAppTracker(Tracker tracker) {
        this.appTracker = tracker;
    }

    public static ChatHeadService getInstance() {
        return instance;
    }

    /**
     * Raw screen coordinates of the current gesture. The First pair is set at ACTION_DOWN and the
     * Last pair at each event; their difference decides whether the finger has started a drag.
     */
    int recButtonLastX;
    int recButtonLastY;
    int recButtonFirstX;
    int recButtonFirstY;

    boolean touchconsumedbyMove = false;
    /**
     * System.nanoTime of the click that opened the current double-tap window; it is -1 until the
     * first click.
     */
    public long lastClickLogoTime = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();
    public class LocalBinder extends Binder {
        ChatHeadService getService() {
            return ChatHeadService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        drawable = getResources().getDrawable(R.drawable.no_hang_up_button);
        drawablePressed = getResources().getDrawable(R.drawable.no_hang_up_button_pressed);
        instance = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        chatHead = new MyImageView(this);
        Log.d(TAG, "this.getResources.getConfiguration ==null: " + this.getResources().getConfiguration().densityDpi);
        // The window is 100x60 dp: 120 dpi gives 75x45 px and 240 dpi gives 150x90 px.
        float density = this.getResources().getDisplayMetrics().density;
        chatHead.setImageDrawable(drawable);
        // TYPE_SYSTEM_ALERT lets the window appear over other apps. The flags keep it from taking
        // focus and let touches outside it reach the windows below.
        params = new WindowManager.LayoutParams(
                (int) (100*density),
                (int) (60*density),
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // With RIGHT gravity, x is the distance from the right edge of the screen, which is why
        // dragging subtracts the horizontal change.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.x = 150;
        params.y = 150;
        // The addView call below does not go through setDetached, so the flag is set here to match
        // it.
        chatHead.isAttachedToWindow = true;
        windowManager.addView(chatHead, params);
        chatHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appTracker != null) {
                    Log.d(TAG, "tracker send from service");
                    appTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Button")
                            .setAction("Click floating button")
                            .build());
                }
                Log.d(TAG, "capture chatHead click");
                // A click more than 1,000,000,000 ns after lastClickLogoTime starts a new window.
                // A click inside the window cancels the future but leaves lastClickLogoTime
                // unchanged, so a third quick click within that same second cancels again. When no
                // future has been passed in, a click inside the window does nothing.
                if (lastClickLogoTime > 0) {
                    Log.d(TAG, "difference: " + (System.nanoTime() - lastClickLogoTime));
                    if (System.nanoTime() - lastClickLogoTime > 1*1000*1000*1000) {//more than 1 second since the last click
                        lastClickLogoTime = System.nanoTime();
                    } else if (lastFuture != null) {
                        Toast.makeText(ChatHeadService.this, "Stopped Auto Hang-up in this session", Toast.LENGTH_LONG).show();
                        Log.d(TAG, "ChatHeadService cancel the future");
                        lastFuture.cancel(true);
                        if (callback != null) { callback.noHangup(); }
                    }
                } else {
                    lastClickLogoTime = System.nanoTime();
                }
            }
        });
        View.OnTouchListener recButtonOnTouchListener = new View.OnTouchListener() {
            @TargetApi(Build.VERSION_CODES.FROYO)
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // prm is the same params object the window was added with, so editing it and
                // calling updateViewLayout keeps the stored layout in step with the screen.
                WindowManager.LayoutParams prm = getRecbuttonLayout();

                // These are taken before this event updates the Last pair, so a MOVE is tested
                // against the distance covered up to the previous event.
                int totalDeltaX = recButtonLastX - recButtonFirstX;
                int totalDeltaY = recButtonLastY - recButtonFirstY;

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        recButtonLastX = (int) event.getRawX();
                        recButtonLastY = (int) event.getRawY();

                        recButtonFirstX = recButtonLastX;
                        recButtonFirstY = recButtonLastY;
                        touchconsumedbyMove = false;

                        Log.d(TAG, "onActionDown");
                        if (chatHead != null && drawablePressed != null) {
                            chatHead.setImageDrawable(drawablePressed);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        Log.d(TAG, "onAcitonUp");
                        if (chatHead != null && drawable != null) {
                            chatHead.setImageDrawable(drawable);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        int deltaX = (int) event.getRawX() - recButtonLastX;
                        int deltaY = (int) event.getRawY() - recButtonLastY;

                        recButtonLastX = (int) event.getRawX();
                        recButtonLastY = (int) event.getRawY();

                        // Movement under 5 px on both axes counts as a tap, and a gesture with
                        // more than one pointer never drags. Example: once a drag has started, a
                        // finger going from raw x 100 to 110 gives deltaX 10, so prm.x drops by 10
                        // and the window moves 10 px right.
                        if (Math.abs(totalDeltaX) >= 5 || Math.abs(totalDeltaY) >= 5) {
                            if (event.getPointerCount() == 1) {
                                prm.x -= deltaX;
                                prm.y += deltaY;
                                touchconsumedbyMove = true;
                                windowManager.updateViewLayout(chatHead, prm);
                            } else {
                                touchconsumedbyMove = false;
                            }
                        } else {
                            touchconsumedbyMove = false;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Returning true after a drag consumes the event, including the ACTION_UP that
                // keeps the last value, so a drag does not also count as a click. ACTION_DOWN
                // resets the flag and returns false, so the view still receives the gesture.
                return touchconsumedbyMove;
            }
        };

        chatHead.setOnTouchListener(recButtonOnTouchListener);
        chatHead.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press cancels regardless of timing. It returns true, so the same gesture
                // does not also fire onClick.
                if (lastFuture != null) {
                    Log.d(TAG, "ChatHeadService cancel the future");
                    lastFuture.cancel(true);
                    if (callback != null) { callback.noHangup(); }
                }
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        // Skips removal when removeView(true) has already taken the window down.
        if (chatHead != null && chatHead.isAttachedToWindow) {
            windowManager.removeView(chatHead);
            chatHead.setDetached(true);
        }
    }

    public WindowManager.LayoutParams getRecbuttonLayout() {
        return params;
    }

    /**
     * remove true takes the window down if it is up, and remove false puts it back with the saved
     * params if it is down. Any other combination changes nothing, so repeated calls with the same
     * argument have no further effect.
     */
    public void removeView(boolean remove) {
        if (chatHead == null) { return; }
        if (chatHead.isAttachedToWindow && remove) {
            windowManager.removeView(chatHead);
            chatHead.setDetached(true);
        } else if (!remove && !chatHead.isAttachedToWindow) {
            windowManager.addView(chatHead, params);
            chatHead.setDetached(false);
        }
    }

    /**
     * Only the latest future is kept; a double tap or a long press cancels it with interruption
     * allowed.
     */
    public void passCurrentFuture(ScheduledFuture future) {
        this.lastFuture = future;
    }

    public interface NoHangupCallBack {
        public void noHangup();
    }

    public void setCallBack(NoHangupCallBack callBack) {
        this.callback = callBack;
    }
}
