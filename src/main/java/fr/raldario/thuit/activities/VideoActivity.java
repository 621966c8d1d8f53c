/*
 * Shows the stored list of videos and lets the user switch between all videos and only those not
 * yet marked as seen. onCreate first fills the list from the local sql DAOs and then starts
 * VideosTask, which calls the rest DAOs and reloads both lists; a swipe runs the same task again.
 * Both lists live in activity fields that are shared by filter, the click listener and the two
 * background tasks. Each change to those fields is followed by setVideosSeen, filter and
 * notifyDataSetChanged, in that order, so the adapter always receives the seen list before the
 * filtered videos are redrawn. Tapping an unseen video sends it to the server through
 * VideosSeenTask, which then refreshes the seen list and the view.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.beans.VideoSeenBeans;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.VideoDaoImpl;
import fr.raldario.core.dao.sql.VideoSeenDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.VideoAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that display the list of all videos
 */
public class VideoActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener {

    /** Video list adapter */
    private VideoAdapter mAdapter;

    /** Videos list */
    private List<VideoBeans> mVideos;

    /** Videos seen list */
    private List<VideoSeenBeans> mVideosSeen;

    /** Boolean equal to true if all videos are shown */
    private Boolean mShowAll = false;

    /** Button to show unread videos */
    private Button mUnread;

    /** Button to show all videos */
    private Button mAll;

    /** One swipe layout */
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Loads stored data synchronously so the list can show at once, then asks the server for fresh
     * data in the background.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        //initialization of swipe layout
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.video_swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        // The spinner is turned on before any loading; only the VideosTask callbacks turn it off,
        // on success, failure or login failure.
        mSwipeLayout.setRefreshing(true);

        //initialization of recycler view (with adapters)
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.video_list);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        mUnread = (Button) findViewById(R.id.video_unread);
        mAll = (Button) findViewById(R.id.video_all);
        mAdapter = new VideoAdapter(this, mEnvironment);
        mAdapter.setSelectedListener(selectedListener);

        //loading of videos from database
        try {
            // If either find throws, the adapter is never attached here, and the list stays empty
            // until VideosTask succeeds.
            mVideos = new VideoDaoImpl(this).find(mEnvironment);
            mVideosSeen = new VideoSeenDaoImpl(this).find(mEnvironment);
            recyclerView.setAdapter(mAdapter);
            // The seen list must be set before filter runs, because filter compares videos against
            // mVideosSeen while the adapter uses its own copy to render them.
            mAdapter.setVideosSeen(mVideosSeen);
            filter();
            mAdapter.notifyDataSetChanged();
        } catch (DaoException e) {
            // A read failure is reported to analytics as non fatal rather than stopping the
            // activity.
            Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
            tracker.send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
        }

        //loading of videos info from server
        new VideosTask(this, mEnvironment).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes this screen instead of going to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called on a swipe; the spinner that the swipe shows is turned off by the task callbacks.
     */
    @Override
    public void onRefresh() {
        new VideosTask(this, mEnvironment).execute();
    }

    /**
     * OnClick method to display only unread videos
     *
     * @param view the clicked view (unused)
     */
    public void showUnread(View view) {
        // Returns early when the unread mode is already active, so the button colours are not
        // flipped back and the list is not filtered again.
        if (!this.mShowAll) {
            return;
        }
        toggle(mUnread, mAll);
        this.mShowAll = false;
        filter();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * OnClick method to display all videos
     *
     * @param view the clicked view (unused)
     */
    public void showAll(View view) {
        // Mirror of showUnread; does nothing when all videos are already shown.
        if (this.mShowAll) {
            return;
        }
        toggle(mAll, mUnread);
        this.mShowAll = true;
        filter();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Useful method to filter videos to display.
     *
     * After this method is called, only the wanted videos are display
     */
    private void filter() {
        // In "all" mode the adapter gets mVideos itself, not a copy.
        if (mShowAll) {
            mAdapter.setVideos(mVideos);
        } else {
            // Keeps each video whose id matches no entry in mVideosSeen, comparing ids with
            // equals. For example, videos A, B, C with seen entries for B give A, C. An empty seen
            // list keeps every video. The cost is videos × seen comparisons.
            List<VideoBeans> results = new ArrayList<>();
            for (VideoBeans v : mVideos) {
                boolean contains = false;
                for (VideoSeenBeans vs : mVideosSeen) {
                    if (v.getVideoId().equals(vs.getVideoId())) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    results.add(v);
                }
            }
            mAdapter.setVideos(results);
        }
    }

    /**
     * Useful method to toggle buttons
     *
     * @param select the button to select
     * @param unselect the button to unselect
     */
    private void toggle(Button select, Button unselect) {
        // The selected button gets a primary background and white text, and the other button gets
        // the reverse, so exactly one looks active.
        select.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        select.setTextColor(ContextCompat.getColor(this, R.color.white));
        unselect.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        unselect.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Builds the intent that callers use to open this screen.
     */
    @NonNull
    public static Intent newInstance(@NonNull Context context) {
        return new Intent(context, VideoActivity.class);
    }

    /**
     * Listener marking clicked videos as seen
     */
    private SelectedListener selectedListener = new SelectedListener() {

        // The position indexes the adapter's current, possibly filtered, list, so the video is
        // read from mAdapter.getVideos() rather than from mVideos.
        @Override
        public void onSelectedItem(Context context, Environment env, View selectedView, int position) {
            //get selected video
            VideoBeans video = mAdapter.getVideos().get(position);

            //check if video has been seen
            boolean contains = false;
            // A video already in mVideosSeen is not sent again, so repeated taps on a seen video
            // cause no server call.
            for (VideoSeenBeans v : mVideosSeen) {
                if (video.getVideoId().equals(v.getVideoId())) {
                    contains = true;
                    break;
                }
            }

            //if not seen yet, mark this video as seen on server
            if (!contains) {
                VideoSeenBeans seen = new VideoSeenBeans();
                seen.setVideoId(video.getVideoId());
                // Only the video id is set on the new seen entry before it is sent.
                new VideosSeenTask(VideoActivity.this, mEnvironment).execute(seen);
            }
        }

        @Override
        public boolean onLongPressItem(Context context, Environment env, View selectedView, int position) {
            // Returns false, so long presses are not handled by this listener.
            return false;
        }
    };

    /**
     * Task to mark a video as seen
     */
    private class VideosSeenTask extends PadAsyncTask<VideoSeenBeans, Void, Void> {

        VideosSeenTask(Context context, Environment env) {
            super(context, env);
        }

        /**
         * Creates the seen entry through the rest DAO and then reloads mVideosSeen from the sql
         * DAO. A DaoException is reported to analytics and swallowed, unlike in VideosTask, and
         * null is returned either way.
         */
        @Override
        protected Void doIt(VideoSeenBeans ...videos) throws DaoException, LoginException, UpdateException, ResetException {
            // create video seen entry on server
            try {
                new fr.raldario.core.dao.rest.VideoSeenDaoImpl(getContext()).create(getEnvironment(), videos[0]);
                mVideosSeen = new VideoSeenDaoImpl(getContext()).find(getEnvironment());
            } catch (DaoException e) {
                Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
                tracker.send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
            }
            return null;
        }

        @Override
        protected void onSuccessExecute(Void aVoid) {
            // Pushes the reloaded seen list to the adapter and filters again, so in unread mode
            // the tapped video drops out of the list.
            mAdapter.setVideosSeen(mVideosSeen);
            filter();
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onFailExecute(Exception e) {
            // Stops the spinner in case a refresh started by a swipe is still showing it.
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onLoginFailExecute(LoginException e) {
            mSwipeLayout.setRefreshing(false);
            super.onLoginFailExecute(e);
        }

    }

    /**
     * Task download videos and information from server
     */
    private class VideosTask extends PadAsyncTask<Void, Void, Void> {

        VideosTask(Context context, Environment environment) {
            super(context, environment);
        }

        /**
         * The two rest finds run first and their return values are not kept. mVideos and
         * mVideosSeen are then read from the sql DAOs, so they reflect the state after those
         * calls.
         */
        @Override
        protected Void doIt(Void... voids) throws DaoException, LoginException, UpdateException, ResetException {
            try {
                new fr.raldario.core.dao.rest.VideoDaoImpl(getContext()).find(getEnvironment());
                new fr.raldario.core.dao.rest.VideoSeenDaoImpl(getContext()).find(getEnvironment());
                mVideos = new VideoDaoImpl(getContext()).find(getEnvironment());
                mVideosSeen = new VideoSeenDaoImpl(getContext()).find(getEnvironment());
            } catch (DaoException e) {
                Tracker tracker = ((ThuitApplication) getApplication()).getDefaultTracker();
                tracker.send(new HitBuilders.ExceptionBuilder().setDescription(StackTraceUtils.print(e)).setFatal(false).build());
                // Rethrown after reporting, so this exception leaves doIt instead of completing
                // normally.
                throw e;
            }
            return null;
        }

        @Override
        protected void onSuccessExecute(Void aVoid) {
            // Applies the lists loaded in doIt in the same order as onCreate, then stops the
            // spinner started in onCreate or by a swipe.
            mAdapter.setVideosSeen(mVideosSeen);
            filter();
            mAdapter.notifyDataSetChanged();
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onFailExecute(Exception e) {
            // On failure the lists are left unchanged and only the spinner is stopped.
            mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onLoginFailExecute(LoginException e) {
            mSwipeLayout.setRefreshing(false);
            super.onLoginFailExecute(e);
        }

    }

}
