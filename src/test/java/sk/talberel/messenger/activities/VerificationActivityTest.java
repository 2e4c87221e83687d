/*
 * Walks VerificationActivity through its steps (number entry, confirmation, code entry and
 * completion), checking which fragment holds fragment_container after each one. Before each test a
 * BackendServer starts on a free port and its URL is stored under Config.SERVER_URL_KEY, so the
 * app's registration request reaches it. The verification code is read back from the notification
 * posted when the code arrives. tearDown stops the server, closes the database and clears the
 * static isActive flag, so tests do not affect each other. The last two tests cover
 * UnlockFeaturesActivity, whose fully watched video opens verification.
 */
package sk.talberel.messenger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.room.DataTestSupport.idle;
import static sk.talberel.messenger.room.DataTestSupport.waitFor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import sk.talberel.messenger.R;
import sk.talberel.messenger.TestDevice;
import sk.talberel.messenger.api.Config;
import sk.talberel.messenger.fragments.EnterCodeFragment;
import sk.talberel.messenger.fragments.EnterPhoneNumberFragment;
import sk.talberel.messenger.fragments.VerificationCompleteFragment;
import sk.talberel.messenger.fragments.VerifyPhoneNumberFragment;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.EncryptionUtils;
import sk.talberel.messenger.models.Region;
import sk.talberel.messenger.room.DataTestSupport;
import sk.talberel.messenger.server.BackendServer;

/**
 * Phone verification through its four fragments, on the Firebase Auth stand-in and the
 * replacement server, and the rewarded video that leads to it.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationActivityTest {
    /**
     * Set by start and read by every helper below, so each test calls start first.
     */
    private VerificationActivity activity;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; getUrl then reports the one chosen.
        server = new BackendServer().start(0);
        AppPreferences.getInstance().setString(Config.SERVER_URL_KEY, server.getUrl());
        // Done before any activity runs, because confirmNumber reads the code from a posted
        // notification.
        TestDevice.createChannelGroups();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        DataTestSupport.closeDatabase();
        // isActive is static, so a value left by one test would carry into the next.
        VerificationActivity.isActive = false;
    }

    private Fragment current() {
        // The current step is whichever fragment sits in fragment_container at the time of the
        // call.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void start() {
        activity = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        idle();
    }

    /** Selects Slovakia, types the number and taps "next". */
    private EditText enterNumber(String number) {
        Spinner countries = activity.findViewById(R.id.country_list);
        // Picks SK by its index in the supported regions, which fills the country code with +421.
        countries.setSelection(Region.getRegionIndex(Region.getSupportedRegions(), "SK"));
        idle();
        EditText phoneNumber = activity.findViewById(R.id.phone_number);
        phoneNumber.setText(number);
        // The same verify id is also the button on the code-entry step used by typeCode.
        activity.findViewById(R.id.verify).performClick();
        idle();
        return phoneNumber;
    }

    /** Confirms the number and returns the code from the notification of the text it brings. */
    private String confirmNumber() {
        // Confirming the number sends the code; after idle the code-entry fragment shows and the
        // code's notification has been posted.
        activity.findViewById(R.id.yes).performClick();
        idle();
        assertTrue(current() instanceof EnterCodeFragment);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification, which the test expects to be the code's.
        Notification sms = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.app_name), sms.extras.getString(Notification.EXTRA_TITLE));
        Intent[] chat = shadowOf(sms.contentIntent).getSavedIntents();
        // The last intent behind the notification reopens verification directly at code entry
        // through fragment_enter_code.
        assertTrue(chat[chat.length - 1].getBooleanExtra("fragment_enter_code", false));
        // The code is the first six characters of the notification text.
        return sms.extras.getCharSequence(Notification.EXTRA_TEXT).toString().substring(0, 6);
    }

    private void typeCode(String code) {
        ((EditText) activity.findViewById(R.id.verification_code)).setText(code);
        activity.findViewById(R.id.verify).performClick();
        idle();
    }

    @Test
    public void theTextedCodeVerifiesTheNumber() throws Exception {
        start();
        assertTrue(current() instanceof EnterPhoneNumberFragment);

        enterNumber("0905 123 456");
        assertTrue(current() instanceof VerifyPhoneNumberFragment);
        // The local number is shown in international form: the leading 0 of 0905 123 456 is
        // dropped and +421 added, giving +421 905 123 456.
        assertEquals("+421 905 123 456", ((TextView) activity.findViewById(R.id.phone_number)).getText().toString());

        typeCode(confirmNumber());
        assertTrue(current() instanceof VerificationCompleteFragment);

        activity.findViewById(R.id.finish).performClick();
        AppPreferences preferences = AppPreferences.getInstance();
        assertTrue(preferences.getBoolean("device_paired"));
        // The number is stored without spaces: +421905123456.
        assertEquals("+421905123456", preferences.getString("my_phone_number"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatListActivity.class.getName(), next.getComponent().getClassName());
        // The chat list opens with a flag asking it to show an interstitial ad.
        assertTrue(next.getBooleanExtra("display_interstitial_ad", false));
        assertTrue(activity.isFinishing());
        // Registration reaches the server asynchronously, so the test polls until the user exists
        // before comparing public keys.
        waitFor(() -> server.getUser("+421905123456") != null);
        assertEquals(EncryptionUtils.getDevicePublicKey(), server.getUser("+421905123456").getString("public_key"));
    }

    @Test
    public void emptyOrMalformedNumberStaysWithAnError() {
        start();
        EditText phoneNumber = enterNumber("");
        assertEquals("+421", ((EditText) activity.findViewById(R.id.country_code)).getText().toString());
        // An empty number sets the error on the field itself, while the country code still shows
        // +421.
        assertEquals(activity.getString(R.string.phone_number_empty), phoneNumber.getError().toString());

        // 0905 12 is too short, so the field shows a format error and the number step stays.
        enterNumber("0905 12");
        assertEquals(activity.getString(R.string.phone_number_format), phoneNumber.getError().toString());
        assertTrue(current() instanceof EnterPhoneNumberFragment);
    }

    @Test
    public void emptyOrWrongCodeDoesNotSignIn() {
        start();
        enterNumber("0905 123 456");
        String code = confirmNumber();

        typeCode("");
        EditText codeView = activity.findViewById(R.id.verification_code);
        assertEquals(activity.getString(R.string.verification_code_empty), codeView.getError().toString());

        // Uses a six-digit code that differs from the real one: 000000, or 111111 when the real
        // code is 000000.
        typeCode(code.equals("000000") ? "111111" : "000000");
        assertEquals("Invalid verification code!", ShadowToast.getTextOfLatestToast());
        Button verify = activity.findViewById(R.id.verify);
        // After a rejected code, verify is enabled again and pairing stays off, so the user can
        // retry.
        assertTrue(verify.isEnabled());
        assertTrue(current() instanceof EnterCodeFragment);
        assertFalse(AppPreferences.getInstance().getBoolean("device_paired"));

        // back is ignored mid-verification
        activity.onBackPressed();
        idle();
        assertTrue(current() instanceof EnterCodeFragment);
    }

    @Test
    public void noGoesBackToTheNumber() {
        start();
        enterNumber("0905 123 456");
        activity.findViewById(R.id.no).performClick();
        idle();
        // No returns to number entry with the fields as they were.
        assertTrue(current() instanceof EnterPhoneNumberFragment);
    }

    @Test
    public void fullyWatchedVideoOpensVerification() {
        // UnlockFeaturesActivity has the same unlock button and video flow, so watchVideo works on
        // it unchanged.
        UnlockFeaturesActivity activity = Robolectric.buildActivity(UnlockFeaturesActivity.class).setup().get();
        idle();
        UnlockModeActivityTest.watchVideo(activity, true);

        // A fully watched video opens VerificationActivity instead of unlocking a mode.
        Intent verification = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), verification.getComponent().getClassName());

        // a verification left unfinished offers another video
        Button unlock = activity.findViewById(R.id.button_unlock);
        // Disabled by hand so the next check proves that the cancelled result is what re-enables
        // it.
        unlock.setEnabled(false);
        // Delivers a cancelled result, as if the user left verification unfinished.
        shadowOf(activity).receiveResult(verification, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(unlock.isEnabled());
        UnlockModeActivityTest.watchVideo(activity, false);
        // A skipped second video opens nothing, and the button text returns to unlock.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.unlock), unlock.getText().toString());
    }

    @Test
    public void unlockAfterAFailedLoadLoadsAnotherVideo() throws Exception {
        UnlockFeaturesActivity activity = Robolectric.buildActivity(UnlockFeaturesActivity.class).setup().get();
        idle();
        // the loaded video gets used up and the next load fails
        Field ad = UnlockFeaturesActivity.class.getDeclaredField("rewardedVideoAd");
        ad.setAccessible(true);
        ((RewardedVideoAd) ad.get(activity)).show();
        // Takes the AdActivity intent that show started, so only later starts are seen below.
        shadowOf(activity).getNextStartedActivity();
        // Calls the failure callback directly with error code 3, so no video is loaded when unlock
        // is tapped.
        activity.onRewardedVideoAdFailedToLoad(3);

        // With no video loaded, the tap loads another and plays it once it arrives.
        activity.findViewById(R.id.button_unlock).performClick();
        idle();
        assertEquals(AdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
