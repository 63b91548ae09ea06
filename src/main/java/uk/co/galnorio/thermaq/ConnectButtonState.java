/*
 * Draws one visual state of the connect button by inflating an image, a text and an optional
 * progress wheel, then tinting them from style attributes. The foreground colour tints the image
 * and colours the text, and the background colour tints the view's own background. Both tints use
 * SRC_ATOP filters, so each drawable keeps its shape and transparency and takes on the flat
 * colour.
 */
package uk.co.galnorio.thermaq;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

@SuppressWarnings("WeakerAccess")
public class ConnectButtonState extends FrameLayout {

    private int mForegroundColor, mBackgroundColor;
    private PorterDuffColorFilter mForegroundFilter, mBackgroundFilter;
    private ImageView mImageView;
    private TextView mTextView;
    private Drawable mBackground;
    private View mProgressBar;


    public ConnectButtonState(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ConnectButtonState(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ConnectButtonState(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public ConnectButtonState(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The layout must supply the image and text children; only progressWheel may be absent,
        // which is why it alone is null-checked below.
        inflate(context, R.layout.connect_button_state, this);
        mImageView = (ImageView)findViewById(R.id.image);
        mTextView = (TextView)findViewById(R.id.text);
        // The superclass constructor has already applied any background attribute, so the tint
        // below acts on that drawable, and a view with no background gets no tint.
        mBackground = getBackground();
        mProgressBar = findViewById(R.id.progressWheel);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ConnectButtonState, defStyleAttr, defStyleRes);
        // Unset colours default to red foreground and green background; the image and text have no
        // defaults, and the wheel is hidden unless asked for.
        mForegroundColor = typedArray.getColor(R.styleable.ConnectButtonState_foregroundColor, Color.RED);
        mBackgroundColor = typedArray.getColor(R.styleable.ConnectButtonState_backgroundColor, Color.GREEN);
        Drawable imageSrc = typedArray.getDrawable(R.styleable.ConnectButtonState_imageSrc);
        CharSequence text = typedArray.getText(R.styleable.ConnectButtonState_android_text);
        boolean showProgressWheel = typedArray.getBoolean(R.styleable.ConnectButtonState_showProgressWheel, false);
        typedArray.recycle();

        mForegroundFilter = new PorterDuffColorFilter(mForegroundColor, PorterDuff.Mode.SRC_ATOP);
        mBackgroundFilter = new PorterDuffColorFilter(mBackgroundColor, PorterDuff.Mode.SRC_ATOP);

        // With no image the image view is GONE, and the text keeps the gravity set in the layout
        // instead of being left-aligned.
        if (imageSrc == null) {
            mImageView.setVisibility(GONE);
        } else {
            mImageView.setImageDrawable(imageSrc);
            mImageView.setColorFilter(mForegroundFilter);
        }
        mTextView.setTextColor(mForegroundColor);
        if (mBackground != null) {
            mBackground.setColorFilter(mBackgroundFilter);
        }
        mTextView.setText(text);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(showProgressWheel ? VISIBLE : GONE);
        }

        // left-align the text when shown beside an image
        if (imageSrc != null && mTextView != null) {
            mTextView.setGravity(Gravity.LEFT);
        }
    }

}
