package fr.raldario.core.utils;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saisie d'une date de naissance au format jj/mm/aaaa. Only digits are typed; the slashes are put
 * in as the digits come, e.g. typing 17031984 shows "17/03/1984".
 */
public class BirthdateEditText extends EditText {

    private static final String DATE_FORMAT = "dd/MM/yyyy";

    public BirthdateEditText(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(DATE_FORMAT.length())});
        setHint(DATE_FORMAT);
        addTextChangedListener(new TextWatcher() {
            private boolean mFormatting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mFormatting) {
                    return;
                }
                mFormatting = true;
                // A slash goes in only before the digit that follows it, so erasing a slash is
                // not undone.
                final String digits = s.toString().replaceAll("\\D", "");
                final StringBuilder text = new StringBuilder();
                for (int i = 0; i < digits.length() && text.length() < DATE_FORMAT.length(); i++) {
                    if (DATE_FORMAT.charAt(text.length()) == '/') {
                        text.append('/');
                    }
                    text.append(digits.charAt(i));
                }
                if (!text.toString().equals(s.toString())) {
                    s.replace(0, s.length(), text);
                }
                mFormatting = false;
            }
        });
    }

    /**
     * Format of the date typed.
     */
    public String getDateFormat() {
        return DATE_FORMAT;
    }

    /**
     * The date typed, at midnight in the device time zone, or null when the text is not a valid
     * date (e.g. "31/02/1984").
     */
    public Date getDate() {
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setLenient(false);
        try {
            return format.parse(getText().toString());
        } catch (ParseException e) {
            return null;
        }
    }
}
