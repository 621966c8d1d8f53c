/*
 * Exercises ordering supplies under Robolectric: the orders list, one saved order, building a new
 * order from the article choice, duplicating an order, quantity bounds and article search.
 * openOrders() logs in, opens the orders screen from the appointments' menu and waits for its
 * first refresh. Each next screen is then built from the intent that last() takes from the queue
 * of started activities. laidOut() measures and lays out a RecyclerView at a fixed 480 x 1600, so
 * its rows exist as children. row() and codes() read those rows by their article code. The checks
 * go through the local DAO, the REST DAO and the visible rows.
 */
package fr.raldario.thuit.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.utils.FloatLabelSpinner;
import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.beans.OrderLineBeans;
import fr.raldario.thuit_core.dao.sql.OrderHeaderDaoImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Orders of supplies: the list, one order, a new order and a duplicated one, against the lab
 * server stand-in (order 2201 of sampler 101: 2 x TUB-EDTA, 1 x AIG-21G, delivered).
 */
public class OrdersTest extends LabServerTest {

    @Before
    public void countTheTasks() {
        // Runs the same AppointmentsTest.countTasks hook that MapTest runs before each test.
        AppointmentsTest.countTasks();
    }

    @Test
    public void ordersListedFromServerAndOneOpensWithItsLinesCareAndCollector() throws Exception {
        OrdersActivity orders = openOrders().get();
        RecyclerView list = laidOut(orders, R.id.orders_list);
        // One order comes from the server, and its status label is the delivered one.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Livrée", text(list.getChildAt(0), R.id.row_orders_status));

        list.getChildAt(0).performClick();
        // Clicking the row starts the order screen; its intent is the last one started.
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, last(orders)).setup().get();
        assertEquals("Livrée", text(order.getWindow().getDecorView(), R.id.order_status));
        // Both spinners must preselect the order's laboratory and deposit, read as the names of
        // the selected items.
        assertEquals("LABORATOIRE DEMO CENTRE", selected(order, R.id.order_laboratory_care));
        assertEquals("PHARMACIE DU MARCHÉ", selected(order, R.id.order_deposit));
        RecyclerView lines = laidOut(order, R.id.order_articles);
        assertEquals(2, lines.getAdapter().getItemCount());
        assertEquals("2", text(row(lines, "TUB-EDTA"), R.id.row_article_quantity));
        assertEquals("1", text(row(lines, "AIG-21G"), R.id.row_article_quantity));
        // The article's picture is downloaded and shown in its row.
        waitFor(() -> {
            // A drawable with a positive intrinsic width shows that a real picture reached the
            // row, and not just an empty one.
            Drawable picture = ((ImageView) row(lines, "TUB-EDTA").findViewById(R.id.row_article_image)).getDrawable();
            return picture != null && picture.getIntrinsicWidth() > 0;
        });
        // A saved order can be duplicated, not saved again.
        assertFalse(menu(order).findItem(R.id.action_save).isVisible());
    }

    @Test
    public void swipeBringsBackFromTheServerAnOrderMissingLocally() throws Exception {
        ActivityController<OrdersActivity> controller = openOrders();
        OrdersActivity orders = controller.get();
        OrderHeaderDaoImpl dao = new OrderHeaderDaoImpl(orders);
        // Removing the order locally, then pausing and resuming, makes the list reload from the
        // database with nothing in it.
        dao.delete(environment(), dao.findBySampler(environment(), "101").get(0));
        forgetDownloads();
        controller.pause().resume();
        assertEquals(0, laidOut(orders, R.id.orders_list).getAdapter().getItemCount());

        // Calling onRefresh directly does what the swipe does.
        orders.onRefresh();
        waitFor(() -> laidOut(orders, R.id.orders_list).getAdapter().getItemCount() == 1);
        // Once the order is back, the refresh indicator must have stopped.
        assertFalse(((SwipeRefreshLayout) orders.findViewById(R.id.orders_refresh)).isRefreshing());
    }

    @Test
    public void newOrderChosenSavedSentAndListed() throws Exception {
        ActivityController<OrdersActivity> controller = openOrders();
        OrdersActivity orders = controller.get();
        orders.findViewById(R.id.orders_add).performClick();
        ArticlesActivity articles = Robolectric.buildActivity(ArticlesActivity.class, last(orders)).setup().get();
        RecyclerView list = laidOut(articles, R.id.articles_list);
        View edta = row(list, "TUB-EDTA");
        // Three plus clicks and one minus click leave 2. Needles get one.
        for (int i = 0; i < 3; i++) {
            edta.findViewById(R.id.row_article_plus).performClick();
        }
        edta.findViewById(R.id.row_article_minus).performClick();
        row(list, "AIG-21G").findViewById(R.id.row_article_plus).performClick();
        assertEquals("2", text(edta, R.id.row_article_quantity));

        shadowOf(articles).clickMenuItem(R.id.action_next);
        Intent next = last(articles);
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, next).setup().get();
        // A new order hides Duplicate.
        assertFalse(menu(order).findItem(R.id.action_duplicate).isVisible());
        shadowOf(order).clickMenuItem(R.id.action_save);
        OrderHeaderDaoImpl dao = new OrderHeaderDaoImpl(orders);
        // The order has been sent once nothing is left unsynchronised locally.
        waitFor(() -> dao.findNotSync(environment()).isEmpty());

        // The server has it, with its lines.
        List<OrderHeaderBeans> sent = new fr.raldario.thuit_core.dao.rest.OrderHeaderDaoImpl(orders).findBySampler(environment(), "101");
        // The server now holds two orders. The one that is not 2201 is the one just created.
        OrderHeaderBeans created = sent.get(0).getServerPK().equals("2201") ? sent.get(1) : sent.get(0);
        assertEquals(2, created.getOrderLineList().size());
        for (OrderLineBeans line : created.getOrderLineList()) {
            // Article 2101 must have quantity 2 and every other line quantity 1, matching the
            // clicks above.
            assertEquals(line.getArticlePK().equals("2101") ? 2 : 1, line.getQuantity());
        }

        // The saved order closes the choice, and the list shows it on return.
        shadowOf(articles).receiveResult(next, Activity.RESULT_OK, shadowOf(order).getResultIntent());
        assertTrue(articles.isFinishing());
        controller.pause().resume();
        RecyclerView rows = laidOut(orders, R.id.orders_list);
        assertEquals(2, rows.getAdapter().getItemCount());
        // The new order comes first in the list, with the saved status label.
        assertEquals("Enregistrée", text(rows.getChildAt(0), R.id.row_orders_status));
    }

    @Test
    public void duplicateStartsANewOrderWithTheSameLines() throws Exception {
        OrdersActivity orders = openOrders().get();
        laidOut(orders, R.id.orders_list).getChildAt(0).performClick();
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, last(orders)).setup().get();
        shadowOf(order).clickMenuItem(R.id.action_duplicate);
        // Duplicating finishes the order screen and starts the article choice.
        assertTrue(order.isFinishing());

        Intent duplicate = last(order);
        OrderHeaderBeans copy = (OrderHeaderBeans) duplicate.getSerializableExtra(ArticlesActivity.EXTRA_ORDER);
        // The copy has no server key and no status, so saving it creates a new order rather than
        // updating the old one.
        assertNull(copy.getServerPK());
        assertNull(copy.getStatusPK());
        RecyclerView list = laidOut(Robolectric.buildActivity(ArticlesActivity.class, duplicate).setup().get(), R.id.articles_list);
        assertEquals("2", text(row(list, "TUB-EDTA"), R.id.row_article_quantity));
        // An article that is not in the order shows an empty quantity, not 0.
        assertEquals("", text(row(list, "TUB-CIT"), R.id.row_article_quantity));
        assertEquals("1", text(row(list, "AIG-21G"), R.id.row_article_quantity));
    }

    @Test
    public void quantitiesStayWithinTheirBoundsAndAnEmptyOrderIsRefused() throws Exception {
        OrdersActivity orders = openOrders().get();
        orders.findViewById(R.id.orders_add).performClick();
        ArticlesActivity articles = Robolectric.buildActivity(ArticlesActivity.class, last(orders)).setup().get();
        View needles = row(laidOut(articles, R.id.articles_list), "AIG-21G");
        // Nothing below 0, nothing above the article's maximum (3).
        needles.findViewById(R.id.row_article_minus).performClick();
        // A minus click at 0 leaves the quantity empty.
        assertEquals("", text(needles, R.id.row_article_quantity));
        for (int i = 0; i < 4; i++) {
            needles.findViewById(R.id.row_article_plus).performClick();
        }
        // Four plus clicks stop at the maximum of 3.
        assertEquals("3", text(needles, R.id.row_article_quantity));
        // Back to 0, the line goes, and the order can't go on empty.
        for (int i = 0; i < 3; i++) {
            needles.findViewById(R.id.row_article_minus).performClick();
        }
        shadowOf(articles).clickMenuItem(R.id.action_next);
        // No screen was started, so last() returns null and the empty-order dialog is what
        // remains.
        assertNull(last(articles));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(articles.getString(R.string.articles_error_empty), text(dialog.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void searchFindsArticlesByCodeOrLabel() throws Exception {
        OrdersActivity orders = openOrders().get();
        orders.findViewById(R.id.orders_add).performClick();
        ArticlesActivity articles = Robolectric.buildActivity(ArticlesActivity.class, last(orders)).setup().get();
        SearchView search = (SearchView) menu(articles).findItem(R.id.action_search).getActionView();
        // With submit false, only the query text changes, and the list filters on it.
        search.setQuery("aig", false);
        // codes() puts a space after each code, so exactly one matching row gives "AIG-21G ".
        waitFor(() -> "AIG-21G ".equals(codes(articles)));
        search.setQuery("citrate", false);
        waitFor(() -> "TUB-CIT ".equals(codes(articles)));
    }

    /** The orders screen opened from the appointments' menu after the login, its refresh over. */
    private ActivityController<OrdersActivity> openOrders() throws Exception {
        AppointmentsActivity appointments = Robolectric.buildActivity(AppointmentsActivity.class, logIn()).setup().get();
        // This empties the queue of screens started during setup, so the next last() returns the
        // orders screen.
        last(appointments);
        shadowOf(appointments).clickMenuItem(R.id.action_apps_orders);
        ActivityController<OrdersActivity> controller = Robolectric.buildActivity(OrdersActivity.class, last(appointments)).setup();
        // The test goes on only after the first refresh from the server is over.
        waitFor(() -> !((SwipeRefreshLayout) controller.get().findViewById(R.id.orders_refresh)).isRefreshing());
        return controller;
    }

    /** The last screen started (null if none), the queue emptied. */
    static Intent last(Activity activity) {
        Intent last = null;
        // Each call removes one intent from the queue, so after the loop the queue is empty. last
        // stays null if nothing was started.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            last = next;
        }
        return last;
    }

    /** The list, its rows laid out. */
    static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // Exact specs of 480 x 1600 let the RecyclerView bind only the rows that fit. Rows beyond
        // 1600 px are not children and cannot be found by row() or codes().
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** The article row of that code. */
    private static View row(RecyclerView list, String code) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (code.equals(text(list.getChildAt(i), R.id.row_article_code))) {
                return list.getChildAt(i);
            }
        }
        // A code with no row on screen fails the test here.
        throw new AssertionError("no row " + code);
    }

    /** The codes of the article rows shown. */
    private static String codes(ArticlesActivity articles) {
        RecyclerView list = laidOut(articles, R.id.articles_list);
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            codes.append(text(list.getChildAt(i), R.id.row_article_code)).append(' ');
        }
        return codes.toString();
    }

    /** The screen's options menu, as the support action bar builds it. */
    private static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String selected(Activity activity, int id) {
        // The inner spinner's selected item must be an EnterpriseBeans, or the cast fails.
        return ((EnterpriseBeans) ((FloatLabelSpinner) activity.findViewById(id)).getSpinner().getSelectedItem()).getName();
    }
}
