/*
 * Supplies a pager with three guide pages, each with a landscape and a portrait image for the same
 * step. The context constructor decodes all six drawables up front into two arrays indexed by
 * page. getItem then passes the pair at that index to a new GuideFragment, and getCount takes the
 * page count from the landscape id array.
 */
package kr.ixtevio.lib.zoneplayer.gui.video.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import kr.ixtevio.lib.zoneplayer.R;

public class GuideFragmentAdapter extends FragmentPagerAdapter {

    private final int[] mGuideLandscape = {R.drawable.guide_landscape_0, R.drawable.guide_landscape_1, R.drawable.guide_landscape_2};
    private final int[] mGuidePortrait = {R.drawable.guide_portrait_0, R.drawable.guide_portrait_1, R.drawable.guide_portrait_2};

    /**
     * These arrays match the id arrays in length and order, so index i of each holds the decoded
     * images for page i.
     */
    private Bitmap[] mArrayLandscapeBitmap = new Bitmap[3];
    private Bitmap[] mArrayPortraitBitmap = new Bitmap[3];

    private Context mContext;
    private BitmapFactory.Options mOptions;

    /**
     * No context means nothing is decoded, so every page gets null bitmaps and shows no image.
     */
    public GuideFragmentAdapter(FragmentManager manager) {
        super(manager);
        mOptions = new BitmapFactory.Options();
    }

    public GuideFragmentAdapter(Context context, FragmentManager manager) {
        super(manager);
        mContext = context;
        mOptions = new BitmapFactory.Options();
        // A sample size of 1 decodes every drawable at full resolution, and all six bitmaps stay
        // in memory for as long as the adapter exists.
        mOptions.inSampleSize = 1;

        for(int i = 0; i < mGuideLandscape.length; i++) {
            mArrayLandscapeBitmap[i] = BitmapFactory.decodeResource(mContext.getResources(), mGuideLandscape[i], mOptions);
        }

        for (int i = 0; i < mGuidePortrait.length; i++) {
            mArrayPortraitBitmap[i] = BitmapFactory.decodeResource(mContext.getResources(), mGuidePortrait[i], mOptions);
        }
    }

    @Override
    public Fragment getItem(int pageNum) {
        return GuideFragment.getInstance(mArrayLandscapeBitmap[pageNum], mArrayPortraitBitmap[pageNum]);
    }

    @Override
    public int getCount() {
        return mGuideLandscape.length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

}
