package com.ralreria.Naff;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An extension of ImageView that lets you control the aspect ratio by choosing
 * whether to scale the image (a) to fit the available width, (b) to fit the
 * available height, or (c) to fit both.
 * The available space can be limited further to a fraction of the width and
 * height of an ancestor view, given as a reference view ID.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;		
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by index: 0 holds the fit flags, 1 the height ratio, 2 the reference
        // view ID and 3 the width ratio. The ratios default to 1 and the ID to -1, meaning none.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitWidth and fitHeight are flags of the same attribute
        fitWidth = (arr.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x1) == 0x1;
        fitHeight = (arr.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x2) == 0x2;
        referenceViewId = arr.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, -1);
        widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // Every value is copied into a final field before the array is recycled, so the array is
        // never read afterwards.
        arr.recycle();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the padding on this view
        int px = getPaddingLeft() + getPaddingRight();
        int py = getPaddingTop() + getPaddingBottom();
        // constraints width/height from parent
        double cw = (MeasureSpec.getSize(widthMeasureSpec) - px);
        double ch = (MeasureSpec.getSize(heightMeasureSpec) - py);
        // If a reference view's ID was provided and one of the ratio parameters was provided,
        // let us scale this view down with respect to the reference view.
        double parentViewWidth = -1;
        double parentViewHeight = -1;
        // This runs only when an ID was given and a ratio differs from 1. Otherwise only the
        // measure specs bound the image.
        if ((referenceViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            for(ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View referenceView = (View)parent;
                if (referenceView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = referenceView.getLayoutParams();
                    if (lp != null) {
                        // A fixed layout size is used before the measured size. Example: lp.width
                        // 400, widthRatio 0.5 and 20 px of padding give 180.
                        parentViewWidth = ((lp.width > 0) ? lp.width : referenceView.getMeasuredWidth()) * widthRatio - px;
                        if (lp.height > 0) {
                            parentViewHeight = lp.height * heightRatio - py;
                        } else {
                            parentViewHeight = referenceView.getMeasuredHeight() * heightRatio - py;
                        }
                        // The reference view can only shrink the space. A result of zero or less
                        // is ignored.
                        if ((parentViewWidth > 0) && (cw > parentViewWidth)) {
                            cw = parentViewWidth;
                        }
                        if ((parentViewHeight > 0) && (ch > parentViewHeight)) {
                            ch = parentViewHeight;
                        }
                    }
                    break;
                }
            }
        }
        // Image view content.
        Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                // image content fit into this view
                int w = d.getIntrinsicWidth();
                int h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // The smaller scale makes both sides fit. Example: a 300x200 space and a
                    // 600x300 image give min(0.5, 0.67) = 0.5, so 300x150 plus padding.
                    double scale = Math.min(Math.abs(cw / w), Math.abs(ch / h));
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (scale * w + 0.5) + px, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (scale * h + 0.5) + py, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without an intrinsic size reports -1, so there is no ratio to
                    // keep.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                int w = d.getIntrinsicWidth();
                if (w > 0) {
                    // Width comes from the parent spec and height follows the available width.
                    // Example: cw 300 with a 600x400 image gives 200 plus padding.
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)(.5 + cw * d.getIntrinsicHeight() / w) + py, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                int h = d.getIntrinsicHeight();
                if (h > 0) {
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(.5 + ch * d.getIntrinsicWidth() / h) + px, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
