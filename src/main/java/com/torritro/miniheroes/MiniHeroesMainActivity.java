/*
 * Hosts the cocos2d-x game as an Android activity and links the game to Facebook login, sharing
 * and invites, in-app billing, rewarded video from Vungle and Unity Ads, local notifications and a
 * few device utilities. Public static methods are the entry points; they take plain or JSON
 * strings and reach instance state through m_instance, so onCreate must have run first. Results
 * travel back through sendCommand, which posts a Message to MessageHandler on the main thread,
 * which then hands a Cocos2dxCommand to the GL thread. Billing calls go through one IabHelper;
 * while it is busy, consume and detail requests wait in iabQueue and are drained one at a time as
 * queries or consumes finish.
 */
package com.torritro.miniheroes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import com.android.pay.util.IabHelper;
import com.android.pay.util.IabRequestQueueInfo;
import com.android.pay.util.IabRequestQueueType;
import com.android.pay.util.IabResult;
import com.android.pay.util.Inventory;
import com.android.pay.util.Purchase;
import com.android.pay.util.SkuDetails;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.torritro.miniheroes.utils.GameHelper;
import com.torritro.miniheroes.utils.MD5;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.log.DeviceLog;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiniHeroesMainActivity extends Cocos2dxActivity 
{
    
    /**
     * The single live activity, assigned in onCreate. Every static entry point and many callbacks
     * dereference it, so none of them may run before onCreate.
     */
    static MiniHeroesMainActivity m_instance = null;
    
    /**
     * Cached result of getDataPath, built on first use.
     */
    private static String mDataPath = null;
    
    /**
     * Runs once when the class is first loaded, so the native library is present before any native
     * method such as SendCommand can be called.
     */
    static
    {
        System.loadLibrary("cocos2dcpp");
    }
    
    /**
     * Shared by the login, share and game request callbacks; onActivityResult forwards every
     * activity result to it so those callbacks fire.
     */
    static CallbackManager callbackManager = null;
    /**
     * Set only when login succeeds before a Profile is available, and stopped by its own callback
     * after the first change.
     */
    private static ProfileTracker mProfileTracker = null;
    /**
     * Created on the first showFacebookRequestDialog call and reused, so its callback is
     * registered only once.
     */
    static GameRequestDialog m_facebookRequestDialog = null;
    
    private static ShareDialog fbShareDialog = null;
    
    /**
     * One Vungle publisher instance shared by the init, lifecycle and ad methods.
     */
    final static VunglePub vunglePub = VunglePub.getInstance();
    
    /**
     * Running store of sku details across inventory queries; purchase results and later queries
     * read details from it.
     */
    private Inventory m_inventroy;
    
    /**
     * Null until the bound NotificationService connects; the notification entry points dereference
     * it.
     */
    private NotificationService m_notificationService = null;
    
    /**
     * Built in onCreate on the main thread, so posted commands are handled on that thread.
     */
    private MessageHandler mHandler = null;
    
    /**
     * Main thread side of sendCommand: unpacks the command Bundle and forwards it to the GL
     * thread.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler
    {
        /**
         * A negative value keeps it apart from the non-negative what codes used elsewhere.
         */
        public static final int MSG_COMMAND = -1;
        
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MSG_COMMAND:
                    Bundle bnd = msg.getData();
                    int command = bnd.getInt("command");
                    String param = bnd.getString("param");
                    // The command and its param are wrapped in a Cocos2dxCommand and run on the GL
                    // thread rather than here on the main thread.
                    MiniHeroesMainActivity.getInstance().runOnGLThread(new Cocos2dxCommand(command, param));
                    break;
                default:
                    // Any other what code gets the default Handler behaviour.
                    super.handleMessage(msg);
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The system bars are hidden first, and the listener below hides them again whenever they
        // reappear.
        hideSystemBar();
        uiChangeListener();
        // m_instance and mHandler must be set before the SDKs start, because their callbacks reach
        // sendCommand through both.
        m_instance = this;
        mHandler = new MessageHandler();
        
        // Init Vungle SDK
        initVungle();
        initUnityAds();
        
        Intent intent = new Intent(this, NotificationService.class);
        // Binding delivers the LocalBinder to mConnection; starting the service as well keeps it
        // running after the activity unbinds in onDestroy.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        startService(intent);
        
        initFacebook();
    }
    
    private void initUnityAds()
    {
        // The same listener object is registered globally and passed to initialize.
        UnityAdsListener unityAdsListener = new UnityAdsListener();
        UnityAds.setListener(unityAdsListener);
        // Unpublished builds run Unity Ads in debug and test mode; published builds use live ads.
        UnityAds.setDebugMode(!GameHelper.isPublished());
        UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", unityAdsListener, !GameHelper.isPublished());
    }
    
    private void initVungle()
    {
        vunglePub.init(this, "YOUR_VUNGLE_APP_ID");
        
        final AdConfig globalConfig = vunglePub.getGlobalAdConfig();
        // Every Vungle ad is incentivized by default; showVideoAds sets this again on its per-play
        // config.
        globalConfig.setIncentivized(true);
        
        vunglePub.setEventListeners(new EventListener() {
            
            @Override
            @Deprecated
            public void onVideoView(boolean arg0, int arg1, int arg2) {}
            
            @Override
            public void onAdUnavailable(String arg0) {}
            
            @Override
            public void onAdStart() {}
            
            @Override
            public void onAdPlayableChanged(boolean arg0) {}
            
            @Override
            public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked) {
                // Only a successful view rewards the player; a skipped or failed ad sends nothing.
                // The empty param carries no data.
                if (wasSuccessfulView) 
                {
                    MiniHeroesMainActivity.getInstance().sendCommand(PlatformCommand.OnVideoAdsFinished.getValue(), "");
                }
            }
        });
    }
    
    private void initFacebook() {
        
        /** Facebook login 回调 */
        
        callbackManager = CallbackManager.Factory.create();
        // Login result handler. Cancel and error both report {"is_succeed":false} under
        // OnFacebookLogined, and success reports through afterGettingProfile.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onCancel() {
                try
                {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("is_succeed", false);
                    m_instance.sendCommand(PlatformCommand.OnFacebookLogined.getValue(), jsonObj.toString());
                } 
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(FacebookException arg0) {
                try
                {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("is_succeed", false);
                    m_instance.sendCommand(PlatformCommand.OnFacebookLogined.getValue(), jsonObj.toString());
                }
                catch (JSONException e) 
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(LoginResult arg0) {
                
                // Right after login the current Profile may still be loading, so a tracker waits
                // for the first profile change and then reports it.
                if(Profile.getCurrentProfile() == null)
                {
                    mProfileTracker = new ProfileTracker() 
                    {
                        @Override
                        protected void onCurrentProfileChanged(Profile profile1, Profile profile2) {
                            // The tracker stops itself on the first change, so the login result is
                            // sent only once.
                            mProfileTracker.stopTracking();
                            
                            if(profile1 != null)
                                GameHelper.logV("profile1:" + profile1.toString());
                            
                            if(profile2 != null)
                                GameHelper.logV("profile2:" + profile2.toString());
                            
                            // profile2 is the new current profile; profile1 is only logged.
                            afterGettingProfile(profile2);
                        }
                    };
                    
                    mProfileTracker.startTracking();
                }
                else
                {
                    afterGettingProfile(Profile.getCurrentProfile());
                }
            }
        });
        
        /** START facebook 分享 */
        fbShareDialog = new ShareDialog(this);
        // Share outcome goes to the game as the plain string "succeed" or "failed"; a cancel
        // counts as "failed".
        fbShareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            
            @Override
            public void onSuccess(Sharer.Result arg0) {
                GameHelper.logE("shareAppToFacebook onSuccess");
                m_instance.sendCommand(PlatformCommand.OnFacebookShareAppCallback.getValue(), "succeed");
            }
            
            @Override
            public void onError(FacebookException arg0) {
                GameHelper.logE("shareAppToFacebook onError");
                m_instance.sendCommand(PlatformCommand.OnFacebookShareAppCallback.getValue(), "failed");
            }
            
            @Override
            public void onCancel() {
                GameHelper.logE("shareAppToFacebook onCancel");
                m_instance.sendCommand(PlatformCommand.OnFacebookShareAppCallback.getValue(), "failed");
            }
        });
        
        /** END facebook 分享 */
        
    }
    
    public static void facebookLogOut()
    {
        // Clears the session, so isFacebookLoggedIn returns false afterwards.
        LoginManager.getInstance().logOut();
    }
    
    public static boolean isFacebookLoggedIn()
    {
        // Logged in means only that a current access token exists; its expiry is not checked.
        return AccessToken.getCurrentAccessToken() != null;
    }
    
    /**
     * Facebook登录后，返回结果处理
     * @param profile
     */
    private void afterGettingProfile(Profile profile) {
        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("is_succeed", true);
            jsonObj.put("fb_token", AccessToken.getCurrentAccessToken().getToken());
            jsonObj.put("facebook_id", profile.getId());
            m_instance.sendCommand(PlatformCommand.OnFacebookLogined.getValue(), jsonObj.toString());
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns "" when there is no token; otherwise {"fb_id":...,"fb_token":...}. The id comes from
     * the Profile, or from the token's user id when no Profile is loaded yet.
     */
    public static String getFacebookProfileJson()
    {
        if(!isFacebookLoggedIn())
        {
            return "";
        }
        
        Profile profile = Profile.getCurrentProfile();
        
        JSONObject jsonObj = new JSONObject();
        
        try
        {
            jsonObj.put("fb_id", profile != null ? profile.getId() : AccessToken.getCurrentAccessToken().getUserId());
            jsonObj.put("fb_token", AccessToken.getCurrentAccessToken().getToken());
        }
        catch (JSONException e)
        {
            // On a JSON error the method still returns whatever keys were added before it.
            e.printStackTrace(); 
        }
     
        return jsonObj.toString();
    }
    
    public static void showFacebookRequestDialog()
    {
        // Dialog creation and show must happen on the UI thread, so the whole body is posted
        // there.
        m_instance.runOnUiThread(new Runnable() {
            
            @Override
            public void run()
            {
                if(m_facebookRequestDialog == null)
                {
                    m_facebookRequestDialog = new GameRequestDialog(m_instance);
                    
                    m_facebookRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {

                        @Override
                        public void onCancel() {
                            JSONObject jsonObj = new JSONObject();
                            
                            try
                            {
                                // Cancel and error both report {"is_succeed":false} under
                                // OnFacebookInviteRequestSent.
                                jsonObj.put("is_succeed", false);
                                m_instance.sendCommand(PlatformCommand.OnFacebookInviteRequestSent.getValue(), jsonObj.toString());
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        
                        @Override
                        public void onError(FacebookException arg0) {
                            JSONObject jsonObj = new JSONObject();
                            
                            try
                            {
                                jsonObj.put("is_succeed", false);
                                m_instance.sendCommand(PlatformCommand.OnFacebookInviteRequestSent.getValue(), jsonObj.toString());
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        
                        @Override
                        public void onSuccess(GameRequestDialog.Result result) {
                            JSONObject jsonObj = new JSONObject();
                            
                            try
                            {
                                jsonObj.put("is_succeed", true);
                                // On success the request id is added so the game can refer to the
                                // sent invite.
                                jsonObj.put("request_id", result.getRequestId());
                                m_instance.sendCommand(PlatformCommand.OnFacebookInviteRequestSent.getValue(), jsonObj.toString());
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                
                // A new content object is built on every call; only the message text is set.
                GameRequestContent content = new GameRequestContent.Builder()
                .setMessage("Your friend is playing Mini Heroes!")
                .build();
                
                m_facebookRequestDialog.show(content);
            }
        });
    }
    
    public static void getAllFacebookRequests()
    {
        // Posted to the UI thread; the Graph call itself runs through executeAsync, and its
        // callback reports under OnFacebookInviteRequestsReturn.
        m_instance.runOnUiThread(new Runnable() {
            
            @Override
            public void run()
            {
                new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/apprequests",
                        null,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            
                            @Override
                            public void onCompleted(GraphResponse response) 
                            {
                                final FacebookRequestError error = response.getError();
                                
                                if(error != null)
                                {
                                    JSONObject result = new JSONObject();
                                    
                                    try
                                    {
                                        // A Graph error is reported as {"is_succeed":false}.
                                        result.put("is_succeed", false);
                                        m_instance.sendCommand(PlatformCommand.OnFacebookInviteRequestsReturn.getValue(), result.toString());
                                    } 
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                else 
                                {
                                    final JSONObject jsonObject = response.getJSONObject();
                                    
                                    // When the response carries no JSON object, no command is
                                    // sent.
                                    if(jsonObject != null)
                                    {
                                        GameHelper.logV("all facebook requests obj:" + jsonObject.toString());
                                        
                                        JSONObject result = new JSONObject();
                                        
                                        try
                                        {
                                            JSONArray dataArray = jsonObject.getJSONArray("data");
                                            
                                            // Only the sender of the first pending request is
                                            // reported. For example, a data array whose first
                                            // entry has from.id "42" gives
                                            // {"is_succeed":true,"request_facebook_id":"42"}; an
                                            // empty array gives request_facebook_id "".
                                            if(dataArray.length() > 0)
                                            {
                                                result.put("is_succeed", true);
                                                result.put("request_facebook_id", dataArray.getJSONObject(0).getJSONObject("from").get("id"));
                                            }
                                            else
                                            {
                                                result.put("is_succeed", true);
                                                result.put("request_facebook_id", "");
                                            }
                                            
                                            m_instance.sendCommand(PlatformCommand.OnFacebookInviteRequestsReturn.getValue(), result.toString());
                                        } 
                                        catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        ).executeAsync();
            }
        });
    }
    
    public static void shareAppToFacebook() {
        // Nothing is shown, and no command is sent, when the share dialog cannot show link
        // content; otherwise the outcome arrives through fbShareDialog's callback.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            
            String url = "https://play.google.com/store/apps/details?id=com.torritro.miniheroes";
            
            ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(url))
            .build();
            
            fbShareDialog.show(shareLinkContent);
        }
    }
    
    /**
     * Stores the service instance from the LocalBinder when the bind completes; a disconnect
     * leaves the old reference in place.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            NotificationService.LocalBinder binder = (NotificationService.LocalBinder)service;
            m_notificationService = binder.getService();
        }
    };
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        vunglePub.onResume();
        // Facebook app events are activated here and deactivated in onPause.
        AppEventsLogger.activateApp(this);
        
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notifications posted while the game was in the background are cleared when it returns.
        manager.cancelAll();
        
        // When billing is ready but the helper asks to be reloaded, it is disposed and rebuilt one
        // second later from the stored key. It is nulled because initIabHelper does nothing while
        // a helper exists, and m_enablePay is cleared so billing entry points return early in the
        // gap.
        if(enablePay() && m_IabHelper.needReload())
        {
            m_IabHelper.dispose();
            
            m_IabHelper = null;
            m_enablePay = false;
            
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    initIabHelper(m_publicKey);
                }
            }, 1000);
        }
        
        // 关闭提醒
        GameHelper.setEnableShowNotification(false);
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
        // Vungle is paused and resumed together with the activity.
        vunglePub.onPause();
        
        // 开启提醒
        GameHelper.setEnableShowNotification(true);
        
        // Pairs with activateApp in onResume.
        AppEventsLogger.deactivateApp(this);
    }
    
    /**
     * Notifications are turned back on, the notification service is unbound, and the billing helper
     * is released so no callback outlives the activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        GameHelper.setEnableShowNotification(true);
        unbindService(mConnection);
        
        // The helper exists only after initPaymentConfig was given a non-empty key, so it may be
        // null here.
        if(m_IabHelper != null)
        {
            m_IabHelper.dispose();
            
            m_IabHelper = null;
            m_enablePay = false;
        }
    }
    
    /**
     * Request code passed to launchPurchaseFlow; the purchase result comes back through
     * onActivityResult.
     */
    static final int RC_REQUEST = 10001;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (callbackManager != null)
        {
            // The callback manager receives every result, so Facebook dialogs and login complete
            // no matter which request code is used.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        
        
        // Without a billing helper, only the Facebook forwarding above applies.
        if(m_IabHelper == null) return;
        
        // The billing helper gets the result next; when it does not claim it,
        // super.onActivityResult is called again.
        if (!m_IabHelper.handleActivityResult(requestCode, resultCode, data)) 
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else 
        {
            GameHelper.logV("onActivityResult handled by IABUtil.");
        }
    }
    
    /**
     * True only after billing setup succeeded; cleared whenever the helper is disposed or setup
     * fails.
     */
    private boolean m_enablePay = false;
    private IabHelper m_IabHelper = null;
    
    /**
     * Gate checked at the start of each billing entry point; it reads through m_instance, so the
     * activity must exist.
     */
    public static boolean enablePay()
    {
        return MiniHeroesMainActivity.getInstance().m_enablePay;
    }
    
    private void initIabHelper(String publicKey)
    {
        // An empty key or an existing helper makes this a no-op, so repeated calls do not build a
        // second helper.
        if(publicKey.length() == 0 ||  m_IabHelper != null) return;
        
        // A fresh queue and inventory are made on each successful start, so requests still waiting
        // in the old queue are discarded on reload.
        iabQueue = new LinkedBlockingQueue<IabRequestQueueInfo>();
        m_inventroy = new Inventory();
        
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        
        // Looks for the store billing service by explicit package before building the helper.
        List<ResolveInfo> list = getPackageManager().queryIntentServices(intent, 0);
        if (list != null)
        {
            m_IabHelper = new IabHelper(this, publicKey);
            
             m_IabHelper.enableDebugLogging(GameHelper.enableDebug());
            
            // Setup runs asynchronously; billing stays disabled until this callback reports
            // success.
            m_IabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) 
                    {
                        // Oh noes, there was a problem.
                        complain("Problem setting up in-app billing: " + result);
                        // With billing disabled, every billing entry point returns at once.
                        m_enablePay = false;
                        return;
                    }
                    else
                    {
                        GameHelper.logE("start finished");
                        m_enablePay = true;
                        
                        if(m_IabHelper == null)
                        {
                            GameHelper.logE("m_IabHelper none");
                        }
                    }
                }
           });
        }
    }
    
    /**
     * Billing requests deferred while IabHelper is busy, processed one per finished query or
     * consume. Null until initIabHelper runs.
     */
    Queue<IabRequestQueueInfo> iabQueue = null;
    
    /**
     * Kept so onResume can rebuild the helper after a reload.
     */
    private String m_publicKey = null;
    
    /**
     * Stores the key and starts billing setup. An empty key stores nothing usable and leaves
     * billing off.
     */
    public static void initPaymentConfig(String publicKey)
    {
        MiniHeroesMainActivity.getInstance().m_publicKey = publicKey;
        MiniHeroesMainActivity.getInstance().initIabHelper(publicKey);
    }
    
    /**
     * Drops a request that is already waiting with the same type and an equal param string. For
     * example, two consume calls with the same JSON text queue once, while the same purchases in a
     * different order queue twice.
     */
    private void checkAndAddQueueInfo(int queueType, String param)
    {
        Iterator<IabRequestQueueInfo> iter = iabQueue.iterator();
        
        while(iter.hasNext())
        {
            IabRequestQueueInfo pInfo = iter.next();
            if(pInfo.getType() == queueType && pInfo.getParam().equals(param)) 
            {
                return;
            }
        }
        
        IabRequestQueueInfo pInfo = new IabRequestQueueInfo();
        pInfo.setType(queueType);
        pInfo.setParam(param);
        
        MiniHeroesMainActivity.getInstance().iabQueue.add(pInfo);
    }
    
    /**
     * Takes at most one waiting request and replays it through the public entry point, which
     * queues it again if the helper is still busy. Types other than Consume and
     * RequestPayDetailList are removed without action.
     */
    private void checkDoNextQueue()
    {
        IabRequestQueueInfo pInfo = iabQueue.poll();
    
        if(pInfo != null)
        {
            if(pInfo.getType() == IabRequestQueueType.Consume.getValue())
            {
                consumeWithPurchaseList(pInfo.getParam());
            }
            else if(pInfo.getType() == IabRequestQueueType.RequestPayDetailList.getValue())
            {
                requestPayDetailList(pInfo.getParam());
            }
        }
    }
    
    /**
     * param is JSON such as {"query_detail":true,"sku_array":["a","b"]}. When query_detail is
     * false, sku_array is not read and only owned purchases are queried. Results arrive in
     * mGotInventoryListener.
     */
    public static void requestPayDetailList(String param)
    {
        if(!enablePay()) return;
        
        if(MiniHeroesMainActivity.getInstance().m_IabHelper.isAsyncInProgress())
        {
            GameHelper.logE("another IabHelper is AsyncInProgress");
            // Deferred rather than dropped; it runs later from checkDoNextQueue.
            MiniHeroesMainActivity.getInstance().checkAndAddQueueInfo(IabRequestQueueType.RequestPayDetailList.getValue(), param);
        }
        else
        {
            m_instance.runOnUiThread(new Runnable() 
            {
               @Override
               public void run() 
               {
                   try 
                   {
                       // Parsing happens inside the runnable, so malformed JSON is printed there
                       // and no query starts.
                       JSONObject obj = new JSONObject(param);
                       boolean queryDetail = obj.getBoolean("query_detail");
                       
                       if(queryDetail)
                       {
                           JSONArray jsonArray = obj.getJSONArray("sku_array");
                           ArrayList<String> additionalSkuList = new ArrayList<String>();
                           
                           // Copies the JSON array into a list; for ["a","b"] this gives [a, b] as
                           // extra skus to fetch details for.
                           for (int i = 0; i < jsonArray.length(); i++) 
                           {
                               additionalSkuList.add(jsonArray.getString(i));
                           }
                       
                           MiniHeroesMainActivity.getInstance().m_IabHelper.queryInventoryAsync(queryDetail, additionalSkuList, MiniHeroesMainActivity.getInstance().mGotInventoryListener);
                       }
                       else
                       {
                           MiniHeroesMainActivity.getInstance().m_IabHelper.queryInventoryAsync(queryDetail, null, MiniHeroesMainActivity.getInstance().mGotInventoryListener);
                       }
                   }
                   catch(JSONException e)
                   {
                       e.printStackTrace();
                   }
               }
           });
        }
    }
    
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
            GameHelper.logV("Query inventory finished!");
            
            // The next waiting request is started before this result is examined, so a failed
            // query still lets the queue move on.
            checkDoNextQueue();
            
            if (result.isFailure()) 
            {
                // handle error
                complain("Failed to query inventory: " + result);
                GameHelper.logE("Failed to query inventory: " +result);
                return;
            }
           
           GameHelper.logV("Query inventory was successful.");
           
           try
           {
        	   // The new inventory is passed to refreshAnotherInvetroy with m_inventroy, and
        	   // m_inventroy is then used as the source of known sku details below.
        	   inventory.refreshAnotherInvetroy(m_inventroy);
        	   
        	   Map<String, Purchase> puchaseMap = inventory.getPurchaseMap();
        	   
               Set<Entry<String, Purchase>> entrySet = puchaseMap.entrySet();

               Iterator<Entry<String, Purchase>> iter = entrySet.iterator();

               // skus of purchases whose details are not known yet
               ArrayList<String> needRequestSkuDetails = new ArrayList<String>();
               
               // Each owned purchase gets its cached details attached, or its sku is collected
               // when no details are known yet.
               while(iter.hasNext())
               {
                   Entry<String, Purchase> pEntry = iter.next();

                   SkuDetails pDetails = m_inventroy.getSkuDetails(pEntry.getKey());

                   if(pDetails == null)
                   {
                       needRequestSkuDetails.add(pEntry.getKey());
                   }
                   else 
                   {
                       pEntry.getValue().setSkuDetails(pDetails);
                   }
               }
               
               // Unknown skus trigger a follow-up detail query and this result is not reported;
               // the game hears from the later query instead. For example, an owned "gem_100" with
               // no details leads to {"query_detail":true,"sku_array":["gem_100"]}.
               if(needRequestSkuDetails.size() > 0)
               {
                   JSONObject pObj = new JSONObject();
                   pObj.put("query_detail", true);
                   JSONArray pArray = new JSONArray();
                   
                   for(int i = 0; i < needRequestSkuDetails.size(); i++)
                   {
                       pArray.put(needRequestSkuDetails.get(i));
                   }
                   
                   pObj.put("sku_array", pArray);
                   
                   requestPayDetailList(pObj.toString());
                   
                   return;
               }
               
            // Final report: {"sku_detail_array":[...],"purchase_array":[...]} sent under
            // PayDetailsListReturned.
            JSONObject pObj = new JSONObject();
            
            JSONArray skuDetailJSONArray = inventory.getSkuDeailJsonArray();
            JSONArray purchaseJSONArray = inventory.getPurchaseJsonArray();
            
            pObj.put("sku_detail_array", skuDetailJSONArray);
            pObj.put("purchase_array", purchaseJSONArray);
            
            GameHelper.logE("sku detail array:" + skuDetailJSONArray.toString());
            GameHelper.logV("purchase array:" + purchaseJSONArray.toString());
            
            MiniHeroesMainActivity.getInstance().sendCommand(PlatformCommand.PayDetailsListReturned.getValue(), pObj.toString());
           }
           catch (JSONException e)
           {
               e.printStackTrace();
           }
        }
    };
    
    /**
     * jsonStr must hold a "sku"; the whole string is also passed as the purchase flow's extra
     * payload argument. Unlike the other billing calls, a busy helper makes this request log and
     * return without queuing.
     */
    public static void launchPurchaseFlow(String jsonStr)
    {
        if(!enablePay()) return;
        
        if(MiniHeroesMainActivity.getInstance().m_IabHelper.isAsyncInProgress())
        {
            GameHelper.logE("another IabHelper is AsyncInProgress");
        }
        else
        {
            try
            {
                 JSONObject obj = new JSONObject(jsonStr);
                 // sku is read before posting, so a JSON error stops the flow before anything runs
                 // on the UI thread.
                 final String sku = obj.getString("sku");
                 
                 m_instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() 
                    {
                        MiniHeroesMainActivity.getInstance().m_IabHelper.launchPurchaseFlow(MiniHeroesMainActivity.getInstance(), sku, RC_REQUEST, 
                                       MiniHeroesMainActivity.getInstance().mPurchaseFinishedListener, jsonStr);
                    }
                 });
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Failure reports the string "failed"; success attaches cached sku details when known and
     * reports the purchase as JSON, both under PayPurchaseRequestReturned.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            if (result.isFailure()) 
            {
                complain("Error purchasing: " + result);
                MiniHeroesMainActivity.this.sendCommand(PlatformCommand.PayPurchaseRequestReturned.getValue(), "failed");
                return;
            }
            else 
            {
                GameHelper.logV("Purchase successful.");
                GameHelper.logV("Purchase Sku:" + purchase.getSku());
                GameHelper.logV("Purchase Signature:" + purchase.getSignature());
                GameHelper.logV("Purchase OrginalJson:" + purchase.getOriginalJson());
                
                SkuDetails pDetails = m_inventroy.getSkuDetails(purchase.getSku());
                
                if(pDetails != null)
                {
                    purchase.setSkuDetails(pDetails);
                }
                
                //发送c++层数据
                MiniHeroesMainActivity.this.sendCommand(PlatformCommand.PayPurchaseRequestReturned.getValue(), purchase.getJsonObject().toString());
            }
        }
    };
    
    /**
     * jsonStr is a JSON array of objects, each with "orginalJson" and "signature", spelled as the
     * code reads them. Each one is rebuilt as an "inapp" Purchase and consumed in one batch.
     */
    public static void consumeWithPurchaseList(String jsonStr)
    {
        if(!enablePay()) return;
        
        if(MiniHeroesMainActivity.getInstance().m_IabHelper.isAsyncInProgress())
        {
            GameHelper.logE("another IabHelper is AsyncInProgress");
            // Queued, and replayed from checkDoNextQueue once the current async operation
            // finishes.
            MiniHeroesMainActivity.getInstance().checkAndAddQueueInfo(IabRequestQueueType.Consume.getValue(), jsonStr);
        }
        else
        {
            GameHelper.logV("consume:" + jsonStr);
            
            m_instance.runOnUiThread(new Runnable() {
               @Override
               public void run()
               {
                   try
                   {
                       JSONArray jsonArray = new JSONArray(jsonStr);
                       ArrayList<Purchase> purchaseList = new ArrayList<Purchase>();
                       
                       for (int i = 0; i < jsonArray.length(); i++) 
                       {
                           JSONObject jsonObject = jsonArray.getJSONObject(i);
                           Purchase purchase = new Purchase("inapp", jsonObject.getString("orginalJson"), jsonObject.getString("signature"));
                           purchaseList.add(purchase);
                       }
                       
                       MiniHeroesMainActivity.getInstance().m_IabHelper.consumeAsync(purchaseList, MiniHeroesMainActivity.getInstance().mConsumeMultiFinishedListener);
                   }
                   catch (JSONException e)
                   {
                       e.printStackTrace();
                   }
               }
            });
        }
    }
    
    /**
     * Per-purchase results are not examined and nothing is sent to the game; finishing only drains
     * the next waiting request.
     */
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() 
    {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) 
        {
            checkDoNextQueue();
        }
    };
    
    /**
     * Shows an alert only in debug builds; otherwise billing problems stay silent to the player.
     */
    private void complain(String msg)
    {
        if(GameHelper.enableDebug())
        {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setMessage(msg);
            bld.setNeutralButton("OK", null);
            GameHelper.logV("alert:" + msg);
            bld.create().show();
        }
    }
    
    public static void setPushNotificationEnable(String param)
    {
        // Only the exact string "1" enables notifications; any other value, including "", disables
        // them.
        boolean enable = param.equals("1");
        GameHelper.setEnableShowNotificationCfg(enable);
    }
    
    /**
     * Delegates to the bound service, so it needs onServiceConnected to have run.
     */
    public static void addOrUpdateNotificationMessageInfo(String jsonStr)
    {
        MiniHeroesMainActivity.getInstance().m_notificationService.addOrUpdateNotificationMessageInfo(jsonStr);
    }
    
    public static void removeNotificationMessasgeInfo(String key)
    {
        MiniHeroesMainActivity.getInstance().m_notificationService.removeNotificationMessageInfo(key);
    }
    
    public static boolean enableShowVideoAds()
    {
        // True only when Vungle reports an ad ready to play.
        return vunglePub.isAdPlayable();
    }
    
    public static void showVideoAds()
    {
        if(enableShowVideoAds())
        {
            // A per-play config overrides the global one: incentivized, with orientation matching
            // the video. The reward arrives through onAdEnd.
            final AdConfig overrideConfig = new AdConfig();
            overrideConfig.setOrientation(Orientation.matchVideo);
            overrideConfig.setIncentivized(true);
            vunglePub.playAd(overrideConfig);
        }
    }
    
    public static boolean enableShowUnityAds()
    {
        // Checks general readiness, while showUnityAds checks the "rewardedVideo" placement in
        // particular.
        return UnityAds.isReady();
    }
    
    public static void showUnityAds()
    {
        final String placementId = "rewardedVideo";
        
        // Returns quietly when that placement is not ready; a completed view is reported through
        // onUnityAdsFinish.
        if(!UnityAds.isReady(placementId)) return;
        
        UnityAds.show(m_instance, placementId);
    }
    
    public static MiniHeroesMainActivity getInstance()
    {
        // Null before onCreate.
        return m_instance;
    }
    
    public static void removeAllEditBoxDialog()
    {
        // The edit box dialogs are UI objects, so clearing them is posted to the UI thread.
        m_instance.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                m_instance.clearAllEditBoxDialog();
            }
        });
    }
    
    public static String getDataPath()
    {
        if(mDataPath == null)
        {
            // Built once, for example the writable path, a separator, then "tinyhero/data/", which
            // ends with a slash so file names can be appended.
            mDataPath = Cocos2dxHelper.getCocos2dxWritablePath() + File.separator + "tinyhero/data/";
        }
        
        return mDataPath;
    }
    
    public static String getCurrentThreadTime()
    {
        // CPU time used by the calling thread in milliseconds, as a decimal string.
        return "" + SystemClock.currentThreadTimeMillis();
    }

    public static String getElapsedRealtime()
    {
        // Milliseconds since boot, counting deep sleep, as a decimal string.
        return "" + SystemClock.elapsedRealtime();
    }
    
    public static String getDeviceId_2()
    {
        TelephonyManager tm = (TelephonyManager) m_instance.getSystemService(MiniHeroesMainActivity.TELEPHONY_SERVICE);
        // Returns an MD5 digest of the telephony device id rather than the raw id.
        return MD5.getMD5(tm.getDeviceId());
    }

    /**
     * Returns null when the package info cannot be read.
     */
    public static String getGameVersionName()
    {
        String s = null;
        try
        {
            PackageManager pm = m_instance.getPackageManager();
            String pkName = m_instance.getPackageName();
            s = pm.getPackageInfo(pkName, 0).versionName;
        }
        catch (Exception e)
        {
        }

        return s;
    }
    
    public static String getRandomUUID()
    {
        return UUID.randomUUID().toString();
    }
    
    public static void autoCreateFolder(String fillPath)
    {
        File file = new File(fillPath);
        // Creates only the parent directories; for "/a/b/c.txt" it makes /a/b and does not create
        // c.txt. A path with no parent part has no parent File.
        file.getParentFile().mkdirs();
    }
    
    
    public static void setClipboard(String str)
    {
        //    配置并获取剪贴板
        ClipboardManager clip = (ClipboardManager)MiniHeroesMainActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        
//        向剪贴板中存入数据
        clip.setText(str);
//        判断剪贴板中是否有数据并查看
        if(clip.hasText()){
            // The read value is not used.
            clip.getText();
        }
        
        // Toasts must be shown from the UI thread.
        m_instance.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Toast.makeText(MiniHeroesMainActivity.getInstance(), "Message Copied", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    public static void sendEmail(String pStr)
    {
        m_instance.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // pStr is "address;chooser title", split on ';'. For example, "a;b" opens a
                // mailto:a intent in a chooser titled b. Index 1 must exist.
                String strArray[] = pStr.split(";");
                Uri uri = Uri.parse("mailto:"+strArray[0]);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                MiniHeroesMainActivity.getInstance().startActivity(Intent.createChooser(intent, strArray[1]));
            }
        });
    }
    
    /**
     * Can be called from any thread: the command is boxed into a Bundle and posted to mHandler,
     * which moves it to the GL thread.
     */
    public void sendCommand(int command, String param)
    {
        Bundle bnd = new Bundle();
        bnd.putInt("command", command);
        bnd.putString("param", param);
        
        Message msg = new Message();
        msg.what = MessageHandler.MSG_COMMAND;
        msg.setData(bnd);
        mHandler.sendMessage(msg);
    }
    
    /**
     * Implemented in the native library loaded by the static block.
     */
    public native int SendCommand(int command, String param);
    
    /**
     * Only a COMPLETED finish rewards the player; every other callback just logs.
     */
    private class UnityAdsListener implements IUnityAdsListener
    {
        @Override
        public void onUnityAdsReady(final String zoneId)
        {
            DeviceLog.debug("onUnityAdsReady: " + zoneId);
        }
        
        @Override
        public void onUnityAdsStart(final String zoneId)
        {
            DeviceLog.debug("onUnityAdsStart: " + zoneId);
        }

        @Override
        public void onUnityAdsFinish(final String zoneId, final UnityAds.FinishState result)
        {
            DeviceLog.debug("onUnityAdsFinish: " + zoneId + " - " + result);

            if (result == UnityAds.FinishState.COMPLETED)
            {
                MiniHeroesMainActivity.getInstance().sendCommand(PlatformCommand.OnVideoAdsFinished.getValue(), "");
            }
        }
        
        @Override
        public void onUnityAdsError(final UnityAds.UnityAdsError error, final String message)
        {
            DeviceLog.debug("onUnityAdsError: " + error + " - " + message);
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() 
    {
        Cocos2dxGLSurfaceView glSurfaceView = new GameGLSurfaceView(this);
        // Asks for a 5-6-5 RGB buffer with no alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    public static void facebookLogin()
    {
        m_instance.runOnUiThread(new Runnable() {
            
            @Override
            public void run()
            {
                // Needs the UI thread; the result returns through onActivityResult to
                // callbackManager and then the login callback registered in initFacebook.
                LoginManager.getInstance().logInWithReadPermissions(m_instance, Arrays.asList(new String[] { "user_friends", "read_custom_friendlists", "public_profile" }));
            }
        });
    }

    /**
     * Whenever the fullscreen flag is cleared, for example when the user swipes the bars in, the
     * bars are hidden again.
     */
    private void uiChangeListener() {
        final View decorView = getWindow().getDecorView();
        decorView
        .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideSystemBar();
                }
            }
        });
    }

    private void hideSystemBar() {
        // Immersive sticky mode with layout flags lets the game draw under the bars, and the
        // layout does not jump when they briefly appear.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs or app switches, which can restore the bars, so they are
        // hidden again.
        if (hasFocus) {
            hideSystemBar();
        }
    }
}
