/*
 * Lets the user pick enterprises from a list, storing each pick as a key on the environment's user
 * under the form field derived from the enterprise's entity type. When a form field has no pick
 * left, it holds a placeholder key whose data id is -1. onCreate reads the enterprises and the
 * mandatory and filter flags from the extras and builds mSelecteds from the user's existing keys;
 * when no matching keys exist, it selects every enterprise. check, uncheck and all edit the user's
 * keys and mSelecteds together, and the tap listener and the check-all control keep the check-all
 * icon in step. Leaving by back or home is blocked while the list is mandatory and nothing is
 * selected.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.sql.UserKeyDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.DepositAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class DepositActivity extends ThuitActivity {

    /**
     * Extra keys read in onCreate. newInstance is the method that fills them all.
     */
    public static final String EXTRA_TITLE = "fr.raldario.thuit.activities.DepositActivity.title";

    public static final String EXTRA_ENTERPRISES = "fr.raldario.thuit.activities.DepositActivity.enterprises";

    public static final String EXTRA_MANDATORY = "fr.raldario.thuit.activities.DepositActivity.mandatory";

    public static final String EXTRA_FILTER = "fr.raldario.thuit.activities.DepositActivity.filter";

    private ImageView mImageCheckAll;

    private TextView mTextCheckAll;

    private RecyclerView mRecyclerView;

    private LinearLayoutManager mLayoutManager;

    private DepositAdapter mAdapter;

    /**
     * Enterprises shown as rows; the adapter position indexes this list directly in the tap
     * listener.
     */
    private List<EnterpriseBeans> mEnterprises;

    private boolean mMandatory;

    /**
     * When true, only keys whose data id matches a shown enterprise, or placeholder keys, count as
     * selections.
     */
    private boolean mFilter;

    /**
     * Distinct form field ids for the shown enterprises; several enterprises may share one.
     */
    private Collection<Long> mFormFields;

    /**
     * For each form field in mFormFields, the server PK strings currently selected. Every such
     * field has an entry from onCreate onward, so check and uncheck can call get without a null
     * check.
     */
    private Map<Long, Collection<String>> mSelecteds;

    private Boolean allChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);

        // After recreation the saved bundle holds the original intent extras (see
        // onSaveInstanceState), so both paths read the same keys.
        Bundle bundle = savedInstanceState;
        if (savedInstanceState == null) {
            bundle = getIntent().getExtras();
        }

        setTitle( bundle.getInt(EXTRA_TITLE) );

        mEnterprises = (List) bundle.getSerializable(EXTRA_ENTERPRISES);
        mMandatory = bundle.getBoolean(EXTRA_MANDATORY);
        mFilter = bundle.getBoolean(EXTRA_FILTER);


        mImageCheckAll = (ImageView) findViewById(R.id.deposit_checkbox);
        mTextCheckAll = (TextView) findViewById(R.id.deposit_name);

        // With no enterprises the check-all row is hidden; the count test further down still sets
        // its icon to checked, since 0 equals 0.
        if (mEnterprises.size() == 0) {
            mImageCheckAll.setVisibility(View.INVISIBLE);
            mTextCheckAll.setVisibility(View.INVISIBLE);
        }


        mFormFields = new HashSet<>();
        mSelecteds = new HashMap<>();

        for (EnterpriseBeans enterprise : mEnterprises) {

            mFormFields.add(UserKeyDaoImpl.recoverFormField(enterprise.getEntityType()));

            // Creates an empty set the first time a form field is seen, so later additions never
            // meet a missing entry.
            if (!mSelecteds.containsKey(UserKeyDaoImpl.recoverFormField(enterprise.getEntityType()))) {
                mSelecteds.put(UserKeyDaoImpl.recoverFormField(enterprise.getEntityType()), new HashSet<String>());
            }

        }

        Collection<UserKeyBeans> keys = new HashSet<>();
        if (!mFilter) {

            // Keys with a null data id are rewritten to the -1 placeholder in place, so later
            // equals(-1L) and Long.toString calls never see null.
            for (UserKeyBeans key : mEnvironment.getUser().getKeys()) {
                if (key.getDataId() == null) {
                    key.setDataId(-1L);
                }
                if (mFormFields.contains(key.getFormFieldId())) {

                    keys.add(key);
                    Collection<String> list = mSelecteds.get(key.getFormFieldId());
                    // Placeholders count as existing keys (which prevents the select-all default)
                    // but are never recorded as selections.
                    if (!key.getDataId().equals(-1L)) {
                        list.add(Long.toString(key.getDataId()));
                    }
                    mSelecteds.put(key.getFormFieldId(), list);

                }
            }
        } else {
            for (UserKeyBeans key : mEnvironment.getUser().getKeys()) {
                if (key.getDataId() == null) {
                    key.setDataId(-1L);
                }
                if (mFormFields.contains(key.getFormFieldId())) {

                    if (key.getDataId().equals(-1L)) {
                        keys.add(key);
                    }

                    // A key is recorded only if its data id matches a shown enterprise PK. Keys
                    // for other enterprises are left out of both keys and mSelecteds.
                    for (EnterpriseBeans enterprise : mEnterprises) {

                        if (enterprise.getServerPK().equals(Long.toString(key.getDataId()))) {
                            keys.add(key);
                            Collection<String> list = mSelecteds.get(key.getFormFieldId());
                            list.add(Long.toString(key.getDataId()));
                            mSelecteds.put(key.getFormFieldId(), list);
                        }
                    }

                }
            }
        }

        // No relevant key at all, not even a placeholder, means the user never chose, so every
        // enterprise starts selected.
        if (keys.isEmpty()) {
            for (EnterpriseBeans enterprise : mEnterprises)
                check(enterprise);

        }


        int count = 0;
        for (Collection<String> list: mSelecteds.values()) {
            count += list.size();
        }

        // For example, 3 enterprises and 3 recorded PKs across all form fields turn the check-all
        // icon on; 2 of 3 leave it unchecked.
        if (mEnterprises.size() == count) {
            allChecked = true;
            mImageCheckAll.setImageResource(R.drawable.ic_checkbox_checked);
        }



        mRecyclerView = (RecyclerView) findViewById(R.id.deposit_list);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new DepositAdapter(this, mEnvironment);
        mAdapter.setEnterprises(mEnterprises);


        mAdapter.setSelectedListener(mSelectedListener);

        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the launch extras rather than the current picks. The picks live on the
        // environment's user keys, not in this bundle.
        outState.putAll(getIntent().getExtras());
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    private void backAction() {
        // Total selections across all form fields; one pick in any field is enough to leave a
        // mandatory list.
        int count = 0;

        for (Collection<String> list: mSelecteds.values()) {
            count += list.size();
        }

        if (mMandatory && count == 0) {

            new AlertDialog.Builder(DepositActivity.this)
                    .setMessage(R.string.deposit_error_transmission_laboratories_one)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();

        } else {
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_deposit, menu);

        // The call action only makes sense with a number to dial, so it is hidden when none is
        // configured.
        if (mEnvironment.getEmergencyPhone() == null) {
            menu.findItem(R.id.action_apps_call).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up button goes through the same mandatory check as the back key.
            backAction();
            return true;
        } else if (id == R.id.action_apps_call) {

            ThuitApplication application = (ThuitApplication) getApplication();
            Tracker tracker = application.getDefaultTracker();
            // Records the tap as an analytics event before the permission check, so it is logged
            // whether or not the call happens.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("button_press")
                    .setLabel("emergency phone call")
                    .build());

            PermissionRequest.checkCallPermission(DepositActivity.this, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // ACTION_CALL dials straight away rather than opening the dialer, which is why
                    // the call permission is requested first.
                    callIntent.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
                    startActivity(callIntent);
                }

                @Override
                public void permissionRefused() {
                    new AlertDialog.Builder(DepositActivity.this)
                            .setTitle(getString(R.string._error))
                            .setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
            });

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the system's permission result to Nammu so the permission callbacks used in this
        // class can receive it.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private List<UserKeyBeans> getUserKeyFilter(Long formField) {
        List<UserKeyBeans> list = new LinkedList<>();
        // In filter mode, scanning stops at the first placeholder key of the field, so keys after
        // it are not returned. Keys matching a shown enterprise are added once each, because the
        // inner break leaves the enterprise loop after a match.
        if (mFilter) {
            for (UserKeyBeans key : mEnvironment.getUser().getKeys()) {

                if (key.getFormFieldId().equals(formField)) {

                    if (key.getDataId().equals(-1L)) {
                        list.add(key);
                        break;
                    }

                    for (EnterpriseBeans enterprise : mEnterprises) {

                        if (enterprise.getServerPK().equals(Long.toString(key.getDataId()))) {
                            list.add(key);
                            break;
                        }
                    }
                }
            }
        } else {
            for (UserKeyBeans key : mEnvironment.getUser().getKeys()) {
                if (key.getFormFieldId().equals(formField)) {
                    list.add(key);
                }
            }
        }
        return list;
    }

    /**
     * Unlike getUserKeyFilter, returns every key of the form field, whatever the filter flag;
     * uncheck relies on this to decide whether a placeholder is needed.
     */
    private List<UserKeyBeans> getUserKey(Long formField) {
        List<UserKeyBeans> list = new LinkedList<>();
        for (UserKeyBeans key : mEnvironment.getUser().getKeys()) {
            if (key.getFormFieldId().equals(formField)) {
                list.add(key);
            }
        }
        return list;
    }

    private void all(boolean checked) {
        for (EnterpriseBeans enterprise : mEnterprises) {

            if (checked) {
                check(enterprise);
            } else {
                uncheck(enterprise);
            }
        }
        // Redraws every row once, after all keys have changed, rather than once per row.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the user's keys rather than mSelecteds, so the row state follows the keys actually
     * stored.
     */
    private boolean selected(EnterpriseBeans enterprise) {
        for (UserKeyBeans key : mEnvironment.getUser().getKeys()) {

            if (key.getFormFieldId().equals(UserKeyDaoImpl.recoverFormField(enterprise.getEntityType())) &&
                    enterprise.getServerPK().equals(Long.toString(key.getDataId()))) {

                return true;
            }
        }

        return false;
    }

    private void check(EnterpriseBeans enterprise) {

        List<UserKeyBeans> keys = getUserKeyFilter(UserKeyDaoImpl.recoverFormField(enterprise.getEntityType()));

        // Returns early when a key for this PK already exists, so checking twice adds no duplicate
        // key.
        for (UserKeyBeans key : keys) {

            if (enterprise.getServerPK().equals(Long.toString(key.getDataId()))) {
                return;
            }
        }

        // A lone placeholder is dropped before the real key is added, so a field never holds both.
        // For example, keys [-1] become [PK]. A field with two or more keys keeps them all.
        if (keys.size() == 1) {
            UserKeyBeans key = keys.get(0);
            if (key.getDataId() == -1) {
                mEnvironment.getUser().getKeys().remove(key);
            }
        }

        UserKeyBeans key = new UserKeyBeans();
        key.setUser(mEnvironment.getUser());
        key.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);
        // Long.valueOf throws NumberFormatException if the user's server PK is not numeric.
        key.setUserId(Long.valueOf(mEnvironment.getUser().getServerPK()));
        key.setDataId(Long.valueOf(enterprise.getServerPK()));
        key.setFormFieldId(UserKeyDaoImpl.recoverFormField(enterprise.getEntityType()));

        mEnvironment.getUser().getKeys().add(key);

        Collection<String> list = mSelecteds.get(UserKeyDaoImpl.recoverFormField(enterprise.getEntityType()));
        // mSelecteds is a set, so adding a PK already present changes nothing.
        list.add(enterprise.getServerPK());

    }

    private void uncheck(EnterpriseBeans enterprise) {

        // Removing through the iterator avoids ConcurrentModificationException while scanning the
        // user's keys.
        Iterator<UserKeyBeans> it = mEnvironment.getUser().getKeys().iterator();
        while (it.hasNext()) {
            UserKeyBeans key = it.next();

            if (key.getFormFieldId().equals(UserKeyDaoImpl.recoverFormField(enterprise.getEntityType())) &&
                    enterprise.getServerPK().equals(Long.toString(key.getDataId()))) {

                it.remove();

                Collection<String> list = mSelecteds.get(key.getFormFieldId());

                Iterator<String> s = list.iterator();
                while (s.hasNext()) {
                    String item = s.next();
                    if (item.equals(enterprise.getServerPK())) {
                        s.remove();
                    }
                }

            }
        }

        // Checks all keys of the field, not only the filtered ones, so a key for an unshown
        // enterprise prevents the placeholder.
        boolean tr = getUserKey(UserKeyDaoImpl.recoverFormField(enterprise.getEntityType())).isEmpty();

        // no key left for this form field: store a placeholder key with data id -1
        if (tr) {
            UserKeyBeans key = new UserKeyBeans();
            key.setUser(mEnvironment.getUser());
            key.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);
            key.setUserId(Long.valueOf(mEnvironment.getUser().getServerPK()));
            key.setDataId(-1L);
            key.setFormFieldId(UserKeyDaoImpl.recoverFormField(enterprise.getEntityType()));

            mEnvironment.getUser().getKeys().add(key);
        }
    }

    public void onClickCheckAll(View v) {
        // Toggles from the stored flag, not from the rows' state. A flag left false by a partial
        // selection makes the next tap check every row.
        if (allChecked == false) {
            all(true);
            allChecked = true;
            mImageCheckAll.setImageResource(R.drawable.ic_checkbox_checked);
        } else if (allChecked == true) {
            all(false);
            allChecked = false;
            mImageCheckAll.setImageResource(R.drawable.ic_checkbox_uncheck);
        }
    }

    public static Intent newInstance(Context context,
                                     @StringRes int title,
                                     Collection<EnterpriseBeans> enterprises,
                                     boolean mandatory,
                                     boolean filter) {

        // The enterprises are copied into an ArrayList so the bundle can hold them as Serializable
        // whatever collection the caller passes.
        Intent intent = new Intent(context, DepositActivity.class);
        Bundle bundle = new Bundle();

        bundle.putInt(EXTRA_TITLE, title);

        bundle.putSerializable(EXTRA_ENTERPRISES, new ArrayList<>(enterprises));

        bundle.putBoolean(EXTRA_MANDATORY, mandatory);

        bundle.putBoolean(EXTRA_FILTER, filter);

        intent.putExtras(bundle);

        return intent;
    }

    /**
     * Handles row taps by toggling that row's enterprise, then recomputes the check-all icon from
     * the stored keys.
     */
    private SelectedListener mSelectedListener = new SelectedListener() {
        @Override
        public void onSelectedItem(Context context, Environment environment, View view, int position) {

            EnterpriseBeans enterprise = mEnterprises.get(position);

            if (selected(enterprise)) {
                uncheck(enterprise);
            } else {
                check(enterprise);
            }

            // Marks the user as changed after every toggle, whether it added or removed a key.
            mEnvironment.getUser().setSync(false);
            mAdapter.notifyItemChanged(position);

                // Gathers the keys that count for every shown form field, using the same filter
                // rules as check.
                List<UserKeyBeans> users = new LinkedList<>();
                for (Long formField: mFormFields) {
                    users.addAll(getUserKeyFilter(formField));
                }

                int real = 0;
                for (UserKeyBeans user : users) {
                    if (!user.getDataId().equals(-1L)) {
                        real++;
                    }
                }

                // The all-checked icon is on when there are no keys or at least as many non-placeholder
                // keys as rows. For example, 3 rows with 2 keys turns it off, and 3 rows with 0 keys
                // turns it on.
                boolean tr = real < mAdapter.getItemCount() && !users.isEmpty() ? false : true;

                if (tr == false) {
                    allChecked = false;
                    mImageCheckAll.setImageResource(R.drawable.ic_checkbox_uncheck);
                }

                if (tr == true) {
                    allChecked = true;
                    mImageCheckAll.setImageResource(R.drawable.ic_checkbox_checked);
                }
        }

        @Override
        public boolean onLongPressItem(Context context, Environment environment, View view, int position) {

            return false;
        }

    };
}
