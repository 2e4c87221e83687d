/*
 * Shows stickers in a RecyclerView, loading each image with Glide, marking premium ones with a
 * badge and fading each row in on every bind. Taps on a sticker image go to the context, which
 * must implement OnStickerClickListener, with the sticker at the holder's current position. The
 * list is held by reference as given and exposed through getStickers. getItemViewType returns the
 * position, so each position has its own view type and RecyclerView never reuses a holder across
 * positions.
 */
package sk.talberel.messenger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import sk.talberel.messenger.R;
import sk.talberel.messenger.models.Sticker;

public class StickersAdapter extends RecyclerView.Adapter<StickersAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Sticker> stickers;
    private OnStickerClickListener clickListener;

    public StickersAdapter(Context context, ArrayList<Sticker> stickers) {
        this.context = context;
        // A context that does not implement the listener throws a ClassCastException here, so the
        // null check in the holder never sees null from this constructor.
        clickListener = (OnStickerClickListener) context;
        this.stickers = stickers;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Sticker sticker = stickers.get(position);
        Glide.with(context).load(sticker.getImageFile()).into(holder.image);

        holder.premium.setVisibility(sticker.isPremium() ? View.VISIBLE : View.GONE);

        // The fade runs on each bind, so rows scrolled back into view fade in again.
        setFadeAnimation(holder.itemView);
    }

    public interface OnStickerClickListener {
        void onStickerClick(Sticker sticker);
    }

    public ArrayList<Sticker> getStickers() {
        return stickers;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView premium;

        ViewHolder(View view) {
            super(view);

            image = view.findViewById(R.id.image);
            premium = view.findViewById(R.id.premium);

            // Set once per holder. getAdapterPosition reads the position at tap time, so the
            // listener need not be set again on rebind.
            image.setOnClickListener(v -> {

                if (clickListener != null) {
                    clickListener.onStickerClick(stickers.get(getAdapterPosition()));
                }
            });
        }
    }

    /**
     * Animates the alpha from 0 to 1 over 500 ms.
     */
    private void setFadeAnimation(View view) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        view.startAnimation(anim);
    }
}
