/*
 * Holds one phone-number region known to libphonenumber, with a display name in the default
 * locale, an optional country code, and a phone number kept in both E.164 and international forms.
 * getSupportedRegions builds every supported region sorted by display name. getRegionIndex finds a
 * code in such a list, and hasValidPhoneNumber checks the stored E.164 number against the region.
 */
package sk.talberel.messenger.models;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Region {
    private String regionCode;
    private String name;
    private Integer countryCode;
    private String phoneNumber;
    private String phoneNumberInternational;

    public Region(String regionCode){
        // The code serves as both language and country. getDisplayCountry uses the country part in
        // the default locale, so "DE" shows as "Germany" in an English locale. The country code
        // and phone numbers stay null until set.
        Locale loc = new Locale(regionCode, regionCode);
        this.regionCode = regionCode;
        this.name = loc.getDisplayCountry();
    }

    @Override
    public String toString(){
        return name;
    }

    public String getRegionCode(){
        return regionCode;
    }

    public String getName(){
        return name;
    }

    public Integer getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(Integer countryCode){
        this.countryCode = countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoneNumberInternational() {
        return phoneNumberInternational;
    }

    public void setPhoneNumber(String phoneNumber){
        // format phone number to international and e164 formats
        try{
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            // The region is the default for parsing, so a national number gains this region's
            // country code in both stored forms.
            Phonenumber.PhoneNumber parsedNumber = phoneNumberUtil.parse(phoneNumber, this.regionCode);
            this.phoneNumberInternational = phoneNumberUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            this.phoneNumber = phoneNumberUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException error){
            // On parse failure the raw input is kept in both forms.
            this.phoneNumber = phoneNumber;
            this.phoneNumberInternational = phoneNumber;
        }
    }

    public static ArrayList<Region> getSupportedRegions(){
        ArrayList<Region> regions = new ArrayList<>();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        ArrayList<String> regionCodes = new ArrayList<>(phoneNumberUtil.getSupportedRegions());

        for (int i =0; i < regionCodes.size(); i++){
            regions.add(new Region(regionCodes.get(i)));
        }

        // order regions alphabetically
        Collections.sort(regions, new Comparator<Region>() {
            @Override
            public int compare(Region region, Region region2) {
                // Names come from the default locale, so the order follows that locale and ignores
                // case.
                return region.name.compareToIgnoreCase(region2.name);
            }
        });

        return regions;
    }

    public boolean hasValidPhoneNumber(){
        boolean valid = false;
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            // Parses the stored E.164 form, which carries its own country code, so the region only
            // matters when parsing fell back to the raw input. Any parse failure gives false.
            Phonenumber.PhoneNumber parsedNumber = phoneNumberUtil.parse(this.phoneNumber, this.regionCode);
            if (phoneNumberUtil.isValidNumber(parsedNumber)){
                valid = true;
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return  valid;
    }

    /**
     * Matches region codes ignoring case. When nothing matches it returns 0, the first region, so
     * a miss looks the same as a match at index 0.
     */
    public static Integer getRegionIndex(ArrayList<Region> regions, String regionCode){
        for (int i =0; i < regions.size(); i++){
            if (regions.get(i).getRegionCode().equalsIgnoreCase(regionCode)){
                return i;
            }
        }

        return 0;
    }
}
