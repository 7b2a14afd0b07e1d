/*
 * Shows one guide image and picks a landscape or a portrait bitmap to match the current screen
 * orientation. The static factories store the bitmaps straight into fields. onCreateView inflates
 * the layout and applies the matching bitmap, and onConfigurationChanged applies it again on the
 * kept view when the orientation changes.
 */
package kr.ixtevio.lib.zoneplayer.gui.video.component;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import kr.ixtevio.lib.zoneplayer.R;

public final class GuideFragment extends Fragment {
    /**
     * Kept from onCreateView so that onConfigurationChanged can reach the ImageView; it stays null
     * until the view is created, which is why that method checks it first.
     */
    private View rootView;

    private Bitmap landscapeBitmap;

    private Bitmap portraitBitmap;

    public static GuideFragment getInstance() {
        return new GuideFragment();
    }

    /**
     * Only the landscape bitmap is set, so in portrait the ImageView receives null and shows no
     * image.
     */
    public static GuideFragment getInstance(Bitmap landscapeBitmap) {
        GuideFragment fragment = new GuideFragment();
        fragment.landscapeBitmap = landscapeBitmap;

        return fragment;
    }

    public static GuideFragment getInstance(Bitmap landscapeBitmap, Bitmap portraitBitmap) {
        GuideFragment fragment = new GuideFragment();
        fragment.landscapeBitmap = landscapeBitmap;
        fragment.portraitBitmap = portraitBitmap;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_sample, null);
        // Any orientation other than landscape, including an undefined one, takes the portrait
        // bitmap.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((ImageView) rootView.findViewById(R.id.position)).setImageBitmap(landscapeBitmap);
        }else{
            ((ImageView) rootView.findViewById(R.id.position)).setImageBitmap(portraitBitmap);
        }

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (rootView != null) {
            // Reads the orientation from newConfig and swaps the bitmap on the existing view
            // instead of inflating the layout again.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ((ImageView) rootView.findViewById(R.id.position)).setImageBitmap(landscapeBitmap);
            }else{
                ((ImageView) rootView.findViewById(R.id.position)).setImageBitmap(portraitBitmap);
            }
        }
    }
}
