/*
 * Full-screen launch cover with the app logo, name and tagline near the centre and a status line
 * at the bottom. Being clickable, it takes touches that would otherwise reach views beneath it.
 * applyAppearance sets the gradient and text colours for dark or light mode at construction and
 * may be called again when the mode changes. Once attached, the brand block eases into place
 * unless the system has animators disabled, and detaching cancels any running animation.
 */
package com.zenrero.travel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class LaunchOverlay extends FrameLayout {
    private final LinearLayout brand;
    private final TextView title;
    private final TextView subtitle;
    private final TextView status;

    /**
     * The content description and IMPORTANT_FOR_ACCESSIBILITY_YES let screen readers announce the
     * cover as one element while it is shown.
     */
    LaunchOverlay(Context context, boolean dark) {
        super(context);
        setContentDescription("17同游正在启动");
        setTag("zenrero-launch");
        setClickable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        brand = new LinearLayout(context);
        brand.setOrientation(LinearLayout.VERTICAL);
        brand.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.ic_launcher);
        brand.addView(logo, new LinearLayout.LayoutParams(dp(72), dp(72)));
        title = text("17同游", 26);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams wrapWidth = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapWidth.topMargin = dp(22);
        brand.addView(title, wrapWidth);
        subtitle = text("一起规划，一起出发", 14);
        wrapWidth = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapWidth.topMargin = dp(8);
        brand.addView(subtitle, wrapWidth);
        LayoutParams brandParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // With centre gravity, the bottom margin lifts the brand block above the true centre,
        // leaving room for the status line.
        brandParams.bottomMargin = dp(48);
        addView(brand, brandParams);

        status = text("正在准备你的旅程…", 12);
        LayoutParams statusParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        statusParams.bottomMargin = dp(40);
        addView(status, statusParams);
        applyAppearance(dark);
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds; for example, at density 2.75, dp(72) gives 198.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    void applyAppearance(boolean dark) {
        // Three-stop diagonal gradient from top-left to bottom-right; each call replaces the
        // background, so repeated mode switches do not stack drawables.
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                dark
                        ? new int[] { Color.rgb(21, 37, 73), Color.rgb(13, 17, 27), Color.rgb(27, 24, 47) }
                        : new int[] { Color.rgb(226, 235, 255), Color.rgb(245, 247, 252), Color.rgb(239, 235, 250) }));
        title.setTextColor(dark ? Color.rgb(240, 242, 247) : Color.rgb(28, 39, 60));
        subtitle.setTextColor(dark ? Color.rgb(163, 176, 201) : Color.rgb(100, 115, 139));
        status.setTextColor(dark ? Color.rgb(138, 154, 183) : Color.rgb(117, 131, 152));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // areAnimatorsEnabled is false when the system animation scale is off, and the brand then
        // stays at full opacity and position.
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        // Starts at 45% opacity, 8dp lower and 97% scale, then returns to normal over 420 ms.
        brand.setAlpha(0.45f);
        brand.setTranslationY(dp(8));
        brand.setScaleX(0.97f);
        brand.setScaleY(0.97f);
        brand.animate()
                .alpha(1).translationY(0).scaleX(1).scaleY(1)
                .setDuration(420)
                .start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels both the brand animation and any animation on the overlay itself, so neither
        // runs against a detached view.
        brand.animate().cancel();
        animate().cancel();
        super.onDetachedFromWindow();
    }
}
