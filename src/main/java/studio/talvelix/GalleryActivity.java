/*
 * Shows every item in the PhotoStore singleton as a fullscreen grid of square thumbnails, with
 * three columns normally and five when the display is rotated 90 or 270 degrees. Thumbnails load
 * through Glide. Items whose URI ends in neither "jpg" nor "png" also get a play icon and a
 * duration read with one shared MediaMetadataRetriever. Tapping a cell opens PhotoViewActivity at
 * that index. On return, onActivityReenter scrolls to the index the viewer reports, and the exit
 * shared-element callback maps that cell as "photo". The grid position survives recreation through
 * the saved bundle, and onResume refreshes the grid when PhotoStore.listChanged is set.
 */
package studio.talvelix;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import studio.talvelix.camera.GridSpacingDecoration;
import studio.talvelix.camera.PhotoStore;

public class GalleryActivity extends AppCompatActivity {
    /**
     * Bundle key under which onSaveInstanceState stores the first fully visible grid index.
     */
    private static String lastPosKey = "lastPos";

    private GalleryAdapter adapter;
    /**
     * -1 means no position is known yet; onResume then picks one near the end of the list.
     */
    private int lastPosition = -1;
    /**
     * Index reported back by PhotoViewActivity; it is held until onMapSharedElements uses it, then
     * reset to -1.
     */
    private int pendingPosition = -1;

    private GridLayoutManager layoutManager;
    private int spanCount = 3;
    /**
     * Display width in pixels, read before the adapter exists; each cell is screenWidth /
     * spanCount square, e.g. 1080 / 3 = 360 px.
     */
    private int screenWidth;

    /**
     * One retriever is reused for every bind; each setDataSource call replaces the previous
     * source. It is released in onDestroy.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);
        // Must run before any view holder is built, because holders size their photo from
        // screenWidth.
        updateScreenWidth();

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (savedInstanceState != null) {
            lastPosition = savedInstanceState.getInt(lastPosKey, -1);
        }

        // The span count is decided once here, and both the layout manager and the spacing
        // decoration take it, so they stay in step.
        spanCount = 3;
        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            spanCount = 5;
        }

        RecyclerView recyclerView = findViewById(R.id.recView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(this,spanCount);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GalleryAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingDecoration(spanCount,10,false));
        // Without saved state lastPosition is still -1 here; onResume then sets a real position.
        layoutManager.scrollToPosition(lastPosition);

        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                // Only acts after a return from the viewer, so ordinary exits map no shared
                // element.
                if (pendingPosition > -1) {
                    sharedElements.put("photo", layoutManager.findViewByPosition(pendingPosition));
                    pendingPosition = -1;
                }
            }
        });

        // Notifies local receivers of NVApplication.broadcastAction; onBackPressed sends the same
        // broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(NVApplication.broadcastAction));
    }

    @Override
    public void onBackPressed() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(NVApplication.broadcastAction));
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag lives on the shared store; clearing it before notifying gives one refresh per
        // flagged change.
        if (PhotoStore.getInstance().listChanged) {
            PhotoStore.getInstance().listChanged = false;
            adapter.notifyDataSetChanged();
        }

        if (lastPosition == -1) {
            // Starts near the newest items, e.g. with 10 items the grid scrolls to index 7.
            lastPosition = PhotoStore.getInstance().size() - 3;
            layoutManager.scrollToPosition(lastPosition);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Release failures are only logged, so onDestroy still completes.
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);

        // Falls back to lastPosition when the extra is absent; scrolling first lays out the target
        // cell so onMapSharedElements can find its view.
        pendingPosition = data.getIntExtra("newPosition", lastPosition);
        layoutManager.scrollToPosition(pendingPosition);
    }

    public void updateScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is captured only at save time, not tracked while scrolling.
        lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(lastPosKey, lastPosition);
    }

    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_gallery, parent, false);

            return new GalleryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates GalleryViewHolder.
            GalleryViewHolder galleryViewHolder = (GalleryViewHolder) holder;
            String uriStr = PhotoStore.getInstance().getUri(position);
            Glide.with(GalleryActivity.this).load(uriStr).into(galleryViewHolder.photo);

            // Anything not ending in "jpg" or "png" is treated as video.
            if (!uriStr.endsWith("jpg") && !uriStr.endsWith("png")) {
                galleryViewHolder.videoIcon.setVisibility(View.VISIBLE);
                galleryViewHolder.lengthText.setVisibility(View.VISIBLE);

                // If loading or parsing fails, the cell keeps this default, not a recycled cell's
                // duration.
                galleryViewHolder.lengthText.setText("00:00");

                try {
                    retriever.setDataSource(NVApplication.getAppContext(), Uri.parse(uriStr));
                    String time = retriever.
                            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                    // A null or non-numeric duration makes parseLong throw; the catch leaves
                    // "00:00". Example: 3,725,000 ms gives 3725 s, 62 min and 1 h; minutes become
                    // 2 and seconds 3725 - (3600 + 120) = 5.
                    long milliseconds = Long.parseLong( time );
                    long seconds   = milliseconds / 1000;
                    long minutes   = seconds / 60;
                    long hours     = minutes / 60;
                    minutes = minutes - ( hours * 60 ); seconds = seconds - ( ( hours * 60*60 ) + ( minutes * 60 ) );

                    String durationminutes = String.valueOf(minutes);
                    String durationseconds = String.valueOf(seconds);
                    // Zero-pads single digits, so 5 becomes "05".
                    if( minutes < 10 )
                        durationminutes = String.format( Locale.US, "0%d", minutes );
                    if( seconds < 10 )
                        durationseconds = String.format( Locale.US, "0%d", seconds );
                    // Under an hour only mm:ss is shown, e.g. 65,000 ms gives "01:05"; otherwise a
                    // literal "0" precedes the hours, so the example above reads "01:02:05".
                    if (hours == 0)
                        galleryViewHolder.lengthText.setText(durationminutes + ":" + durationseconds);
                    else
                        galleryViewHolder.lengthText.setText("0" + hours + ":" + durationminutes + ":" + durationseconds);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                galleryViewHolder.videoIcon.setVisibility(View.GONE);
                galleryViewHolder.lengthText.setVisibility(View.GONE);
            }

            // Each bind overwrites the tag on recycled cells, and the click handler reads the
            // index from it.
            galleryViewHolder.photo.setTag(R.id.img, position);
            galleryViewHolder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GalleryActivity.this, PhotoViewActivity.class);
                    intent.putExtra("pos", (Integer) v.getTag(R.id.img));

                    // Shared element transition only on Android 6.0 or higher
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ActivityOptionsCompat options = ActivityOptionsCompat
                                .makeSceneTransitionAnimation(GalleryActivity.this, v,
                                        "photo");
                        // Apply activity transition
                        startActivityForResult(intent, 100, options.toBundle());
                    } else {
                        // Swap without transition
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return PhotoStore.getInstance().size();
        }

        private class GalleryViewHolder extends RecyclerView.ViewHolder {
            ImageView photo;
            ImageView videoIcon;
            TextView lengthText;

            GalleryViewHolder(View itemView) {
                super(itemView);

                photo = itemView.findViewById(R.id.img);
                videoIcon = itemView.findViewById(R.id.iconVideo);
                lengthText = itemView.findViewById(R.id.txtLength);
                // Width and height are both screenWidth / spanCount, which keeps cells square.
                photo.getLayoutParams().width = screenWidth / spanCount;
                photo.getLayoutParams().height = photo.getLayoutParams().width;
            }
        }
    }
}
