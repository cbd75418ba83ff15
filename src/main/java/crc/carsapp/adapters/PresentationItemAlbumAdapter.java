/*
 * Shows images in square tiles, one per ImageWithLocationView, loading each full URL through Glide
 * with disk caching off and with loading and unavailable drawables. Two lists run in parallel:
 * index i of the parent list is the ImageWithLocation that owns the view at index i. When a load
 * fails, the adapter finds the failed view's index by id and asks its parent for a replacement
 * within the configured minute threshold. It then swaps the replacement in and refreshes, so the
 * tile rebinds and tries the new URL. Taps are forwarded as the holder's adapter position.
 */
package crc.carsapp.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocationView;
import crc.carsapp.util.AppModuleConfigurator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresentationItemAlbumAdapter extends RecyclerView.Adapter<PresentationItemAlbumAdapter.MyViewHolder> {

    private static final String LOG_TAG = "PresentationItemAlbumAdapter";

    private final List<ImageWithLocationView> m_imageWithLocationViews;
    private final List<ImageWithLocation> m_parentsOfImageWithLocationViews;
    private final MyViewHolderClickListener m_myViewHolderClickListener;
    private final float m_screenDensity;
    /**
     * Records which view each bound URI came from, so the failure callback, which only has the
     * URI, can find the view; a URI shared by two views maps to the last one bound.
     */
    private final Map<Uri, ImageWithLocationView> m_uriToImageViewMap = new HashMap<>();


    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView m_image;
        final TextView m_optionalTextView;
        final MyViewHolderClickListener m_listener;

        MyViewHolder(View view, MyViewHolderClickListener myViewHolderClickListener, float screenDensity) {
            super(view);

            // Tiles are 200 dp square, rounded up to whole pixels: density 2.0 gives 400 px, 1.5
            // gives 300, 2.625 gives 525.
            final int pixelWidth = (int) Math.ceil(200f * screenDensity);
            m_image = (ImageView) view.findViewById(R.id.camera_image_view);
            m_image.setLayoutParams(new RelativeLayout.LayoutParams(
                    pixelWidth, pixelWidth));

            m_optionalTextView = (TextView) view.findViewById(R.id.optional_text_label);
            m_listener = myViewHolderClickListener;
            m_image.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (m_listener != null) {
                // While changes are pending, getAdapterPosition can return
                // RecyclerView.NO_POSITION, and that value is passed on unchanged.
                m_listener.onImageClick(getAdapterPosition());
            }
        }
    }

    public PresentationItemAlbumAdapter(
            List<ImageWithLocationView> imageWithLocationViews,
            List<ImageWithLocation> parentsOfImageWithLocationViews,
            MyViewHolderClickListener myViewHolderClickListener,
            float screenDensity
    ){
        m_imageWithLocationViews = imageWithLocationViews;
        m_parentsOfImageWithLocationViews = parentsOfImageWithLocationViews;
        m_myViewHolderClickListener = myViewHolderClickListener;

        m_screenDensity = screenDensity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.presentation_event_photo_row, parent, false), m_myViewHolderClickListener, m_screenDensity);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        final ImageWithLocationView imageWithLocationView = m_imageWithLocationViews.get(position);

        final Context viewExistsInThisContext = holder.m_image.getContext();
        final Uri uri = Uri.parse(imageWithLocationView.getFullURL(viewExistsInThisContext));
        final String auxiliaryLabel  = imageWithLocationView.getAuxiliaryLabel();
        // Holders are recycled, so the label is hidden when there is no label; bringToFront draws
        // a shown label above the image within its parent.
        if(auxiliaryLabel != null){
            holder.m_optionalTextView.setVisibility(View.VISIBLE);
            holder.m_optionalTextView.setText(auxiliaryLabel);
            holder.m_optionalTextView.bringToFront();
        }else{
            holder.m_optionalTextView.setVisibility(View.GONE);
        }
        m_uriToImageViewMap.put(uri, imageWithLocationView);
        // Loading into the holder's ImageView replaces any earlier Glide request for that view, so
        // a recycled tile does not end up with another position's image.
        RequestBuilder builder = Glide.with(viewExistsInThisContext).load(uri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.image_loading)
                .error(R.drawable.image_unavailable);

        builder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                CrcLogger.LOG_INFO(LOG_TAG, "Download of a uri failed. Checking if there is another one we can try");
                final ImageWithLocationView failedImageWithLocationView = m_uriToImageViewMap.get(uri);
                if(failedImageWithLocationView != null){
                    int idxOfImageThatFailed = -1;
                    // The index is found by id instead of taken from the holder, since the holder
                    // may now show another position; -1 marks a view that is no longer in the
                    // list.
                    for(int i=0; i<m_imageWithLocationViews.size(); i++){
                        if(m_imageWithLocationViews.get(i).getId().equals(failedImageWithLocationView.getId())){
                            idxOfImageThatFailed = i;
                            break;
                        }
                    }
                    // The index must also fall within the parent list, because the two lists are
                    // related only by position.
                    if(idxOfImageThatFailed != -1 && idxOfImageThatFailed < m_parentsOfImageWithLocationViews.size()){
                        final ImageWithLocation imageWithLocation = m_parentsOfImageWithLocationViews.get(idxOfImageThatFailed);
                        final int thresholdInMinutes = AppModuleConfigurator.getSharedInstance().getCameraCurrentImageThresholdInMinutes();
                        // The parent is asked for a replacement after the failed id, using the
                        // configured threshold in minutes; null means it has none, and the tile
                        // keeps the error image.
                        final ImageWithLocationView nextValidImageWithLocationView = imageWithLocation.getNextCurrentValidImageWithLocationView(failedImageWithLocationView.getId(),thresholdInMinutes);
                        if(nextValidImageWithLocationView != null){
                            CrcLogger.LOG_INFO(LOG_TAG, "Trying the next image in the parent");
                            // Replacing the entry and refreshing rebinds the tile, which loads the
                            // new URL; if that fails too, the search repeats from the
                            // replacement's id.
                            m_imageWithLocationViews.set(idxOfImageThatFailed, nextValidImageWithLocationView);
                            notifyDataSetChanged();
                        }else{
                            CrcLogger.LOG_INFO(LOG_TAG, "No valid image could be found to load");
                        }
                    }
                }
                // Returning false lets Glide go on to show the error drawable.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Returning false lets Glide set the loaded drawable into the ImageView as usual.
                return false;
            }
        }).into(holder.m_image);
    }

    @Override
    public int getItemCount() {
        return m_imageWithLocationViews.size();
    }

    public interface MyViewHolderClickListener{
        void onImageClick(final int position);
    }
}
