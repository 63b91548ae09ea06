/*
 * Radio-style item that also carries an integer and a default flag, both read from styled
 * attributes at construction and used by MultipleChoiceInteger to map values to items and to find
 * its default.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

@SuppressWarnings("SameParameterValue")
public class MultipleChoiceIntegerItem extends MultipleChoiceItem
{
	private int mNumber;
	private boolean mIsDefault;

	public MultipleChoiceIntegerItem(Context context)
	{
		super(context);
		init(context, null, 0);
	}


	public MultipleChoiceIntegerItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}


	public MultipleChoiceIntegerItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}


	int getNumber()
	{
		return mNumber;
	}


	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MultipleChoiceIntegerItem, defStyle, 0);
		// Without these attributes the number is 0 and the item is not a default.
		mIsDefault = ta.getBoolean(R.styleable.MultipleChoiceIntegerItem_isDefault, false);
		mNumber = ta.getInt(R.styleable.MultipleChoiceIntegerItem_number, 0);
		ta.recycle();
	}


	boolean isDefault()
	{
		return mIsDefault;
	}

}
