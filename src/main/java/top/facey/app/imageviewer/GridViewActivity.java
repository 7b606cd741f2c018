package top.facey.app.imageviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;

import top.facey.app.R;
import top.facey.app.configurations.AppConstant;
import top.facey.app.configurations.Constants;
import top.facey.app.configurations.Utils;

/**
 * The gallery: a grid of the pictures in one folder of public external storage. A tap opens the
 * full-screen viewer on that picture, and the viewer returns here with its position and folder.
 */
public class GridViewActivity extends Activity {
    private GridView mGridView;
    private int mPosition;
    private String mExternalDirectory;
    private String mDirectory;
    private int mColumnWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_view);

        // Without a position the grid starts at the first picture.
        mPosition = getIntent().getIntExtra("position", 0);
        mExternalDirectory = getIntent().getStringExtra("externalDirectory");
        mDirectory = getIntent().getStringExtra("directory");

        // The same defaults as the viewer: they apply only when neither extra was passed.
        if (mExternalDirectory == null && mDirectory == null) {
            mExternalDirectory = Environment.DIRECTORY_PICTURES;
            mDirectory = Constants.FOLDER_TO_SAVE;
        }

        mGridView = (GridView) findViewById(R.id.grid_view);
        // Has to run before the adapter is set, because getView sizes new cells from mColumnWidth.
        initGridLayout();
        mGridView.setAdapter(new GridViewImageAdapter(this, new Utils(this).getFiles(mExternalDirectory, mDirectory)));
        // The grid scrolls to the picture the viewer was showing.
        mGridView.setSelection(mPosition);
    }

    /**
     * Splits the screen width into AppConstant.NUM_OF_COLUMNS square columns with
     * AppConstant.GRID_PADDING dp around and between them.
     */
    private void initGridLayout() {
        Resources r = getResources();
        // The padding is given in dp; the cast to int truncates the converted pixel value.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                AppConstant.GRID_PADDING, r.getDisplayMetrics());
        int screenWidth = r.getDisplayMetrics().widthPixels;

        // For example, a 1080 px screen with 3 columns and 8 px padding gives (1080 - 4 * 8) / 3 =
        // 349 px. The integer division drops any remainder, which is left as unused width.
        mColumnWidth = (screenWidth - (AppConstant.NUM_OF_COLUMNS + 1) * padding) / AppConstant.NUM_OF_COLUMNS;

        mGridView.setNumColumns(AppConstant.NUM_OF_COLUMNS);
        mGridView.setColumnWidth(mColumnWidth);
        // With stretching off, columns keep exactly mColumnWidth, so cells stay the square size
        // the layout params give them.
        mGridView.setStretchMode(GridView.NO_STRETCH);
        mGridView.setPadding(padding, padding, padding, padding);
        mGridView.setHorizontalSpacing(padding);
        mGridView.setVerticalSpacing(padding);
    }

    class GridViewImageAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<File> mFiles;

        public GridViewImageAdapter(Context context, ArrayList<File> files) {
            mContext = context;
            mFiles = files;
        }

        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return mFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageView imageView;

            if (convertView == null) {
                imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Only new views get layout params; recycled views keep the square size they
                // already have.
                imageView.setLayoutParams(new GridView.LayoutParams(mColumnWidth, mColumnWidth));
            } else {
                imageView = (ImageView) convertView;
            }

            // Clearing the view first cancels the request of the picture it showed before it was
            // recycled.
            Glide.clear(imageView);
            Glide.with(mContext)
                    .load("file://" + mFiles.get(position).getAbsolutePath())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(imageView);

            // The listener is set again on every bind, so a recycled view opens the position it
            // shows now, not the one it was created for.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GridViewActivity.this, FullScreenPagerActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("externalDirectory", mExternalDirectory);
                    intent.putExtra("directory", mDirectory);
                    startActivity(intent);
                    // The viewer starts a new grid when it goes back, so this one is not kept.
                    finish();
                }
            });

            return imageView;
        }
    }
}
