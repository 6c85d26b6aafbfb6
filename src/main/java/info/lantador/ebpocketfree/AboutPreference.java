/*
 * A preference entry that opens a dialog built from the about layout and, each time the dialog
 * view is bound, fills its version text with the installed package's version name read from the
 * package manager.
 */
package info.lantador.ebpocketfree;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class AboutPreference extends DialogPreference {
    Context context;

    public AboutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        PreferenceManager.getDefaultSharedPreferences(context);
        setDialogLayoutResource(R.layout.about);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        TextView tv = (TextView) view.findViewById(R.id.about_version);
        String packageName = this.context.getPackageName();
        // If the package lookup throws NameNotFoundException, only the stack trace is printed and
        // the version text keeps whatever the layout supplied.
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            tv.setText("Version " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
