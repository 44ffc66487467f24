/*
 * Shows a native Android text entry bar over the game view for up to ten slots addressed by index,
 * and reports edits back through three native callbacks run on the GL thread. The static methods
 * create, fill and destroy instances kept in sNativeEditboxes. The constructor builds the bar on
 * the UI thread, maps integer codes to an input type and IME action, and focuses it. A global
 * layout listener detects the soft keyboard from the gap between the root view height and the
 * visible frame, then places the bar and scrolls the content. Sure, cancel, Enter, editor actions,
 * keyboard hiding and focus loss all lead to removeSelf, which tears down the view and listener on
 * the UI thread.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velverel.plugin.PluginUtils;

import java.io.UnsupportedEncodingException;

import org.cocos2dx.lib.ResizeLayout;

@SuppressLint("NewApi")
public class NativeEditbox {

	/**
	 * Ten slots indexed by the idx the game passes; a slot holds that index's box, or null after
	 * destroyEditbox.
	 */
	private static NativeEditbox[] sNativeEditboxes = {null, null, null, null, null, null, null, null, null, null};
	private Activity mActivity = null;
	private int _idx = -1;
	/**
	 * Last text seen by the watcher or passed to setText; afterTextChanged compares against it so
	 * text this class sets itself is not trimmed again.
	 */
	private String _editText = null;
	/**
	 * Limit in UTF-8 bytes, not characters; zero or negative means no limit.
	 */
	private int _maxLength = -1;
	private EditText _editTextBase = null;
	private View _editView = null;
	private ViewTreeObserver.OnGlobalLayoutListener _listener = null;
	private Button sureButton = null;
	private Button cancelButton = null;
	/**
	 * Text that onCancel restores, taken from the first static setText call.
	 */
	private String _editBaseText = null;
	/**
	 * Last measured keyboard height, or 0 while the keyboard is considered hidden.
	 */
	private int _keyboardHeightBase = 0;
	/**
	 * Bar height last used for positioning, so margin and scroll are recomputed only when that
	 * height changes.
	 */
	private int _preEditboxHeight = 0;
	/**
	 * Wanted distance from the bar's bottom edge up to its top edge's target; the bar's own height
	 * is subtracted from it in _resetEditboxPosition.
	 */
	private int _keyboardMove = 0;
	/**
	 * Stays false until 150 ms after the first keyboard height is measured; _resetEditboxPosition
	 * does nothing before then.
	 */
	private boolean _moveOver = false;
	
	/**
	 * Calls with an index whose slot is empty are ignored.
	 */
	public static void setText(int idx, String text) {
		if (NativeEditbox.sNativeEditboxes[idx] != null) {
			// Only the first text the game sets is kept, as the value that cancel restores.
			if (NativeEditbox.sNativeEditboxes[idx]._editBaseText == null) {
				NativeEditbox.sNativeEditboxes[idx]._editBaseText = text;
			}
			NativeEditbox.sNativeEditboxes[idx].setText(text);
		}
	}
	
	public static void doAnimationWhenKeyboardMove(int idx, float duration , float distance) {
		if (NativeEditbox.sNativeEditboxes[idx] != null) {
		}
	}
	
	/**
	 * The slot is filled at once, but the views exist only after the constructor's UI runnable has
	 * run; a later setText is queued behind it, so its text still reaches the EditText.
	 */
	public static void createEditbox(int idx, String placeHolder, String sureText, String cancelText, int inputMode, int inputFlag, int returnType, int maxLength, int keyboardMove) {
		NativeEditbox editBox = new NativeEditbox(idx, placeHolder, sureText, cancelText, inputMode, inputFlag, returnType, maxLength, keyboardMove);
		NativeEditbox.sNativeEditboxes[idx] = editBox;
	}
	
	/**
	 * The slot is cleared at once while removeSelf finishes the teardown later on the UI thread.
	 */
	public static void destroyEditbox(int idx) {
		if( idx < sNativeEditboxes.length ) {
			if (NativeEditbox.sNativeEditboxes[idx] != null) {
				NativeEditbox.sNativeEditboxes[idx].removeSelf();
				NativeEditbox.sNativeEditboxes[idx] = null;
			}
		}
	}

	private NativeEditbox(int idx, String placeHolder, String sureText, String cancelText, int inputMode, int inputFlag, int returnType, int maxLength, int keyboardMove) {
       	this._idx = idx;
       	this._maxLength = maxLength;
       	this._editView = null;
       	this._editBaseText = null;
       	this._moveOver = false;
       	// The later casts to VelverelActivity require the main activity to be of that type.
       	this.mActivity = PluginUtils.getInstance().getMainActivity();
       	this._keyboardMove = keyboardMove;
       	this._keyboardHeightBase = 0;
       	this._preEditboxHeight = 0;
       	
       	mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Guards against building the bar twice for one instance.
				if (_editView == null) {
					final ViewGroup rootGroup = (ViewGroup) mActivity.findViewById(android.R.id.content);
					// The cast requires the first child of the content view to be a ResizeLayout;
					// the bar is added to it.
					final ResizeLayout baseGroup = (ResizeLayout) rootGroup.getChildAt(0);
					final View view = View.inflate(mActivity, R.layout.nativeeditbox, null);
					final FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					// The bar starts 200 above the top edge and is moved to the bottom by
					// _resetEditboxPosition once the keyboard is measured.
					lParams.topMargin = -200;
					lParams.gravity = Gravity.TOP;
					baseGroup.addView(view, lParams);
				
					_editView = view;
					_editTextBase = (EditText)_editView.findViewById(R.id.editbox);
					sureButton = (Button) _editView.findViewById(R.id.sure);
					cancelButton = (Button) _editView.findViewById(R.id.cancel);
					final ImageView clearButton = (ImageView) _editView.findViewById(R.id.clearImg);
					sureButton.setText(sureText);
					cancelButton.setText(cancelText);
					_editTextBase.setHint(placeHolder);
					
					_listener = new ViewTreeObserver.OnGlobalLayoutListener() {
						public void onGlobalLayout() {
							Rect r = new Rect();
							rootGroup.getWindowVisibleDisplayFrame(r);
							// Keyboard height is the part of the root view not covered by the
							// visible frame, e.g. a 1920 root with a 1100 visible frame gives 820.
							int keyboardHeight = rootGroup.getRootView().getHeight() - (r.height());
							// Gaps of 150 or less count as no keyboard, so small insets do not
							// trigger repositioning.
							if (keyboardHeight > 150) {
								// On each new height, positioning is enabled only after a 150 ms
								// delay, letting the keyboard animation settle first.
								if (_keyboardHeightBase != keyboardHeight) {
									_keyboardHeightBase = keyboardHeight;
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										public void run() {
											if (_editView != null && _keyboardHeightBase != 0) {
												_moveOver = true;
												_resetEditboxPosition();
											}
										}
									}, 150);
								}
								
								// A height of 0 means the bar has not been laid out yet, so
								// positioning would use a wrong size.
								if (_editView.getHeight() > 0) {
									_resetEditboxPosition();
								}
							} else if (_keyboardHeightBase > 0) {
								_keyboardHeightBase = 0;
								onSure();
								rootGroup.scrollTo(0, 0);
							}
						}
					};

					rootGroup.getViewTreeObserver().addOnGlobalLayoutListener(_listener);
					
					sureButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onSure();
						}
					});

					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onCancel();
						}
					});
					
					clearButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setText("");
						}
					});

					// Codes outside the switch cases leave their part of the input type at 0.
					int inputFlagConstraints = 0;
					int inputModeConstraints = 0;
					Log.d("debug!!!!!!!!!!!!!", "init editbox:" + _maxLength + "," + inputFlag + "," + inputMode + "," + returnType );
					
					switch (inputFlag) {
					case 0:
						inputFlagConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
						_editTextBase.setTypeface(Typeface.DEFAULT);
						_editTextBase.setTransformationMethod(new PasswordTransformationMethod());
						break;
					case 1:
						inputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
						break;
					case 2:
						inputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
						break;
					case 3:
						inputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
						break;
					case 4:
						inputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
						break;
					case 5:
						inputFlagConstraints = InputType.TYPE_CLASS_TEXT;
						break;
					}

					switch (inputMode) {
					case 0:
						inputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
						break;
					case 1:
						inputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
						break;
					case 2:
						inputModeConstraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
						break;
					case 3:
						inputModeConstraints = InputType.TYPE_CLASS_PHONE;
						break;
					case 4:
						inputModeConstraints = InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT;
						break;
					case 5:
						inputModeConstraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
						break;
					case 6:
						inputModeConstraints = InputType.TYPE_CLASS_TEXT;
						break;
					}
					// Both parts are OR-ed; e.g. inputMode 2 with inputFlag 1 gives a signed
					// number class plus the no-suggestions flag.
					_editTextBase.setInputType(inputModeConstraints | inputFlagConstraints);
					
					// Every case adds IME_FLAG_NO_EXTRACT_UI, so the keyboard never switches to
					// its full-screen extract editor.
					switch (returnType) {
					case 0:
						_editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
						break;
					case 1:
						_editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
						break;
					case 2:
						_editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
						break;
					case 3:
						_editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
						break;
					case 4:
						_editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
						break;
					case 5:
						_editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
						break;
					default:
						_editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
						break;
					}
					
					// Pan mode leaves the layout size alone; this class does its own placement
					// through scrollTo and margins.
					mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					_editTextBase.setFocusableInTouchMode(true);
					_editTextBase.setFocusable(true);
					_editTextBase.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				        @Override
				        public void onTextChanged(CharSequence s, int start, int before, int count) { }
				        
				        @Override
				        public void afterTextChanged(Editable s) {
							String tempString = s.toString();
							// Text equal to _editText came from setText, so the byte check is
							// skipped and it is only reported.
							if (!tempString.equals(_editText)) {
								try {
									byte[] tempBytes = tempString.getBytes("UTF-8");
									if (tempBytes.length > _maxLength && _maxLength > 0) {
										// trim code points from the end until the UTF-8 length fits
										do {
											// Each code point is at most 4 UTF-8 bytes, so this
											// cuts as few as could fix the excess; e.g. 16 bytes
											// with a limit of 10 cuts (16-10+3)/4 = 2 code points,
											// and the loop repeats if the result is still too
											// long.
											int codePointsToCut = (tempBytes.length - _maxLength + 3) / 4;
											// offsetByCodePoints walks back codePointsToCut code
											// points from the end, so a surrogate pair is never split.
											tempString = tempString.substring(0, tempString.offsetByCodePoints(tempString.length(), -codePointsToCut));
											tempBytes = tempString.getBytes("UTF-8");
										} while (tempBytes.length > _maxLength);
										
										// setText stores the trimmed string in _editText and
										// rewrites the field, which runs this watcher again and
										// reports that text; returning here avoids reporting the
										// too-long one.
										setText(tempString);
										return;
									}
								} catch (UnsupportedEncodingException ignore) {}
							}
							
							_editText = tempString;
							if (_editText.isEmpty()) {
								clearButton.setVisibility(View.INVISIBLE);
							} else {
								clearButton.setVisibility(View.VISIBLE);
							}
							_resetEditboxPosition();
			    			// The callback reads _editText when it runs on the GL thread, so it
			    			// sends the value current at that moment.
			    			PluginUtils.getInstance().runOnGLThread(new Runnable() {
					             @Override
					             public void run() {
					            	 editBoxEditingChanged(_idx, _editText);
					             }
			    			});
						}
					});
					
					_editTextBase.setOnFocusChangeListener(new View.OnFocusChangeListener(){
				        @Override
				        public void onFocusChange(View v, boolean hasFocus){
				        	// Gaining focus shows the bar, puts the cursor at the end and opens
				        	// the keyboard.
				        	if(hasFocus) {
				    			PluginUtils.getInstance().runOnGLThread(new Runnable() {
						             @Override
						             public void run() {
						            	 editBoxEditingDidBegin(_idx);
						             }
				    			});
				    			_editView.setVisibility(View.VISIBLE);
				    			_editTextBase.setSelection(_editTextBase.getText().length());
				    			InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				    			imm.showSoftInput(_editTextBase, 0);
				    			baseGroup.setEnableForceDoLayout(true);
				    			((VelverelActivity)mActivity).getGLSurfaceView().setSoftKeyboardShown(true);
				        	} else {
				        		_editView.setVisibility(View.GONE);
				        		baseGroup.setEnableForceDoLayout(false);
				        		// The text is read now, since removeSelf later sets _editTextBase
				        		// to null.
				        		final String text = _editTextBase.getText().toString();
				    			PluginUtils.getInstance().runOnGLThread(new Runnable() {
						             @Override
						             public void run() {
						            	 editBoxEditingDidEnd(_idx, text);
						             }
				    			});
				    			// Losing focus always ends this box, whatever caused it.
				    			removeSelf();
				    			((VelverelActivity)mActivity).hideVirtualButtonPublic();
				        	}
				        }
					});
					
					_editTextBase.setOnKeyListener(new View.OnKeyListener(){
				        @Override
				        public boolean onKey(View v, int keyCode, KeyEvent event) {
				    		boolean result = false;
				    		if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
				                //handle Enter key press
				    			if ((_editTextBase.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != InputType.TYPE_TEXT_FLAG_MULTI_LINE) {
				    				onSure();
				    				result = true;
				    			}
				    		}
				            return result;
				        }
				    });
					
					_editTextBase.setOnEditorActionListener(new TextView.OnEditorActionListener(){
				        @Override
				        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				    		boolean result = false;
				        	// NEXT is consumed; DONE, SEND, GO and SEARCH return false so the
				        	// default editor handling still runs after onSure.
				        	if(actionId == EditorInfo.IME_ACTION_NEXT){
				               	result = true;
				                onSure();
				            } else if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH) {
				            	result = false;
				            	onSure();
				            }
				            
				            return result;
				        }
					});
					
					// Focusing triggers the focus listener, which opens the keyboard and reports
					// the start of editing.
					_editTextBase.requestFocus();
				}
			}
       	});
	}
	
	private void _resetEditboxPosition() {
		// Positioning needs a live view, a measured keyboard and the delayed _moveOver flag set.
		if (_editView != null && _keyboardHeightBase != 0 && _moveOver) {
			// Buttons are kept as tall as the text field, which grows with multi-line text.
			if (_editTextBase.getHeight() != sureButton.getHeight()) {
				sureButton.setHeight(_editTextBase.getHeight());
				cancelButton.setHeight(_editTextBase.getHeight());
			}

			final ViewGroup rootGroup = (ViewGroup) mActivity.findViewById(android.R.id.content);
			// E.g. _keyboardMove 300 and bar height 100 give a bottom margin of 200; with a
			// keyboard of 800 the content scrolls by 600, and with a keyboard of 180 the margin is
			// capped to 180 and the scroll is 0.
			if (_editView.getHeight() != _preEditboxHeight) {
				_preEditboxHeight = _editView.getHeight();
				int bottomDis = _keyboardMove - _preEditboxHeight;
				if (bottomDis < 0) {
					bottomDis = 0;
				}

				if (_keyboardHeightBase < bottomDis) {
					bottomDis = _keyboardHeightBase;
				}

				FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lParams.gravity = Gravity.BOTTOM;
				lParams.bottomMargin = bottomDis;
				_editView.setLayoutParams(lParams);
				rootGroup.scrollTo(0, _keyboardHeightBase - bottomDis);
			}
		}
	}
	
	/**
	 * The current text is kept as entered.
	 */
	public void onSure() {
		removeSelf();
	}

	public void onCancel() {
		// If the game never set a text, _editBaseText is null and the box is emptied.
		setText(_editBaseText);
		// setText queued its UI runnable first, so the text is restored before the teardown runs.
		removeSelf();
	}
	
    public void setText(String text) {
    	// Stored before posting so the watcher sees this exact text as already known and does not
    	// trim it again.
    	_editText = text;
    	mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The box may already have been removed by the time this runs.
				if (_editTextBase != null) {
					_editTextBase.setText(_editText);
					_editTextBase.setSelection(_editTextBase.getText().length());
				}
			}
    	});
    }
	
	/**
	 * Removal runs on the UI thread, after a setup that is still queued there. _editView is checked
	 * there because an earlier queued removal may already have cleared it.
	 */
	public void removeSelf() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_editView != null) {
					ViewGroup baseGroup = (ViewGroup) mActivity.findViewById(android.R.id.content);
					InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);         		
			    	imm.hideSoftInputFromWindow(_editTextBase.getWindowToken(), 0);
			    	((VelverelActivity)mActivity).getGLSurfaceView().setSoftKeyboardShown(false);
			    	((VelverelActivity)mActivity).getGLSurfaceView().requestFocus();
			    	((VelverelActivity)mActivity).hideVirtualButtonPublic();
			    	// Removal and clearing are posted as a later message, so anything the steps
			    	// above trigger in the meantime still finds _editView and _editTextBase set.
			    	new Handler().post(new Runnable() {
			              public void run() {     
			            	  if (_editView != null) {
			            		  ResizeLayout parent = (ResizeLayout)_editView.getParent();
			            		  if (parent != null) {
			            			  parent.removeView(_editView);
			            		  }
			            	  }
			            	  _editTextBase = null;
			            	  _editView = null; 
			              }
			    	});
					
					// The listener was added on this same content view in the constructor;
					// removing it stops keyboard tracking for this box.
					baseGroup.getViewTreeObserver().removeOnGlobalLayoutListener(_listener);
					mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					baseGroup.scrollTo(0, 0);
				}
			}
		});
	}
	
	/**
	 * Calls to these three callbacks here are each wrapped in runOnGLThread.
	 */
	private static native void editBoxEditingChanged(int idx, String text);
    private static native void editBoxEditingDidBegin(int idx);
    private static native void editBoxEditingDidEnd(int idx, String text);
}
