/*
 * Shows a locally stored PDF for the current sampler and prepares an urgent SMS and an email from
 * stored templates for the patient passed in the intent. onCreate reads the local record, shows
 * any PDF it names, starts PdfFileSync to refresh that PDF from the server, and fills the URL,
 * recipient and message fields from the record. The urgent button sends the SMS through
 * startActivityForResult, and onActivityResult then opens the mail composer, so the SMS always
 * comes before the email. The options menu opens the stored web page.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.analytics.HitBuilders;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AesBeans;
import fr.raldario.thuit_core.dao.sql.AesDaoImpl;

import java.io.File;

import org.springframework.web.client.HttpStatusCodeException;

public class AesActivity extends ThuitActivity {

    /**
     * Key that newInstance uses to store the patient; onCreate reads it back and casts it to
     * PatientBeans.
     */
    public static final String EXTRA_PATIENT = "fr.raldario.thuit.activities.AesActivity.patient";

    /**
     * These default to empty strings, so the SMS, mail and browser intents get empty text instead
     * of null when the record has no value or loading fails.
     */
    private String mWebpageUrl = "";
    private String mPhoneNumbers = "";
    private String mSmsBody = "";
    private String mMails = "";
    private String mMailSubject = "";
    private String mMailBody = "";

    private PDFView mPdfView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aes);

        // Supplies the button label and the {iplabo} placeholder value below.
        PatientBeans patient = (PatientBeans) getIntent().getSerializableExtra(EXTRA_PATIENT);

        Button urgent = (Button) findViewById(R.id.aes_urgent);
        urgent.setText(getString(R.string.aes_urgent_button_patient, patient.getName(),
                patient.getFirstName()));


        mPdfView = (PDFView) findViewById(R.id.aes_pdf_view);
        mProgressBar = (ProgressBar) findViewById(R.id.aes_progress);
        try {
            // Reads the locally stored record; if it names a PDF, that file in the app's files
            // directory is shown at once, before the background refresh finishes.
            AesBeans aes = new AesDaoImpl(this).find(mEnvironment);
            if (aes.getPdf() != null) {
                File file = new File(getFilesDir(), aes.getPdf());
                mPdfView.fromFile(file).load();
            }
            // The task gets the record loaded here, and the download works on that same object.
            new PdfFileSync(this, mEnvironment).execute(aes);

           if (aes.getUrl() != null && !aes.getUrl().startsWith("http://") && !aes.getUrl().startsWith("https://"))
               mWebpageUrl = "http://" + aes.getUrl();
            else if (aes.getUrl() != null)
               mWebpageUrl = aes.getUrl();

            // Turns '#' separators into ';', so "111#222" becomes "111;222" inside the sms: URI;
            // the mail list below gets the same treatment.
            if (aes.getPhoneNumbers() != null)
                mPhoneNumbers = aes.getPhoneNumbers().replace("#", ";");
            if (aes.getSmsBody() != null) {
                mSmsBody = aes.getSmsBody();
                // Fills the template: {name}, {firstname} and {silcode} come from the sampler, and
                // {iplabo} comes from the patient's external key. The mail body below gets the
                // same substitution.
                mSmsBody = mSmsBody.replace("{name}", mEnvironment.getSampler().getName());
                mSmsBody = mSmsBody.replace("{firstname}",
                        mEnvironment.getSampler().getFirstName());
                mSmsBody = mSmsBody.replace("{silcode}", mEnvironment.getSampler().getExternalId());
                mSmsBody = mSmsBody.replace("{iplabo}", patient.getExternalPk());
            }
            if (aes.getMails() != null)
                mMails = aes.getMails().replace("#", ";");
            if (aes.getMailSubject() != null)
                mMailSubject = aes.getMailSubject();
            if (aes.getMailBody() != null) {
                mMailBody = aes.getMailBody();
                mMailBody = mMailBody.replace("{name}", mEnvironment.getSampler().getName());
                mMailBody = mMailBody.replace("{firstname}",
                        mEnvironment.getSampler().getFirstName());
                mMailBody = mMailBody.replace("{silcode}", mEnvironment.getSampler().getExternalId());
                mMailBody = mMailBody.replace("{iplabo}", patient.getExternalPk());
            }

        }
        catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(
                    new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e))
                            .setFatal(false).build());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_aes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens mWebpageUrl with ACTION_VIEW. The result of super is returned in every case,
        // including this one.
        if (id == R.id.action_websit) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mWebpageUrl)));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the intent onCreate expects; the patient must be Serializable to travel in the
     * Bundle.
     */
    public static Intent newInstance(Context context, PatientBeans patient) {

        Intent intent = new Intent(context, AesActivity.class);
        Bundle args = new Bundle();

        args.putSerializable(EXTRA_PATIENT, patient);
        intent.putExtras(args);

        return intent;

    }

    /**
     * Starts the chained flow. The email opens only once the SMS app returns.
     */
    public void urgentPressed(View button) {
        sendSms();
    }

    private void sendSms() {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("sms:" + mPhoneNumbers));
        // "sms_body" prefills the message text, and "exit_on_sent" asks the messaging app to
        // return after sending, which triggers onActivityResult.
        sendIntent.putExtra("sms_body", mSmsBody);
        sendIntent.putExtra("exit_on_sent", true);
        // Request code SMS_REQUEST ties this launch to onActivityResult. Change both together.
        startActivityForResult(sendIntent, ActivityRequest.SMS_REQUEST);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so the mail composer opens whether the SMS was sent or
        // cancelled.
        if (requestCode == ActivityRequest.SMS_REQUEST) {
            //Once back from the SMS app, send the mail
            sendMail();
        }
    }

    private void sendMail() {

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + mMails));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, mMailSubject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mMailBody);
        startActivity(sendIntent);
    }


    /**
     * Background refresh of the PDF. onPreExecute and onPostExecute show and hide the progress bar
     * around doIt, and onSuccessExecute reloads the viewer.
     */
    private class PdfFileSync extends PadAsyncTask<AesBeans, Void, AesBeans> {

        private PdfFileSync(Context context, Environment environment) {
            super(context, environment);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected AesBeans doIt(AesBeans... aess) throws DaoException, LoginException, UpdateException,
                ResetException {

            // Only the first argument is used; execute is called with exactly one record.
            AesBeans aes = aess[0];
            try {
                // Refreshes the sampler's record from the server, but the returned value is not
                // used. The download that follows works on the record passed in from onCreate.
                new fr.raldario.thuit_core.dao.rest.AesDaoImpl(getContext())
                        .findBySampler(AesActivity.this.mEnvironment,
                                AesActivity.this.mEnvironment.getSampler().getServerPK());
                new fr.raldario.thuit_core.dao.rest.AesDaoImpl(getContext()).
                        download(getEnvironment(), aes);
                return aes;
            }
            catch (HttpStatusCodeException e) {
                ((ThuitApplication) getApplication()).getDefaultTracker().send(
                        new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e))
                                .setFatal(false).build());
                // An HTTP status error is reported to analytics and gives null, which
                // onSuccessExecute treats as nothing to reload.
                return null;
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<AesBeans> result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onSuccessExecute(AesBeans aes) {

            if (aes != null) {
                // Loads the file from the same files-directory location that onCreate reads.
                File file = new File(getFilesDir(), aes.getPdf());
                mPdfView.fromFile(file).load();
            }
        }
    }

}
