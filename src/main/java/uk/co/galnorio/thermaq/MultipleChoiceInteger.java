/*
 * Container that turns MultipleChoiceIntegerItem children into a single-choice picker keyed by
 * each item's integer. Each such child is stored in a value-to-item map as it is added, noted as
 * the default if it is flagged, and given a click handler that checks it and reports its value to
 * the one listener. Callers can also select by value with setChosenValue, clear the selection or
 * read the default. All checking goes through setCheckedItem, so only one item is checked at a
 * time. Other child types are left alone.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class MultipleChoiceInteger extends LinearLayout
{
	@SuppressWarnings("unused")
	private static final String TAG = MultipleChoiceInteger.class.getSimpleName();
	/**
	 * The checked item, or null; kept in step with the items' checked state by setCheckedItem.
	 */
	private MultipleChoiceItem mCheckedItem;
	private MultipleChoiceListener mListener; // Could be list of listeners - presently only 1.
	private int mDefaultValue;
	private boolean mDefaultIsSet = false;
	/**
	 * Items with the same number overwrite each other here, so setChosenValue reaches only the
	 * last one added, though each of them still responds to clicks.
	 */
	private Map<Integer, MultipleChoiceIntegerItem> mValueItemMap = new HashMap<>();

	public MultipleChoiceInteger(Context context)
	{
		super(context);
		init(context, null);
	}


	public MultipleChoiceInteger(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}


	private void init(Context context, AttributeSet attrs)
	{
	}


	@Override
	public void onViewAdded(View view)
	{
		super.onViewAdded(view);

		// onViewAdded runs for each child as it joins the group, including children inflated from
		// XML, so items are registered without a separate scan.
		if(view instanceof MultipleChoiceIntegerItem)
		{
			MultipleChoiceIntegerItem item = (MultipleChoiceIntegerItem)view;
			final int value = item.getNumber();
			mValueItemMap.put(value, item);

			// If more than one item is flagged default, the last one added wins.
			if(item.isDefault())
			{
				mDefaultValue = value;
				mDefaultIsSet = true;
			}

			item.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The item is checked before the listener is told, so the listener already
					// sees the new selection; value is the number captured when the item was
					// added.
					setCheckedItem((MultipleChoiceItem)v);
					if(mListener != null)
					{
						mListener.onIntegerSelected(value);
					}
				}
			});
		}
	}


	/**
	 * Registers existing children the same way onViewAdded does; running it after those callbacks
	 * would put the same items in the map again and replace their click handlers.
	 */
	private void setChildren(Context context)
	{
		for(int i = 0; i < getChildCount(); ++i)
		{
			View view = getChildAt(i);
			if(view instanceof MultipleChoiceIntegerItem)
			{
				MultipleChoiceIntegerItem item = (MultipleChoiceIntegerItem)view;
				final int value = item.getNumber();
				mValueItemMap.put(value, item);

				if(item.isDefault())
				{
					mDefaultValue = value;
					mDefaultIsSet = true;
				}

				item.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						setCheckedItem((MultipleChoiceItem)v);
						if(mListener != null)
						{
							mListener.onIntegerSelected(value);
						}
					}
				});
			}
		}
	}


	/**
	 * Passing the already checked item does nothing. Otherwise the old item is unchecked first,
	 * which also restores its normal text colour, and a null item leaves nothing checked.
	 */
	void setCheckedItem(MultipleChoiceItem item)
	{
		if(mCheckedItem != item)
		{
			if(mCheckedItem != null)
			{
			  mCheckedItem.setChecked(false);
			}
			mCheckedItem = item;
			if(mCheckedItem != null)
			{
			  mCheckedItem.setChecked(true);
			}
		}
	}


	void setOnMultipleChoiceListener(MultipleChoiceListener listener)
	{
		mListener = listener;
	}


	/**
	 * Returns false and keeps the current selection when no item has this value; the listener is
	 * not called in either case.
	 */
	boolean setChosenValue(int value)
	{
		MultipleChoiceIntegerItem checkedItem = mValueItemMap.get(value);
		if(checkedItem != null)
		{
			setCheckedItem(checkedItem);
		}
		return checkedItem != null;
	}


	int getDefaultValue()
	{
		// -1 marks the case where no item was flagged default, so it cannot be told apart from an
		// item whose number is -1.
		return mDefaultIsSet ? mDefaultValue : -1;
	}


	void clearCheck()
	{
		setCheckedItem(null);
	}


	View getCheckedItem()
	{
		return mCheckedItem;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Only integer items take the new state; other children keep their current one.
		for(int i = 0; i < getChildCount(); ++i)
		{
			View view = getChildAt(i);
			if(view instanceof MultipleChoiceIntegerItem)
			{
				MultipleChoiceIntegerItem item = (MultipleChoiceIntegerItem)view;
				item.setEnabled(enabled);
			}
		}
	}


	interface MultipleChoiceListener
	{
		void onIntegerSelected(int value);
	}


}
