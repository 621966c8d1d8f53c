/*
 * Exercises the REST DAOs for samplers, tours, appointments and attachments against the lab server
 * that LabServerTest provides, after each test logs in with logIn(). Every DAO is built on the
 * Robolectric application context and reads the session from environment(). Paged downloads go
 * through appointmentPages, whose callback keeps each page's server keys and appends that page's
 * reported total to the shared sizes list, so sizes.get(0) is the total from the first page
 * fetched in a test. The tests whose result depends on what a download returns call
 * forgetDownloads() first.
 */
package fr.raldario.thuit_core.dao;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.HttpMethod;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.FactDaoImpl;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.LabServerTest;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.rest.SamplerDaoImpl;
import fr.raldario.thuit_core.dao.rest.ThuitFactDaoImpl;
import fr.raldario.thuit_core.dao.rest.TourDaoImpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The REST DAOs against the lab server stand-in: they fetch its data and change it.
 */
public class RestDaoTest extends LabServerTest {

    /**
     * Callers put only samplerID in the variable map, so exchange fills position and quantity for
     * each page it asks for.
     */
    private static final String APPOINTMENTS = "appointment/search/sampler/{samplerID}?position={position}&quantity={quantity}";

    /**
     * Robolectric's application context, shared by every DAO and by the private files that
     * writeFile creates and the attachment test reads back.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Totals that the server reports with each page. */
    private final List<Integer> sizes = new ArrayList<>();

    /** The sampler's appointments, fetched page by page as the DAO fetches them: the server keys of each page. */
    private List<List<String>> appointmentPages(int quantity) {
        List<List<String>> pages = new ArrayList<>();
        Map<String, Object> variables = new HashMap<>();
        variables.put("samplerID", "101");
        // exchange calls the lambda once per page of at most quantity beans, in the order
        // received. Keys stay grouped by page so tests can count pages and their lengths. Each
        // page adds one total to sizes, and sizes is never cleared within a test.
        new AppointmentDaoImpl(context).exchange(environment(), HttpMethod.GET, APPOINTMENTS, variables, quantity, (ListResponse<AppointmentBeans> page) -> {
            List<String> keys = new ArrayList<>();
            for (AppointmentBeans appointment : page.getBeans()) {
                keys.add(appointment.getServerPK());
            }
            pages.add(keys);
            sizes.add(page.getSize());
        });
        return pages;
    }

    private List<String> allAppointments() {
        List<String> keys = new ArrayList<>();
        // Pages of 50, flattened in the order the server sent them.
        appointmentPages(50).forEach(keys::addAll);
        return keys;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, which replaces any file of that name. It returns the same
     * bytes it wrote, both in the platform charset, so a test can compare them with what it reads
     * back.
     */
    private byte[] writeFile(String name, String content) throws Exception {
        try (FileOutputStream out = context.openFileOutput(name, 0)) {
            out.write(content.getBytes());
        }
        return content.getBytes();
    }

    @Test
    public void logsInWithTheSamplersCredentialsOnly() throws Exception {
        logIn();
        Environment env = environment();
        // The logged-in environment carries sampler 101, office 301 and the GREYSCALE prescription
        // filter.
        assertEquals("101", env.getSampler().getServerPK());
        assertEquals("301", env.getOffice().getServerPK());
        assertEquals("GREYSCALE", env.getParams().getPrescriptionFilter().name());

        // The right login and lab with a wrong password: connect must throw LoginException.
        Environment intruder = new Environment();
        SamplerBeans user = new SamplerBeans();
        user.setMnemonic(LOGIN);
        user.setPassword("wrong");
        intruder.setUser(user);
        intruder.setLabo(LABO);
        assertThrows(LoginException.class, () -> new SamplerDaoImpl(context).connect(intruder));
    }

    @Test
    public void downloadsTheTourAndTheAppointmentsByPages() throws Exception {
        logIn();
        List<TourBeans> tours = new TourDaoImpl(context).find(environment());
        // The first tour is 801, with three deposits.
        assertEquals("801", tours.get(0).getServerPK());
        assertEquals(3, tours.get(0).getDepositList().size());
        List<List<String>> pages = appointmentPages(4);
        List<String> keys = new ArrayList<>();
        pages.forEach(keys::addAll);
        int size = sizes.get(0);
        assertEquals(4, pages.get(0).size());
        // With a total of 10 and pages of 4, the pages hold 4, 4 and 2 keys, and (10 + 3) / 4 = 3
        // pages. The set check that follows proves no key repeats across pages.
        assertEquals((size + 3) / 4, pages.size());
        assertEquals(size, new HashSet<>(keys).size());
        assertTrue(keys.containsAll(Arrays.asList("1701", "1702", "1703", "1704", "1705", "1706")));
        // A size that is a multiple of the page asks no empty page
        assertEquals(1, appointmentPages(size).size());
    }

    @Test
    public void ifModifiedSinceLeavesOutWhatDidNotChange() throws Exception {
        logIn();
        forgetDownloads();
        // The download then falls in a later second than every date it reports, and the change after it
        Thread.sleep(1000);
        // The first full download returns several appointments. Then only 1702 is changed on the
        // server.
        assertTrue(allAppointments().size() > 1);
        AppointmentDaoImpl appointments = new AppointmentDaoImpl(context);
        AppointmentBeans changed = appointments.find(environment(), "1702");
        changed.setClinicalInformation("Patient sous AVK");
        appointments.update(environment(), changed);

        // The second download returns the updated appointment alone.
        assertEquals(Collections.singletonList("1702"), allAppointments());
    }

    @Test
    public void aPageThatFailsLeavesItsVisitsToTheNextDownload() throws Exception {
        logIn();
        forgetDownloads();
        Map<String, Object> variables = new HashMap<>();
        variables.put("samplerID", "101");
        List<String> saved = new ArrayList<>();
        // Saving the second page fails, and the download stops there
        assertThrows(DaoException.class, () -> new AppointmentDaoImpl(context).exchange(environment(), HttpMethod.GET, APPOINTMENTS, variables, 4, (ListResponse<AppointmentBeans> page) -> {
            // The first call saves page one and records its total. The second call finds saved
            // non-empty and throws.
            if (!saved.isEmpty()) {
                throw new DaoException("disque plein");
            }
            page.getBeans().forEach(appointment -> saved.add(appointment.getServerPK()));
            sizes.add(page.getSize());
        }));

        List<String> next = allAppointments();
        // The next download returns as many appointments as the first page's total announced, so
        // the visits of the unsaved pages are still fetched.
        assertEquals(sizes.get(0).intValue(), next.size());
        assertTrue(next.containsAll(Arrays.asList("1701", "1702", "1703", "1704", "1705", "1706")));
    }

    @Test
    public void uploadsARecordWithItsFiles() throws Exception {
        logIn();
        Environment env = environment();
        // The REST call downloads the sampler's appointments. The SQL DAO then reads them back
        // from the local database, and get(1) takes the second one, which the checks below treat
        // as 1702.
        new AppointmentDaoImpl(context).findBySampler(env, "101");
        AppointmentBeans visit = new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(context).findBySampler(env, "101", null, new Date()).get(1);
        // The prescription's photo, then the appointment done
        PrescriptionBeans prescription = visit.getPrescription();
        writeFile("ordonnance-1702.jpg", "ordonnance");
        prescription.setLink("ordonnance-1702.jpg");
        new EnclosureDaoImpl(context).upload(env, prescription);
        visit.setDateSample(new Date());
        // Marks the finished visit as not synchronized before saving. The server then reports it
        // SYNCHRONIZED.
        visit.setSync(false);
        new AppointmentDaoImpl(context).save(env, visit);
        // An attachment: its file, then its fact
        FactBeans attachment = new FactBeans();
        attachment.setEnclosure(new EnclosureBeans());
        byte[] card = writeFile("carte-1702.jpg", "carte de mutuelle");
        attachment.getEnclosure().setLink("carte-1702.jpg");
        attachment.setEntityPk("1502");
        attachment.setFatherId("1702");
        attachment.setDocumentTypePk("1061");
        // The fact is first saved locally, then its file is uploaded, then the fact is created on
        // the server, in that order.
        new fr.raldario.core.dao.sql.FactDaoImpl(context).save(env, attachment);
        new EnclosureDaoImpl(context).upload(env, attachment.getEnclosure());
        new FactDaoImpl(context).create(env, attachment);

        AppointmentBeans done = new AppointmentDaoImpl(context).find(env, "1702");
        assertNotNull(done.getDateSample());
        assertEquals(AppointmentBeans.Status.SYNCHRONIZED, done.getStatus());
        assertEquals("ordonnance-1702.jpg", done.getPrescription().getFileName());
        FactBeans back = new ThuitFactDaoImpl(context).findPatientAttachment(env, "1502", "1702").get(0);
        // The download writes the enclosure to the local file named by its link. Reading that file
        // must give exactly the bytes written for the card.
        new EnclosureDaoImpl(context).download(env, back);
        try (FileInputStream in = context.openFileInput(back.getEnclosure().getLink())) {
            assertArrayEquals(card, in.readAllBytes());
        }
    }

    @Test
    public void addsUpdatesAndDeletesOnTheServer() throws Exception {
        logIn();
        Environment env = environment();
        AppointmentDaoImpl appointments = new AppointmentDaoImpl(context);
        AppointmentBeans added = new AppointmentBeans();
        added.setSamplerPK("101");
        added.setDate(new Date());
        added.setClinicalInformation("Ajouté");
        added.setPrescription(new PrescriptionBeans());
        // The appointment is stored in the local database before it is sent. The server key is
        // read from the bean that create returns.
        new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(context).create(env, added);
        AppointmentBeans created = appointments.create(env, added);
        String key = created.getServerPK();
        assertTrue(allAppointments().contains(key));
        assertEquals("Ajouté", appointments.find(env, key).getClinicalInformation());

        created.setClinicalInformation("Modifié");
        appointments.update(env, created);
        // A find after update shows the change stored under the same key.
        assertEquals("Modifié", appointments.find(env, key).getClinicalInformation());

        appointments.delete(env, created);
        // Later lists leave out only what did not change; the deleted one changed, and is gone
        assertFalse(allAppointments().contains(key));
    }
}
