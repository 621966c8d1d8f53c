package fr.raldario.core.log;

import android.content.Context;
import android.util.Log;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.LogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Journal de l'application envoyé au serveur.<br>
 * Each message is appended to a file of the application's private folder. On upload the current
 * file is closed under a new name, then every closed file is sent; a file is deleted once sent,
 * so the ones that failed are sent again next time.
 */
public final class Logger {

    private static final String TAG = "fr.raldario";
    private static final String FOLDER = "logs";
    private static final String CURRENT = "current.log";

    private Logger() {
    }

    /**
     * Ajoute un message au journal si son niveau atteint celui de l'environnement.
     *
     * @param level niveau du message
     * @param context contexte de l'application
     * @param environment environnement (niveau de log, utilisateur)
     * @param message message
     * @param clazz classe à l'origine du message
     * @param method méthode à l'origine du message
     */
    public static synchronized void log(LogLevel level, Context context, Environment environment, String message, Class<?> clazz, String method) {
        if (level.compareTo(environment.getLogLevel()) < 0) {
            return;
        }
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);
        final String user = environment.getUser() == null ? "-" : environment.getUser().getMnemonic();
        final String line = String.format("%s %s [%s] %s.%s: %s%n", format.format(new Date()), level, user, clazz.getName(), method, message);
        Writer writer = null;
        try {
            writer = new FileWriter(new File(getFolder(context), CURRENT), true);
            writer.write(line);
        } catch (IOException e) {
            Log.e(TAG, "Impossible d'écrire le journal", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Envoie le journal au serveur. A DaoException only stops the upload until next time; other
     * failures, such as an unreachable server, reach the caller.
     *
     * @param context contexte de l'application
     * @param environment environnement
     */
    public static void uploadLogFile(Context context, Environment environment) {
        final File folder = getFolder(context);
        synchronized (Logger.class) {
            final File current = new File(folder, CURRENT);
            if (current.length() > 0) {
                current.renameTo(new File(folder, System.currentTimeMillis() + ".log"));
            }
        }
        final LogDaoImpl dao = new LogDaoImpl(context);
        try {
            for (File file : folder.listFiles()) {
                if (!CURRENT.equals(file.getName())) {
                    dao.upload(environment, file);
                }
            }
        } catch (DaoException e) {
            Log.e(TAG, "Impossible d'envoyer le journal", e);
        }
    }

    private static File getFolder(Context context) {
        final File folder = new File(context.getFilesDir(), FOLDER);
        folder.mkdirs();
        return folder;
    }
}
