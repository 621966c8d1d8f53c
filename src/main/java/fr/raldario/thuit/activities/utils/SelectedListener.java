package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.view.View;

import fr.raldario.thuit.environment.Environment;

/**
 * Reçoit les actions de l'utilisateur sur une ligne d'une liste : la sélection (clic) et l'appui
 * long.
 */
public interface SelectedListener {

    /**
     * @param context Le contexte de la liste.
     * @param environment L'environnement.
     * @param view La vue de la ligne.
     * @param position La position de la ligne dans l'adapter.
     */
    void onSelectedItem(Context context, Environment environment, View view, int position);

    /**
     * @return {@code true} si l'appui long est consommé.
     */
    boolean onLongPressItem(Context context, Environment environment, View view, int position);
}
