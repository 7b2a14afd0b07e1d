/*
 * Stand-in for material-intro's IntroActivity (not served): shows the added slides one after
 * another, with a call-to-action button (on a permission slide it asks for the permission), a back
 * button (1: previous slide, 2: skip) and a next button; leaving the last slide reports
 * onSendActivityResult(RESULT_OK) and closes.
 */
package com.heinrichreimersoftware.materialintro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity {

    public static final int BUTTON_BACK_FUNCTION_BACK = 1;
    public static final int BUTTON_BACK_FUNCTION_SKIP = 2;
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    private final List<SimpleSlide> slides = new ArrayList<>();
    private int buttonBackFunction = BUTTON_BACK_FUNCTION_BACK;
    private int position = -1;

    private LinearLayout page;
    private ImageView image;
    private TextView title;
    private TextView description;
    private Button buttonCta;
    private Button buttonBack;
    private Button buttonNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slide page is a plain vertical layout built in code, with no swiping between slides,
        // whereas the library pages its slides in a swipeable pager.
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        image = new ImageView(this);
        title = new TextView(this);
        title.setTextSize(22);
        description = new TextView(this);
        buttonCta = new Button(this);
        buttonBack = new Button(this);
        buttonNext = new Button(this);
        buttonBack.setOnClickListener(v -> onBack());
        buttonNext.setOnClickListener(v -> next());
        page.addView(image);
        page.addView(title);
        page.addView(description);
        page.addView(buttonCta);
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(buttonBack);
        buttons.addView(buttonNext);
        page.addView(buttons);
        setContentView(page);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (position < 0 && !slides.isEmpty()) {
            show(0);
        }
    }

    public boolean addSlide(SimpleSlide slide) {
        return slides.add(slide);
    }

    public void setButtonBackFunction(int function) {
        buttonBackFunction = function;
    }

    public Intent onSendActivityResult(int result) {
        return null;
    }

    private void show(int index) {
        position = index;
        final SimpleSlide slide = slides.get(index);
        // Only the light background colour is applied here; backgroundDark is never read, so the
        // status bar is not tinted as the library does.
        page.setBackgroundColor(ContextCompat.getColor(this, slide.background));
        image.setImageResource(slide.image);
        title.setText(slide.title);
        description.setText(slide.description);

        CharSequence label = slide.buttonCtaLabelRes != 0 ? getString(slide.buttonCtaLabelRes) : slide.buttonCtaLabel;
        buttonCta.setVisibility(label != null ? Button.VISIBLE : Button.GONE);
        buttonCta.setText(label);
        buttonCta.setOnClickListener(v -> {
            if (slide.permission != null && ContextCompat.checkSelfPermission(this, slide.permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{slide.permission}, PERMISSIONS_REQUEST_CODE);
            }
            if (slide.buttonCtaClickListener != null) {
                slide.buttonCtaClickListener.onClick(v);
            }
        });

        // The button labels are fixed Korean strings rather than the library's localized string
        // resources.
        buttonBack.setText(buttonBackFunction == BUTTON_BACK_FUNCTION_SKIP ? "건너뛰기" : "이전");
        buttonBack.setVisibility(buttonBackFunction == BUTTON_BACK_FUNCTION_BACK && index == 0 ? Button.INVISIBLE : Button.VISIBLE);
        buttonNext.setText(index == slides.size() - 1 ? "완료" : "다음");
    }

    private void onBack() {
        if (buttonBackFunction == BUTTON_BACK_FUNCTION_SKIP) {
            finishIntro();
        } else if (position > 0) {
            show(position - 1);
        }
    }

    private void next() {
        if (position < slides.size() - 1) {
            show(position + 1);
        } else {
            finishIntro();
        }
    }

    private void finishIntro() {
        setResult(Activity.RESULT_OK, onSendActivityResult(Activity.RESULT_OK));
        finish();
    }
}
