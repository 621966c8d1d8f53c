package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.CalendarAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calendrier : les jours qui ont des rendez-vous du préleveur (pour l'établissement courant), avec
 * leur nombre. Choisir un jour affiche ses rendez-vous.
 */
public class CalendarActivity extends ThuitActivity {

    private CalendarAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // Same establishment as the appointments list: none when there is no office.
        String officePK = null;
        if (mEnvironment.getOffice() != null) {
            officePK = mEnvironment.getOffice().getServerPK();
        }

        Map<Date, Integer> counts = new LinkedHashMap<>();
        try {
            counts = new AppointmentDaoImpl(this).countByDate(mEnvironment, mEnvironment.getSampler().getServerPK(), officePK);
        } catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.calendar_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new CalendarAdapter(this, mEnvironment, counts);
        mAdapter.setSelectedListener(selectedListener);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private SelectedListener selectedListener = new SelectedListener() {
        @Override
        public void onSelectedItem(Context context, Environment environment, View view, int position) {
            // The appointments screen below is brought back (CLEAR_TOP), which closes this one.
            startActivity(AppointmentsActivity.newInstance(context, mAdapter.getItem(position)));
        }

        @Override
        public boolean onLongPressItem(Context context, Environment environment, View view, int position) {
            return false;
        }
    };

    public static Intent newInstance(Context context) {
        return new Intent(context, CalendarActivity.class);
    }
}
