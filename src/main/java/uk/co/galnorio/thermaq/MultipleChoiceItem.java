/*
 * Radio button that sets a default font and can switch its text between a normal and a highlighted
 * colour list. init stores the current colours as the normal ones and reads the highlight colours
 * from a styled attribute. Unchecking restores the normal colours, while highlighting happens only
 * through applyHighlight.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import uk.co.galnorio.thermaq.util.Font;

// This is essentially a RadioButton.
public class MultipleChoiceItem extends AppCompatRadioButton
{
	private ColorStateList mNormalColorStateList;
	private ColorStateList mHighlightedColorStateList;

	public MultipleChoiceItem(Context context)
	{
		super(context, null, R.attr.MultipleChoiceItemStyle);
		init(context, null, R.attr.MultipleChoiceItemStyle, 0);
	}


	public MultipleChoiceItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, R.attr.MultipleChoiceItemStyle, 0);
	}


	public MultipleChoiceItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle, 0);
	}


	private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		//TODO this should probably be in one of the concrete subclasses that knows which font it wants
		setTypeface(Font.getDefaultFont(context));
		// Read after the style has been applied, so normal means whatever colours the style gave
		// the button.
		mNormalColorStateList = getTextColors();
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MultipleChoiceItem, defStyle, defStyleRes);
		// Null when the style gives no highlightedTextColor; applyHighlight then falls back to the
		// normal colours.
		mHighlightedColorStateList = ta.getColorStateList(R.styleable.MultipleChoiceItem_highlightedTextColor);
		ta.recycle();
	}


	@Override
	public void setChecked(boolean checked)
	{
		// Until init has stored the normal colours this only passes the state on; checking an item
		// never changes its colour here.
		if(mNormalColorStateList != null)
		{
			// If unchecked, reset to original (i.e. non highlighted) text colour.
			if(!checked)
			{
        setTextColor(mNormalColorStateList);
			}
		}
		super.setChecked(checked);
	}


	void applyHighlight(boolean shouldApply)
	{
		if(shouldApply && (mHighlightedColorStateList != null))
		{
			setTextColor(mHighlightedColorStateList);
		}
		else if(mNormalColorStateList != null)
		{
			setTextColor(mNormalColorStateList);
		}
	}


}
