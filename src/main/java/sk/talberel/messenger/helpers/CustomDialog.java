package sk.talberel.messenger.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import sk.talberel.messenger.R;

/**
 * A dialog with an image header, a title, a message and two buttons. The host activity
 * implements CustomDialogInterface and gets both button clicks; it reads getType() to tell what
 * the primary button is for. Type 0 tells of a missing connection (retry), type 1 asks to invite
 * friends (share); setResources replaces the texts and images of the type.
 */
public class CustomDialog extends Dialog {
    public static final int TYPE_NO_CONNECTION = 0;
    public static final int TYPE_INVITE_FRIENDS = 1;

    /**
     * Receives the clicks of the dialog's buttons; the dialog does not dismiss itself.
     */
    public interface CustomDialogInterface {
        void onPrimaryClicked();

        void onNotNowClicked();
    }

    private final Activity activity;
    private final int type;

    public CustomDialog(Activity activity, boolean cancelable, int type) {
        super(activity);
        this.activity = activity;
        this.type = type;

        // Must come before setContentView, since a window feature cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        setCancelable(cancelable);
        Window window = getWindow();
        if (window != null) {
            // A transparent window lets the layout's own shape show instead of the default dialog
            // frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Applied after setContentView so the dialog spans the full width and is sized by its
            // content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        findViewById(R.id.dialog_primary_btn).setOnClickListener(view -> {
            // If the host does not implement the interface, clicks do nothing and the dialog stays
            // open.
            if (activity instanceof CustomDialogInterface) {
                ((CustomDialogInterface) activity).onPrimaryClicked();
            }
        });
        findViewById(R.id.dialog_not_now_btn).setOnClickListener(view -> {
            if (activity instanceof CustomDialogInterface) {
                ((CustomDialogInterface) activity).onNotNowClicked();
            }
        });

        // Any type other than 0 gets the invite content, not only type 1.
        if (type == TYPE_NO_CONNECTION) {
            // An image of 0 hides the header image.
            setResources(0, R.color.colorPrimary, R.string.dialog_no_connection, R.string.no_internet_text, null, R.string.dialog_try_again, R.string.not_now);
        } else {
            setResources(R.drawable.dialog_invite, R.drawable.gradient_yellow, R.string.invite_friends, R.string.dialog_invite_text, null, R.string.invite, R.string.not_now);
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Sets the dialog's content. An image of 0 hides the image; messageArgument, when not null,
     * fills the placeholder of the message string.
     */
    public void setResources(int image, int background, int title, int message, String messageArgument, int primaryButton, int notNowButton) {
        ImageView imageView = findViewById(R.id.dialog_image);
        // 0 is never a valid resource id, so it serves as "no image".
        if (image == 0) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageResource(image);
            imageView.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.dialog_header).setBackgroundResource(background);

        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_message)).setText(messageArgument == null
                ? activity.getString(message) : activity.getString(message, messageArgument));
        ((Button) findViewById(R.id.dialog_primary_btn)).setText(primaryButton);
        ((Button) findViewById(R.id.dialog_not_now_btn)).setText(notNowButton);
    }
}
