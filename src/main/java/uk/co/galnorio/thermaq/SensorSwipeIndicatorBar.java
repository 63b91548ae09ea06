/*
 * Draws one indicator image per sensor page in a horizontal LinearLayout and fades them as the
 * pager scrolls, implementing the pager fragment's IndicatorBar. init reads the drawable and
 * starting count from XML attributes. setCount then fills the row from a list of ImageViews that
 * only grows, each holding its own mutated copy of the drawable. setPosition sets alphas: the
 * current and next pages blend with the scroll offset, and all others sit at 128.
 */
package uk.co.galnorio.thermaq;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of indicator images showing which sensor page is currently visible.
 */
public class SensorSwipeIndicatorBar extends LinearLayout implements SensorPagerFragment.IndicatorBar
{
    private int mCount;
    private List<ImageView> mIndicators;
    private Drawable mIndicatorDrawable;

    public SensorSwipeIndicatorBar( Context context )
    {
        super( context );
        // The list must exist before init, because init calls setCount, which adds to it.
        mIndicators = new ArrayList<>();
        init( context, null, 0, 0 );
    }

    public SensorSwipeIndicatorBar( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        mIndicators = new ArrayList<>();
        init( context, attrs, 0, 0 );
    }

    public SensorSwipeIndicatorBar( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        mIndicators = new ArrayList<>();
        init( context, attrs, defStyleAttr, 0 );
    }

    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    public SensorSwipeIndicatorBar( Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
        mIndicators = new ArrayList<>();
        init( context, attrs, defStyleAttr, defStyleRes );
    }

    @Override
    public void setPosition( int position, float positionOffset )
    {
        int defaultAlpha = 128;
        // The current page fades from 255 at offset 0, through 191 at 0.5, to 128 at offset 1,
        // and the next one back from 128 to 255.
        int positionAlpha = (int) ( 255 - (255 - defaultAlpha) * positionOffset );
        // The next page's alpha runs the other way: offset 0 gives (127 - 255) & 0xFF = 128,
        // offset 0.5 gives (127 - 191) & 0xFF = 192, and offset 1 gives (127 - 128) & 0xFF = 255.
        int nextPositionAlpha = ( 127 - positionAlpha ) & 0xFF;
        int alpha;
        for( int i = 0; i < mCount; i++ )
        {
            if( i == position )
                alpha = positionAlpha;
            else if( i == position + 1 )
                alpha = nextPositionAlpha;
            else
                alpha = defaultAlpha;

            // Reads the list at each i below mCount; setCount keeps the list at least that long,
            // since it adds count - mCount views whenever the count grows.
            mIndicators.get( i ).getDrawable().setAlpha( alpha );
        }
    }

    @Override
    public void setCount( int count )
    {
        // Create enough indicators, reusing old ones when possible.
        for( int i = mCount; i < count; i++ )
        {
            ImageView imageView = new ImageView( getContext() );
            // mutate gives each image its own drawable state, so setAlpha on one dot leaves the
            // others and the source drawable unchanged.
            imageView.setImageDrawable( mIndicatorDrawable.getConstantState().newDrawable().mutate() );
            imageView.setScaleType( ImageView.ScaleType.FIT_CENTER );

            mIndicators.add( imageView );
        }

        LayoutParams params = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT );

        // Set the horizontal margin between icons.
        params.setMargins( 10, 0, 10, 0 );

        // With an unchanged count the row is not rebuilt, though it is still invalidated and laid
        // out again.
        if( mCount != count )
        {
            mCount = count;

            // Rebuild the row of indicators.
            removeAllViews();

            for( int i = 0; i < count; i++ )
                addView( mIndicators.get( i ), params );
        }

        invalidate();
        requestLayout();
    }

    private void init( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        TypedArray typedArray = context.obtainStyledAttributes( attrs, R.styleable.SensorSwipeIndicatorBar, defStyleAttr, defStyleRes );
        // setCount clones this drawable, so without the attribute the plain indicator dot is used.
        mIndicatorDrawable = typedArray.getDrawable( R.styleable.SensorSwipeIndicatorBar_indicatorDrawable );
        if( mIndicatorDrawable == null )
            mIndicatorDrawable = ContextCompat.getDrawable( context, R.drawable.indicator_dot );

        // Defaults to 5 dots when the attribute is absent; the pager fragment sets the real count
        // in onCreateView.
        int count = typedArray.getInt( R.styleable.SensorSwipeIndicatorBar_indicatorCount, 5 );
        setCount( count );

        typedArray.recycle();
    }
}
