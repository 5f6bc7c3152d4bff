/*
 * Shows a single text field configured from static settings, which
 * HIActivity.StartKeyboardActivity fills before launching this activity. The typed text is
 * returned when the keyboard's done action fires. Leaving any other way finishes without result
 * data, which HIActivity treats as a cancelled input.
 */
package com.ixvano.cb.game.triace.heaveninferno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

/**
 * 文字入力用のアクティビティ。確定時に入力内容を EDITTEXT_DATA として返す。
 */
public class KeyboardActivity extends Activity {
	/**
	 * These are read only in onCreate, so they must be set before the activity starts; an input
	 * type of 1 selects numeric entry.
	 */
	public static int		mInputType;
	public static int		mMaxLines;
	public static int		mMaxLength;
	public EditText	mEditText;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditText = new EditText(this);
		mEditText.setMaxLines(mMaxLines);
		if (mInputType == 1){
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}else{
			// Non-numeric input is single-line text when mMaxLines is 1 and multi-line text
			// otherwise.
			if (mMaxLines == 1){
				mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			}else{
				mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			}
		}
		// Caps the typed length at mMaxLength characters.
		InputFilter[] inputFilter = { new InputFilter.LengthFilter(mMaxLength) };
		mEditText.setFilters(inputFilter);
		mEditText.setOnEditorActionListener(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				boolean	result = false;
				// Only the done action returns a result; other actions return false and keep their
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE){
					Intent	aIntent 	= new Intent();
					Bundle	aBundle 	= new Bundle();
					aBundle.putString("EDITTEXT_DATA", mEditText.getText().toString());
					aIntent.putExtras(aBundle);
					setResult(RESULT_OK, aIntent);
					finish();
					result = true;
				}
				return result;
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mEditText.setHeight(60);
		// Moves the field toward the bottom of the screen: on a display 1280 pixels high it sits
		// at 1080.
		mEditText.setTranslationY(getWindowManager().getDefaultDisplay().getHeight()-200);
		layout.addView(mEditText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Keeps the input method from taking over the full screen.
		mEditText.setImeOptions( EditorInfo.IME_FLAG_NO_FULLSCREEN );
		// Shows the soft keyboard at start and pans the window rather than resizing it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(layout);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	
}
