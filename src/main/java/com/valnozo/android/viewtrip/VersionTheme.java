/*
 * Loads brand colors, font names and background image names from Android resources into a
 * VersionTheme, then serves them through getters, a CSS stylesheet and icon tinting. The private
 * constructor reads its values from the Context's resources. The static accessors cache three
 * instances (default, current and current intro), and each is built lazily on first request.
 * createCurrentTheme rebuilds the current instance and can overlay color strings parsed with
 * Color.parseColor. Several resource colors that equal the ignoreColor resource are swapped for
 * the nullColor sentinel, and setIconTintColor skips tinting whenever it meets that sentinel.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.ImageView;

/**
 * Colors and other values for the brand and subbrand
 */
public class VersionTheme {

    /**
     * Log tag passed to Utils.error when an override color string in createCurrentTheme cannot be
     * parsed.
     */
    private static final String TAG = "VersionTheme";

    /**
     * Sentinel meaning "no color configured". The constructor stores it in place of resource
     * colors equal to ignoreColor, and setIconTintColor applies no filter when the chosen color
     * equals it. It is public and not final, so callers compare against whatever value it holds at
     * the time.
     */
    public static int nullColor = 0x01234567;
    /**
     * Cache for defaultTheme, which fills it on first use; nothing else in this class assigns it.
     */
    private static VersionTheme sharedTheme;
    /**
     * Cache for currentTheme. Unlike the other two slots, createCurrentTheme replaces it
     * unconditionally with a freshly built theme.
     */
    private static VersionTheme sharedCurrentTheme;
    /**
     * Cache for currentIntroTheme, built only from resources; no override path writes to it.
     */
    private static VersionTheme sharedCurrentIntroTheme;

    /**
     * The icon tint fields below may hold nullColor instead of a real color when their resource
     * equals ignoreColor.
     */
    private int iconTintColor;
    private int iconTintColor2;
    private int iconTintColorPressed;
    private int iconTintColor2Pressed;
    private int quadratIconTintColor;
    private int quadratIconTintColorPressed;
    private int iconTintColorFaded;
    private int iconTintColor2Faded;
    private int weatherTintColor;
    private int navBarBarTintColor;
    private int navBarTintColor;
    private int navBarTitleColor;
    private int backgroundColorForStandardScreen;
    private int tableCellLabel1Color;
    private int tableCellLabel2Color;
    private int tableCellLabel3Color;
    private int tableCellLabel1Color2;
    private int tableCellLabel2Color2;
    private int tableCellLabel3Color2;
    private int tableCellLabel1ColorHighlighted;
    private int tableCellLabel2ColorHighlighted;
    private int tableCellLabel3ColorHighlighted;
    private int tableCellLabel1ColorHighlighted2;
    private int tableCellLabel2ColorHighlighted2;
    private int tableCellLabel3ColorHighlighted2;
    private int tableCellLabel1ColorSpecial;
    private int tableCellLabel2ColorSpecial;
    private int tableCellLabel3ColorSpecial;
    private int webHeaderBackgroundColor;
    private int webHeaderTextColor;
    private int transparentBackColor;
    private int appTintColor;
    private int menuBackgroundColor;
    private int menuTextColor;
    private int tableHeaderTextColor;
    private int tableHeaderTextColorForBackgroundImage;
    private int tableHeaderTextColorForBackgroundImageIntro;
    private int tableHeaderBackgroundColorForBackgroundImageIntro;
    private int tableFooterBackgroundColorForBackgroundImageIntro;
    private int tableFooterTextColorForBackgroundImageIntro;
    private int textColorForStandardScreen;
    private int textColorForFormLabels;
    private int tableCellBorderColor;
    private int tableCellBorderColorHighlighted;
    private String fontName;
    private String fontNameBold;
    private String fontNameForTextFields;
    private String fontNameWeb;
    private int textColorForStatusBad;
    private int textColorForStatusGood;
    private int textColorForStatusLabel;
    private int separatorColor;
    private int separatorColorStandard;
    private int separatorColorSecondary;
    /**
     * Both background image names are null when their resource string is shorter than five
     * characters.
     */
    private String backgroundImageNameForStandardScreen;
    private String backgroundImageNameForIntroScreen;

    // Constructor
    private VersionTheme(Context context) {

        // Recuperar parametros que pueden estar en las variaciones de basicas
        context.getResources().getInteger(R.integer.version_brand);
        context.getResources().getInteger(R.integer.version_sub_brand);

        // Colors
        // Ignore color
        int ignoreColor = context.getResources().getColor(R.color.ignoreColor);

        // Icon tints
        iconTintColor = context.getResources().getColor(R.color.iconTintColor);
        // Comparing with ignoreColor lets a brand resource opt out of a tint. Example: if
        // iconTintColor resolves to the same int as ignoreColor, the field becomes nullColor, so
        // setIconTintColor with code 0x01 leaves the ImageView untinted.
        if (iconTintColor == ignoreColor) {
            iconTintColor = nullColor;
        }
        iconTintColor2 = context.getResources().getColor(R.color.iconTintColor2);
        if (iconTintColor2 == ignoreColor) {
            iconTintColor2 = nullColor;
        }
        iconTintColorPressed = context.getResources().getColor(R.color.iconTintColorPressed);
        if (iconTintColorPressed == ignoreColor) {
            iconTintColorPressed = nullColor;
        }
        iconTintColor2Pressed = context.getResources().getColor(R.color.iconTintColor2Pressed);
        if (iconTintColor2Pressed == ignoreColor) {
            iconTintColor2Pressed = nullColor;
        }
        quadratIconTintColor = context.getResources().getColor(R.color.quadratIconTintColor);
        if (quadratIconTintColor == ignoreColor) {
            quadratIconTintColor = nullColor;
        }
        quadratIconTintColorPressed = context.getResources().getColor(R.color.quadratIconTintColorPressed);
        if (quadratIconTintColorPressed == ignoreColor) {
            quadratIconTintColorPressed = nullColor;
        }
        iconTintColorFaded = context.getResources().getColor(R.color.iconTintColorFaded);
        if (iconTintColorFaded == ignoreColor) {
            iconTintColorFaded = nullColor;
        }
        iconTintColor2Faded = context.getResources().getColor(R.color.iconTintColor2Faded);
        if (iconTintColor2Faded == ignoreColor) {
            iconTintColor2Faded = nullColor;
        }
        weatherTintColor = context.getResources().getColor(R.color.weatherTintColor);
        if (weatherTintColor == ignoreColor) {
            weatherTintColor = nullColor;
        }

        // Other colors
        // NavBar colors
        navBarBarTintColor = context.getResources().getColor(R.color.navBarBarTintColor);
        // The nav bar, table cell, web header, menu and text colors below are stored exactly as
        // read, with no ignoreColor check, so they never hold nullColor from this path.
        navBarTintColor = context.getResources().getColor(R.color.navBarTintColor);
        navBarTitleColor = context.getResources().getColor(R.color.navBarTitleColor);
        // General table cell values
        tableCellLabel1Color = context.getResources().getColor(R.color.tableCellLabel1Color);
        // Primary label colors; createCurrentTheme can override all three of them.
        tableCellLabel2Color = context.getResources().getColor(R.color.tableCellLabel2Color);
        tableCellLabel3Color = context.getResources().getColor(R.color.tableCellLabel3Color);
        // Special table cell values
        tableCellLabel1ColorSpecial = context.getResources().getColor(R.color.tableCellLabel1ColorSpecial);
        tableCellLabel2ColorSpecial = context.getResources().getColor(R.color.tableCellLabel2ColorSpecial);
        tableCellLabel3ColorSpecial = context.getResources().getColor(R.color.tableCellLabel3ColorSpecial);
        // General table cell values secondary
        tableCellLabel1Color2 = context.getResources().getColor(R.color.tableCellLabel1Color2);
        tableCellLabel2Color2 = context.getResources().getColor(R.color.tableCellLabel2Color2);
        tableCellLabel3Color2 = context.getResources().getColor(R.color.tableCellLabel3Color2);
        // Highlighted
        tableCellLabel1ColorHighlighted = context.getResources().getColor(R.color.tableCellLabel1ColorHighlighted);
        tableCellLabel2ColorHighlighted = context.getResources().getColor(R.color.tableCellLabel2ColorHighlighted);
        tableCellLabel3ColorHighlighted = context.getResources().getColor(R.color.tableCellLabel3ColorHighlighted);
        // Highlighted secondary
        tableCellLabel1ColorHighlighted2 = context.getResources().getColor(R.color.tableCellLabel1ColorHighlighted2);
        tableCellLabel2ColorHighlighted2 = context.getResources().getColor(R.color.tableCellLabel2ColorHighlighted2);
        tableCellLabel3ColorHighlighted2 = context.getResources().getColor(R.color.tableCellLabel3ColorHighlighted2);

        webHeaderBackgroundColor = context.getResources().getColor(R.color.webHeaderBackgroundColor);
        webHeaderTextColor = context.getResources().getColor(R.color.webHeaderTextColor);
        transparentBackColor = context.getResources().getColor(R.color.transparentBackColor);
        menuBackgroundColor = context.getResources().getColor(R.color.menuBackgroundColor);
        menuTextColor = context.getResources().getColor(R.color.menuTextColor);
        appTintColor = context.getResources().getColor(R.color.appTintColor);
        tableHeaderTextColor = context.getResources().getColor(R.color.tableHeaderTextColor);
        tableHeaderTextColorForBackgroundImage = context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImage);
        tableHeaderTextColorForBackgroundImageIntro = context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImageIntro);
        tableHeaderBackgroundColorForBackgroundImageIntro = context.getResources().getColor(R.color.tableHeaderBackgroundColorForBackgroundImageIntro);
        tableFooterBackgroundColorForBackgroundImageIntro = context.getResources().getColor(R.color.tableFooterBackgroundColorForBackgroundImageIntro);
        tableFooterTextColorForBackgroundImageIntro = context.getResources().getColor(R.color.tableFooterTextColorForBackgroundImageIntro);
        textColorForStandardScreen = context.getResources().getColor(R.color.textColorForStandardScreen);
        textColorForFormLabels = context.getResources().getColor(R.color.textColorForFormLabels);
        fontName = context.getString(R.string.fontName);
        fontNameBold = context.getString(R.string.fontNameBold);
        fontNameForTextFields = context.getString(R.string.fontNameForTextFields);
        fontNameWeb = context.getString(R.string.fontNameWeb);
        tableCellBorderColor = context.getResources().getColor(R.color.tableCellBorderColor);
        tableCellBorderColorHighlighted = context.getResources().getColor(R.color.tableCellBorderColorHighlighted);

        // The secondary separator comes from the separatorColor2 resource, not from a resource
        // named after the field.
        separatorColor = context.getResources().getColor(R.color.separatorColor);
        separatorColorSecondary = context.getResources().getColor(R.color.separatorColor2);
        separatorColorStandard = context.getResources().getColor(R.color.separatorColorStandard);

        // Only separatorColor and separatorColorSecondary go through the ignoreColor check;
        // separatorColorStandard keeps its raw resource value.
        if (separatorColor == ignoreColor) {
            separatorColor = nullColor;
        }
        if (separatorColorSecondary == ignoreColor) {
            separatorColorSecondary = nullColor;
        }

        textColorForStatusBad = context.getResources().getColor(R.color.textColorForStatusBad);
        textColorForStatusGood = context.getResources().getColor(R.color.textColorForStatusGood);
        textColorForStatusLabel = context.getResources().getColor(R.color.textColorForStatusLabel);

        // Resources
        backgroundImageNameForStandardScreen = context.getString(R.string.backgroundImageNameForStandardScreen);
        // Short strings count as "no image". Example: a resource value of "x" (length 1) becomes
        // null, while "a.png" (length 5) is kept. A caller must null-check the getter's result.
        if (backgroundImageNameForStandardScreen.length() < 5) {
            backgroundImageNameForStandardScreen = null;
        }
        backgroundImageNameForIntroScreen = context.getString(R.string.backgroundImageNameForIntroScreen);
        if (backgroundImageNameForIntroScreen.length() < 5) {
            backgroundImageNameForIntroScreen = null;
        }

        // Others
        backgroundColorForStandardScreen = context.getResources().getColor(R.color.backgroundColorForStandardScreen);
    }

    /**
     * Always builds a new theme from resources and replaces the cached current theme, dropping any
     * overrides applied by the longer overload.
     */
    public static void createCurrentTheme(Context context) {
        sharedCurrentTheme = new VersionTheme(context);
    }

    /**
     * Builds a resource-based theme and then overlays each non-null string argument. A string that
     * Color.parseColor rejects leaves the resource value for that field in place. Some branches
     * log the failure through Utils.error, and the label 2, label 3 and nav bar branches drop it
     * silently. The finished theme becomes the cached current theme.
     */
    public static void createCurrentTheme(Context context, String newAppNavBarBackgroundColor, String newAppNavBarTitleColor, String newAppTextColor, String newAppLabel1Color, String newAppLabel2Color, String newAppLabel3Color, String newAppBackgroundImageFaded, String newAppBackgroundColor, String newAppHeadingBackgroundColor, String newAppHeadingTextColor) {

        VersionTheme theme = new VersionTheme(context);

        // Fondos
        if (newAppBackgroundImageFaded != null) {
            // The override image name is used as given; the five-character minimum that the
            // constructor applies is not rechecked here.
            theme.backgroundImageNameForStandardScreen = newAppBackgroundImageFaded;
        }
        if (newAppBackgroundColor != null) {
            try {
                // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB". Example:
                // "#336699" gives 0xFF336699, with full alpha added.
                theme.backgroundColorForStandardScreen = Color.parseColor(newAppBackgroundColor);
            } catch (Exception e) {
                Utils.error(TAG, "", e);
            }
        }
        if (newAppHeadingBackgroundColor != null) {
            try {
                theme.webHeaderBackgroundColor = Color.parseColor(newAppHeadingBackgroundColor);
            } catch (Exception e) {
                Utils.error(TAG, "", e);
            }
        }

        // Textos
        if (newAppTextColor != null) {
            try {
                // Both text fields come from the same string. If parsing throws on the first call,
                // the second is skipped and both keep their resource values.
                theme.textColorForStandardScreen = Color.parseColor(newAppTextColor);
                theme.textColorForFormLabels = Color.parseColor(newAppTextColor);
            } catch (Exception e) {
                Utils.error(TAG, "", e);
            }
        }
        if (newAppHeadingTextColor != null) {
            try {
                theme.webHeaderTextColor = Color.parseColor(newAppHeadingTextColor);
            } catch (Exception e) {
                Utils.error(TAG, "", e);
            }
        }
        if (newAppLabel1Color != null) {
            try {
                theme.tableCellLabel1Color = Color.parseColor(newAppLabel1Color);
                // Label 1 stands in for the text colors only when no explicit text color was
                // given. This means newAppTextColor takes precedence even though label 1 is
                // processed later.
                if (newAppTextColor == null) {
                    theme.textColorForFormLabels = Color.parseColor(newAppLabel1Color);
                    theme.textColorForStandardScreen = Color.parseColor(newAppLabel1Color);
                }
            } catch (Exception e) {
                Utils.error(TAG, "", e);
            }
        }
        if (newAppLabel2Color != null) {
            try {
                // A parse failure here is swallowed without logging, so the resource label color
                // stays.
                theme.tableCellLabel2Color = Color.parseColor(newAppLabel2Color);
            } catch (Exception e) {
            }
        }
        if (newAppLabel3Color != null) {
            try {
                theme.tableCellLabel3Color = Color.parseColor(newAppLabel3Color);
            } catch (Exception e) {
            }
        }

        // Barra navegacion
        if (newAppNavBarBackgroundColor != null) {
            try {
                // One override drives both the nav bar tint and the menu background, keeping them
                // identical.
                theme.navBarBarTintColor = Color.parseColor(newAppNavBarBackgroundColor);
                theme.menuBackgroundColor = Color.parseColor(newAppNavBarBackgroundColor);
            } catch (Exception e) {
            }
        }
        if (newAppNavBarTitleColor != null) {
            try {
                // The title override also sets navBarTintColor, so the nav bar items and the title
                // share a color.
                theme.navBarTitleColor = Color.parseColor(newAppNavBarTitleColor);
                theme.navBarTintColor = Color.parseColor(newAppNavBarTitleColor);
            } catch (Exception e) {
            }
        }

        // The cache is assigned only after all overrides are applied, so callers of currentTheme
        // see the previous theme until this point, and never a partly overridden one.
        sharedCurrentTheme = theme;
    }

    /**
     * Built lazily on the first call and kept for the process. Only that first call's context is
     * read, and later contexts are ignored. Nothing replaces it later.
     */
    public static VersionTheme defaultTheme(Context context) {
        if (sharedTheme == null) {
            sharedTheme = new VersionTheme(context);
        }
        return sharedTheme;
    }

    /**
     * Lazily builds a resource-only theme when none is cached. Once createCurrentTheme has run,
     * this returns that instance and ignores the given context.
     */
    public static VersionTheme currentTheme(Context context) {
        if (sharedCurrentTheme == null) {
            sharedCurrentTheme = new VersionTheme(context);
        }
        return sharedCurrentTheme;
    }

    /**
     * Only ever holds a resource-only theme, because no method here replaces it once it is built.
     */
    public static VersionTheme currentIntroTheme(Context context) {
        if (sharedCurrentIntroTheme == null) {
            sharedCurrentIntroTheme = new VersionTheme(context);
        }
        return sharedCurrentIntroTheme;
    }

    /**
     * Returns the cached default theme without building it, so the result can be null before
     * defaultTheme has been called.
     */
    private static VersionTheme getSharedTheme() {
        return sharedTheme;
    }

    /**
     * Returns the cached current theme without building it, so the result can be null.
     */
    private static VersionTheme getSharedCurrentTheme() {
        return sharedCurrentTheme;
    }

    /**
     * Returns the cached intro theme without building it, so the result can be null.
     */
    private static VersionTheme getSharedCurrentIntroTheme() {
        return sharedCurrentIntroTheme;
    }

    /**
     * Devuelve hex color.
     *
     * @param colorInt Color en int
     * @return Color en hex
     */
    public static String colorToHex(int colorInt) {
        // First, get rid of the alpha. Optionally this could be a parameter
        int rgbInt = colorInt & 0x00ffffff;
        // The mask drops the alpha byte and %06X zero-pads to six uppercase hex digits. Example:
        // 0x80FF0000 becomes 0x00FF0000, which formats as "#FF0000", and 0xFF0000FF gives
        // "#0000FF".
        return String.format("#%06X", rgbInt);
    }

    /**
     * May return nullColor when the resource was marked with ignoreColor.
     */
    public int getIconTintColor() {
        return iconTintColor;
    }

    public int getIconTintColor2() {
        return iconTintColor2;
    }

    public int getIconTintColorPressed() {
        return iconTintColorPressed;
    }

    public int getIconTintColor2Pressed() {
        return iconTintColor2Pressed;
    }

    public int getIconTintColorFaded() {
        return iconTintColorFaded;
    }

    public int getIconTintColor2Faded() {
        return iconTintColor2Faded;
    }

    public int getWeatherTintColor() {
        return weatherTintColor;
    }

    public int getNavBarBarTintColor() {
        return navBarBarTintColor;
    }

    public int getNavBarTintColor() {
        return navBarTintColor;
    }

    public int getNavBarTitleColor() {
        return navBarTitleColor;
    }

    public int getBackgroundColorForStandardScreen() {
        return backgroundColorForStandardScreen;
    }

    public int getTableCellLabel1Color() {
        return tableCellLabel1Color;
    }

    public int getTableCellLabel2Color() {
        return tableCellLabel2Color;
    }

    public int getTableCellLabel3Color() {
        return tableCellLabel3Color;
    }

    public int getTableCellLabel1ColorSpecial() {
        return tableCellLabel1ColorSpecial;
    }

    /**
     * The three Special label colors are the only fields with setters. Changing them on a cached
     * theme affects every caller that shares that instance.
     */
    public void setTableCellLabel1ColorSpecial(int tableCellLabel1ColorSpecial) {
        this.tableCellLabel1ColorSpecial = tableCellLabel1ColorSpecial;
    }

    public int getTableCellLabel2ColorSpecial() {
        return tableCellLabel2ColorSpecial;
    }

    public void setTableCellLabel2ColorSpecial(int tableCellLabel2ColorSpecial) {
        this.tableCellLabel2ColorSpecial = tableCellLabel2ColorSpecial;
    }

    public int getTableCellLabel3ColorSpecial() {
        return tableCellLabel3ColorSpecial;
    }

    public void setTableCellLabel3ColorSpecial(int tableCellLabel3ColorSpecial) {
        this.tableCellLabel3ColorSpecial = tableCellLabel3ColorSpecial;
    }

    public int getWebHeaderBackgroundColor() {
        return webHeaderBackgroundColor;
    }

    public int getWebHeaderTextColor() {
        return webHeaderTextColor;
    }

    public int getTransparentBackColor() {
        return transparentBackColor;
    }

    public int getAppTintColor() {
        return appTintColor;
    }

    public int getMenuBackgroundColor() {
        return menuBackgroundColor;
    }

    public int getMenuTextColor() {
        return menuTextColor;
    }

    public int getTableHeaderTextColor() {
        return tableHeaderTextColor;
    }

    public int getTableHeaderTextColorForBackgroundImage() {
        return tableHeaderTextColorForBackgroundImage;
    }

    public int getTableHeaderTextColorForBackgroundImageIntro() {
        return tableHeaderTextColorForBackgroundImageIntro;
    }

    public int getTableHeaderBackgroundColorForBackgroundImageIntro() {
        return tableHeaderBackgroundColorForBackgroundImageIntro;
    }

    public int getTableFooterBackgroundColorForBackgroundImageIntro() {
        return tableFooterBackgroundColorForBackgroundImageIntro;
    }

    public int getTableFooterTextColorForBackgroundImageIntro() {
        return tableFooterTextColorForBackgroundImageIntro;
    }

    public int getTextColorForStandardScreen() {
        return textColorForStandardScreen;
    }

    public int getTextColorForFormLabels() {
        return textColorForFormLabels;
    }

    public String getFontName() {
        return fontName;
    }

    public String getFontNameBold() {
        return fontNameBold;
    }

    public String getFontNameForTextFields() {
        return fontNameForTextFields;
    }

    public int getTextColorForStatusLabel() {
        return textColorForStatusLabel;
    }

    /**
     * Returns null when the resource string was too short, unless createCurrentTheme supplied an
     * override name.
     */
    public String getBackgroundImageNameForStandardScreen() {
        return backgroundImageNameForStandardScreen;
    }

    public String getBackgroundImageNameForIntroScreen() {
        return backgroundImageNameForIntroScreen;
    }

    public int getTableCellLabel1Color2() {
        return tableCellLabel1Color2;
    }

    public int getTableCellLabel2Color2() {
        return tableCellLabel2Color2;
    }

    public int getTableCellLabel3Color2() {
        return tableCellLabel3Color2;
    }

    public int getTableCellLabel3ColorHighlighted() {
        return tableCellLabel3ColorHighlighted;
    }

    public int getTableCellLabel1ColorHighlighted() {
        return tableCellLabel1ColorHighlighted;
    }

    public int getTableCellLabel2ColorHighlighted() {
        return tableCellLabel2ColorHighlighted;
    }

    public int getTableCellLabel1ColorHighlighted2() {
        return tableCellLabel1ColorHighlighted2;
    }

    public int getTableCellLabel2ColorHighlighted2() {
        return tableCellLabel2ColorHighlighted2;
    }

    public int getTableCellLabel3ColorHighlighted2() {
        return tableCellLabel3ColorHighlighted2;
    }

    public int getSeparatorColor() {
        return separatorColor;
    }

    /**
     * Never holds nullColor, unlike the other two separator getters.
     */
    public int getSeparatorColorStandard() {
        return separatorColorStandard;
    }

    public int getSeparatorColorSecondary() {
        return separatorColorSecondary;
    }

    public int getQuadratIconTintColor() {
        return quadratIconTintColor;
    }

    public int getQuadratIconTintColorPressed() {
        return quadratIconTintColorPressed;
    }

    /**
     * Devuelve css para <head></head>.
     *
     * @return css
     */
    public String css() {
        // Builds a stylesheet for an HTML head from the theme's colors and font. Every color goes
        // through colorToHex, so any alpha is dropped in the output.
        StringBuilder css = new StringBuilder();

        String textColor = colorToHex(textColorForStandardScreen);

        // When VersionConstants reports brand 6 with sub-brand 4, the body and box text use label
        // color 1 instead of the standard screen text color.
        if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 4) {
            textColor = colorToHex(tableCellLabel1Color);
        }

        css.append("@font-face {font-family: 'myFont';\n");
        // Declares a font family named myFont whose source URL is the raw fontName string. The
        // rules below refer to that family by name, with sans-serif as the fallback.
        css.append("src: url('").append(fontName).append("');}\n");

        css.append("body {font-family:'").append("myFont").append("', sans-serif; font-size:12pt; color:").append(textColor).append("; margin:0; padding: 0}\n");
        css.append("a, a:visited, a:hover {color:").append(colorToHex(appTintColor)).append("}\n");
        css.append(".title {font-family:myFont, sans-serif; font-size:16pt; margin-bottom:10pt; color:").append(colorToHex(webHeaderTextColor));
        // Only for brand 11 with sub-brand 0, the title rule gains an uppercase transform. It is
        // inserted before the background-color part so the rule's declarations stay in sequence.
        if (VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() == 0) {
            css.append("; text-transform: uppercase");
        }
        css.append("; background-color:").append(colorToHex(webHeaderBackgroundColor)).append("; padding:5pt 10pt 5pt 10pt}\n");
        // The subtitle is colored with label color 3 and has no background color of its own.
        css.append(".subTitle {font-family:myFont, sans-serif; font-size:16pt; color:").append(colorToHex(tableCellLabel3Color)).append("; padding:5pt 10pt 5pt 10pt}\n");
        // The desc, telephone and openHours boxes use a fixed white background whatever the theme.
        // The telephone border uses the text color, and the openHours border uses
        // tableCellBorderColor.
        css.append(".desc {font-family:myFont, sans-serif; font-size:12pt; color:").append(textColor).append("; background-color:").append("#ffffff").append("; padding:0pt 10pt 10pt 10pt}\n");
        css.append(".telephone {font-family:myFont, sans-serif; font-size:12pt; color:").append(textColor).append("; background-color:").append("#ffffff").append("; border: 1pt solid ").append(textColor).append("; padding:10pt; margin: 10pt}\n");
        css.append(".openHours {font-family:myFont, sans-serif; font-size:12pt; color:").append(textColor).append("; background-color:").append("#ffffff").append("; border: 1pt solid ").append(colorToHex(tableCellBorderColor)).append("; padding:10pt; margin: 10pt}\n");

        return css.toString();
    }

    /**
     * Maps a color string to one of the theme's status colors by comparing its red and green
     * channels. If red is greater, the result is the bad-status color. If green is greater, it is
     * the good-status color. If they are equal, the parsed color itself is returned. If the string
     * cannot be parsed, the result is the standard text color.
     */
    public int getNearestStatusColor(String statusColor) {

        int color = textColorForStandardScreen;
        int colorTmp;

        try {
            colorTmp = Color.parseColor(statusColor);
            // The parsed color is kept as the result for the tie case where red equals green.
            // Example: "#808080" has red 0x80 and green 0x80, so it is returned unchanged as
            // 0xFF808080.
            color = colorTmp;
            // Extrac from color
            int red = (colorTmp >>> 16) & 0xFF;
            int green = (colorTmp >>> 8) & 0xFF;
            int blue = (colorTmp & 0xFF);
            // Only red and green decide the outcome. Example: "#CC3300" has red 204 and green 51,
            // so the bad-status color is returned, while "#33CC00" gives the good-status color.
            if (red > green) {
                color = textColorForStatusBad;
            } else if (red < green) {
                color = textColorForStatusGood;
            }
        } catch (Exception ex) {
            // No es parseable color, ignorar
            color = textColorForStandardScreen;
        }

        return color;
    }

    /**
     * Picks a theme color by code and applies it as a color filter on the ImageView. Codes 0x01 to
     * 0x06, 0x65 and 0x66 are recognized. Any other code leaves the sentinel in place and touches
     * nothing.
     */
    public void setIconTintColor(ImageView iv, int color) {

        int selectedColor = nullColor;
        if (color == 0x01) {
            selectedColor = getIconTintColor();
        } else if (color == 0x02) {
            selectedColor = getIconTintColor2();
        } else if (color == 0x03) {
            selectedColor = getIconTintColorFaded();
        } else if (color == 0x04) {
            selectedColor = getIconTintColor2Faded();
        } else if (color == 0x05) {
            selectedColor = getWeatherTintColor();
        } else if (color == 0x06) {
            // Code 0x06 depends on the brand. Brand 11 with sub-brand 0 uses the icon tint, brand
            // 6 with sub-brand 6 uses the nav bar tint, and all other brands use the nav bar title
            // color.
            if (VersionConstants.sharedinstance().brand() == 11 && VersionConstants.sharedinstance().subBrand() == 0) {
                selectedColor = getIconTintColor();
            } else if (VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 6) {
                selectedColor = getNavBarTintColor();
            } else {
                selectedColor = getNavBarTitleColor();
            }
        } else if (color == 0x65) {
            // Icon pressed
            selectedColor = getIconTintColorPressed();
        } else if (color == 0x66) {
            // IconTintColor2Pressed
            selectedColor = getIconTintColor2Pressed();
        }

        // No filter is applied when the selected color is the sentinel. This happens for an
        // unknown code, or when the chosen resource was marked with ignoreColor. In that case any
        // filter already on the view stays as it is.
        if (selectedColor != nullColor) {
            // The faded codes 0x03 and 0x04 multiply the color into the image, keeping its
            // shading. All other codes use SRC_ATOP, which replaces the image's visible pixels
            // with a flat color.
            if (color == 0x03 || color == 0x04) {
                iv.setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
            } else {
                iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
            }

        }
    }
}
