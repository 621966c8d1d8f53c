/*
 * Abstract base that binds BiologyAnalysisBeans into row_analysis rows, with subclasses supplying
 * each item through getItem. Each bind sets the label and tints the checkbox with the tube colour.
 * It shows or hides the refund icon and fills the volume, delay and temperature columns. It also
 * tints the detail button, wires both click handlers to the optional listener, and checks the box
 * when the current appointment already contains the analysis. setAppointment swaps the appointment
 * and forces every visible row to rebind, so the checkmarks follow the new appointment.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.core.beans.ColorBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.RecyclerSectionAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;

/**
 * Adapteur pour representer les informations d'un examen.
 * <p/>
 * Lorsque l'utilisateur valide une ligne il se produit un evenement.
 *
 */
public abstract class BioAnalysisAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerSectionAdapter<VH, BioAnalysisAdapter.BiologyViewHolder> {
    /**
     * Tag for the log
     */
    private static final String TAG = "fr.raldario";

    /**
     * Contextte de l'application.
     */
    protected Context mContext;
    /**
     * Environnment de l'application.
     */
    protected Environment mEnvironment;

    /**
     * Appointment to display the analysis.
     */
    protected AppointmentBeans mAppointment;

    /**
     * Initialise le contexte.
     *
     * @param context     Contexte de l'application
     * @param environment L'environnement
     */
    public BioAnalysisAdapter(Context context, Environment environment, AppointmentBeans appointmentBeans) {
        this.mContext = context;
        this.mEnvironment = environment;
        this.mAppointment = appointmentBeans;
    }

    /**
     * Definition du rendez-vous dont on representera les examens.
     *
     * @param appointmentBeans RendezVous
     */
    public final void setAppointment(AppointmentBeans appointmentBeans) {
        // Without notifyDataSetChanged, the visible rows would keep the checkmarks computed
        // against the previous appointment.
        this.mAppointment = appointmentBeans;
        this.notifyDataSetChanged();
    }

    @Override
    public BioAnalysisAdapter<VH>.BiologyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_analysis, viewGroup, false);
        return new BiologyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BioAnalysisAdapter.BiologyViewHolder holder, final int position) {
        // The item comes from the subclass's getItem, which receives the position exactly as given
        // here.
        final BiologyAnalysisBeans biology = getItem(position);
        ColorBeans colorTube = biology.getColorCodedTube();

        holder.label.setText(biology.getLabel());
        // The checkbox is reset to unchecked first because holders are recycled. Only the loop at
        // the end may set it back to checked.
        holder.checkBox.setImageResource(R.drawable.ic_checkbox_uncheck);

        // Prepare the color tube
        if (colorTube == null || colorTube.getServerPK().equals("0")) {
            // When there is no tube, or its server key is "0", the checkbox is tinted opaque
            // black.
            holder.checkBox.setColorFilter(Color.argb(255, 0, 0, 0));
        } else {
            // The tube's RGB components are used with alpha 255; for example, red 200, green 0,
            // blue 0 gives an opaque red tint.
            holder.checkBox.setColorFilter(Color.argb(255, colorTube.getRed(), colorTube.getGreen(), colorTube.getBlue()));
        }

        // Display the refund or not
        if ("0".equals(biology.getRefundPK())) {
            // INVISIBLE keeps the icon's space so the columns stay aligned. A null refund key
            // shows the icon, because "0".equals(null) is false.
            holder.imgRefund.setVisibility(View.INVISIBLE);
        } else {
            holder.imgRefund.setVisibility(View.VISIBLE);
        }

        // Collected volume.
        if (biology.getCollectedVolume() == null) {
            holder.volume.setText("");
        } else {
            // Values of up to 6 characters are shown as they are, and 7 or more become "+". For
            // example, "5 ml" (4 characters) is shown, while "10.5 ml" (7 characters) becomes "+".
            if (biology.getCollectedVolume().length() < 7) {
                holder.volume.setText(biology.getCollectedVolume());
            } else {
                holder.volume.setText("+"); // 6 char max
            }
        }

        // Technical delay.
        if (biology.getTechnicalDelay() == null) {
            holder.delay.setText("");
        } else {
            if (biology.getTechnicalDelay().length() < 7) {
                holder.delay.setText(biology.getTechnicalDelay());
            } else {
                holder.delay.setText("+"); // 6 char max
            }
        }

        // Temperature.
        if (biology.getStorageTemperature() == null) {
            holder.temperature.setText("");
        } else {
            if (biology.getStorageTemperature().length() < 7) {
                holder.temperature.setText(biology.getStorageTemperature());
            } else {
                holder.temperature.setText("+"); // 6 char max
            }
        }

        // Define the color.
        if (biology.getPreparationComment() == null) {
            // mutate() separates this drawable's state from other instances of the same resource,
            // so one row's tint does not leak into others. Setting the filter to null clears a red
            // tint left by a recycled row.
            holder.detail.getDrawable().mutate().setColorFilter(null);
        } else {
            holder.detail.getDrawable().mutate().setColorFilter(
                    Color.argb(255, 255, 0, 0),
                    PorterDuff.Mode.SRC_ATOP
            );
        }

        // The listener field is read at click time, so a listener set after binding still receives
        // clicks. The index passed is the position at bind time.
        holder.detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedListener != null) {
                    // The detail press passes the detail button as the view, whereas a row click
                    // passes the whole item view.
                    selectedListener.onDetailPress(mContext, mEnvironment, holder.detail, position);
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedListener != null) {
                    selectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, position);
                }
            }
        });

        // mAppointment must be non-null before any row binds. The appointment's analyses are
        // scanned linearly with equals, and the scan stops at the first match.
        for (AnalysisBeans analysisBeans : mAppointment.getAnalysisList()) {
            if (biology.equals(analysisBeans.getAnalysis())) {
                holder.checkBox.setImageResource(R.drawable.ic_checkbox_checked);
                break;
            }
        }
    }

    /**
     * Null until setSelectedListener is called; clicks are silently ignored while it is null.
     */
    private BioAnalysisSelectedListener selectedListener;

    public BioAnalysisSelectedListener getSelectedListener() {
        return selectedListener;
    }

    /**
     * Definit le listener qui recevra un evement a chaque fois qu'une ligne est selectionnee.
     *
     * @param selectedListener Le listener
     */
    public void setSelectedListener(BioAnalysisSelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    /**
     * Retourne l'item a l'index passé en parametre.
     *
     * @param index L'index
     * @return L'analyse correspondante
     */
    public abstract BiologyAnalysisBeans getItem(int index);

    /**
     * Interface pour les classes qui souhaitent être notifiées de la sélection d'une ligne ou du détail d'un examen.
     */
    public static interface BioAnalysisSelectedListener extends SelectedListener {
        /**
         * Adds a detail-button callback to the row selection callback, onSelectedItem, inherited
         * from SelectedListener.
         */
        void onDetailPress(Context context, Environment environment, View view, int index);
    }

    /**
     * Vue d'une examen.
     */
    class BiologyViewHolder extends RecyclerView.ViewHolder {

        /**
         * The row elements.
         */
        TextView label;
        ImageView checkBox;
        ImageView imgRefund;
        TextView volume;
        TextView delay;
        TextView temperature;
        ImageButton detail;

        /**
         * The views are looked up by id once per holder, so binding a recycled row does not search
         * the layout again.
         */
        public BiologyViewHolder(View itemView) {
            super(itemView);
            this.label = (TextView) itemView.findViewById(R.id.row_analysis_label);
            this.checkBox = (ImageView) itemView.findViewById(R.id.row_analysis_checkbox);
            this.imgRefund = (ImageView) itemView.findViewById(R.id.row_analysis_refund);
            this.volume = (TextView) itemView.findViewById(R.id.row_analysis_volume);
            this.delay = (TextView) itemView.findViewById(R.id.row_analysis_delay);
            this.temperature = (TextView) itemView.findViewById(R.id.row_analysis_temperature);
            this.detail = (ImageButton) itemView.findViewById(R.id.row_analysis_detail);
        }
    }
}
