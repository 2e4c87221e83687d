/*
 * Collects the country and phone number for verification in a VerificationActivity host. The
 * Region comes from the activity in onCreate. The spinner lists the supported regions, and each
 * selection fills in the calling code through libphonenumber and writes the region back to the
 * activity. The verify button stores the typed number on that same Region and checks it. Only a
 * valid number logs an analytics event and moves to fragment_verify_phone_number, so the next step
 * reads the number from the activity.
 */
package sk.talberel.messenger.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.VerificationActivity;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.Region;

public class EnterPhoneNumberFragment extends Fragment {
    private VerificationActivity activity;
    /**
     * Shared with the activity: selection replaces it and calls setRegion, and verify writes the
     * phone number onto this same object.
     */
    private Region region;

    public static EnterPhoneNumberFragment newInstance() {
        return new EnterPhoneNumberFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (!(context instanceof VerificationActivity)) {
            throw new ClassCastException(context.toString() + " must be instance of VerificationActivity");
        }

        this.activity = (VerificationActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be non-null, because the initial spinner selection reads its region code.
        this.region = activity.getRegion();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_enter_phone_number, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Helper.showSoftKeyboard(this.activity);
        EditText phoneNumberText = view.findViewById(R.id.phone_number);
        final Spinner countriesSpinner = view.findViewById(R.id.country_list);
        final EditText countryCode = view.findViewById(R.id.country_code);
        ArrayList<Region> supportedRegions = Region.getSupportedRegions();
        ArrayAdapter<Region> regionAdapter = new ArrayAdapter<>(this.activity, android.R.layout.simple_spinner_item, supportedRegions);
        regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countriesSpinner.setAdapter(regionAdapter);
        // Tints the spinner background white to match the white selected text set below.
        countriesSpinner.getBackground().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // Child 0 is the view showing the current choice. It can be null before the
                // spinner is laid out, so the recolour is skipped then.
                TextView selected = (TextView) adapter.getChildAt(0);
                if (selected != null) {
                    selected.setTextColor(getResources().getColor(android.R.color.white));
                }
                region = (Region) countriesSpinner.getItemAtPosition(position);
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                // For region code SK, libphonenumber returns 421, so the field shows +421.
                region.setCountryCode(phoneUtil.getCountryCodeForRegion(region.getRegionCode()));
                activity.setRegion(region);
                countryCode.setText("+" + region.getCountryCode());
                phoneNumberText.requestFocus();
            }

            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
        // The initial selection comes from the activity's region. The spinner reports it to the
        // listener above, which fills in the code field.
        countriesSpinner.setSelection(Region.getRegionIndex(supportedRegions, this.region.getRegionCode()));
        // Separators are inserted while the user types, so the text stored on the region includes
        // them.
        phoneNumberText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        Button verifyBtn = view.findViewById(R.id.verify);
        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                region.setPhoneNumber(phoneNumberText.getText().toString());
                // Checked in order: empty, then format. Only a number that passes both proceeds.
                if (region.getPhoneNumber().isEmpty()) {
                    phoneNumberText.setError(getString(R.string.phone_number_empty));
                } else if (!region.hasValidPhoneNumber()) {
                    phoneNumberText.setError(getString(R.string.phone_number_format));
                } else {
                    EnterPhoneNumberFragment.this.activity.getFirebaseAnalytics().logEvent("verification_number", new Bundle());
                    Helper.hideSoftKeyboard(EnterPhoneNumberFragment.this.activity);
                    EnterPhoneNumberFragment.this.activity.changeFragment("fragment_verify_phone_number");
                }
            }
        });
    }
}
