/*
 * About screen showing the version and the server URL template. A long press on the logo reveals
 * the URL field. In debug builds, tapping the logo fifteen times copies every database named in
 * shared preferences into the external Download folder, with a warning toast at the tenth tap.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Set;

public class AboutActivity extends AppCompatActivity {

    protected static final String TAG = "fr.raldario";
    /**
     * Logo tap counter for this activity instance; it is never reset, so taps after the fifteenth
     * trigger nothing.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView version = (TextView) findViewById(R.id.about_version);
        // The format string receives the display version and then the numeric version code.
        version.setText(getString(R.string.about_label_version, Environment.VERSION_DISPLAY, Environment.VERSION_CODE));

        final EditText url = (EditText) findViewById(R.id.about_url);
        // Shows the raw template from Environment, which still contains its %1$s placeholder.
        url.setText(Environment.URL);

        ImageView logo = (ImageView) findViewById(R.id.about_logo);

        logo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                url.setVisibility(View.VISIBLE);
                // Returning false leaves the long press unconsumed, so in debug builds the release
                // also counts as a tap.
                return false;
            }
        });

        // The tap counter listener is only attached in debug builds.
        if (Environment.DEBUG) {
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    count++;

                    if (count == 10) {
                        Toast.makeText(AboutActivity.this, "Encore 5 fois et la base de données sera copié", Toast.LENGTH_LONG).show();
                    } else if (count == 15) {
                        // Database names come from the preferences file named after app_name. If
                        // none are stored, the set is empty, nothing is copied, and the success
                        // toast still appears.
                        Set<String> dbs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getStringSet(LoginActivity.PREF_DATABASES, new HashSet<String>());
                        for (String db : dbs) {
                            // Each stored name gets the ".sqlite" suffix to form the file name.
                            exportDatabse(db + ".sqlite");
                        }
                        Toast.makeText(AboutActivity.this, "La base de données a été copié", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

    }

    // Copies the given database into the Download folder of the external storage
    public void exportDatabse(String databaseName) {
        // An IOException from any step is reported as a non-fatal analytics hit, and the method
        // returns normally.
        try {
            File sd = new File(android.os.Environment.getExternalStorageDirectory(), "Download");
            File data = android.os.Environment.getDataDirectory();

            // If the Download folder is not writable, nothing is copied and no error is raised.
            if (sd.canWrite()) {
                // Resolves to the app's private databases directory under the data directory; File
                // collapses the doubled slashes.
                String currentDBPath = "//data//" + getPackageName() + "//databases//" + databaseName;
                String backupDBPath = databaseName;
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                // A missing source database is skipped silently; an existing backup with the same
                // name is overwritten.
                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    try {
                        // The nested try/finally blocks close the destination and then the source,
                        // even when the transfer throws.
                        FileChannel dst = new FileOutputStream(backupDB).getChannel();
                        try {
                            dst.transferFrom(src, 0, src.size());
                        } finally {
                            dst.close();
                        }
                    } finally {
                        src.close();
                    }
                }
            }
        } catch (IOException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
        }

    }

    /**
     * Only builds the explicit intent; the caller must start it.
     */
    public static Intent newInstance(Context context) {
        return new Intent(context, AboutActivity.class);
    }
}
