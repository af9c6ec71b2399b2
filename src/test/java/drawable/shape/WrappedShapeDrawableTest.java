/*
 * Checks, under Robolectric, that WrappedShapeDrawable paints its inner MaterialShapeDrawable only
 * in enabled interactive states, and that it forwards bounds, alpha and shape model to that inner
 * shape, while copies made from its constant state get a shape of their own. Drawing is counted
 * through a stub Canvas rather than checked in pixels.
 */
package drawable.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrappedShapeDrawableTest {
    private static final int ENABLED = android.R.attr.state_enabled;
    /**
     * Counts draw calls on canvas; JUnit makes a fresh instance for each test, so it starts at
     * zero.
     */
    private int drawn;

    /**
     * Records a draw instead of rendering, so the count shows only whether the shape painted.
     */
    private final Canvas canvas = new Canvas() {
        @Override public void drawPath(Path path, Paint paint) { drawn++; }
        @Override public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) { drawn++; }
    };

    /**
     * Reaches the inner shape through the constant state, so tests can check what was forwarded to
     * it.
     */
    private static MaterialShapeDrawable shapeOf(WrappedShapeDrawable drawable) {
        return ((WrappedShapeDrawable.ShapeState) drawable.getConstantState()).shape;
    }

    @Test
    public void drawsOnlyWhenEnabledAndPressedFocusedOrHovered() {
        WrappedShapeDrawable drawable = new WrappedShapeDrawable(new ShapeAppearanceModel());
        drawable.setBounds(0, 0, 20, 20);
        // Empty, enabled alone, pressed without enabled, and enabled with checked must all leave
        // drawn at zero.
        int[][] silent = {{}, {ENABLED}, {android.R.attr.state_pressed}, {ENABLED, android.R.attr.state_checked}};
        for (int[] states : silent) {
            drawable.setState(states);
            drawable.draw(canvas);
        }
        assertEquals(0, drawn);
        int[][] drawing = {{ENABLED, android.R.attr.state_pressed}, {android.R.attr.state_focused, ENABLED},
                {ENABLED, android.R.attr.state_hovered}};
        for (int[] states : drawing) {
            // Each case starts from the empty state, so it is applied as a fresh change.
            drawable.setState(new int[0]);
            drawable.setState(states);
            drawable.draw(canvas);
        }
        assertEquals(3, drawn);
    }

    @Test
    public void passesChangesOnAndCopiesGetTheirOwnShape() {
        ShapeAppearanceModel first = new ShapeAppearanceModel();
        WrappedShapeDrawable drawable = new WrappedShapeDrawable(first);
        drawable.setBounds(1, 2, 30, 40);
        drawable.setAlpha(77);
        assertEquals(new Rect(1, 2, 30, 40), shapeOf(drawable).getBounds());
        assertEquals(77, shapeOf(drawable).getAlpha());
        assertSame(first, drawable.getShapeAppearanceModel());

        WrappedShapeDrawable.ShapeState before = (WrappedShapeDrawable.ShapeState) drawable.getConstantState();
        WrappedShapeDrawable copy = before.newDrawable();
        // The copy holds a different shape object from the state it came from.
        assertNotSame(before.shape, shapeOf(copy));
        ShapeAppearanceModel second = ShapeAppearanceModel.builder().setAllCornerSizes(4f).build();
        // After mutate, the new model reaches only this drawable; the earlier state's shape and
        // the copy keep first.
        drawable.mutate().setShapeAppearanceModel(second);
        assertSame(second, drawable.getShapeAppearanceModel());
        assertSame(first, before.shape.getShapeAppearanceModel());
        assertSame(first, copy.getShapeAppearanceModel());
    }
}
