package timer.call.callback.redialer.redailer;

import android.content.Context;
import android.widget.ImageView;

public class MyImageView extends ImageView {

    /**
     * True while the view is in the window manager. Attachment and setDetached change it;
     * detaching from the window does not.
     */
    public boolean isAttachedToWindow = false;

    @Override
    protected void onAttachedToWindow() {
        isAttachedToWindow = true;
        super.onAttachedToWindow();
    }

    /**
     * true marks the view as detached.
     */
    public void setDetached(boolean detached) {
        isAttachedToWindow = ! detached;
    }

    public MyImageView(Context context) {
        super(context);
    }
}
