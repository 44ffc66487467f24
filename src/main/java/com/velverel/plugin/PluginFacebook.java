/*
 * Connects host commands to the Facebook SDK for login, user lookup, friend lists, sharing and
 * app-event logging, and reports each outcome through PluginUtils.onPluginResultAsync. sendCommand
 * admits one request at a time: curRequestCode holds the pending id, and the finishing paths set
 * it back to -1. Login and share go through loginToFacebook, which asks for any missing
 * permissions and then calls doAfterRequest. There, curRequestType picks the next step, and
 * requestInfos carries share parameters across the asynchronous steps. The Create lifecycle event
 * must arrive first so callbackManager exists, and activity results must be passed in through
 * onActivityResult.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.velverel.lib.AlphaProgressDialog;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginFacebook implements InterfacePlugin{
	protected static boolean bDebug= false;
	@Override
	public void setDebugMode(boolean bMode) {
		bDebug = bMode;
	}
	
	private static final String TAG_FACEBOOK 	= "PluginFacebook";
	private static final String LOG_TAG 	= "SocialFacebook";
			
    /**
     * Created by PluginFacebookInit on the Create event and shared by the login and share
     * callbacks; onActivityResult feeds results into it, so it must exist before either flow
     * starts.
     */
    private CallbackManager callbackManager;

    /**
     * The LoginManager callback is registered once per instance. It reads the fields when it
     * fires, so that one registration serves every later request.
     */
    private boolean m_loginInited = false;
    
	/**
	 * Cancelling the spinner ends the pending request with code 2 and frees the slot. Graph
	 * callbacks that arrive afterwards see a changed curRequestCode and drop their answer.
	 * Clearing mSpinner lets showLoading build a new dialog next time.
	 */
	private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
	    @Override
	    public void onCancel(DialogInterface dialog) {
	    	PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
			curRequestCode = -1;
			mSpinner = null;
	    }
	};
	
	/**
	 * -1 means idle. While it is 0 or more, sendCommand turns new commands away with code 2.
	 */
	private int curRequestCode 		= -1;
	/**
	 * Read once when the instance is built, so the main activity must already be set in
	 * PluginUtils at that point.
	 */
	private Activity mContext 		= PluginUtils.getInstance().getMainActivity();
	private ProgressDialog mSpinner = null;
	/**
	 * JSON text of the last /me answer. Login cancel, login error and logout clear it, and the
	 * plain lookup path returns it without a new Graph call.
	 */
	private String lastUid			= null;
	/**
	 * The code registered for the share dialog; onActivityResult compares incoming request codes
	 * against it.
	 */
	private int lastRequestCode;
	/**
	 * Selects the follow-up in doAfterRequest: 2 fetches friends, 3 shares, anything else looks up
	 * the user. It also drops the email permission for shares.
	 */
	private int curRequestType = 0;
	/**
	 * Share parameters under the keys link, picture and backLink, filled by sendCommand and
	 * cleared when a share ends.
	 */
	private Bundle requestInfos = null;
	/**
	 * Set by changeConfigs; null selects the WEB share mode.
	 */
	private String defaultMode = null;
	
	@Override
	public int getPluginFunc() {
		return 26;
	}

	@Override
	public String getPluginInfo() {
		return "Brief:Android Facebook Plugin; PluginVersion:0.1; SDK Version:" 
									+FacebookSdk.getSdkVersion() 
									+ "; Platform:Android; Programmer:ranger";
	}

	@Override
	public void changeConfigs(JSONObject jsonObj) {
		// Without the key, the current mode stays as it is.
		if (jsonObj != null && jsonObj.has("defaultMode")) {
			try {
				defaultMode = jsonObj.getString("defaultMode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the UI thread. A link takes priority over a picture: with both url and image given,
	 * only the link is shared.
	 */
	private void shareToFacebook() {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (requestInfos != null) {
					ShareContent shareContent = null;
					if (requestInfos.getString("link") != null) {
						  ShareLinkContent.Builder  shareBuild = new ShareLinkContent.Builder();
						  shareBuild.setContentUrl(Uri.parse(requestInfos.getString("link")));
						  shareContent = shareBuild.build();
					} else {
						Bitmap image  = BitmapFactory.decodeFile(requestInfos.getString("picture"));
						SharePhotoContent.Builder shareBuild = new SharePhotoContent.Builder();
		 				SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(image).build();
		 				shareBuild.addPhoto(sharePhoto);
		 				shareContent = shareBuild.build();
					}
					
					ShareDialog shareDialog = new ShareDialog(mContext);
					// The back link replaces the content only when the dialog cannot show it.
					// sendCommand stores backLink only alongside an image.
					if (!shareDialog.canShow(shareContent) && requestInfos.getString("backLink") != null) {
						ShareLinkContent.Builder  shareBuild = new ShareLinkContent.Builder();
						shareBuild.setContentUrl(Uri.parse(requestInfos.getString("backLink")));
						shareContent = shareBuild.build();
					}
					// The returned code is used both for the dialog callback and for the cancel
					// check in onActivityResult.
					lastRequestCode = PluginUtils.getInstance().registerRequestCode(PluginFacebook.this, 3001);
					
					shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
							@Override
					        public void onSuccess(Sharer.Result result) {
								MoYuLog.i("onSuccess"+result.getPostId());
								// Each share outcome reports its code (0, 2 or 4) and clears the
								// request slot, the type and the share parameters.
								PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
								curRequestCode = -1;
								curRequestType = 0;
								requestInfos = null;
					        }

					        @Override
					        public void onCancel() {
					        	MoYuLog.i("onCancel");
					
								PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
								curRequestCode = -1;
								curRequestType = 0;
								requestInfos = null;
					        }

					        @Override
					        public void onError(FacebookException error) {
					        	MoYuLog.e("onError"+error.toString(), error);
					        	
								PluginUtils.onPluginResultAsync(curRequestCode, 4, error.toString());
								curRequestCode = -1;
								curRequestType = 0;
					        	requestInfos = null;
					        }
					    }, lastRequestCode);
					
					// "auto" lets the SDK choose the mode; null and "web" use WEB; "native" and
					// "feed" use those modes. Any other value matches no branch and shows no
					// dialog.
					if ("auto".equals(defaultMode)) {
				    	shareDialog.show(shareContent);
				    } else if (defaultMode == null) {
				    	shareDialog.show(shareContent, ShareDialog.Mode.WEB);
				    } else if ("web".equals(defaultMode)) {
				    	shareDialog.show(shareContent, ShareDialog.Mode.WEB);
				    } else if ("native".equals(defaultMode)) {
				    	shareDialog.show(shareContent, ShareDialog.Mode.NATIVE);
				    } else if ("feed".equals(defaultMode)) {
				    	shareDialog.show(shareContent, ShareDialog.Mode.FEED);
				    }
				}
			}
		});
	}
	
	/**
	 * The null check keeps a second dialog from opening. Making it cancelable routes a user cancel
	 * to mCancelListener.
	 */
	private void showLoading() {
		if (mSpinner == null) {
			mSpinner = new AlphaProgressDialog(mContext);
		    mSpinner.show();
		    mSpinner.setOnCancelListener(mCancelListener);
			
		    mSpinner.setCancelable(true);
		}
	}
	
	/**
	 * Nulling the field lets the next showLoading create a fresh dialog.
	 */
	private void closeLoading() {
		if (mSpinner != null) {
			mSpinner.dismiss();
			mSpinner = null;
		}
	}
	
	/**
	 * Reached once the token holds the needed permissions, either directly from loginToFacebook or
	 * from the login callback after a successful login.
	 */
	private void doAfterRequest() {
		if (curRequestType == 2) {
			PluginFacebookGetFriends();
		} else if (curRequestType == 3) {
			showLoading();
			// Snapshot of the pending id, compared in the callback to detect a request already
			// ended by the spinner's cancel.
			final int requestCode = curRequestCode;
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			GraphRequest request = GraphRequest.newMeRequest(
            		accessToken, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                	// A request that the spinner's cancel ended is over: its answer is dropped.
                	if (requestCode != curRequestCode) {
                		return;
                	}
                	if(response.getError()!= null) {
                		PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
                		curRequestCode = -1;
            			curRequestType = 0;
            			requestInfos = null;
                	} else {
                		// The user JSON is cached first, then the share runs with requestInfos.
                		// The share callbacks release the request, not this branch.
                		lastUid = object.toString();
        				shareToFacebook();
                	}
                	closeLoading();
                }
            });
            // Limits the /me answer to these four fields.
            request.getParameters().putString("fields", "id,name,email,picture");
            request.executeAsync();
		} else {
			// When a uid is already cached it is reported at once and the request is released;
			// the Graph call below is not made.
			if(lastUid != null) {
				PluginUtils.onPluginResultAsync(curRequestCode, 0, lastUid);
				curRequestCode = -1;
				return;
			}
			showLoading();
			final int requestCode = curRequestCode;
			
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			GraphRequest request = GraphRequest.newMeRequest(
	        		accessToken, new GraphRequest.GraphJSONObjectCallback() {
	            @Override
	            public void onCompleted(JSONObject object, GraphResponse response) {
	            	// A request that the spinner's cancel ended is over: its answer is dropped.
	            	if (requestCode != curRequestCode) {
	            		return;
	            	}
	                if(response.getError()!= null) {
	                	MoYuLog.i("loginToFacebook getError");
	                	PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
	                }
	                else {
	                	MoYuLog.i("loginToFacebook"+object.toString());
	                	lastUid = object.toString();
	                	PluginUtils.onPluginResultAsync(curRequestCode, 0, object.toString());
	                }
	                
	            	// The slot is freed on both success and error, so the next sendCommand is
	            	// accepted.
	            	curRequestCode = -1;
	            	closeLoading();
	            }
	        });
	        request.getParameters().putString("fields", "id,name,email,picture");
	        request.executeAsync();
		}
	}
	
	/**
	 * Always asks for public_profile and adds email unless sharing. For example, a share (type 3)
	 * needs {public_profile}, while a lookup needs {public_profile, email}.
	 */
	private void loginToFacebook() {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<String> permissionsList = new ArrayList<>();
				permissionsList.add("public_profile");
				if (curRequestType != 3) {
					permissionsList.add("email");
				}
				
				Set<String> permissions = Collections.unmodifiableSet(
						new HashSet<>(permissionsList));
				
				AccessToken accessToken = AccessToken.getCurrentAccessToken();

				MoYuLog.i("loginToFacebook()");
		        
		        // The flag makes sure the callback is registered on the first call only.
		        if (!m_loginInited) {
					m_loginInited = true;
		        	
		        	LoginManager.getInstance().registerCallback(callbackManager,
		        		    new FacebookCallback<LoginResult>() {
								@Override
								public void onSuccess(LoginResult loginResult) {
									doAfterRequest();
								}

								@Override
								public void onCancel() {
									// Clearing the cached uid makes the next lookup query the
									// Graph API again.
									lastUid = null;
									PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
									curRequestCode = -1;
									curRequestType = 0;
									requestInfos = null;
								}

								@Override
								public void onError(FacebookException exception) {
									MoYuLog.e(exception.toString(), exception);
									
									lastUid = null;
									PluginUtils.onPluginResultAsync(curRequestCode, 4, exception.toString());
									curRequestCode = -1;
									curRequestType = 0;
									requestInfos = null;
								}
		        		    }
		        	);
		        }
		        
				
				// If the current token already grants every needed permission, the login screen is
				// skipped and the follow-up runs at once.
				if (accessToken != null && accessToken.getPermissions().containsAll(permissions)) {
					doAfterRequest();
				} else {
					MoYuLog.i("logInWithReadPermissions(mContext, permissions)");
					LoginManager.getInstance().logInWithReadPermissions(mContext, permissions);
				}
			}
		});
	}

	/**
	 * Runs on the UI thread and reports 0 whether or not a token existed.
	 */
	private void logoutFacebook() {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lastUid = null;
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				if (accessToken != null) {
					LoginManager.getInstance().logOut();
				}
				
				PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
				curRequestCode = -1;
			}
		});
	}

	@Override
	public void sendCommand(int nID, final int cmd, JSONObject jsonObj) {
		// The refusal goes to the new nID, so the pending request keeps its slot.
		if (curRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(nID, 2, null);
			return;
		}
		MoYuLog.i("PluginFacebook sendCommand ");
		
		curRequestCode = nID;
		
		// Command 1 shares. url becomes link and image becomes picture; backUrl is read only when
		// image is present. A JSONException stops filling the bundle, but the share still proceeds
		// with what was stored.
		if (cmd == 1) {
			Bundle params = new Bundle();
			try {
				if (jsonObj.has("url")) {
					params.putString("link", jsonObj.getString("url"));
				}
				if (jsonObj.has("image")) {
					String imagePath = jsonObj.getString("image");
					params.putString("picture", imagePath);
					if (jsonObj.has("backUrl")) {
						String backLink = jsonObj.getString("backUrl");
						params.putString("backLink", backLink);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			curRequestType = 3;
			requestInfos = params;
			
			// Login starts about 500 ms later from a background thread; loginToFacebook moves
			// itself onto the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					loginToFacebook();
				}
			}).start();
		} else if (cmd == 4) {
			// logout is checked before getFriends. With neither flag set, the command becomes a
			// user lookup with type 0.
			curRequestType = 0;
			if (jsonObj != null) {
				try {
					if (jsonObj.has("logout") && jsonObj.getBoolean("logout")) {
						MoYuLog.i("logoutFacebook()");
						logoutFacebook();
						return;
					} else if (jsonObj.has("getFriends") && jsonObj.getBoolean("getFriends")) {
						MoYuLog.i("PluginFacebookGetFriends()");
						// Without a token, this sets type 2 and logs in first; the friend list is
						// then fetched from doAfterRequest.
						PluginFacebookGetFriends();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			loginToFacebook();
		} else if (cmd == 3) {
			// Command 3 logs app events. Every case ends at the result call below.
			try {
				String ctype = jsonObj.getString("ctype");
				JSONObject params = jsonObj.getJSONObject("params");
				AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
				
				Bundle eventParams = new Bundle();
				
				switch(ctype){
			    	case "prebuy":
			    		eventParams.putString("fb_content_id", params.optString("itemId"));
			    		logger.logEvent("fb_mobile_initiated_checkout", eventParams);
			    		break;
			    	case "overbuy":
			    		// A missing success key throws JSONException here, which skips both
			    		// purchase and payment-info logging. When success is 1, the payment-info
			    		// event also carries fb_content_id, because the bundle is reused.
			    		if(params.getInt("success") == 1) {
			    			eventParams.putString("fb_content_id", params.optString("itemId"));
				    		// Currency.getInstance throws IllegalArgumentException for an empty or
				    		// unknown code; the catch below ends the command with it.
				    		logger.logPurchase(BigDecimal.valueOf(params.optDouble("price")), 
				    				   Currency.getInstance(params.optString("currency")), eventParams);
			    		}
			    		eventParams.putInt("fb_success", params.optInt("success"));
			    		logger.logEvent("fb_mobile_add_payment_info", eventParams);
			    		
			    		break;
			    	case "ggregistration":
			    	case "fbregistration":
			    	case "wcregistration":
			    	case "c47registration":
			    		// All four registration ctypes log the same event, using pf as the method.
			    		eventParams.putString("fb_registration_method", params.optString("pf"));
			    		logger.logEvent("fb_mobile_complete_registration", eventParams);
			    		
			    		break;
			    	case "tutorial":
			    		eventParams.putString("fb_content_id", params.optString("gid"));
			    		eventParams.putString("fb_success", params.optString("finish"));
			    		logger.logEvent("fb_mobile_tutorial_completion", eventParams);
			    		
			    		break;
			    	case "baseachieved":
			    		eventParams.putString("fb_level", params.optString("level"));
			    		logger.logEvent("fb_mobile_level_achieved", eventParams);
			    		break;
			    	default:
			    		String[] ctypeNames =		{"register", "login", "userinfo", "dayretention", "onlinereward", "dailypoints", "goldnums"};
			    		String[] eventNames =		{"register", "fb_custom_loginloading", "fb_custom_active", "dayretention", "fb_custom_3onlinereward", "fb_custom_350dailytask", "Kgoldnumber"};
			    		
			    		// ctype values from ctypeNames map to the event name at the same index in
			    		// eventNames. An unknown ctype is logged under its own name. "register" (index
			    		// 0) logs nothing; "dayretention" and "goldnums" build their event names
			    		// from their params.
			    		int nameIndex = StaticUtil.indexOfObject(ctypeNames, ctype);
						String eventName = nameIndex==-1?ctype:eventNames[nameIndex];
						
						// For example, "onlinereward" gives index 4, so onEvent logs all params
						// under "fb_custom_3onlinereward".
						switch(nameIndex) {
							case 0:
								break;
							case 3:
								statRetention(params);
								break;
							case 6:
								statGoldNums(params);
								break;
							default:
								onEvent(params, eventName);
								break;
						}
			    		break;
			    }
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
			}

			// Reports 0 even when an exception above cut the logging short.
			PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
			curRequestCode = -1;
		}
	}
	
	
	/**
	 * For example, gold "5" builds "fb_custom_5Kgoldnumber", logged with all params.
	 */
	public void statGoldNums(JSONObject params) {
		String gold = params.optString("gold");
		String event = String.format("%s%s%s", "fb_custom_", gold, "Kgoldnumber");
		onEvent(params, event);
	}
	
	/**
	 * For example, day "7" builds "fb_custom_7dayretention", logged with all params.
	 */
	public void statRetention(JSONObject params) {
		String day = params.optString("day");
		String event = String.format("%s%s%s", "fb_custom_", day, "dayretention");
		onEvent(params, event);
	}
	
	/**
	 * Copies each top-level key into the bundle as a string. Numbers and nested values are stored
	 * in their string form.
	 */
	public void onEvent(JSONObject params, String event) {
		Bundle eventParams = new Bundle();
		Iterator<String> it = params.keys();  
		
		while(it.hasNext()) {  
			String key = it.next();  
			String v = params.optString(key);
			eventParams.putString(key, v);
		}  
		
		AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
	    logger.logEvent(event, eventParams);
	}

	/**
	 * The SDK gets the result first, so its callbacks may already have freed the slot. The extra
	 * cancel then fires only for the share dialog's code with no data while a request is still
	 * pending.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == lastRequestCode && data == null && curRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
			curRequestCode = -1;
		}
	}

	/**
	 * Only Create is handled; it builds the callback manager.
	 */
	@Override
	public void onLifeCycle(ActivityLifeCycle lcType , Bundle s) {
		switch (lcType) {
		case Create:
			PluginFacebookInit();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Must run before any login or share, since both register their callbacks with this manager.
	 */
	private void PluginFacebookInit() {
		MoYuLog.i("PluginFacebookInit()");
		callbackManager = CallbackManager.Factory.create();
	}
	
	/**
	 * With a token, this requests the friend list with id, name and picture. Without one, it logs
	 * in first; login success reaches doAfterRequest, which calls back here.
	 */
	private void PluginFacebookGetFriends() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			GraphRequest request = GraphRequest.newMyFriendsRequest(
					accessToken, 
					new GraphRequest.GraphJSONArrayCallback() {
						@Override
						public void onCompleted(final JSONArray friends, GraphResponse response){
							if(response.getError() != null) //有錯誤
						    {
								MoYuLog.i("PluginFacebookGetFriends getError");
								PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
						    }
						    else //成功
						    {
						    	MoYuLog.i("PluginFacebookGetFriends success"+ friends.toString());
						    	PluginUtils.onPluginResultAsync(curRequestCode, 0, friends.toString());
						    }
							
							curRequestType = 0;
							curRequestCode = -1;
						}
					});

			request.getParameters().putString("fields", "id,name,picture");  //what fields you need
			request.executeAsync();
		} else {
			curRequestType = 2;
			loginToFacebook();
		}
	}
}
