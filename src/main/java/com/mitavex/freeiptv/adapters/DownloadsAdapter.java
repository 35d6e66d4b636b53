/*
 * Lists downloaded or in-progress files in a RecyclerView hosted by a DownloadsActivity. Each row
 * shows the name, date, size and path, plus a status icon with a spinner while the record is not
 * completed. The thumbnail comes from a remote url through Picasso, or from the video file itself.
 * Tapping a row opens a popup menu from its cancel button. Before the menu shows, the adapter asks
 * the system DownloadManager for the status of the download with the record's reference id, and
 * relabels the remove entry when that download can still be cancelled. Menu choices and thumbnail
 * taps go back to the activity, which is cast to DownloadsActivity without a check.
 */
package com.mitavex.freeiptv.adapters;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.DownloadsActivity;
import com.mitavex.freeiptv.models.Download_;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.DownloadViewHolder> {
    Activity activity;
    boolean compactMode;
    private Context context;
    ArrayList<Download_> items;
    /**
     * Position of the row that last gained focus. It starts at 0 so the first row can take focus
     * on its first bind.
     */
    int focusedPosition = 0;

    /**
     * The list is taken raw and must hold Download_ objects; an element of another type fails at
     * the cast in onBindViewHolder.
     */
    public DownloadsAdapter(Context context, ArrayList items, Activity activity, boolean compactMode) {
        this.context = context;
        this.items = items;
        this.activity = activity;
        this.compactMode = compactMode;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DownloadViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.downloa_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(final DownloadViewHolder holder, final int position) {
        // A failed lookup, such as a stale position or a wrong element type, is logged and the row
        // keeps whatever it showed before.
        try {
            holder.item = this.items.get(position);
        } catch (Exception e) {

            e.printStackTrace();
            return;
        }
        // Status "0" shows the red status icon and the spinner. Any other status restores the
        // layout's status icon and hides the spinner.
        if (holder.item.getCompleted().equals("0")) {
            holder.statusImage.setBackgroundResource(R.drawable.dl_red2);
            holder.loader.setVisibility(View.VISIBLE);
        } else {
            holder.statusImage.setBackgroundDrawable(holder.defaultStatusBackground);
            holder.loader.setVisibility(View.GONE);
        }
        holder.fileNameText.setText(holder.item.getFileName());
        holder.dateText.setText(holder.item.getDate());
        holder.fileSizeText.setText(holder.item.getFileSize());
        holder.pathText.setText(holder.item.getPath());
        // Selecting the text views lets them scroll their text when the layout sets marquee
        // ellipsizing. The requestFocus calls give focus to the text, and the row's own request
        // further down can take it back.
        holder.pathText.setSelected(true);
        holder.pathText.requestFocus();
        holder.fileNameText.setSelected(true);
        holder.fileNameText.requestFocus();

        // "-1" means there is no cover url, so a thumbnail is taken from the video file
        if (holder.item.getThumbImage().equals("-1")) {

            try {
                // Reads the local file at the record's path; when no frame can be taken the result
                // is null and the image view is cleared.
                Bitmap b = ThumbnailUtils.createVideoThumbnail(holder.item.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                holder.thumbnail.setImageBitmap(b);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                // fit() waits until the image view has a size before loading, and no_cover shows
                // meanwhile. Only OutOfMemoryError is caught here.
                Picasso.with(context).load(this.items.get(position).getThumbImage()).fit().centerInside().placeholder( R.drawable.no_cover).into(holder.thumbnail);
            } catch (OutOfMemoryError e2) {
                e2.printStackTrace();
            }
        }
        holder.thumbnail.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
               ((DownloadsActivity)activity).playDownload(holder.item);
            }
        });
        holder.cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The menu is inflated fresh on every tap, so the remove entry starts with the
                // resource's own title each time and is relabelled only for an active download.
                PopupMenu popup = new PopupMenu(activity, holder.cancelButton);
                popup.getMenuInflater().inflate(R.menu.dl_menu, popup.getMenu());
                try {
                    DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);//<<download manager
                    Query query = new Query();
                    if (query != null) {
                        // The reference must parse as a long download id; a non-numeric value
                        // throws NumberFormatException, which is caught below, and the menu then
                        // shows with its default labels.
                        query.setFilterById(new long[]{Long.parseLong(holder.item.getReference())});
                        Cursor c = downloadManager.query(query);
                        try {
                        // An empty cursor, where the system has no download with that id, leaves
                        // the menu unchanged.
                        if (c.moveToFirst()) {
                            int status = c.getInt(c.getColumnIndex("status"));
                            // pending, running or paused downloads can still be cancelled
                            if (status == 1 || status == 2 || status == 4) {
                            try {
                                    popup.getMenu().findItem(R.id.action_remove).setTitle("Cancel download");
                                    popup.getMenu().findItem(R.id.action_remove).setIcon(R.drawable.cancel_1);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        } finally {
                            // Closed in finally, so the cursor is released even when reading the
                            // status column throws.
                            c.close();
                        }
                    }
                } catch (Exception e12) {
                    e12.printStackTrace();
                }
                popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // One entry serves both labels, so choosing Cancel download also goes to
                        // confirmRemoval.
                        if (item.getItemId() == R.id.action_remove) {
                            ((DownloadsActivity) activity).confirmRemoval(holder.item);
                        } else if (item.getItemId() == R.id.action_play) {
                            ((DownloadsActivity) activity).playDownload(holder.item);
                        }
                        // Returning true for any item marks the click as handled.
                        return true;
                    }
                });
                popup.show();
            }
        });
        holder.root.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A tap on the row reuses the cancel button's handler, so both open the same menu.
                holder.cancelButton.performClick();
            }
        });
        // The row at position 0 takes focus when bound while no other row was last focused. This
        // runs after the text views' requestFocus calls, so the row wins.
        if (position == 0 && focusedPosition == 0) {
            holder.root.requestFocus();
        }
        holder.root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                // Once a row other than position 0 gains focus, the first row stops claiming focus
                // when it is rebound.
                if (focus) focusedPosition = position;
            }
        });
    }

    public class DownloadViewHolder extends ViewHolder {
        Download_ item;
        public final TextView dateText;
        public final ImageButton cancelButton;
        public final TextView fileNameText;
        public final TextView fileSizeText;
        ImageView statusImage;
        /**
         * Read once in the constructor, before any bind changes the background, so it holds the
         * layout's own status drawable.
         */
        final Drawable defaultStatusBackground;
        public final View root;
        public final TextView pathText;
        ImageView thumbnail;
        public final ProgressBar loader;

        public DownloadViewHolder(View view) {
            super(view);

            this.root = view;
            this.pathText = (TextView) view.findViewById(R.id.path_text);
            this.thumbnail = (ImageView) view.findViewById(R.id.image);
            this.fileNameText = (TextView) view.findViewById(R.id.file_name_text);
            this.dateText = (TextView) view.findViewById(R.id.date_text);
            this.fileSizeText = (TextView) view.findViewById(R.id.file_size_text);
            this.cancelButton = (ImageButton) view.findViewById(R.id.cancel_dl);
            this.statusImage = (ImageView) view.findViewById(R.id.status_image);
            this.defaultStatusBackground = this.statusImage.getBackground();
            this.loader = (ProgressBar) view.findViewById(R.id.loader);
        }

        public String toString() {
            // Adds the file name to the default holder text, so log output shows which row it is.
            return super.toString() + " '" + this.fileNameText.getText() + "'";
        }


    }
}
