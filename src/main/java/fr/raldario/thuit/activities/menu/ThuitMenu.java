package fr.raldario.thuit.activities.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import fr.raldario.thuit.environment.Environment;

/**
 * Menu contextuel propre à un objet (un patient par exemple).
 *
 * @param <T> Le type de l'objet du menu.
 */
public interface ThuitMenu<T> {

    /**
     * Remplit le menu avec les entrées disponibles pour l'objet.
     */
    void fill(Context context, Environment environment, Menu menu, T item);

    /**
     * Exécute l'entrée choisie.
     *
     * @return {@code true} si la sélection est traitée.
     */
    boolean onSelectedItem(MenuItem item);
}
