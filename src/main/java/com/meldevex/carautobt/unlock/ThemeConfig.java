/*
 * Builds a fixed set of display settings (typefaces, colours, theme names, dark flag and
 * background drawable) from the theme chosen in the default shared preferences. Everything is
 * computed once in the constructor and afterwards only read through getters, so a changed
 * preference or lights state shows up only in a new instance. Without the pro unlock the stored
 * choice is ignored and the default look is used.
 */
package com.meldevex.carautobt.unlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.meldevex.carautobt.R;
import com.meldevex.carautobt.consent.AppState;

public class ThemeConfig {
    public enum Theme {
        /**
         * Stored preference values are indexes into this order: 0 is DEFAULT, 3 is ORANGE_LED and
         * 8 is BLUE_SPORT. Inserting or reordering constants changes which theme a saved setting
         * selects.
         */
        DEFAULT, ORANGE, WHITE_LED, ORANGE_LED, NIGHT_N_DAY, BACK_TO_THE_FUTURE, DARK, RED_LED, BLUE_SPORT;
    }

    private Theme theme;
    private Integer backgroundRes;
    private Integer backgroundColor;
    private Typeface digitTypeface;
    private Typeface labelTypeface;
    private Integer primaryColor;
    /**
     * Red in every theme except BACK_TO_THE_FUTURE and BLUE_SPORT, which use white.
     */
    private Integer alertColor;
    /**
     * Takes only the values "white", "orange" or "red". secondaryName is "white" in every case
     * except NIGHT_N_DAY with lights on, where it is "orange".
     */
    private String themeName;
    private Integer highlightColor;
    /**
     * True exactly in the cases that set a non-black background, and those are also exactly the
     * cases with a black highlight colour.
     */
    private boolean darkMode;
    private String secondaryName;

    public ThemeConfig(Context context) {
        // The theme index is read from the default preferences, while the pro flag comes from
        // ProUnlock's AppPreferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Example: a stored "3" with pro unlocked gives ORANGE_LED, and without pro any stored
        // value gives 0. A non-numeric string throws NumberFormatException, and a number outside
        // 0..8 throws ArrayIndexOutOfBoundsException on the next line, so the constructor fails.
        int themeId = (ProUnlock.isProUnlocked(context)) ? Integer.parseInt(prefs.getString("theme", "0")) : 0;
        theme = Theme.values()[themeId];

        // Every theme starts from this drawable. getIdentifier returns 0 when no drawable of that
        // name exists.
        backgroundRes = context.getResources().getIdentifier("background_default", "drawable", context.getPackageName());

        switch (theme) {
            case DARK:
                digitTypeface = Typeface.DEFAULT;
                labelTypeface = Typeface.DEFAULT_BOLD;
                primaryColor = context.getResources().getColor(R.color.white);
                backgroundColor = context.getResources().getColor(R.color.white);
                highlightColor = context.getResources().getColor(R.color.black);
                themeName = "white";
                secondaryName = "white";
                darkMode = true;
                alertColor = context.getResources().getColor(R.color.red);
                break;

            case ORANGE:
                digitTypeface = Typeface.DEFAULT;
                labelTypeface = Typeface.DEFAULT_BOLD;
                primaryColor = context.getResources().getColor(R.color.orange);
                backgroundColor = context.getResources().getColor(R.color.black);
                highlightColor = context.getResources().getColor(R.color.white);
                themeName = "orange";
                secondaryName = "white";
                darkMode = false;
                alertColor = context.getResources().getColor(R.color.red);
                break;

            case RED_LED:
                // RED_LED is the only theme using the LED board font, while the other LED-style
                // themes use DS-DIGIB.TTF. Each construction loads the asset anew.
                digitTypeface = Typeface.createFromAsset(context.getAssets(), "advanced_led_board.ttf");
                labelTypeface = Typeface.createFromAsset(context.getAssets(), "advanced_led_board.ttf");
                primaryColor = context.getResources().getColor(R.color.red);
                backgroundColor = context.getResources().getColor(R.color.black);
                highlightColor = context.getResources().getColor(R.color.white);
                themeName = "red";
                secondaryName = "white";
                darkMode = false;
                alertColor = context.getResources().getColor(R.color.red);
                break;

            case WHITE_LED:
                digitTypeface = Typeface.createFromAsset(context.getAssets(), "DS-DIGIB.TTF");
                labelTypeface = Typeface.createFromAsset(context.getAssets(), "DS-DIGIB.TTF");
                primaryColor = context.getResources().getColor(R.color.white);
                backgroundColor = context.getResources().getColor(R.color.black);
                highlightColor = context.getResources().getColor(R.color.white);
                themeName = "white";
                secondaryName = "white";
                darkMode = false;
                alertColor = context.getResources().getColor(R.color.red);
                break;

            case ORANGE_LED:
                digitTypeface = Typeface.createFromAsset(context.getAssets(), "DS-DIGIB.TTF");
                labelTypeface = Typeface.createFromAsset(context.getAssets(), "DS-DIGIB.TTF");
                primaryColor = context.getResources().getColor(R.color.orange);
                backgroundColor = context.getResources().getColor(R.color.black);
                highlightColor = context.getResources().getColor(R.color.white);
                themeName = "orange";
                secondaryName = "white";
                darkMode = false;
                alertColor = context.getResources().getColor(R.color.red);
                break;

            case BACK_TO_THE_FUTURE:
                digitTypeface = Typeface.createFromAsset(context.getAssets(), "DS-DIGIB.TTF");
                labelTypeface = Typeface.createFromAsset(context.getAssets(), "DS-DIGIB.TTF");
                primaryColor = context.getResources().getColor(R.color.red);
                backgroundColor = context.getResources().getColor(R.color.white);
                highlightColor = context.getResources().getColor(R.color.black);
                themeName = "red";
                secondaryName = "white";
                darkMode = true;
                alertColor = context.getResources().getColor(R.color.white);
                break;

            case BLUE_SPORT:
                digitTypeface = Typeface.createFromAsset(context.getAssets(), "DS-DIGIB.TTF");
                labelTypeface = Typeface.createFromAsset(context.getAssets(), "DS-DIGIB.TTF");
                primaryColor = context.getResources().getColor(R.color.white);
                backgroundColor = context.getResources().getColor(R.color.lightblue);
                highlightColor = context.getResources().getColor(R.color.black);
                themeName = "white";
                secondaryName = "white";
                darkMode = true;
                alertColor = context.getResources().getColor(R.color.white);
                // This overrides the drawable set before the switch, so it must stay after that
                // assignment.
                backgroundRes = context.getResources().getIdentifier("background_alu", "drawable", context.getPackageName());
                break;

            case NIGHT_N_DAY:
                // Day or night is sampled only here; a later change in AppState.isLightsOn() shows
                // up only in a newly built ThemeConfig.
                Boolean isActive = AppState.isLightsOn();

                digitTypeface = Typeface.createFromAsset(context.getAssets(), "DS-DIGIB.TTF");
                labelTypeface = Typeface.createFromAsset(context.getAssets(), "DS-DIGIB.TTF");
                alertColor = context.getResources().getColor(R.color.red);

                // With lights on the result is an orange background, black highlight and darkMode
                // true. With lights off the colours match the default look, but the DS-DIGIB font
                // is kept.
                if (isActive) {
                    backgroundColor = context.getResources().getColor(R.color.orange);
                    highlightColor = context.getResources().getColor(R.color.black);
                    primaryColor = context.getResources().getColor(R.color.orange);
                    themeName = "orange";
                    secondaryName = "orange";
                    darkMode = true;
                } else {
                    backgroundColor = context.getResources().getColor(R.color.black);
                    highlightColor = context.getResources().getColor(R.color.white);
                    primaryColor = context.getResources().getColor(R.color.white);
                    themeName = "white";
                    secondaryName = "white";
                    darkMode = false;
                }
                break;

            // Reached by DEFAULT, the only constant without its own case, and therefore by every
            // user without pro.
            default:
                digitTypeface = Typeface.DEFAULT;
                labelTypeface = Typeface.DEFAULT_BOLD;
                primaryColor = context.getResources().getColor(R.color.white);
                backgroundColor = context.getResources().getColor(R.color.black);
                highlightColor = context.getResources().getColor(R.color.white);
                themeName = "white";
                secondaryName = "white";
                darkMode = false;
                alertColor = context.getResources().getColor(R.color.red);
                break;
        }
    }

    public boolean isDarkMode() {
        return darkMode;
    }

    /**
     * Black when darkMode is true and white otherwise, in every theme.
     */
    public Integer getHighlightColor() {
        return highlightColor;
    }

    public String getSecondaryName() {
        return secondaryName;
    }

    /**
     * Resource id of the background drawable, or 0 if the looked-up name was not found.
     */
    public Integer getBackgroundRes() {
        return backgroundRes;
    }

    public String getThemeName() {
        return themeName;
    }

    /**
     * Matches the stored preference only if pro was unlocked at construction; otherwise it is
     * DEFAULT.
     */
    public Theme getTheme() {
        return theme;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public Typeface getLabelTypeface() {
        return labelTypeface;
    }

    public Typeface getDigitTypeface() {
        return digitTypeface;
    }

    public Integer getPrimaryColor() {
        return primaryColor;
    }

    public Integer getAlertColor() {
        return alertColor;
    }
}
