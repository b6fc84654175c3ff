/*
 * Pages through every PhotoStore item fullscreen in a ViewPager, starting at the "pos" extra, with
 * an "n/total" title. Images use a zoomable PhotoView. Other items show a still frame with a
 * centred play icon that opens the file in an external viewer through the FileProvider authority.
 * Tapping a page toggles the toolbar and bottom bar, switching the background between white and
 * black. Delete asks for confirmation; when more than one item remains, it first pages to a
 * neighbour and removes the item only once scrolling goes idle. On back, the current index is
 * returned as "newPosition".
 */
package studio.talvelix;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Locale;

import studio.talvelix.camera.PhotoStore;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends AppCompatActivity {
    private PhotoPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    private TextView titleText;
    private View toolbarLayout;
    private View bottomBar;

    /**
     * Deferred-delete state: confirmDelete sets both fields, and the idle scroll callback consumes
     * them.
     */
    private boolean pendingRefresh = false;
    private int pendingPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_photo_view);

        titleText = findViewById(R.id.txtTitle);
        toolbarLayout = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        viewPager = findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    // Only the idle state does work. Example: 5 items, delete index 2, pager moved
                    // to 3; at idle index 2 is removed, the old item 3 becomes index 2, and
                    // setCurrentItem(2) keeps it on screen with title "3/4".
                    case ViewPager.SCROLL_STATE_IDLE: {
                        if (pendingRefresh) {
                            pendingRefresh = false;
                            deleteAt(pendingPosition);
                            // All pages are rebuilt here, because getItemPosition returns
                            // POSITION_NONE.
                            pagerAdapter.notifyDataSetChanged();
                            viewPager.setCurrentItem(pendingPosition, false);
                            updateTitle(viewPager.getCurrentItem());
                        }
                        break;
                    }
                }
            }
        });
        pagerAdapter = new PhotoPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        int pos = 0;
        // Without extras the viewer opens at index 0.
        if (getIntent() != null && getIntent().getExtras() != null) {
            pos = getIntent().getIntExtra("pos", 0);
        }
        // The title is set directly so it is right even when no page-change callback fires for the
        // starting page.
        updateTitle(pos);
        viewPager.setCurrentItem(pos);

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCurrent();
            }
        });

        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(NVApplication.broadcastAction));
    }

    private void updateTitle(int pos) {
        // One-based index over the current store size, e.g. index 0 of 12 shows "1/12".
        titleText.setText(String.format(Locale.US, "%d/%d",
                pos + 1, PhotoStore.getInstance().size()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        showControls();
    }

    private void shareCurrent() {
        // Controls are hidden before the chooser opens, and onResume shows them again on return.
        hideControls();
        String mediaPath = PhotoStore.getInstance().getPath(viewPager.getCurrentItem());
        // The authority string must match a FileProvider declared for this app, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(this,
                "studio.talvelix.provider", new File(mediaPath));

        // The extension picks the MIME type: "jpg" or "png" is shared as an image, anything else
        // as video.
        if (mediaPath.endsWith("jpg") || mediaPath.endsWith("png")) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(sendIntent, "Share Image"));
        } else {
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("video/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(sendIntent, "Share Video"));
        }
    }

    private void confirmDelete() {
        String mediaPath = PhotoStore.getInstance().getPath(viewPager.getCurrentItem());
        String mediaType = "video";
        if (mediaPath.endsWith("jpg") || mediaPath.endsWith("png"))
            mediaType = "photo";
        new AlertDialog.Builder(this)
                .setTitle("Delete " + mediaType)
                .setMessage("Are you sure you want to delete this " + mediaType + "?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int curPos = viewPager.getCurrentItem();
                        // With one item there is no neighbour to page to, so it is deleted at once
                        // and the viewer closes.
                        if (PhotoStore.getInstance().size() == 1) {
                            deleteAt(curPos);
                            pagerAdapter.notifyDataSetChanged();
                            finish();
                        } else {
                            pendingRefresh = true;
                            pendingPosition = curPos;
                            // On the last index the pager moves back, otherwise forward; either
                            // way a surviving neighbour is on screen when the idle callback
                            // removes curPos.
                            if (curPos == PhotoStore.getInstance().size() - 1) {
                                viewPager.setCurrentItem(curPos - 1);
                            } else {
                                viewPager.setCurrentItem(curPos + 1);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void deleteAt(int pos) {
        String mediaPath = PhotoStore.getInstance().getPath(pos);
        File f = new File(mediaPath);
        // The store entry is removed whether or not the file deletion succeeds.
        f.delete();
        PhotoStore.getInstance().removeAt(pos);
    }

    @Override
    public void onBackPressed() {
        final Intent intent = new Intent();

        // Pass back the new position
        intent.putExtra("newPosition", viewPager.getCurrentItem());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    private void toggleControls() {
        if (toolbarLayout.getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            showControls();
        }
    }

    private void showControls() {
        toolbarLayout.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        // White background while controls show, black while they are hidden.
        viewPager.setBackgroundColor(Color.WHITE);
    }

    private void hideControls() {
        toolbarLayout.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        viewPager.setBackgroundColor(Color.BLACK);
    }

    /**
     * Pages are built on demand from PhotoStore, and the count always follows the store size.
     */
    class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public int getCount() {
            return PhotoStore.getInstance().size();
        }

        public View createPageView(ViewGroup container, int position) {
            View imageLayout;
            String uriStr = PhotoStore.getInstance().getUri(position);

            if (!uriStr.endsWith("jpg") && !uriStr.endsWith("png")) {
                // Non-image page: a FrameLayout holding a full-size frame image and a centred play
                // icon.
                FrameLayout viewLayout = new FrameLayout(container.getContext());
                imageLayout = viewLayout;
                ImageView photo = new ImageView(container.getContext());
                ImageView icon = new ImageView(container.getContext());
                icon.setImageResource(R.drawable.ic_play);
                viewLayout.addView(photo, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                Glide.with(PhotoViewActivity.this).load(uriStr).into(photo);

                FrameLayout.LayoutParams layParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layParams.gravity = Gravity.CENTER;
                icon.setLayoutParams(layParams);
                viewLayout.addView(icon);

                // The file path is tagged on the icon so the click handler can build the content
                // URI from it.
                icon.setTag(PhotoStore.getInstance().getPath(position));
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            File videoFile = new File((String) v.getTag());
                            final Uri videoUri = FileProvider.getUriForFile(
                                    PhotoViewActivity.this,
                                    "studio.talvelix.provider", videoFile);

                            Intent intent = new Intent(Intent.ACTION_VIEW, videoUri);
                            intent.setDataAndType(videoUri, "video/*");
                            // The read grant lets the receiving app open the content URI.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // A tap on the frame toggles controls; image pages use PhotoView's view-tap
                // listener for this instead.
                viewLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleControls();
                    }
                });
            } else {
                PhotoView photoView = new PhotoView(container.getContext());
                imageLayout = photoView;
                Glide.with(PhotoViewActivity.this).load(uriStr).into(photoView);

                photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float x, float y) {
                        toggleControls();
                    }
                });
            }

            // The same view is added to the container and returned as the page key, which
            // isViewFromObject relies on.
            container.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Causes the adapter to recreate all pages when
            // notifyDataSetChanged is called
            return POSITION_NONE;
        }
    }
}
