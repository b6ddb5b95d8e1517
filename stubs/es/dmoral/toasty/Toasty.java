// Stand-in for the Toasty library (es.dmoral.toasty), which no registry serves here: builds a
// plain android.widget.Toast whose view (made in code) shows the message next to an optional
// icon on a rounded background. Only the members the app calls are present.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {

    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;

    /** Background used when the caller asks for no tint. */
    private static final int DEFAULT_BACKGROUND = 0xFF353A3E;

    private static Toast lastToast;

    private Toasty() {
    }

    /**
     * Makes (does not show) a toast with the message in textColor. The background is tintColor
     * when shouldTint is set; the icon is shown when withIcon is set, tinted with textColor when
     * shouldTint is set.
     */
    public static Toast custom(Context context, CharSequence message, Drawable icon, int tintColor,
                               int textColor, int duration, boolean withIcon, boolean shouldTint) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        float density = app.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);

        LinearLayout layout = new LinearLayout(app);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(24 * density);
        background.setColor(shouldTint ? tintColor : DEFAULT_BACKGROUND);
        layout.setBackground(background);

        // When withIcon is set and icon is null, this stub just leaves the icon out. Toasty
        // instead throws IllegalArgumentException, so a caller that passes a null icon gets no
        // error here.
        if (withIcon && icon != null) {
            Drawable shown = icon.mutate();
            if (shouldTint) {
                shown.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView iconView = new ImageView(app);
            iconView.setImageDrawable(shown);
            int size = (int) (24 * density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMarginEnd(pad / 2);
            layout.addView(iconView, lp);
        }

        TextView text = new TextView(app);
        text.setText(message);
        text.setTextColor(textColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Config.textSizeSp);
        layout.addView(text);

        Toast toast = new Toast(app);
        toast.setDuration(duration);
        toast.setView(layout);
        synchronized (Toasty.class) {
            if (!Config.allowQueue && lastToast != null) {
                lastToast.cancel();
            }
            lastToast = toast;
        }
        return toast;
    }

    /** App-wide settings read by custom(); reset() puts back the defaults. */
    public static class Config {
        static int textSizeSp = 16;
        static boolean allowQueue = true;

        private Config() {
        }

        public static void reset() {
            textSizeSp = 16;
            allowQueue = true;
        }
    }
}
