package drawable.shape;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

/**
 * Drawable that passes drawing, tint, alpha, bounds and shape changes to a MaterialShapeDrawable held in its
 * ShapeState, so copies made from the constant state share that shape until mutated.
 */
public class WrappedShapeDrawable extends Drawable implements Shapeable {
    private ShapeState state;

    private WrappedShapeDrawable(ShapeState state) {
        this.state = state;
    }

    public WrappedShapeDrawable(ShapeAppearanceModel shapeAppearanceModel){
        this(new ShapeState(new MaterialShapeDrawable(shapeAppearanceModel)));
    }

    @Override
    public WrappedShapeDrawable mutate() {
        // Swaps in a copied ShapeState with its own MaterialShapeDrawable, so later changes stop reaching drawables
        // built from the old state; each call copies again.
        state = new ShapeState(state);
        state.shape.mutate();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        // Only draws while the current drawable state allows it
        if(state.stateful) state.shape.draw(canvas);
    }

    @Override
    public int getOpacity() {
        return state.shape.getOpacity();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        state.shape.setColorFilter(colorFilter);
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }

    @Override
    public void setTint(int tint) {
        state.shape.setTint(tint);
    }

    @Override
    public void setTintList(ColorStateList tintList) {
        state.shape.setTintList(tintList);
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        state.shape.setTintMode(tintMode);
    }

    @Override
    public boolean isStateful() {
        // Always true, so the framework keeps calling onStateChange, the only place the draw flag
        // is set.
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        state.shape.setBounds(bounds);
    }

    @Override
    protected boolean onStateChange(int[] states) {
        // Returns true if the superclass, the wrapped shape or the draw flag changed, so the
        // caller redraws.
        boolean result = super.onStateChange(states);
        if(state.shape.setState(states)) {
            result = true;
        }
        boolean isStateful = DrawableStates.isStatefulState(states);
        if(state.stateful != isStateful){
            result = true;
            state.stateful = isStateful;
        }
        return result;
    }

    @Override
    public void setAlpha(int alpha) {
        state.shape.setAlpha(alpha);
    }

    @Override
    public void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel){
        state.shape.setShapeAppearanceModel(shapeAppearanceModel);
    }

    @Override
    public ShapeAppearanceModel getShapeAppearanceModel(){
        return state.shape.getShapeAppearanceModel();
    }


    static final class ShapeState extends ConstantState {
        MaterialShapeDrawable shape;
        boolean stateful;

        public ShapeState(MaterialShapeDrawable shape) {
            this.shape = shape;
            // Starts false, so nothing is drawn until a state change passes isStatefulState.
            this.stateful = false;
        }

        public ShapeState(ShapeState state) {
            // The copy gets a new MaterialShapeDrawable from the shape's own constant state rather than sharing it;
            // newDrawable must return a MaterialShapeDrawable or this cast fails.
            this.shape = (MaterialShapeDrawable) state.shape.getConstantState().newDrawable();
            this.stateful = state.stateful;
        }

        @Override
        public WrappedShapeDrawable newDrawable() {
            return new WrappedShapeDrawable(new ShapeState(this));
        }

        @Override
        public int getChangingConfigurations() {
            return 0;
        }
    }

}
