/*
 * Shows the images of one folder as full-screen swipeable pages and offers delete, share, edit and
 * upload for the page in view. onCreate lists the folder through Utils, hands that list to
 * CustomPagerAdapter and jumps to the position passed in the intent. From then on mPosition
 * follows page selection, and every action and outgoing intent uses it to pick a file. Delete
 * needs two taps; after a removal the folder is listed again and a fresh adapter replaces the old
 * one. The adapter sizes each image from EXIF tags or decoded bounds, scales large ones down,
 * loads them with Glide and may show an interstitial ad on pages whose position is a multiple of
 * ten.
 */
package top.facey.app.imageviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ToxicBakery.viewpager.transforms.AccordionTransformer;
import com.ToxicBakery.viewpager.transforms.BackgroundToForegroundTransformer;
import com.ToxicBakery.viewpager.transforms.DepthPageTransformer;
import com.ToxicBakery.viewpager.transforms.RotateDownTransformer;
import com.ToxicBakery.viewpager.transforms.RotateUpTransformer;
import com.ToxicBakery.viewpager.transforms.StackTransformer;
import com.ToxicBakery.viewpager.transforms.TabletTransformer;
import com.ToxicBakery.viewpager.transforms.ZoomInTransformer;
import com.ToxicBakery.viewpager.transforms.ZoomOutSlideTransformer;
import com.ToxicBakery.viewpager.transforms.ZoomOutTranformer;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import top.facey.app.EditImageActivity;
import top.facey.app.LoginActivity;
import top.facey.app.PhotoShareActivity;
import top.facey.app.R;
import top.facey.app.configurations.Constants;
import top.facey.app.configurations.Utils;
import top.facey.app.views.TouchImageView;

public class FullScreenPagerActivity extends Activity {
    private ViewPager mViewPager;
    /**
     * Index of the page in view, starting as the intent's "position" extra (0 if absent); the
     * remove, share, edit, upload and back handlers all read it.
     */
    private int mPosition;
    private CustomPagerAdapter mCustomPagerAdapter;
    /**
     * Scratch reference overwritten by the remove and share handlers; no state is carried in it
     * between calls.
     */
    private File file;
    private ImageView mRemoveIcon;
    /**
     * Armed state of the two-tap delete; cleared again by a second tap or by selecting another
     * page.
     */
    private boolean firstClickOnRemove = false;
    private String mExternalDirectory;
    private String mDirectory;
    private SharedPreferences mSharedPrefs;
    private boolean mIsLoggedIn;
    private ImageView mButtonEdit;
    private AppEventsLogger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_pager_activity);

        FacebookSdk.sdkInitialize(getApplicationContext());

        mPosition = getIntent().getIntExtra("position", 0);
        mExternalDirectory = getIntent().getStringExtra("externalDirectory");
        mDirectory = getIntent().getStringExtra("directory");
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The defaults apply only when both extras are missing; if just one is given, the other
        // keeps whatever the intent held.
        if (mExternalDirectory == null && mDirectory == null) {
            mExternalDirectory = Environment.DIRECTORY_PICTURES;
            mDirectory = Constants.FOLDER_TO_SAVE;
        }

        // The adapter holds this listing for getCount and builds each page from it.
        mCustomPagerAdapter = new CustomPagerAdapter(this, new Utils(this).getFiles(mExternalDirectory, mDirectory));
        mIsLoggedIn = mSharedPrefs.getBoolean(Constants.IS_LOGIN, false);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setClipToPadding(false);
        // Leaves 30 pixels between neighbouring pages while swiping.
        mViewPager.setPageMargin(30);
        mRemoveIcon = (ImageView) findViewById(R.id.buttonRemove);
        mButtonEdit = (ImageView) findViewById(R.id.buttonEdit);
        mViewPager.setAdapter(mCustomPagerAdapter);
        // The transformer is picked at random, so the swipe animation can differ on each launch;
        // true asks ViewPager to draw pages in reverse order.
        mViewPager.setPageTransformer(true, getPageTransformer());
        mViewPager.setCurrentItem(mPosition);

        // The folder is listed a second time here; an empty folder sends the user straight back to
        // the grid.
        if (new Utils(this).getFiles(mExternalDirectory, mDirectory).size() == 0) {
            onBackPressed();
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mPosition = position;
                // Moving to another page cancels a pending delete and restores the plain icon, so
                // a first tap on one page never deletes a different one.
                firstClickOnRemove = false;
                mRemoveIcon.setImageResource(R.drawable.trash);
                Log.i("INFO", "Inst Position: " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mRemoveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<File> files = new Utils(FullScreenPagerActivity.this).getFiles(mExternalDirectory, mDirectory);
                // A stale mPosition beyond the current listing does nothing. The file is the one
                // the current page shows, even if the folder changed since.
                if (files.size() > mPosition) {
                    file = mCustomPagerAdapter.mResources.get(mPosition);

                    // The first tap only arms the delete; the second tap removes the file.
                    if (!firstClickOnRemove) {
                        firstClickOnRemove = true;
                        mRemoveIcon.setImageResource(R.drawable.trash_red);
                        return;
                    } else {
                        firstClickOnRemove = false;
                    }

                    // If the file is already gone, only the icon is reset and the pager is left as
                    // it is.
                    if (file.exists()) {
                        if (file.delete()) {
                            // The folder is listed again after the delete. Example: 5 files with
                            // page 4 in view; after deleting, 4 remain and mPosition 4 equals that
                            // count, so it drops to 3, the new last page.
                            if (new Utils(FullScreenPagerActivity.this).getFiles(mExternalDirectory, mDirectory).size() > 1) {
                                if (mPosition ==
                                        new Utils(FullScreenPagerActivity.this).getFiles(mExternalDirectory, mDirectory).size()) {
                                    mPosition--;
                                }

                                file = new Utils(FullScreenPagerActivity.this).getFiles(mExternalDirectory, mDirectory).get(mPosition);
                                // Detaching the adapter first makes ViewPager discard every page
                                // it built, so the new list is laid out from scratch; each new
                                // adapter also creates its own interstitial and requests an ad.
                                mViewPager.setAdapter(null);
                                mCustomPagerAdapter = new CustomPagerAdapter(FullScreenPagerActivity.this, new Utils(FullScreenPagerActivity.this).getFiles(mExternalDirectory, mDirectory));
                                mViewPager.setAdapter(mCustomPagerAdapter);
                                mViewPager.setCurrentItem(mPosition);
                            } else if (new Utils(FullScreenPagerActivity.this).getFiles(mExternalDirectory, mDirectory).size() == 1) {
                                // With a single file left, that file is the only valid page.
                                mPosition = 0;
                                file = new Utils(FullScreenPagerActivity.this).getFiles(mExternalDirectory, mDirectory).get(mPosition);
                                mViewPager.setAdapter(null);
                                mCustomPagerAdapter = new CustomPagerAdapter(FullScreenPagerActivity.this, new Utils(FullScreenPagerActivity.this).getFiles(mExternalDirectory, mDirectory));
                                mViewPager.setAdapter(mCustomPagerAdapter);
                            } else {
                                // Nothing is left to show, so the user returns to the grid.
                                onBackPressed();
                            }

                            mRemoveIcon.setImageResource(R.drawable.trash);
                            // logger is created in onResume, which runs before any click can reach
                            // this handler.
                            logger.logEvent("Remove photo");
                        }
                    } else {
                        mRemoveIcon.setImageResource(R.drawable.trash);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh logger is made on every resume and used by the remove and share events.
        logger = AppEventsLogger.newLogger(FullScreenPagerActivity.this);
        logger.logEvent("Resumed on Full Screen Activity");
    }

    public void sharePhotoView(View v) {
        try {
            // The folder is listed afresh; if mPosition is outside it, get throws and the
            // exception is logged instead of sharing.
            file = new Utils(this).getFiles(mExternalDirectory, mDirectory).get(mPosition);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpg");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(intent, "Share picture with..."));
            logger.logEvent("Share photo");
        } catch (Exception e) {
            Log.e("ERROR", "Cannot share the photo. " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the grid is started with the current position and
        // folder so it can show where the user was.
        super.onBackPressed();
        Intent intent = new Intent(FullScreenPagerActivity.this, GridViewActivity.class);
        intent.putExtra("position", mPosition);
        intent.putExtra("externalDirectory", mExternalDirectory);
        intent.putExtra("directory", mDirectory);
        startActivity(intent);
    }

    public void editMode(View v) {
        ArrayList<File> files = new Utils(FullScreenPagerActivity.this).getFiles(mExternalDirectory, mDirectory);
        File fileForEdit = files.get(mPosition);
        String absolutePath = fileForEdit.getAbsolutePath();

        // Paths ending in "gif" (case-sensitive here) are refused with a custom toast; any other
        // file opens the editor.
        if (!absolutePath.endsWith("gif")) {
            Intent intent = new Intent(FullScreenPagerActivity.this, EditImageActivity.class);
            intent.putExtra("position", mPosition);
            intent.putExtra("externalDirectory", mExternalDirectory);
            intent.putExtra("directory", mDirectory);
            startActivity(intent);
        } else {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.custom_toast,
                    (ViewGroup) findViewById(R.id.custom_toast_layout_id));

            ImageView image = (ImageView) layout.findViewById(R.id.image);
            image.setImageResource(R.drawable.ic_launcher_1);
            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText("You cannot edit Live picture");

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        }
    }

    /**
     * Builds all ten transformers and returns one chosen at random; nextInt(10) yields 0 to 9,
     * exactly the keys put in, so the lookup always finds an entry.
     */
    private ViewPager.PageTransformer getPageTransformer() {
        Map<Integer, ViewPager.PageTransformer> pageTransformerHashMap = new HashMap<>();
        pageTransformerHashMap.put(0, new AccordionTransformer());
        pageTransformerHashMap.put(1, new BackgroundToForegroundTransformer());
        pageTransformerHashMap.put(2, new DepthPageTransformer());
        pageTransformerHashMap.put(3, new RotateUpTransformer());
        pageTransformerHashMap.put(4, new RotateDownTransformer());
        pageTransformerHashMap.put(5, new TabletTransformer());
        pageTransformerHashMap.put(6, new StackTransformer());
        pageTransformerHashMap.put(7, new ZoomOutSlideTransformer());
        pageTransformerHashMap.put(8, new ZoomInTransformer());
        pageTransformerHashMap.put(9, new ZoomOutTranformer());

        Random r = new Random();
        int index = r.nextInt(pageTransformerHashMap.size());

        return pageTransformerHashMap.get(index);
    }

    public void uploadPhoto(View view) {
        // The login flag was read once in onCreate, so a login completed while this screen is
        // alive is not seen until it is created again.
        if (mIsLoggedIn) {
            Intent intent = new Intent(FullScreenPagerActivity.this, PhotoShareActivity.class);
            intent.putExtra("position", mPosition);
            intent.putExtra("externalDirectory", mExternalDirectory);
            intent.putExtra("directory", mDirectory);
            startActivity(intent);
        } else {
            Intent intent = new Intent(FullScreenPagerActivity.this, LoginActivity.class);
            intent.putExtra("position", mPosition);
            intent.putExtra("externalDirectory", mExternalDirectory);
            intent.putExtra("directory", mDirectory);
            // The "fromActivity" marker is sent only on the login route, alongside the same
            // position and folder extras.
            intent.putExtra("fromActivity", "shareActivity");
            startActivity(intent);
        }
    }

    /**
     * Pager adapter over a fixed list of files: getCount is the list size, each page is inflated
     * from pager_item and filled by Glide, and pages are removed from the container when ViewPager
     * drops them.
     */
    class CustomPagerAdapter extends PagerAdapter {
        private File file;
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        /**
         * The list given at construction; the activity reads it directly to find the file behind
         * the page in view, and replaces the whole adapter rather than changing this list.
         */
        private ArrayList<File> mResources;
        private InterstitialAd mInterstitialAd;

        public CustomPagerAdapter(Context context, ArrayList<File> imageResources) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mResources = imageResources;
            mInterstitialAd = new InterstitialAd(FullScreenPagerActivity.this);
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Once an ad is closed another one is requested, so one can be ready for the
                    // next qualifying page.
                    requestNewInterstitial();
                }
            });
            requestNewInterstitial();
        }

        @Override
        public int getCount() {
            return mResources.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the key object, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int positionForAd = 10;

            // Positions 0, 10, 20 and so on show the ad if one has finished loading; since
            // ViewPager also builds neighbouring pages, it can appear when such a page is built
            // next to the one in view rather than when it is selected.
            if ((position % positionForAd == 0) && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }

            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

            // The file comes from mResources, the listing that getCount counts, so a folder changed
            // since neither shifts the pages nor runs past the end.
            file = mResources.get(position);

            ImageView imageView;

            // GIFs go into the plain ImageView; other files use the zoomable TouchImageView from
            // the same layout.
            if (file.getName().endsWith("gif")) {
                imageView = (ImageView) itemView.findViewById(R.id.imageV);
            } else {
                imageView = (TouchImageView) itemView.findViewById(R.id.image);
            }

            String imgPath = file.getAbsolutePath();
            int bitmapWidth;
            int bitmapHeight;

            // For JPEGs the size comes from the EXIF tags. When a tag is absent, or the file cannot
            // be read, the screen width or height is used instead.
            if (imgPath.toLowerCase().endsWith("jpg") || imgPath.toLowerCase().endsWith("jpeg")) {
                ExifInterface exifInterface = null;

                try {
                    exifInterface = new ExifInterface(imgPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

                // TAG_IMAGE_LENGTH holds the pixel height, so it supplies bitmapHeight.
                bitmapWidth = exifInterface == null ? displayMetrics.widthPixels : exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, displayMetrics.widthPixels);
                bitmapHeight = exifInterface == null ? displayMetrics.heightPixels : exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, displayMetrics.heightPixels);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();

                // Only the dimensions are decoded, no pixels; if the file cannot be decoded the
                // sizes are not positive.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgPath, options);

                bitmapHeight = options.outHeight;
                bitmapWidth = options.outWidth;
            }

            // Only images above 1000 pixels on both sides are reduced. Example: 2000x1500 is
            // halved to 1000x750; 4000x3200 is not caught by the test below and is divided by 2.5
            // to 1600x1280.
            if (bitmapHeight > 1000 && bitmapWidth > 1000) {
                if (bitmapHeight > 3000 && bitmapWidth > 3000) {
                    if (bitmapHeight <= 3000 && bitmapHeight >= 4000 && bitmapWidth <= 3000 && bitmapWidth >= 4000) {
                        if (bitmapHeight <= 4000 && bitmapHeight >= 5000 && bitmapWidth <= 4000 && bitmapWidth >= 5000) {
                            if (bitmapHeight <= 5000 && bitmapWidth <= 5000) {
                                bitmapWidth = 768;
                                bitmapHeight = 1024;
                            } else {
                                bitmapWidth = (int) (bitmapWidth / 4.5);
                                bitmapHeight = (int) (bitmapHeight / 4.5);
                            }
                        } else {
                            bitmapWidth = (int) (bitmapWidth / 3.5);
                            bitmapHeight = (int) (bitmapHeight / 3.5);
                        }
                    } else {
                        bitmapWidth = (int) (bitmapWidth / 2.5);
                        bitmapHeight = (int) (bitmapHeight / 2.5);
                    }
                } else {
                    bitmapWidth /= 2;
                    bitmapHeight /= 2;
                }
            }

            // Non-GIF files are always loaded with an override size, even when the decoded size is
            // not positive.
            if (!imgPath.toLowerCase().endsWith("gif")) {
                Glide.clear(imageView);
                Glide.with(mContext)
                        .load("file://" + imgPath)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(bitmapWidth, bitmapHeight)
                        .into(imageView);
            } else {
                // For GIFs the override is applied only with positive sizes; otherwise Glide
                // chooses the size itself.
                if (bitmapWidth > 0 && bitmapHeight > 0) {
                    Glide.clear(imageView);
                    Glide.with(mContext)
                            .load("file://" + imgPath)
                            .asGif()
                            .placeholder(R.drawable.spinner)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .override(bitmapWidth, bitmapHeight)
                            .into(imageView);
                } else {
                    Glide.clear(imageView);
                    Glide.with(mContext)
                            .load("file://" + imgPath)
                            .asGif()
                            .placeholder(R.drawable.spinner)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imageView);
                }
            }

            // The page must be added to the container here, because destroyItem is what removes it
            // again.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so removing it undoes the
            // addView there.
            container.removeView((View) object);
        }

        private void requestNewInterstitial() {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();

            // Loading runs asynchronously; instantiateItem shows the ad only once isLoaded reports
            // it ready.
            mInterstitialAd.loadAd(adRequest);
        }
    }
}
