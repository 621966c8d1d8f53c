/*
 * Feeds a four-section list for one appointment: attachments and prescriptions, analyses, samples,
 * and result transmission. The sampler's settings in the Environment decide which rows each
 * section holds, so getNumberOfRow and the getCell helpers must agree on the same rows for the
 * same settings. Each helper inflates a new row, and its button and spinner listeners write
 * straight into the AppointmentBeans held by the SampleRecord, which is why setSampleRecord must
 * run before the list asks for rows. Four spinner adapters are shared by all rows and filled
 * through the setters, and a PadAsyncTask subclass fetches renewable prescription images that have
 * no local link yet.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.ColorBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.FloatLabelSpinner;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.utils.SectionAdapter;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.SampleBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.sql.SamplerEstablishmentDaoImpl;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * Serves exactly four sections, indexed 0 to 3 by the same if chain in getNumberOfRow,
 * getHeaderCell and getCell, so adding a section means changing all three together with
 * getNumberOfSection.
 */
public class AppointmentDetailAdapter extends SectionAdapter {

	private static final String TAG = "fr.raldario";

	private Context mContext;
	private Environment mEnvironment;
	/**
	 * Set by setSampleRecord; every count and cell reads the appointment from it, so it is null
	 * until that call and must be set before the list is shown.
	 */
	private SampleRecord mSampleRecord;

	/**
	 * Each spinner adapter is created once and reused by every row built for its spinner, so data
	 * passed through the setters below reaches all rows that show it.
	 */
	private PatientTransmissionAdapter mTransmissionAdapter;
	private LaboratoryCareAdapter mLaboratoryCareAdapter;
	private CollectorAdapter mCollectorAdapter;
	private PharmacyAdapter mPharmacyAdapter;

	/**
	 * Whether section 3 shows the pharmacy row. It is turned on when the result transmission mode
	 * is "-70037", in setSampleRecord or in the patient result spinner, and only that spinner
	 * turns it off again.
	 */
	private Boolean mShowPharmacy = false;
	/**
	 * Renewable appointments listed in section 0 after the prescription row; they are counted only
	 * while the appointment is not over.
	 */
	private List<AppointmentBeans> mRenewable;
	/**
	 * In colour sample mode each entry is one row of section 2, in list order, so position indexes
	 * this list directly.
	 */
	private List<ColorBeans> mColors;

	/**
	 * Only the value "0" adds the laboratory care row to section 3; null or any other value leaves
	 * it out.
	 */
	private String mLaboratoryCareMultiplePK;

	/**
	 * Builds the shared spinner adapters and empty lists, then resolves the laboratory care
	 * setting once; it is not read again if the sampler or office changes later.
	 */
	public AppointmentDetailAdapter(Context context, Environment environment) {
		super(context);
		mContext = context;
		mEnvironment = environment;
		mTransmissionAdapter = new PatientTransmissionAdapter(mContext, mEnvironment);
		mLaboratoryCareAdapter = new LaboratoryCareAdapter(mContext, mEnvironment);
		mCollectorAdapter = new CollectorAdapter(mContext, mEnvironment);
		mPharmacyAdapter = new PharmacyAdapter(mContext, mEnvironment);

		mRenewable = new ArrayList<AppointmentBeans>();
		mColors = new ArrayList<ColorBeans>();

        // When the DAO lookup throws DaoException the field stays null, so section 3 then has no
        // laboratory care row.
        try {
            // Samplers with the replacement function read the laboratory care setting from the
            // sampler-establishment row of the current office. All others read it from the sampler
            // itself. The office server PK must parse as a long; without an office the setting is
            // null.
            if (mEnvironment.getSampler().getFonctionId().equals(SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT)) {
                SamplerEstablishmentDaoImpl samplerEstablishmentDao = new SamplerEstablishmentDaoImpl(context);
                mLaboratoryCareMultiplePK = environment.getOffice() == null ? null : Long.toString(samplerEstablishmentDao.findByEstablishmentSample(environment,  Long.parseLong(environment.getOffice().getServerPK())).getLaboratoryCareMultipleId());
            } else {
                mLaboratoryCareMultiplePK = mEnvironment.getSampler().getLaboratoryCareMultiplePK();
            }
        } catch (DaoException daoException) {

        }


	}

	/**
	 * Must be called before the list requests any row, since every count and cell reads the
	 * appointment from this record.
	 */
	public void setSampleRecord(SampleRecord sampleRecord) {
		mSampleRecord = sampleRecord;
		// The null test comes first because the mode PK may be unset; only "-70037" turns the
		// pharmacy row on, and any other mode leaves the flag as it was.
		if (mSampleRecord.getAppointment().getTransmissionModeResultPK() != null && mSampleRecord.getAppointment().getTransmissionModeResultPK().equals("-70037")) {
			mShowPharmacy = true;
		}
		notifyDataSetChanged();
	}

	/**
	 * Keeps the caller's list object itself, so later changes to it show only after another
	 * notifyDataSetChanged.
	 */
	public void setRenewable(List<AppointmentBeans> renewable) {
		mRenewable = renewable;
		notifyDataSetChanged();
	}

	public void setColors(List<ColorBeans> colors) {
		mColors = colors;
		notifyDataSetChanged();
	}

	/**
	 * Unlike the three setters below, this one calls notifyDataSetChanged on neither adapter.
	 */
	public void setTransmissionModes(List<CatalogBeans> transmissionModes) {
		mTransmissionAdapter.setTransmissions(transmissionModes);
	}

	/**
	 * The spinner's enabled state depends on this list being empty and is set only when the row is
	 * built, so it follows a change only once the row is rebuilt.
	 */
	public void setLaboratories(Collection<EnterpriseBeans> laboratories) {
		mLaboratoryCareAdapter.setLaboratories(laboratories);
		mLaboratoryCareAdapter.notifyDataSetChanged();
	}

	public void setCollectors(Collection<EnterpriseBeans> collectors) {
		mCollectorAdapter.setCollectors(collectors);
		mCollectorAdapter.notifyDataSetChanged();
	}

	public void setPharmacies(Collection<EnterpriseBeans> pharmacies) {
		mPharmacyAdapter.setPharmacies(pharmacies);
		mPharmacyAdapter.notifyDataSetChanged();
	}

	/**
	 * Example for section 0: phone prescription "0", two renewables, appointment not over and
	 * multi-picts "0" give 1 + 2 + 1 = 4 rows. Example for section 3: pharmacy shown, laboratory
	 * care "0" and collector "1" give 1 + 1 + 1 = 3 rows.
	 */
	@Override
	public int getNumberOfRow(int section) {
		AppointmentBeans appointment = mSampleRecord.getAppointment();

		int nbRow = 0;
		if (0 == section) {
			SamplerBeans sampler = mEnvironment.getSampler();

			// Any phone prescription value other than "0" leaves section 0 with the attachment row
			// alone, or with no row when multi-picts is not "0" either.
			if ("0".equals(sampler.getPhonePrescriptionPK())) {
				nbRow = 1;
				if(!appointment.isOver()) {
					nbRow += mRenewable.size();
				}
			}

			if ("0".equals(sampler.getMultiPictsPk())) {
				nbRow++;
			}
		} else if (1 == section) {
			SamplerBeans sampler = mEnvironment.getSampler();
			if ("0".equals(sampler.getPhoneAnalysisPK())) {
				nbRow = 1;
			}

		} else if (2 == section) {
			// Colour mode gives one row per colour and quantity mode a single counter row; any
			// other sample setting leaves section 2 empty.
			if (CatalogDao.PHONE_SAMPLE_COLOR_RESUME.equals(mEnvironment.getSampler().getPhoneSamplePK())) {
				nbRow = mColors.size();
			} else if (CatalogDao.PHONE_SAMPLE_QUANTITY.equals(mEnvironment.getSampler().getPhoneSamplePK())) {
				nbRow = 1;
			}
		} else if (3 == section) {
			SamplerBeans sampler = mEnvironment.getSampler();

			nbRow = 1;
			if (mShowPharmacy) {
				nbRow += 1;
			}

			if (mLaboratoryCareMultiplePK != null && "0".equals(mLaboratoryCareMultiplePK)) {
				nbRow += 1;
			}

			// The deposit row is the last position in getCellAtTransmissionSection, so leaving it
			// out only shortens the count and shifts no other row.
			if ("0".equals(sampler.getCollectorPK())) {
				nbRow += 1;
			}

		}

		return nbRow;
	}

	/**
	 * Inflates a new header on each call without reusing convertView, and picks the title resource
	 * by section index.
	 */
	@Override
	public View getHeaderCell(ViewGroup parent, View convertView, int section) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.row_appointment_header, parent,
				false);

		TextView headerTitle = (TextView) row.findViewById(R.id.header_title);

		int viewId = 0;
		if (0 == section) {
			viewId = R.string.appointment_label_attachment;
		} else if (1 == section) {
			viewId = R.string.appointment_label_analysis;
		} else if (2 == section) {
			viewId = R.string.appointment_label_sample;
		} else if (3 == section) {
			viewId = R.string.appointment_label_transmission;
		}

		headerTitle.setText(viewId);

		return row;
	}

	/**
	 * Returns null for any position the chosen helper has no row for, so each helper must match
	 * getNumberOfRow position by position.
	 */
	@Override
	public View getCell(ViewGroup parent, View convertView, int section, int position) {
		View row = null;
		if (0 == section) {
			row = getCellAtPrescriptionSection(parent, position);
		} else if (1 == section) {
			row = getCellAtAnalysisSection(parent, position);
		} else if (2 == section) {
			row = getCellAtSampleSection(parent, position);
		} else if (3 == section) {
			row = getCellAtTransmissionSection(parent, position);
		}

		return row;
	}

	private View getCellAtPrescriptionSection(ViewGroup parent, int position) {
		View row = null;
		// When the prescription setting is "-1", every row of section 0 is the attachment row.
		// Otherwise the attachment row comes after the prescription row and the renewables, which
		// are only listed while the appointment is not over. With 2 listed renewables that is
		// position 3, which is nbRenewable + 1.
		int nbRenewable = mSampleRecord.getAppointment().isOver() ? 0 : mRenewable.size();
		if ("-1".equals(mEnvironment.getSampler().getPhonePrescriptionPK())
				|| ("0".equals(mEnvironment.getSampler().getMultiPictsPk())
					&& position == nbRenewable + 1)) {
			row = getAttachmentCell(parent);
		} else if (position == 0) {
			row = getPrescriptionCell(parent);
		} else if (position - 1 < nbRenewable) {
			row = getRenewablePrescriptionCell(parent, position);
		}

		return row;
	}

	@NonNull
	private View getAttachmentCell(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.row_label, parent, false);

		ImageView rowLabelImage = (ImageView) row.findViewById(R.id.row_label);
		TextView detail = (TextView) row.findViewById(R.id.row_detail);

		rowLabelImage.setImageResource(R.drawable.btn_appointment_plus);

		int nbAttachments = mSampleRecord.getAttachments().size();
		detail.setText(mContext.getResources().getQuantityString(R.plurals.appointment_label_attachment_other_number, nbAttachments, nbAttachments));

		return row;
	}

	@NonNull
	private View getRenewablePrescriptionCell(ViewGroup parent, int position) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AppointmentBeans appointment = mSampleRecord.getAppointment();
		View row;
		row = inflater.inflate(R.layout.row_bottom_detail, parent, false);

		// position - 1 because position 0 is the prescription row; getCellAtPrescriptionSection
		// only calls this for positions 1 to nbRenewable.
		AppointmentBeans prescription = mRenewable.get(position - 1);
		ImageView rowLabelImage = (ImageView) row.findViewById(R.id.row_label);
		TextView detail = (TextView) row.findViewById(R.id.row_detail);
		TextView address = (TextView) row.findViewById(R.id.patient_row_address);

		// Converts 44 dp to pixels for this screen's density; at density 2.0 the icon is capped at
		// 88 px.
		int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, mContext.getResources().getDisplayMetrics());
		rowLabelImage.setMaxWidth(iconSize);
		rowLabelImage.setMaxHeight(iconSize);

		// With a local link the image loads from the app's files directory; without one,
		// PrescriptionFileSync fetches the file and later fills the same ImageView.
		if (prescription.getPrescription().getLink() != null) {
			File prescriptionFile = new File(mContext.getFilesDir(), prescription.getPrescription().getLink());
			Glide.with(mContext).load(prescriptionFile).into(rowLabelImage);
		} else {
			new PrescriptionFileSync(rowLabelImage).execute(prescription);
		}

		if (prescription.getPrescription().getFileName() != null) {
			// In use means the appointment's own prescription has an original whose file name
			// equals this renewable's; each step of that chain is null-checked, and any null or
			// mismatch gives the to-use label instead.
			if (appointment.getPrescription() != null
					&& appointment.getPrescription().getOriginal() != null
					&& appointment.getPrescription().getOriginal().getFileName() != null
					&& appointment.getPrescription().getOriginal().getFileName().equals(prescription.getPrescription().getFileName())) {
				address.setText(R.string.appointment_label_attachment_prescription_renewable_in_use);
				address.setTextColor(mContext.getResources().getColor(android.R.color.holo_blue_dark));
			} else {
				address.setText(R.string.appointment_label_attachment_prescription_renewable_to_use);
			}
		}

		// The date uses the device's date format from android.text.format.DateFormat and fills the
		// detail line, not the address line.
		if (prescription.getPrescription().getDateRenewal() != null) {
			DateFormat sdf = android.text.format.DateFormat
					.getDateFormat(mContext.getApplicationContext());
			detail.setText(mContext.getResources().getString(R.string.appointment_label_attachment_prescription_validity_date, sdf.format(prescription.getPrescription().getDateRenewal())));
		}

		return row;
	}

	@NonNull
	private View getPrescriptionCell(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PrescriptionBeans prescription = mSampleRecord.getAppointment().getPrescription();
		View row;
		if (prescription != null && prescription.getDateRenewal() != null) {
			row = inflater.inflate(R.layout.row_bottom_detail, parent, false);
		} else {
			row = inflater.inflate(R.layout.row_label, parent, false);
		}

		ImageView rowLabelImage = (ImageView) row.findViewById(R.id.row_label);
		TextView detail = (TextView) row.findViewById(R.id.row_detail);
		// Looked up in either layout, but used only under the renewal-date condition that chose
		// row_bottom_detail.
		TextView address = (TextView) row.findViewById(R.id.patient_row_address);

		rowLabelImage.setImageResource(R.drawable.btn_appointment_plus);

		// A prescription counts as selected only once it has a local link; without one, even with
		// a file name, the row offers a new prescription.
		if (prescription != null && prescription.getLink() != null) {
			detail.setText(R.string.appointment_label_attachment_prescription_selected);
			if (prescription != null && prescription.getDateRenewal() != null) {
				DateFormat sdf = android.text.format.DateFormat
						.getDateFormat(mContext.getApplicationContext());
				address.setText(mContext.getResources().getString(R.string.appointment_label_attachment_prescription_validity_date, sdf.format(prescription.getDateRenewal())));
			}
		} else {
			detail.setText(R.string.appointment_label_new_prescription);
		}
		return row;
	}

	/**
	 * A single row whose text is the analysis count through a plurals resource; the text turns red
	 * as soon as one analysis has a getDateO value.
	 */
	private View getCellAtAnalysisSection(ViewGroup parent, int position) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.row_label, parent, false);

		ImageView rowLabelImage = (ImageView) row.findViewById(R.id.row_label);
		TextView detail = (TextView) row.findViewById(R.id.row_detail);

		rowLabelImage.setImageResource(R.drawable.btn_appointment_plus);

		AppointmentBeans appointment = mSampleRecord.getAppointment();

		int number = appointment.getAnalysisList().size();
		detail.setText(mContext.getResources().getQuantityString(R.plurals.appointment_label_analysis_number, number, number));
		// Stops at the first match, since the red colour is the same for one dated analysis or
		// many.
		for (AnalysisBeans analysis : appointment.getAnalysisList()) {
			if (analysis.getDateO() != null) {
				detail.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_dark));
				break;
			}
		}

		return row;
	}

	/**
	 * Tests the same sample setting as getNumberOfRow; in any other mode it returns null, but the
	 * row count is then 0, so it is never asked.
	 */
	private View getCellAtSampleSection(ViewGroup parent, int position) {
		View row = null;
		if (CatalogDao.PHONE_SAMPLE_COLOR_RESUME.equals(mEnvironment.getSampler().getPhoneSamplePK())) {
			row = getCellAtSampleColorSection(parent, position);
		} else if (CatalogDao.PHONE_SAMPLE_QUANTITY.equals(mEnvironment.getSampler().getPhoneSamplePK())) {
			row = getCellAtSampleQuantitySection(parent);
		}

		return row;
	}

	/**
	 * Builds one tube counter for mColors at position: shows that colour's sample count, wires
	 * minus and plus unless the appointment is over, and colours both buttons with getStrokeColor.
	 */
	private View getCellAtSampleColorSection(ViewGroup parent, int position) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.row_sample, parent, false);

		final TextView nbTube = (TextView) row.findViewById(R.id.row_sample_number);
		ImageView tube = (ImageView) row.findViewById(R.id.row_sample_tube);
		final Button minus = (Button) row.findViewById(R.id.row_sample_minus);
		final Button plus = (Button) row.findViewById(R.id.row_sample_plus);

		AppointmentBeans appointment = mSampleRecord.getAppointment();
		final ColorBeans color = mColors.get(position);
		// Each click handler looks the sample up again, because a click may create or remove it
		// after this row was built.
		final SampleBeans sample = getSample(color);
		// Colour PK "0" hides the tube image but still gives a working counter.
		if ("0".equals(color.getServerPK())) {
			tube.setVisibility(View.INVISIBLE);
		} else {
			// Color.argb packs the four channels into one int; alpha 255, red 255, green 0, blue 0
			// gives 0xFFFF0000.
			tube.setColorFilter(Color.argb(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue()));
		}
		if (sample == null) {
			nbTube.setText("0");
		} else {
			nbTube.setText(String.valueOf(sample.getColorSampleCount()));
		}

		if (appointment.isOver()) {
			minus.setEnabled(false);
			plus.setEnabled(false);
		} else {
			// Returns at once when no sample exists for this colour, so the count never goes below
			// 0.
			minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public synchronized void onClick(View v) {
					SampleBeans sample = getSample(color);
					if (sample == null) {
						return;
					}

					AppointmentBeans appointment = mSampleRecord.getAppointment();

					// Decrements and restyles first; at 0 the sample leaves the appointment's
					// list, so the next minus finds none and stops. getStrokeColor still sees the
					// zero-count sample and shows red when an analysis needs this colour.
					int count = sample.getColorSampleCount() - 1;
					sample.setColorSampleCount(count);
					nbTube.setText(String.valueOf(sample.getColorSampleCount()));

					int stroke = getStrokeColor(sample, color);
					GradientDrawable gradientDrawable1 = (GradientDrawable) minus.getBackground();
			        gradientDrawable1.setStroke(1, stroke);
					minus.setTextColor(stroke);

			        GradientDrawable gradientDrawable2 = (GradientDrawable) plus.getBackground();
			        gradientDrawable2.setStroke(1, stroke);
			        plus.setTextColor(stroke);

					if (count == 0) {
						appointment.getSampleList().remove(sample);
					}
				}
			});

			// On the first press creates a zero-count sample for this colour and adds it to the
			// appointment's list, then raises the count.
			plus.setOnClickListener(new View.OnClickListener() {
				@Override
				public synchronized void onClick(View v) {
					AppointmentBeans appointment = mSampleRecord.getAppointment();
					SampleBeans sample = getSample(color);
					if (sample == null) {
						sample = new SampleBeans();
						sample.setAppointment(appointment);
						sample.setColorPK(color.getServerPK());
						sample.setColorSampleCount(0);
						appointment.getSampleList().add(sample);
					}
					int current = sample.getColorSampleCount();
					// Caps the count at 9: a press at 9 returns before the value, text or strokes
					// change.
					if (current >= 9) {
						return;
					}
					current++;
					sample.setColorSampleCount(current);
					nbTube.setText(String.valueOf(sample.getColorSampleCount()));

					int stroke = getStrokeColor(sample, color);
					GradientDrawable gradientDrawable1 = (GradientDrawable) minus.getBackground();
			        gradientDrawable1.setStroke(1, stroke);
					minus.setTextColor(stroke);

			        GradientDrawable gradientDrawable2 = (GradientDrawable) plus.getBackground();
			        gradientDrawable2.setStroke(1, stroke);
			        plus.setTextColor(stroke);
				}
			});
		}

		// Initial stroke for the freshly built row, using the same rule the handlers reapply after
		// each change.
		int stroke = getStrokeColor(sample, color);
        GradientDrawable gradientDrawable1 = (GradientDrawable) minus.getBackground();
        gradientDrawable1.setStroke(1, stroke);
		minus.setTextColor(stroke);

		GradientDrawable gradientDrawable2 = (GradientDrawable) plus.getBackground();
		gradientDrawable2.setStroke(1, stroke);
		plus.setTextColor(stroke);

		return row;
	}

	/**
	 * Linear search of the appointment's samples by colour PK, returning the first match or null;
	 * it calls equals on each sample's colour PK, so each sample in the list needs a non-null one.
	 */
	private SampleBeans getSample(ColorBeans color) {
		AppointmentBeans appointment = mSampleRecord.getAppointment();
		for (SampleBeans sample : appointment.getSampleList()) {
			if (sample.getColorPK().equals(color.getServerPK())) {
				return sample;
			}
		}

		return null;
	}

	/**
	 * Blue when no analysis of the appointment uses this colour's tube; otherwise green for a
	 * positive count and red for a missing or zero one. A required colour at count 0 gives
	 * 0xFFFF0000.
	 */
	private int getStrokeColor(SampleBeans sample, ColorBeans color) {
		boolean found = false;
		AppointmentBeans appointment = mSampleRecord.getAppointment();
		Iterator<AnalysisBeans> analysisIter = appointment.getAnalysisList().iterator();
		while (analysisIter.hasNext() && !found) {
			// Each analysis needs a colour-coded tube with a server PK, or this getter chain
			// throws; the loop stops at the first match.
			if (analysisIter.next().getAnalysis().getColorCodedTube().getServerPK().equals(color.getServerPK())) {
				found = true;
			}
		}

		int stroke;
		if (found) {
			if (sample != null && sample.getColorSampleCount() > 0) {
				stroke = 0xFF00FF00; // green
			} else {
				stroke = 0xFFFF0000; // red
			}
		} else {
			stroke = 0xFF0000FF; // blue
		}

		return stroke;
	}

	/**
	 * One counter for the appointment's total sample number, independent of colours; the tube
	 * image is hidden and both buttons are always blue.
	 */
	private View getCellAtSampleQuantitySection(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.row_sample, parent, false);

		final TextView nbTube = (TextView) row.findViewById(R.id.row_sample_number);
		ImageView tube = (ImageView) row.findViewById(R.id.row_sample_tube);
		final Button minus = (Button) row.findViewById(R.id.row_sample_minus);
		final Button plus = (Button) row.findViewById(R.id.row_sample_plus);

		tube.setVisibility(View.INVISIBLE);

		GradientDrawable gradientDrawable1 = (GradientDrawable) minus.getBackground();
        gradientDrawable1.setStroke(1, 0xFF0000FF);
        minus.setTextColor(0xFF0000FF);

        GradientDrawable gradientDrawable2 = (GradientDrawable) plus.getBackground();
        gradientDrawable2.setStroke(1, 0xFF0000FF);
        plus.setTextColor(0xFF0000FF);

		AppointmentBeans appointment = mSampleRecord.getAppointment();
		// Only a count never set starts at 0; the row is rebuilt on every refresh and keeps the count.
		if (appointment.getSampleNumber() == null) {
			appointment.setSampleNumber(0);
		}

		// Holds only the value at build time; each click handler reads getSampleNumber again.
		final int currentNumber = appointment.getSampleNumber();
		nbTube.setText(mContext.getResources().getQuantityString(R.plurals.appointment_label_sample_number, currentNumber, currentNumber));

		if (appointment.isOver()) {
			minus.setEnabled(false);
			plus.setEnabled(false);
		} else {
			minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public synchronized void onClick(View v) {
					AppointmentBeans appointment = mSampleRecord.getAppointment();

					int current = appointment.getSampleNumber();
					// Keeps the count at 0 or above: a minus at 0 changes neither the value nor
					// the text.
					if (current > 0) {
						current--;
						appointment.setSampleNumber(current);
						nbTube.setText(mContext.getResources().getQuantityString(R.plurals.appointment_label_sample_number, current, current));
					}
				}
			});

			plus.setOnClickListener(new View.OnClickListener() {
				@Override
				public synchronized void onClick(View v) {
					AppointmentBeans appointment = mSampleRecord.getAppointment();

					// No upper bound here, unlike the cap of 9 in colour mode.
					int current = appointment.getSampleNumber() + 1;
					appointment.setSampleNumber(current);
					nbTube.setText(mContext.getResources().getQuantityString(R.plurals.appointment_label_sample_number, current, current));
				}
			});
		}

		return row;
	}

	private View getCellAtTransmissionSection(ViewGroup parent, int position) {
		View row = null;
		// The first chain covers patient result and pharmacy; the second is a separate if that
		// fills the positions the first left null.
		if (position == 0) {
			row = getPatientResultCell(parent);
		} else if (mShowPharmacy && position == 1) {
			row = getPharmacyCell(parent);
		}

		// Rows of section 3 are, in order: patient result at 0, pharmacy when mShowPharmacy,
		// laboratory care when mLaboratoryCareMultiplePK is "0", then deposit. With both extra
		// rows, laboratory care is at 2 and deposit at 3; with neither, deposit is at 1. Any
		// mLaboratoryCareMultiplePK other than "0", null included, means no laboratory care row.
		if (("0".equals(mLaboratoryCareMultiplePK) && mShowPharmacy && position == 2) || ("0".equals(mLaboratoryCareMultiplePK) && !mShowPharmacy && position == 1)) {
			row = getLaboratoryCareCell(parent);
		} else if (("0".equals(mLaboratoryCareMultiplePK) && mShowPharmacy && position == 3)
				|| (("0".equals(mLaboratoryCareMultiplePK) && !mShowPharmacy) || (!"0".equals(mLaboratoryCareMultiplePK) && mShowPharmacy )) && position == 2
				|| (!"0".equals(mLaboratoryCareMultiplePK) && !mShowPharmacy) && position == 1) {
			row = getDepositCell(parent);
		}

		return row;
	}

	/**
	 * Deposit spinner backed by the shared collector adapter; it stores the chosen collector's
	 * server PK on the appointment, or null for position 0.
	 */
	private View getDepositCell(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.row_right_spinner, parent, false);

		final FloatLabelSpinner spinner = (FloatLabelSpinner) row.findViewById(R.id.row_spinner);
		spinner.setLabelText(R.string.appointment_label_deposit);

		// The click is passed on only while the spinner is enabled, so a disabled spinner can't be
		// opened by tapping the row.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (spinner.getSpinner().isEnabled()) {
					spinner.getSpinner().performClick();
				}
			}
		});

		AppointmentBeans appointment = mSampleRecord.getAppointment();

		// redefined spinner adapter for each new cell, after that all cell
		// see modifications
		spinner.getSpinner().setAdapter(mCollectorAdapter);
		// Disabled when the collector list is empty.
		spinner.getSpinner().setEnabled(!mCollectorAdapter.getCollectors().isEmpty());
		spinner.getSpinner().setSelection(mCollectorAdapter.getPosition(appointment.getCollectorPK()));

		// A finished appointment gets a disabled spinner with no background and no chosen
		// listener, so the stored collector stays as it is.
		if (appointment.isOver()) {
			spinner.getSpinner().setEnabled(false);
			spinner.getSpinner().setBackground(null);
		} else {
			spinner.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
				@Override
				public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
					AppointmentBeans appointment = mSampleRecord.getAppointment();

					// Position 0 clears the collector; every other position reads the item back
					// from the adapter.
					if (position == 0) {
						appointment.setCollectorPK(null);
						return;
					}

					appointment.setCollectorPK(((EnterpriseBeans) mCollectorAdapter.getItem(position)).getServerPK());
				}

				@Override
				public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {
				}
			});
		}

		return row;
	}

	/**
	 * Same pattern as the deposit row, but the choice is stored as a long establishment id parsed
	 * from the pharmacy's server PK.
	 */
	private View getPharmacyCell(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.row_right_spinner, parent, false);

		final FloatLabelSpinner spinner = (FloatLabelSpinner) row.findViewById(R.id.row_spinner);
		spinner.setLabelText(R.string.appointment_label_pharmacy);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (spinner.getSpinner().isEnabled()) {
					spinner.getSpinner().performClick();
				}
			}
		});

		AppointmentBeans appointment = mSampleRecord.getAppointment();

		// redefined spinner adapter for each new cell, after that all cell
		// see modifications
		spinner.getSpinner().setAdapter(mPharmacyAdapter);
		spinner.getSpinner().setEnabled(!mPharmacyAdapter.getPharmacies().isEmpty());
		// Without a stored id the spinner keeps its default selection; a stored id is turned back
		// into the string PK the adapter looks up.
		if (appointment.getTransmissionResultEstablishmentId() != null) {
			spinner.getSpinner().setSelection(mPharmacyAdapter.getPosition(Long.toString(appointment.getTransmissionResultEstablishmentId())));
		}

		if (appointment.isOver()) {
			spinner.getSpinner().setEnabled(false);
			spinner.getSpinner().setBackground(null);
		} else {
			spinner.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
				@Override
				public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
					AppointmentBeans appointment = mSampleRecord.getAppointment();

					if (position == 0) {
						appointment.setTransmissionResultEstablishmentId(null);
						return;
					}

					// parseLong needs a numeric server PK; a non-numeric one throws
					// NumberFormatException inside this listener.
					appointment.setTransmissionResultEstablishmentId(Long.parseLong(((EnterpriseBeans) mPharmacyAdapter.getItem(position)).getServerPK()));
				}

				@Override
				public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {
				}
			});
		}

		return row;
	}

	/**
	 * Same pattern again, except that every position, 0 included, stores that laboratory's server
	 * PK, so this row offers no choice that clears it.
	 */
	private View getLaboratoryCareCell(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.row_right_spinner, parent, false);

		final FloatLabelSpinner spinner = (FloatLabelSpinner) row.findViewById(R.id.row_spinner);
		spinner.setLabelText(R.string.appointment_label_transmission_laboratory);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (spinner.getSpinner().isEnabled()) {
					spinner.getSpinner().performClick();
				}
			}
		});

		AppointmentBeans appointment = mSampleRecord.getAppointment();

		// redefined spinner adapter for each new cell, after that all cell
		// see modifications
		spinner.getSpinner().setAdapter(mLaboratoryCareAdapter);
		spinner.getSpinner().setEnabled(!mLaboratoryCareAdapter.getLaboratories().isEmpty());
		spinner.getSpinner().setSelection(mLaboratoryCareAdapter.getPosition(appointment.getLaboratoryCarePK()));

		if (appointment.isOver()) {
			spinner.getSpinner().setEnabled(false);
			spinner.getSpinner().setBackground(null);
		} else {
			spinner.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
				@Override
				public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
					AppointmentBeans appointment = mSampleRecord.getAppointment();

					appointment.setLaboratoryCarePK(((EnterpriseBeans) mLaboratoryCareAdapter.getItem(position)).getServerPK());
				}

				@Override
				public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {
				}
			});
		}

		return row;
	}

	/**
	 * Result transmission spinner; choosing a mode can add or remove the pharmacy row, which
	 * changes section 3's row count and positions.
	 */
	private View getPatientResultCell(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.row_right_spinner, parent, false);

		final FloatLabelSpinner spinner = (FloatLabelSpinner) row.findViewById(R.id.row_spinner);
		spinner.setLabelText(R.string.appointment_label_transmission_patient);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (spinner.getSpinner().isEnabled()) {
					spinner.getSpinner().performClick();
				}
			}
		});

		AppointmentBeans appointment = mSampleRecord.getAppointment();

		// redefined spinner adapter for each new cell, after that all cell
		// see modifications
		spinner.getSpinner().setAdapter(mTransmissionAdapter);
		// Unlike the other three spinners, this one is not disabled when its list is empty.
		spinner.getSpinner().setSelection(mTransmissionAdapter.getPosition(appointment.getTransmissionModeResultPK()));

		if (appointment.isOver()) {
			spinner.getSpinner().setEnabled(false);
			spinner.getSpinner().setBackground(null);
		} else {
			spinner.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
				@Override
				public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
					AppointmentBeans appointment = mSampleRecord.getAppointment();
					CatalogBeans newTransmissionMode = (CatalogBeans) mTransmissionAdapter.getItem(position);
					// Leaving mode "-70037" hides the pharmacy row and clears the stored pharmacy
					// id; entering it shows the row. notifyDataSetChanged rebuilds the list so
					// getNumberOfRow and the position mapping see the new flag.
					if (mShowPharmacy && !newTransmissionMode.getServerPK().equals("-70037")) {
						mShowPharmacy = false;
						appointment.setTransmissionResultEstablishmentId(null);
						notifyDataSetChanged();
					} else if (!mShowPharmacy && newTransmissionMode.getServerPK().equals("-70037")) {
						mShowPharmacy = true;
						notifyDataSetChanged();
					}

					// Stored in every case, also when the mode equals the one already set.
					appointment.setTransmissionModeResultPK(newTransmissionMode.getServerPK());
				}

				@Override
				public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {
				}
			});
		}

		return row;
	}

	/**
	 * No item objects are exposed; rows are built straight from the appointment.
	 */
	@Override
	public Object getItem(int section, int position) {
		return null;
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	/**
	 * Fixed at 4, matching the section indices 0 to 3 handled in getNumberOfRow, getHeaderCell and
	 * getCell.
	 */
	@Override
	public int getNumberOfSection() {
		return 4;
	}

	/**
	 * Fetches a renewable prescription's file and loads it into the ImageView given at
	 * construction.
	 */
	private class PrescriptionFileSync extends PadAsyncTask<AppointmentBeans, Void, AppointmentBeans> {

		private ImageView mImageView;

		PrescriptionFileSync(ImageView imageView) {
			super(mContext, mEnvironment);
			mImageView = imageView;
		}

		@Override
		protected AppointmentBeans doIt(AppointmentBeans... params) throws DaoException, LoginException, UpdateException, ResetException {
			AppointmentBeans renewable = params[0];
			if (renewable.getPrescription().getFileName() != null) {
				if (renewable.getPrescription().getLink() != null) {
					return renewable;
				}

				try {
					EnclosureDaoImpl enclosureDao = new EnclosureDaoImpl(mContext);
					enclosureDao.download(mEnvironment, renewable.getPrescription());
					return renewable;
				} catch (HttpStatusCodeException e) {
					return null;
				}
			}

			return null;
		}

		@Override
		protected void onSuccessExecute(AppointmentBeans renewable) {
			// Clears the image when nothing came back, when the link is still null after the
			// download, or when AppointmentActivity.isActive() is false; otherwise loads the file
			// from the app's files directory.
			if (renewable == null || renewable.getPrescription().getLink() == null || !AppointmentActivity.isActive()) {
				mImageView.setImageBitmap(null);
			} else {
				File prescriptionFile = new File(mContext.getFilesDir(), renewable.getPrescription().getLink());
				Glide.with(mContext).load(prescriptionFile).into(mImageView);
			}
		}
	}
}
