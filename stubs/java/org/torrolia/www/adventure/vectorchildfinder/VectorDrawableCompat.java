// Stand-in for the VectorDrawableCompat copy that ships inside the VectorChildFinder library (kept
// in the app's own package), which is not served to this build. A small vector drawable: it reads
// the viewport, size, <group> transforms and <path android:name android:pathData
// android:fillColor> of a vector XML resource and draws the filled paths; VFullPath.setFillColor
// recolours one path.
package org.torrolia.www.adventure.vectorchildfinder;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.PathParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class VectorDrawableCompat extends Drawable {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final List<VFullPath> paths = new ArrayList<>();
    private float viewportWidth = 24;
    private float viewportHeight = 24;
    private int width;
    private int height;

    private VectorDrawableCompat() {
    }

    /** Parses the vector resource; null when it is not a readable vector (e.g. a bitmap). */
    @Nullable
    public static VectorDrawableCompat create(@NonNull Context context, int resId) {
        VectorDrawableCompat drawable = new VectorDrawableCompat();
        try (XmlResourceParser parser = context.getResources().getXml(resId)) {
            float density = context.getResources().getDisplayMetrics().density;
            Deque<Matrix> groups = new ArrayDeque<>();
            groups.push(new Matrix());
            boolean vector = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case "vector":
                            vector = true;
                            drawable.viewportWidth = parser.getAttributeFloatValue(ANDROID, "viewportWidth", 24);
                            drawable.viewportHeight = parser.getAttributeFloatValue(ANDROID, "viewportHeight", 24);
                            drawable.width = dimension(parser.getAttributeValue(ANDROID, "width"), density,
                                    drawable.viewportWidth);
                            drawable.height = dimension(parser.getAttributeValue(ANDROID, "height"), density,
                                    drawable.viewportHeight);
                            break;
                        case "group":
                            groups.push(groupMatrix(parser, groups.peek()));
                            break;
                        case "path":
                            String pathData = parser.getAttributeValue(ANDROID, "pathData");
                            if (pathData != null) {
                                Path path = PathParser.createPathFromPathData(pathData);
                                path.transform(groups.peek());
                                drawable.paths.add(new VFullPath(drawable,
                                        parser.getAttributeValue(ANDROID, "name"), path,
                                        fillColor(context, parser)));
                            }
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG && "group".equals(parser.getName())) {
                    groups.pop();
                }
            }
            return vector ? drawable : null;
        } catch (Exception e) {
            Log.w("VectorChildFinder", "Not a vector drawable: " + resId, e);
            return null;
        }
    }

    private static Matrix groupMatrix(XmlResourceParser parser, Matrix parent) {
        float pivotX = parser.getAttributeFloatValue(ANDROID, "pivotX", 0);
        float pivotY = parser.getAttributeFloatValue(ANDROID, "pivotY", 0);
        Matrix m = new Matrix();
        m.postTranslate(-pivotX, -pivotY);
        m.postScale(parser.getAttributeFloatValue(ANDROID, "scaleX", 1),
                parser.getAttributeFloatValue(ANDROID, "scaleY", 1));
        m.postRotate(parser.getAttributeFloatValue(ANDROID, "rotation", 0));
        m.postTranslate(parser.getAttributeFloatValue(ANDROID, "translateX", 0) + pivotX,
                parser.getAttributeFloatValue(ANDROID, "translateY", 0) + pivotY);
        m.postConcat(parent);
        return m;
    }

    private static int fillColor(Context context, XmlResourceParser parser) {
        int resId = parser.getAttributeResourceValue(ANDROID, "fillColor", 0);
        if (resId != 0) {
            return ContextCompat.getColor(context, resId);
        }
        String value = parser.getAttributeValue(ANDROID, "fillColor");
        if (value == null) {
            return Color.TRANSPARENT;
        }
        if (value.startsWith("#") && (value.length() == 4 || value.length() == 5)) {
            // #RGB / #ARGB: each digit doubled.
            StringBuilder sb = new StringBuilder("#");
            for (int i = 1; i < value.length(); i++) {
                sb.append(value.charAt(i)).append(value.charAt(i));
            }
            value = sb.toString();
        }
        return Color.parseColor(value);
    }

    /** "24dp", "24.0dip" or "48px" in pixels; the viewport size when absent. */
    private static int dimension(String value, float density, float fallback) {
        if (value == null) {
            return Math.round(fallback * density);
        }
        int end = 0;
        while (end < value.length() && (Character.isDigit(value.charAt(end)) || value.charAt(end) == '.')) {
            end++;
        }
        float number = Float.parseFloat(value.substring(0, end));
        return Math.round(value.endsWith("px") ? number : number * density);
    }

    @Nullable
    VFullPath findPath(String name) {
        for (VFullPath path : paths) {
            if (name.equals(path.name)) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / viewportWidth, bounds.height() / viewportHeight);
        for (VFullPath path : paths) {
            canvas.drawPath(path.path, path.paint);
        }
        canvas.restoreToCount(save);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        for (VFullPath path : paths) {
            path.paint.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        for (VFullPath path : paths) {
            path.paint.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class VFullPath {
        private final VectorDrawableCompat owner;
        private final String name;
        private final Path path;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        VFullPath(VectorDrawableCompat owner, String name, Path path, int fillColor) {
            this.owner = owner;
            this.name = name;
            this.path = path;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
        }

        public void setFillColor(int fillColor) {
            paint.setColor(fillColor);
            owner.invalidateSelf();
        }
    }
}
