/*
 * Drives the attachments screen of a record end to end under Robolectric. It opens the record,
 * follows its attachments row into AttachmentsActivity, adds two photos through a simulated camera
 * result and the type dialog that follows each one, previews one photo full screen and removes the
 * other. It then checks what the record keeps and what the record's summary row shows. photograph
 * must come before chooseType, because chooseType works on the latest dialog, which the camera
 * result opens.
 */
package fr.raldario.thuit.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.TouchImageView2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The attachments of a record (AttachmentsActivity): listed, photographed, typed, shown, removed.
 */
public class AttachmentsTest extends RecordTest {

    @Test
    public void attachmentsAreListedAddedThroughTheCameraShownAndRemoved() throws Exception {
        ActivityController<AppointmentActivity> record = openRecord("BERNARDIN");
        AppointmentActivity screen = record.get();
        clickRow(screen, ATTACHMENTS, lastRow(screen, ATTACHMENTS));
        // The attachments screen is built from the exact intent the record screen started, so it
        // gets whatever extras the record passed.
        ActivityController<AttachmentsActivity> controller =
                Robolectric.buildActivity(AttachmentsActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        AttachmentsActivity attachments = controller.get();
        RecyclerView list = (RecyclerView) attachments.findViewById(R.id.attachments_list);
        // Her health insurance card, sent with this appointment.
        rowWithText(list, R.id.row_attachment_type, "Carte de mutuelle");

        photograph(attachments, "identite.jpeg");
        // Its type is asked for at once.
        chooseType("Pièce d'identité");
        photograph(attachments, "floue.jpeg");
        chooseType("Carte de mutuelle");
        // Lays the list out so that bound view holders exist; before layout,
        // findViewHolderForAdapterPosition returns null.
        layout(attachments);
        // Tapping the preview of the row at position 0 adds a full-screen image view as the last
        // child of the main layout.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_attachment_preview).performClick();
        ViewGroup main = (ViewGroup) attachments.findViewById(R.id.attachments_main);
        // The photo shows full screen until it is tapped.
        assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof TouchImageView2);
        main.getChildAt(main.getChildCount() - 1).performClick();
        // Tapping the image removes it, which leaves the main layout with its single original
        // child.
        assertEquals(1, main.getChildCount());

        // The blurred photo, not sent yet, is taken out of the record from its type's dialog.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_attachment_type).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the main looper so that any work queued by the negative button has run before the
        // record is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<FactBeans> kept = record(controller).getAttachments();
        // Two remain: the card that was already on the record and the identity photo.
        assertEquals(2, kept.size());
        assertEquals("identite.jpeg", kept.get(0).getEnclosure().getLink());
        assertEquals("1062", kept.get(0).getDocumentTypePk());
        back(attachments, screen);
        // The record screen's summary row counts the remaining attachments.
        assertEquals("2 pièces jointes", text(row(screen, ATTACHMENTS, lastRow(screen, ATTACHMENTS)), R.id.row_detail));
    }

    /** Takes a photo through the camera screen, which hands back the name of the file it wrote. */
    private static void photograph(AttachmentsActivity attachments, String fileName) throws Exception {
        shadowOf(attachments).clickMenuItem(R.id.action_camera);
        Intent camera = shadowOf(attachments).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // Writes a file under the returned name in the app's files directory, so a file exists
        // when the attachments screen handles the result.
        Files.write(new File(attachments.getFilesDir(), fileName).toPath(), new byte[] {1, 2, 3});
        shadowOf(attachments).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(CameraActivity.EXTRA_FILENAME, fileName));
    }

    /**
     * Clicks the entry of the latest dialog whose text equals label exactly. If no entry matches,
     * it throws an AssertionError naming the label, so a renamed type fails clearly.
     */
    private static void chooseType(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (label.equals(dialog.getListView().getItemAtPosition(i).toString())) {
                // With a null view, the position is passed both as the position and as the id.
                dialog.getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no type " + label);
    }
}
