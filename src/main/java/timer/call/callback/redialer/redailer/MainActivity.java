package timer.call.callback.redialer.redailer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * The launcher activity. It sets the helper parts going: the agreement, the rate prompt, the
 * tutorial download and the floating button.
 */
public class MainActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GeneralAgreementAlert.launchGeneralAgreement(this);
        AppRater.app_launched(this);
        MySingleton.getInstance(this);
        startService(new Intent(this, ChatHeadService.class));
    }
}
