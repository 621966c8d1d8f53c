/*
 * A form screen that creates or updates a SamplerPasserelleBeans record for the current sampler.
 * onCreate looks the record up locally by the sampler's server key and pre-fills the form from it,
 * or from the sampler itself when nothing is found. The validate menu action copies and checks the
 * fields into mSamplerPasserelle through recoverForm, then runs AccountPrivateSalesTask, which
 * updates through the REST DAO when the record has a server key and creates it otherwise.
 * mSamplerPasserelle is the state shared by all these steps: being null means create, and after a
 * successful call it is replaced by the returned record.
 */
package fr.raldario.thuit.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;

import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.ErrorResponse;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.core.utils.StringUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.SamplerPasserelleBeans;
import fr.raldario.thuit_core.dao.sql.SamplerPasserelleDaoImpl;

import java.io.IOException;

import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

/**
 * The field ids bound in onCreate must exist in the inflated layout, since every later step reads
 * these fields without null checks.
 */
public class AccountPrivateSalesActivity extends ThuitActivity {

    /**
     * Four lookahead alternatives each demand a different three of the four classes (lower, upper,
     * digit, listed special), and .{8,} then requires at least eight characters of any kind. For
     * example, "Abcdefg1" passes (lower, upper, digit, eight chars), "abcdefg1" fails with only
     * two classes, and "Ab1!" fails on length.
     */
    private static final String PASS_REGEX = "^" +
            "((?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])|(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%&\\/=?_.,:;\\\\-])|(?=.*[a-z])(?=.*[0-9])(?=.*[!@#$%&\\/=?_.,:;\\\\-])|(?=.*[A-Z])(?=.*[0-9])(?=.*[!@#$%&\\/=?_.,:;\\\\-]))" +
            ".{8,}$";

    private TextInputEditText mEditTextMail;
    private TextInputEditText mEditTextPassword;
    private TextInputEditText mEditTextConfirm;
    private TextInputEditText mEditTextName;
    private TextInputEditText mEditTextFirstName;
    private TextInputEditText mEditTextAdr1;
    private TextInputEditText mEditTextAdr2;
    private TextInputEditText mEditTextZipCode;
    private TextInputEditText mEditTextCity;
    private TextInputEditText mEditTextPhone;
    private TextInputEditText mEditTextCellPhone;

    /**
     * Null means no record exists yet, so the menu handler takes the create path; it is never null
     * while a task runs.
     */
    private SamplerPasserelleBeans mSamplerPasserelle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_private_sales);

        mEditTextMail = findViewById(R.id.account_private_login);
        mEditTextPassword = findViewById(R.id.account_private_password);
        mEditTextConfirm = findViewById(R.id.account_private_confirm);

        mEditTextName = findViewById(R.id.account_private_name);
        mEditTextFirstName = findViewById(R.id.account_private_first_name);

        mEditTextAdr1 = findViewById(R.id.account_private_adr1);
        mEditTextAdr2 = findViewById(R.id.account_private_adr2);
        mEditTextZipCode = findViewById(R.id.account_private_zip_code);
        mEditTextCity = findViewById(R.id.account_private_city);

        mEditTextPhone = findViewById(R.id.account_private_phone);
        mEditTextCellPhone = findViewById(R.id.account_private_mobile_phone);

        //On recherche si il existe une prestation pour ce préleveur
        try {
            // If the lookup throws, the error is only reported to the analytics tracker as
            // non-fatal and mSamplerPasserelle stays null, so the form falls back to the sampler's
            // data and a later validate creates a record.
            mSamplerPasserelle = new SamplerPasserelleDaoImpl(this).findByServerPK(mEnvironment, mEnvironment.getSampler().getServerPK());
        } catch (DaoException e) {
            ((ThuitApplication) getApplication())
                    .getDefaultTracker()
                    .send(new HitBuilders.ExceptionBuilder()
                            .setDescription(StackTraceUtils.print(e))
                            .setFatal(false)
                            .build());
        }

        //On remplit le formulaire avec la prestation trouvée, sinon avec le préleveur
        fillForm();
    }

    //Rempli le formulaire avec les données
    private void fillForm(){
        if (mSamplerPasserelle != null) {
            mEditTextMail.setText(mSamplerPasserelle.getLogin());
            // On an existing record the login is locked, so recoverForm always sends back the
            // login already stored.
            mEditTextMail.setEnabled(false);
            mEditTextName.setText(mSamplerPasserelle.getName());
            mEditTextFirstName.setText(mSamplerPasserelle.getFirstName());
            mEditTextAdr1.setText(mSamplerPasserelle.getAdr1());
            mEditTextAdr2.setText(mSamplerPasserelle.getAdr2());
            mEditTextZipCode.setText(mSamplerPasserelle.getPostCode());
            mEditTextCity.setText(mSamplerPasserelle.getTown());
            mEditTextPhone.setText(mSamplerPasserelle.getPhonePersonal());
            mEditTextCellPhone.setText(mSamplerPasserelle.getPhonePortable());
        } else {
            // With no record, the sampler's mail is offered as the login, still editable.
            SamplerBeans samplerBeans = mEnvironment.getSampler();
            mEditTextMail.setText(samplerBeans.getMail());
            mEditTextName.setText(samplerBeans.getName());
            mEditTextFirstName.setText(samplerBeans.getFirstName());
            mEditTextAdr1.setText(samplerBeans.getAdr1());
            mEditTextAdr2.setText(samplerBeans.getAdr2());
            mEditTextZipCode.setText(samplerBeans.getPostCode());
            mEditTextCity.setText(samplerBeans.getTown());
            mEditTextPhone.setText(samplerBeans.getPhonePersonal());
            mEditTextCellPhone.setText(samplerBeans.getPhonePortable());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_account_private_sales, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up button just closes the screen without saving.
            finish();
            return true;
        } else if (id == R.id.action_valid_account){
            // Update mode passes false so an empty password is accepted and the stored one is left
            // untouched.
            if (mSamplerPasserelle != null) {
                if (recoverForm(false)){
                    //Update
                    new AccountPrivateSalesTask(this, mEnvironment).execute();
                }
            } else {
                // recoverForm writes straight into mSamplerPasserelle, so a fresh bean must exist
                // before it runs; on failure it is set back to null so the next tap takes this
                // create branch again instead of updating a half-filled bean.
                mSamplerPasserelle = new SamplerPasserelleBeans();
                if (recoverForm(true)){
                    //Create
                    new AccountPrivateSalesTask(this, mEnvironment).execute();
                } else {
                    mSamplerPasserelle = null;
                }
            }

        }

        // The validate branch falls through to the superclass and its result is returned; only
        // home returns true directly.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds an explicit intent with an empty extras bundle; the screen reads nothing from it.
     */
    public static Intent newInstance(Context context){
        Intent intent = new Intent(context, AccountPrivateSalesActivity.class);
        intent.putExtras(new Bundle());
        return intent;
    }

    //Récupère les données du formulaire
    private Boolean recoverForm(Boolean creation){
        // Fields are checked in a fixed order and the first failure shows its own alert and
        // returns false; fields checked before it have already been copied into the bean.
        if (StringUtils.isValidEmail(mEditTextMail.getText())) {
            mSamplerPasserelle.setLogin(mEditTextMail.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_mail_control))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return false;
        }
        // A non-empty password must equal the confirmation and match PASS_REGEX; it is only stored
        // when both hold.
        if (mEditTextPassword.getText().length() > 0) {
            //On regarde si les deux mots de passes sont identiques
            if (mEditTextPassword.getText().toString().equals(mEditTextConfirm.getText().toString())){
                //Le mot de passe doit avoir au moins 8 caractères et trois types parmi
                //minuscule, majuscule, chiffre et caractère spécial

                if (mEditTextPassword.getText().toString().matches(PASS_REGEX)){
                    mSamplerPasserelle.setVpPassword(mEditTextPassword.getText().toString());
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.account_private_sales_error_title))
                            .setMessage(getString(R.string.account_private_sales_error_password_regex))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                    return false;
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.account_private_sales_error_title))
                        .setMessage(getString(R.string.account_private_sales_error_password_control))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
                return false;
            }
        } else {
            //si on est en mode création, on force le mot de passe à être rempli
            if (creation) {
                // Creation cannot proceed without a password, whereas an update skips this whole
                // block.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.account_private_sales_error_title))
                        .setMessage(getString(R.string.account_private_sales_error_password_require))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
                return false;
            }
        }

        if (mEditTextName.getText().length() > 0){
            mSamplerPasserelle.setName(mEditTextName.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_name_require))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return false;
        }

        if (mEditTextFirstName.getText().length() > 0){
            mSamplerPasserelle.setFirstName(mEditTextFirstName.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_first_name_require))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return false;
        }

        if (mEditTextAdr1.getText().length() > 0){
            mSamplerPasserelle.setAdr1(mEditTextAdr1.getText().toString());
            // The second address line is optional and copied as is, even empty, but only once the
            // first line is present.
            mSamplerPasserelle.setAdr2(mEditTextAdr2.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_adr1_require))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return false;
        }

        if (mEditTextZipCode.getText().length() > 0){
            mSamplerPasserelle.setPostCode(mEditTextZipCode.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_zip_code_require))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return false;
        }

        if (mEditTextCity.getText().length() > 0){
            mSamplerPasserelle.setTown(mEditTextCity.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_city_require))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return false;
        }

        if (mEditTextPhone.getText().length() > 0){
            mSamplerPasserelle.setPhonePersonal(mEditTextPhone.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_phone_require))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return false;
        }

        if (mEditTextCellPhone.getText().length() > 0){
            mSamplerPasserelle.setPhonePortable(mEditTextCellPhone.getText().toString());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(getString(R.string.account_private_sales_error_cell_phone_require))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return false;
        }

        // Reached only when every required field is filled, so the bean is ready to send.
        return true;
    }

    /**
     * Works on the outer activity's mSamplerPasserelle rather than a copy, so its server key
     * decides update or create and its fields are what gets sent.
     */
    private class AccountPrivateSalesTask extends PadAsyncTask<Void, String, SamplerPasserelleBeans> {

        private ProgressDialog mProgressDialog;

        AccountPrivateSalesTask(Context context, Environment environment) {
            super(context, environment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(getContext());
            // Not cancelable so the user cannot leave the spinner while the request runs; it is
            // dismissed in both the success and the fail handler.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... message) {
            super.onProgressUpdate(message);
            // Shows only the first string; doIt publishes exactly one message per run.
            mProgressDialog.setMessage(message[0]);
        }

        @Override
        protected SamplerPasserelleBeans doIt(Void... params) throws DaoException,
                LoginException, UpdateException, ResetException {
            // Stays null only if the chosen DAO call returns null, which onSuccessExecute
            // tolerates.
            SamplerPasserelleBeans samplerPasserelleBeans = null;

            //Update
            if (mSamplerPasserelle.getServerPK() != null) {
                publishProgress(getString(R.string.account_private_sales_progress_update));
                // A DaoException here is reported to the tracker, then rethrown.
                try {
                    // The rethrow below lets the failure reach onFailExecute after the non-fatal
                    // report.
                    samplerPasserelleBeans = new fr.raldario.thuit_core.dao.rest.SamplerPasserelleDaoImpl(getContext()).update(getEnvironment(), mSamplerPasserelle);
                } catch (DaoException e){
                    ((ThuitApplication) getApplication())
                            .getDefaultTracker()
                            .send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(StackTraceUtils.print(e))
                                    .setFatal(false)
                                    .build());
                    throw e;
                }
            } else { //create
                publishProgress(getString(R.string.account_private_sales_progress_create));
                // The create call needs the sampler's server key as a long; Long.parseLong throws
                // NumberFormatException if that key is not a plain number.
                mSamplerPasserelle.setSamplerPasserelleId(Long.parseLong(
                        getEnvironment().getSampler().getServerPK()));
                try {
                    samplerPasserelleBeans = new fr.raldario.thuit_core.dao.rest.SamplerPasserelleDaoImpl(getContext()).create(getEnvironment(), mSamplerPasserelle);
                } catch (DaoException e){
                    // Clearing the bean makes the menu handler build a new one on the next tap, so
                    // a failed create is retried as a create.
                    mSamplerPasserelle = null;
                    //On désactive la création en erreur
                    ((ThuitApplication) getApplication())
                            .getDefaultTracker()
                            .send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(StackTraceUtils.print(e))
                                    .setFatal(false)
                                    .build());
                    // Rethrown so the task's failure handler shows the error alert.
                    throw e;
                }
            }

            return samplerPasserelleBeans;
        }

        @Override
        protected void onSuccessExecute(SamplerPasserelleBeans result) {
            // The title is chosen from the submitted bean before it is replaced below, so a create
            // shows the create title even when the returned record already carries a server key.
            if (mSamplerPasserelle.getServerPK() != null) {
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.account_private_sales_success_title_update))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            } else {
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.account_private_sales_success_title_create))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
            // A null result keeps the submitted bean, so a later update still sends the entered
            // values.
            if (result != null){
                //On actualise la prestation
                mSamplerPasserelle = result;
            }
            // Dismissed after the success alert is shown, then cleared so the dialog is not
            // reused.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        @Override
        protected void onFailExecute(Exception exception) {
            super.onFailExecute(exception);

            // Stays empty for other exception types or an unreadable body, in which case the alert
            // shows only its title.
            String message = "";
            if (exception instanceof HttpServerErrorException) {
                // A server error carries a JSON body that Jackson maps onto ErrorResponse to get a
                // readable message.
                String body = ((HttpServerErrorException) exception).getResponseBodyAsString();

                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    ErrorResponse errorResponse = objectMapper.readValue(body, ErrorResponse.class);
                    if (errorResponse != null) {
                        message = errorResponse.getMessage();
                    }
                } catch (IOException e) {
                    ((ThuitApplication) getApplication())
                            .getDefaultTracker()
                            .send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(StackTraceUtils.print(exception))
                                    .setFatal(false)
                                    .build());
                }

            } else if (exception instanceof ResourceAccessException){
                // Spring raises ResourceAccessException on I/O errors such as no network, so the
                // user is told a connection is needed.
                message = getString(R.string.account_private_sales_error_need_connection);
            }

            // The spinner is removed before the error alert so the alert is not hidden behind it.
            mProgressDialog.dismiss();
            mProgressDialog = null;
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.account_private_sales_error_title))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }

}
