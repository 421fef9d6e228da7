/*
 * Shows a modal agreement dialog on each launch until the user agrees, storing the choice under
 * "agreed" in the "generalagreement" preferences. Agree saves true and closes the dialog. Disagree
 * saves false and finishes the MainActivity passed as context, so the dialog returns on the next
 * launch.
 */
package timer.call.callback.redialer.redailer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class GeneralAgreementAlert {

    public static void launchGeneralAgreement(final Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("generalagreement", Context.MODE_PRIVATE);
        if (prefs.getBoolean("agreed", false)) { return; }

        final SharedPreferences.Editor editor = prefs.edit();
        final Dialog dialog = new Dialog(mContext);
        View view = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.dialog_agrement, null, false);
        dialog.setTitle("User General Agreement");
        TextView agreement = (TextView) view.findViewById(R.id.agreement);
        // Lets a long agreement text scroll inside its TextView.
        agreement.setMovementMethod(new ScrollingMovementMethod());
        Button b1 = (Button) view.findViewById(R.id.agree);
        b1.setText("Agree(同意)");
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (editor != null) {
                    editor.putBoolean("agreed", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        Button b2 = (Button) view.findViewById(R.id.disagree);
        b2.setText("Disagree(不同意)");
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("agreed", false);
                    editor.commit();
                }
                dialog.dismiss();
                ((MainActivity) mContext).finish();
            }
        });

        dialog.setContentView(view);
        // Back presses and outside taps cannot close the dialog, so one of the two buttons must be
        // chosen.
        dialog.setCancelable(false);
        dialog.show();
    }
}
