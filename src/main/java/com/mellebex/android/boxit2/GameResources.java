/*
 * Wraps the Android Context and Resources for the game. The constructor copies layout metrics from
 * integer resources into static fields, builds nine colour paints and three translucent black
 * paints, and allocates empty image and string tables. Those tables are filled slot by slot on
 * demand through loadImage and loadString. The class also opens asset and private files, launches
 * URLs, and reports the screen size, density and app version as text.
 */
package com.mellebex.android.boxit2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GameResources {

    private Context context;
    private Resources resources;

    private Paint[] paints;
    protected Paint[] alphaPaints;
    protected Bitmap[] bitmaps;
    protected String[] strings;

    /**
     * These metrics are static, so every instance shares them and the most recently constructed
     * GameResources sets their values.
     */
    public static int tileWidth;
    public static int tileHeight;
    public static int step;
    public static int boxOffsetY;
    public static int ingameIconsMargin;
    public static int[] playerDirCorrection;

    public static int rowSpacing;
    public static int rowBigSpacing;
    public static int menuRowSpacing;
    public static int menuRowBigSpacing;
    public static int textMargin;
    public static int fontBottomSpacing;
    public static int statisticsTextMargin;

    public static int[] keyboardMappingLeft;
    public static int[] keyboardMappingTop;
    public static int[] keyboardMappingRight;
    public static int[] keyboardMappingBottom;

    public static int[] footerLeft;
    public static int[] footerTop;
    public static int[] footerRight;
    public static int[] footerBottom;

    // ====================================================================================================
    // CONSTRUCTOR

    public GameResources(Context context) {

        this.context = context;
        resources = this.context.getResources();

        tileWidth = resources.getInteger(R.integer.tile_width);
        tileHeight = resources.getInteger(R.integer.tile_height);
        step = resources.getInteger(R.integer.step);
        boxOffsetY = resources.getInteger(R.integer.box_offset_y);
        playerDirCorrection = resources.getIntArray(R.array.player_dir_correction);
        ingameIconsMargin = resources.getInteger(R.integer.ingame_icons_margin);

        rowSpacing = resources.getInteger(R.integer.row_spacing);
        rowBigSpacing = resources.getInteger(R.integer.row_big_spacing);
        menuRowSpacing = resources.getInteger(R.integer.menu_row_spacing);
        menuRowBigSpacing = resources.getInteger(R.integer.menu_row_big_spacing);
        textMargin = resources.getInteger(R.integer.text_margin);
        fontBottomSpacing = resources.getInteger(R.integer.font_bottom_spacing);
        statisticsTextMargin = resources.getInteger(R.integer.statistics_text_margin);

        keyboardMappingLeft = resources.getIntArray(R.array.keyboard_mapping_left);
        keyboardMappingTop = resources.getIntArray(R.array.keyboard_mapping_top);
        keyboardMappingRight = resources.getIntArray(R.array.keyboard_mapping_right);
        keyboardMappingBottom = resources.getIntArray(R.array.keyboard_mapping_bottom);

        footerLeft = resources.getIntArray(R.array.sociallinks_mapping_left);
        footerTop = resources.getIntArray(R.array.sociallinks_mapping_top);
        footerRight = resources.getIntArray(R.array.sociallinks_mapping_right);
        footerBottom = resources.getIntArray(R.array.sociallinks_mapping_bottom);

        // Colour i comes from entry i of R.array.colors; a missing array leaves that paint with
        // Paint's default colour. The TypedArray is obtained and recycled once per entry, so each
        // one is released straight after use.
        paints = new Paint[9];
        for(int i = 0; i < 9; i++) {
            paints[i] = new Paint();
            try {
                TypedArray colors = resources.obtainTypedArray(R.array.colors);
                paints[i].setColor(colors.getColor((byte)i, 0));
                colors.recycle();
            } catch(Resources.NotFoundException ignored) {}
        }
        // Paint 4 outlines instead of filling, with a 2-pixel stroke.
        paints[4].setStyle(Paint.Style.STROKE);
        paints[4].setStrokeWidth(2.0f);

        alphaPaints = new Paint[3];
        // Alpha rises by 85 per paint (85, 170, 255) on colour 0, giving three levels of black
        // overlay.
        int alpha = 85;
        for(int a = 0; a < alphaPaints.length; a++) {
            alphaPaints[a] = new Paint();
            alphaPaints[a].setColor(0);
            alphaPaints[a].setAlpha(alpha);
            alpha += 85;
        }

        // Fixed slot counts: loadImage ignores an index outside its table, and loadString's
        // exception handler catches one.
        bitmaps = new Bitmap[83];
        strings = new String[92];
    }

    // ====================================================================================================

    public final InputStream openAsset(String filename) throws IOException {

        return resources.getAssets().open(filename);
    }

    protected final FileInputStream openInternalFile(String filename) throws FileNotFoundException {

        return context.openFileInput(filename);
    }

    protected final FileOutputStream createInternalFile(String filename) throws FileNotFoundException {

        // MODE_PRIVATE replaces any existing file of that name and keeps it private to this app.
        return context.openFileOutput(filename, Context.MODE_PRIVATE);
    }

    // ====================================================================================================

    public final Paint paint(byte index) {

        // Returns null rather than throwing for an index outside 0..8.
        if(paints != null && index >= 0 && index < paints.length) {
            return paints[index];
        } else {
            return null;
        }
    }

    /**
     * A failure to start a viewer, such as no activity handling the URI, is swallowed, so the
     * caller sees no error.
     */
    public final void openUrl(String _url) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
            context.startActivity(intent);
        } catch(Exception ignored) {}
    }

    public final void loadImage(int p) {

        // The drawable at position p of R.array.images must be a BitmapDrawable. If it is not, or
        // the lookup fails, the slot keeps its previous value.
        if(bitmaps != null && p >=0 && p < bitmaps.length) {
            try {
                TypedArray images = resources.obtainTypedArray(R.array.images);
                BitmapDrawable drawable = (BitmapDrawable)images.getDrawable(p);
                images.recycle();
                bitmaps[p] = drawable.getBitmap();
            } catch(Exception ignored) {}
        }
    }

    public final Bitmap image(int index) {

        // A slot stays null until loadImage has filled it, so callers get null for images not yet
        // loaded.
        if(bitmaps != null && index >= 0 && index < bitmaps.length) {
            return bitmaps[index];
        } else {
            return null;
        }
    }

    public final int imageWidth(int index) {

        // Reports 0 for an out-of-range or unloaded slot, so sizing code can run before the image
        // is loaded.
        if(bitmaps != null && index >= 0 && index < bitmaps.length && bitmaps[index] != null) {
            return bitmaps[index].getWidth();
        } else {
            return 0;
        }
    }

    public final int imageHeight(int index) {

        if(bitmaps != null && index >= 0 && index < bitmaps.length && bitmaps[index] != null) {
            return bitmaps[index].getHeight();
        } else {
            return 0;
        }
    }

    public final String getScreenSizeName() {

        // the size is a value in the low bits, not a set of flags
        final int layout = resources.getConfiguration().screenLayout & 0x0F;

        // Only the small, normal and large sizes have names; any other value, such as undefined or
        // extra large, gives an empty string.
        if(layout == 0x01) {
            return resources.getString(R.string.screensize_small);
        } else if(layout == 0x02) {
            return resources.getString(R.string.screensize_normal);
        } else if(layout == 0x03) {
            return resources.getString(R.string.screensize_large);
        }

        return "";
    }

    public final String loadString(int index) {

        // The fetched text is cached in the strings array at index, which is where callers read
        // it. An index outside 0..91 or a missing entry is swallowed, and the method returns an
        // empty string in every case.
        try {
            TypedArray strings = resources.obtainTypedArray(R.array.strings);
            this.strings[index] = strings.getString(index);
            strings.recycle();
        } catch(Exception ignored) {}
        return "";
    }

    public final String getDensityName() {

        final int density = resources.getDisplayMetrics().densityDpi;
        // Matches only the exact low, medium and high densities (120, 160 and 240 dpi); any other
        // density gives an empty string.
        if(density == DisplayMetrics.DENSITY_LOW) {
            return resources.getString(R.string.density_low);
        } else if(density == DisplayMetrics.DENSITY_MEDIUM) {
            return resources.getString(R.string.density_medium);
        } else if(density == DisplayMetrics.DENSITY_HIGH) {
            return resources.getString(R.string.density_high);
        }

        return "";
    }

    protected final String getAppVersion() {

        // Falls back to N/A when the package info cannot be read.
        String version = "N/A";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch(Exception ignored) {}

        return version;
    }
}
