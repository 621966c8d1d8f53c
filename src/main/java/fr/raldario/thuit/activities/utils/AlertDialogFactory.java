package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.raldario.core.utils.BirthdateEditText;
import fr.raldario.thuit.R;

import java.util.Date;

public class AlertDialogFactory {

    /**
     * Boite de dialogue demandant la date de naissance du patient
     * @param pContext le context utilisé
     * @param pShowSkip affiche ou non le bouton permettant de passer la saisie
     * @param pOnBirthdateListener l'objet devant gérer les diverses interactions
     * @return la boite de dialogue créée
     */
    public static AlertDialog createBirthdate(Context pContext, boolean pShowSkip, final OnBirthdateListener pOnBirthdateListener) {

        // Created first so the button listeners and the text watcher can capture it.
        final BirthdateEditText input = new BirthdateEditText(pContext);
        // mise en forme de la boite de dialogue
        AlertDialog.Builder builder = new AlertDialog.Builder(pContext)
                .setMessage(R.string.patient_scanner_label_birthdate)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int pWhich) {
                        // OK is enabled only once the text length matches the date format, so
                        // getDate() reads a fully typed value.
                        pOnBirthdateListener.onDate(pDialog, input.getDate());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int pWhich) {
                        pOnBirthdateListener.onCancel(pDialog);
                    }
                });
        // The skip button exists only when asked for, so onSkip() is never called otherwise.
        if(pShowSkip) {
            builder.setNeutralButton(R.string.patient_scanner_label_birthdate_sos, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface pDialog, int pWhich) {
                    pOnBirthdateListener.onSkip(pDialog);
                }
            });
        }
        input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        builder.setView(input);
        // Back and outside touches do not close the dialog, so it ends only through one of its
        // buttons.
        builder.setCancelable(false);

        // Built before the watcher is added, because the watcher needs the dialog's positive
        // button.
        final AlertDialog dialog = builder.create();

        // modification de la boite de dialogue quand l'utilisateur rentre une date de naissance
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence pCharSequence, int pI, int pI1, int pI2) {
            }

            @Override
            public void onTextChanged(CharSequence pCharSequence, int pI, int pI1, int pI2) {
            }

            @Override
            public void afterTextChanged(Editable pEditable) {
                // Checks length only: with a 10-character format, any 10 characters enable OK,
                // whether or not they form a real date.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(pEditable.length() == input.getDateFormat().length());
            }
        });

        // désactivation du bouton ok au démarrage
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface pDialog) {
                // Done on show because the buttons only exist once the dialog is shown. OK stays
                // disabled until the watcher enables it.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        return dialog;
    }

    /**
     * Interface permettant de gérer le retour de la boite de dialogue renseignant la date de naissance d'un patient
     */
    public interface OnBirthdateListener {
        /**
         * Méthode appelée si l'utilisateur ne veut pas entrer la date de naissance du patient
         * @param pDialog l'objet reliée à cet événement
         */
        void onSkip(DialogInterface pDialog);

        /**
         * Méthode appelée si l'utilisateur valide la date.
         * @param pDialog l'objet reliée à cet événement
         * @param pDate la date renseignée par l'utilisateur
         */
        void onDate(DialogInterface pDialog, Date pDate);

        /**
         * Méthode appelée si l'utilisateur clique sur le bouton annuler
         * @param pDialog l'objet reliée à cet événement
         */
        void onCancel(DialogInterface pDialog);
    }
 }
