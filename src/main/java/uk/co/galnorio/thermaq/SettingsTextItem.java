/*
 * An abstract labelled text row whose subclass supplies the layout, which must hold a prompt view
 * and a value view. Every constructor routes into init, which inflates that layout into this frame
 * and fills both views from the SettingsTextItem styled attributes. Callers then read and write
 * the value through getText and setText. They can cap its UTF-8 size with setMaxByteLength and
 * switch its colour with setHighlighting, which uses the colour captured during init.
 */
package uk.co.galnorio.thermaq;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

abstract class SettingsTextItem extends FrameLayout{

  private TextView mPromptField;
  private TextView mValueField;
  private int mNormalColor;
  /**
   * Zero means no highlightedColor attribute was given, and setHighlighting then keeps the normal
   * colour.
   */
  private int mHighlightedColor = 0;
  /**
   * Read by the watcher that setMaxByteLength installs, on every text change.
   */
  private int maxByteLength = 32; //default

  public SettingsTextItem(@NonNull Context context) {
    super(context);
    // Constructors without a style attribute fall back to R.attr.SettingsItemStyle, so the theme
    // can style every row.
    init(context, null, R.attr.SettingsItemStyle, 0);
  }

  public SettingsTextItem(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, R.attr.SettingsItemStyle, 0);
  }

  public SettingsTextItem(@NonNull Context context, @Nullable AttributeSet attrs,
                          @AttrRes int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    init(context, attrs, defStyleAttr, 0);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public SettingsTextItem(@NonNull Context context, @Nullable AttributeSet attrs,
                          @AttrRes int defStyleAttr, @StyleRes int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Called from init during construction, before a subclass's own field initialisers run, so it
   * must return a constant rather than instance state.
   */
  abstract int getLayoutRes();

  protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    View.inflate(context, getLayoutRes(), this);

    mPromptField = (TextView)findViewById(R.id.settingsItemPrompt);
    mValueField = (TextView)findViewById(R.id.settingsTextItem);

    // Get the custom attrs
    TypedArray typedArray = context.obtainStyledAttributes(
        attrs, R.styleable.SettingsTextItem, defStyleAttr, defStyleRes);

    mPromptField.setText(typedArray.getText(R.styleable.SettingsTextItem_prompt));
    mValueField.setHint(typedArray.getText(R.styleable.SettingsTextItem_android_hint));
    // Without an android:inputType attribute this is 0.
    int inputType = typedArray.getInt(R.styleable.SettingsTextItem_android_inputType, 0);
    mValueField.setInputType(inputType);
    // Captured right after inflation and before any highlighting, so it is the layout's own text
    // colour that setHighlighting restores.
    mNormalColor = mValueField.getCurrentTextColor();
    mHighlightedColor = typedArray.getColor(R.styleable.SettingsTextItem_highlightedColor, 0);

    typedArray.recycle();
  }

  String getText() {
    return mValueField.getText().toString();
  }

  void setText(String text) {
    mValueField.setText(text);
  }

  /**
   * Limits the value field to a maximum UTF-8 byte length by applying a text watcher.
   * @param max  Maximum acceptable length to allow.
   */
  void setMaxByteLength(int max) {
    maxByteLength = max;

    // Each call adds one more watcher, and every watcher reads the same maxByteLength field.
    mValueField.addTextChangedListener(new TextWatcher() {
      private CharSequence previousString = "";

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        previousString = s.toString();
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
          try {
            byte[] bytes = mValueField.getText().toString().getBytes("UTF-8");
            // When the snapshot is itself over the limit, one character is dropped from its end.
            // For example, with a limit of 4, "abcde" becomes "abcd".
            if (previousString.toString().getBytes("UTF-8").length > maxByteLength) {
              previousString = previousString.toString().substring
                      (0, previousString.toString().length() - 1);
            }
            // With a limit of 4, typing "é" after "abc" gives 5 UTF-8 bytes, so the field goes
            // back to "abc". The setText call fires the watcher again, but the restored text fits.
            if (bytes.length > maxByteLength) {
              mValueField.setText(previousString);
            }
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
    });
  }

  void setHighlighting(boolean on) {
    // Highlighting applies only when a non-zero colour was configured; otherwise the saved normal
    // colour is used, unless that is 0.
    if (on && mHighlightedColor != 0)
      mValueField.setTextColor(mHighlightedColor);
    else if (mNormalColor != 0)
      mValueField.setTextColor(mNormalColor);
  }

  protected TextView getValueField() { return mValueField; }
}
