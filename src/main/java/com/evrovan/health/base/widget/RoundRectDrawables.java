/*
 * Lazily created singleton that makes rounded-rectangle ShapeDrawables in a given color, with a
 * 2dp corner radius and 2dp horizontal, 1dp vertical padding. The sizes are static and converted
 * once, when getInstance first creates the instance; since the constructor is private,
 * createDrawable can only be reached after that.
 */
package com.evrovan.health.base.widget;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.taltevel.common.util.DensityUtils;

public class RoundRectDrawables {
    private static int paddingLeft;
    private static int paddingTop;
    private static int paddingRight;
    private static int paddingBottom;
    private static int cornerRadius;
    /**
     * Eight values: an x and a y radius for each of the four corners, all set to cornerRadius.
     */
    private static float[] cornerRadii = null;
    private ShapeDrawable drawable;
    private static RoundRectDrawables instance = null;

    private RoundRectDrawables() {

    }

    /**
     * synchronized so concurrent first calls create one instance and run initDimens once.
     */
    public static synchronized RoundRectDrawables getInstance() {
        if (instance == null) {
            instance = new RoundRectDrawables();
            initDimens();
        }
        return instance;
    }

    private static void initDimens() {
        paddingLeft = DensityUtils.dp2px(2.0F);
        paddingTop = DensityUtils.dp2px(1.0F);
        paddingRight = DensityUtils.dp2px(2.0F);
        paddingBottom = DensityUtils.dp2px(1.0F);
        cornerRadius = DensityUtils.dp2px(2.0F);

        cornerRadii = new float[] { cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius };
    }

    public ShapeDrawable createDrawable(int bgColor) {
        // Null inset and inner radii give a filled shape with no hole. Each call makes a new
        // drawable; the field keeps only the latest.
        drawable = new ShapeDrawable(new RoundRectShape(cornerRadii,
                null, null));
        drawable.getPaint().setColor(bgColor);
        drawable.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        return drawable;
    }

}
