/*
 * Tests the private sales screen and the account form, both reached from the appointments screen's
 * menu. openPrivateSales builds the appointments activity from a login intent and follows its menu
 * item to PrivateSalesActivity; openAccount goes one step further to AccountPrivateSalesActivity
 * for the default login. Discounts are read from the laid-out list and opened sites from the data
 * of the last started intent. Form outcomes are read from the title or message of the latest
 * dialog. Saved accounts are checked through both the SQL and the REST SamplerPasserelle DAOs.
 */
package fr.raldario.thuit.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.R;
import fr.raldario.thuit_core.beans.SamplerPasserelleBeans;
import fr.raldario.thuit_core.dao.rest.SamplerPasserelleDaoImpl;

import static fr.raldario.thuit.activities.OrdersTest.last;
import static fr.raldario.thuit.activities.OrdersTest.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Private sales and the private-sales account, against the lab server stand-in: sampler 101 has an
 * account (VP-101, one discount, an auto-login URL), sampler 102 (ide.lilas) has none.
 */
public class PrivateSalesTest extends LabServerTest {

    @Before
    public void countTheTasks() {
        AppointmentsTest.countTasks();
    }

    @Test
    public void discountsOfTheAccountListedAndTheSiteOpensThroughAutoLogin() throws Exception {
        // The same login intent is used to open the screen twice.
        Intent start = logIn();
        PrivateSalesActivity sales = openPrivateSales(start);
        // Waits for exactly one discount before its row is read.
        waitFor(() -> laidOut(sales, R.id.discount_list).getAdapter().getItemCount() == 1);
        RecyclerView list = laidOut(sales, R.id.discount_list);
        assertEquals("Tensiomètre au bras", text(list.getChildAt(0), R.id.row_discount_title));
        assertEquals("20%", text(list.getChildAt(0), R.id.row_discount_percent));
        // The account came first, and is now known locally.
        assertEquals("VP-101", new fr.raldario.thuit_core.dao.sql.SamplerPasserelleDaoImpl(sales).findByServerPK(environment(), "101").getVpPk());
        // Opened again, the account known locally, then refreshed: still its discount.
        PrivateSalesActivity again = openPrivateSales(start);
        AppointmentsTest.waitForTasks();
        assertEquals(1, laidOut(again, R.id.discount_list).getAdapter().getItemCount());
        // onRefresh is called directly; the reload must keep the single discount and add no
        // duplicate.
        again.onRefresh();
        AppointmentsTest.waitForTasks();
        assertEquals(1, laidOut(again, R.id.discount_list).getAdapter().getItemCount());

        shadowOf(sales).clickMenuItem(R.id.action_websit);
        // Opening the site is polled for, since its data is the account's auto-login address.
        waitFor(() -> shadowOf(sales).peekNextStartedActivity() != null);
        assertEquals("https://ventes-privees.example/connexion?jeton=demo-101", last(sales).getDataString());
    }

    @Test
    public void withoutAccountTheSiteOpensThroughItsPlainUrlAndTheAccountIsCreated() throws Exception {
        // Logs in as the sampler with no account.
        Intent start = logIn("ide.lilas", "lilas1234");
        PrivateSalesActivity sales = openPrivateSales(start);
        // The offer dialog appears asynchronously, and title gives null until a dialog with that
        // title exists.
        waitFor(() -> sales.getString(R.string.private_sales_no_account_title).equals(title(ShadowDialog.getLatestDialog())));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();

        // While the offer is still open, the site opens at once through its plain address, with no
        // wait.
        shadowOf(sales).clickMenuItem(R.id.action_websit);
        assertEquals("https://ventes-privees.example/ws", last(sales).getDataString());

        // Accepting the offer starts the account form, whose login field is prefilled.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(sales).peekNextStartedActivity() != null);
        AccountPrivateSalesActivity account = Robolectric.buildActivity(AccountPrivateSalesActivity.class, last(sales)).setup().get();
        // The form starts from the sampler.
        assertEquals("julien.bernard@example.org", field(account, R.id.account_private_login).getText().toString());
        // The password and its confirmation match, and the phone is filled in before validating.
        field(account, R.id.account_private_password).setText("Lilas2024");
        field(account, R.id.account_private_confirm).setText("Lilas2024");
        field(account, R.id.account_private_phone).setText("04 00 00 01 02");
        shadowOf(account).clickMenuItem(R.id.action_valid_account);
        // Success is recognised by the create title, as opposed to the update title of an existing
        // account.
        waitFor(() -> account.getString(R.string.account_private_sales_success_title_create).equals(title(ShadowDialog.getLatestDialog())));

        // The REST DAO finds the new account under the sampler's key, with the login the form was
        // prefilled with.
        SamplerPasserelleBeans created = new SamplerPasserelleDaoImpl(account).find(environment(), "102");
        assertEquals("julien.bernard@example.org", created.getLogin());
        assertEquals(Long.valueOf(102), created.getSamplerPasserelleId());
        // The private sales opened again: the new account's discount and site.
        PrivateSalesActivity again = openPrivateSales(start);
        AppointmentsTest.waitForTasks();
        assertEquals("Garrots à usage unique", text(laidOut(again, R.id.discount_list).getChildAt(0), R.id.row_discount_title));
        shadowOf(again).clickMenuItem(R.id.action_websit);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        // The new account now opens the site through its auto-login address instead of the plain
        // one.
        assertEquals("https://ventes-privees.example/connexion?jeton=demo-102", last(again).getDataString());
    }

    @Test
    public void accountUpdatedWithTheScreenFields() throws Exception {
        AccountPrivateSalesActivity account = openAccount();
        // An existing account's login field is disabled.
        assertFalse(field(account, R.id.account_private_login).isEnabled());
        field(account, R.id.account_private_city).setText("Villeurbanne");
        shadowOf(account).clickMenuItem(R.id.action_valid_account);
        waitFor(() -> account.getString(R.string.account_private_sales_success_title_update).equals(title(ShadowDialog.getLatestDialog())));
        // The city change is checked on the server through the REST DAO.
        assertEquals("Villeurbanne", new SamplerPasserelleDaoImpl(account).find(environment(), "101").getTown());
    }

    @Test
    public void aFieldRefusedByTheServerShowsItsMessage() throws Exception {
        AccountPrivateSalesActivity account = openAccount();
        // A blank city gets past the form and is refused by the server. The server's own message
        // is shown, and the stored town keeps its earlier value.
        field(account, R.id.account_private_city).setText(" ");
        shadowOf(account).clickMenuItem(R.id.action_valid_account);
        waitFor(() -> account.getString(R.string.account_private_sales_error_title).equals(title(ShadowDialog.getLatestDialog())));
        assertEquals("Le champ town est obligatoire.", message(ShadowDialog.getLatestDialog()));
        assertEquals("Lyon", new SamplerPasserelleDaoImpl(account).find(environment(), "101").getTown());
    }

    @Test
    public void theFormRefusesABadMailAndBadPasswords() throws Exception {
        AccountPrivateSalesActivity account = openAccount();
        // The checks are reached in order. First the two passwords differ; then they match but,
        // being all lowercase, fail the pattern; then the login is not a mail.
        field(account, R.id.account_private_password).setText("Abcdefg1");
        field(account, R.id.account_private_confirm).setText("Abcdefg2");
        assertRefused(account, R.string.account_private_sales_error_password_control);
        field(account, R.id.account_private_password).setText("abcdefg1");
        field(account, R.id.account_private_confirm).setText("abcdefg1");
        assertRefused(account, R.string.account_private_sales_error_password_regex);
        // setText still changes the disabled login field, so the mail check can be reached.
        field(account, R.id.account_private_login).setText("claire.martin");
        assertRefused(account, R.string.account_private_sales_error_mail_control);
    }

    /** The private sales opened from the appointments' menu. */
    private static PrivateSalesActivity openPrivateSales(Intent appointmentsIntent) {
        AppointmentsActivity appointments = Robolectric.buildActivity(AppointmentsActivity.class, appointmentsIntent).setup().get();
        // The intent returned by this first call to last is dropped; only the one the menu item
        // starts is used to build the screen.
        last(appointments);
        shadowOf(appointments).clickMenuItem(R.id.action_apps_private_sales);
        return Robolectric.buildActivity(PrivateSalesActivity.class, last(appointments)).setup().get();
    }

    /** Sampler 101's account screen, opened from the private sales once the account is known. */
    private static AccountPrivateSalesActivity openAccount() throws Exception {
        PrivateSalesActivity sales = openPrivateSales(logIn());
        // The discount is waited for so the account is loaded before its menu item is used.
        waitFor(() -> laidOut(sales, R.id.discount_list).getAdapter().getItemCount() == 1);
        shadowOf(sales).clickMenuItem(R.id.action_account);
        return Robolectric.buildActivity(AccountPrivateSalesActivity.class, last(sales)).setup().get();
    }

    private static void assertRefused(AccountPrivateSalesActivity account, int message) {
        shadowOf(account).clickMenuItem(R.id.action_valid_account);
        // Only the dialog's message is compared, not its title.
        assertEquals(account.getString(message), message(ShadowDialog.getLatestDialog()));
    }

    private static EditText field(Activity activity, int id) {
        // The generic findViewById result is inferred as EditText, so an id for another view type
        // fails here with ClassCastException.
        return activity.findViewById(id);
    }

    /** The title of an app dialog, null for none or another kind. */
    private static String title(Dialog dialog) {
        // A null dialog gives null rather than throwing, so this can be polled in waitFor before
        // any dialog is shown.
        TextView title = dialog == null ? null : dialog.findViewById(R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    private static String message(Dialog dialog) {
        // The message is read from the window's decor view under android.R.id.message; unlike
        // title, this throws on a null dialog.
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }
}
