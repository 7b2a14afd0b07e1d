/*
 * Runs a download queue screen. It parses a launch intent into download requests, stores them in
 * ContentsDatabase2 and shows one inflated row per request inside a LinearLayout. Downloads run
 * one at a time through DownloadService4, reached over the bound IDownloadService. The static
 * lists mListDownloadReq and mListListener hold each request and its row listener at the same
 * index, and the layout children follow that order. Service callbacks only update request fields
 * and post messages to DownloadProgressHandler, which redraws rows and starts, stops or advances
 * downloads. When one download ends, mCallback picks the next unfinished row and schedules it, so
 * the queue runs without user action.
 */
package kr.obdafen.primary.player.fragment;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kr.obdafen.primary.player.DeleteNotificationReceiver;
import kr.obdafen.primary.player.MainActivity;
import kr.obdafen.primary.player.R;
import kr.obdafen.primary.player.miscellaneous.IActivityListener;
import kr.obdafen.primary.player.view.CustomDialog;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadInterface;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;

/**
 * Besides being the fragment, it receives dialog results through onDialog and parser errors
 * through onParseFail and onParseMessage. The other interface methods implemented here have empty
 * bodies.
 */
public class DownloadManager6 extends Fragment
        implements IActivityListener, BaseInterface, BaseDialogListener, IntentDataParserListener, IntentDataDefine, DownloadInterface
{
    /**
     * The single instance, created lazily by getInstance. The static mCallback reaches the
     * instance's database and row helpers through this field, so it must be set before any service
     * callback arrives.
     */
    private static DownloadManager6 instance;
       
    /**
     * The service binding and registration flag are static, so they outlive any one fragment view.
     * startServiceBind and unbindService both test this pair before acting.
     */
    private static IDownloadService mService;
    private static boolean mRegistered;     
    /**
     * Parallel lists: index i of mListDownloadReq and index i of mListListener describe the same
     * row, and that row is child i of mLayoutProgress. addDownloadItem, removeDownloadItem and
     * setRemoveAllDownload each change all of them together, and index-based code such as
     * removeViewAt depends on that.
     */
    private static ArrayList<ZoneDownloadReqData> mListDownloadReq = new ArrayList<ZoneDownloadReqData>();
    private static ArrayList<DownloadItemListener> mListListener = new ArrayList<DownloadItemListener>();
        
    /**
     * Created once in getInstance with the instance as its owner, then shared by the fragment
     * code, the static callback and the listeners as the single place where row views and download
     * state change.
     */
    private static Handler handler;
    
	/**
	 * Row container found in initList. It stays null when the manager is started through
	 * startDownloadManager without a view, and then MSG_ADD_ROW_VIEW, removeDownloadItem and
	 * setRemoveAllDownload skip the layout step.
	 */
	private static LinearLayout mLayoutProgress;        
	private LayoutInflater mInflater;

	/**
	 * 1024 * 1024 * 500 = 524,288,000 bytes. isUsableSpace compares the free space of the current
	 * storage against this value before a download is started or advanced.
	 */
	private static final long AVAIL_USABLE_SPACE = (1024 * 1024 * 500);
	/**
	 * Set by MediaMountReceiver on eject, unmount or removal and cleared on mount or by resetData.
	 * While it is set, mCallback stops instead of advancing, statusItemView keeps each row's
	 * stored downloadLocation, and dialogUnusableSpace shows no dialog.
	 */
	private static boolean mMediaMountError;
	/**
	 * Message codes for DownloadProgressHandler. For the row messages, arg1 carries the row index
	 * and obj carries the row view.
	 */
	private static final int MSG_UPDATE_PROGRESS = 1;
	private static final int MSG_NOTIFY_STATUS = 2;
	private static final int MSG_FILE_INFORMATION = 3;
	private static final int MSG_START_DOWNLOAD_PROGRESS = 4;
	private static final int MSG_END_NOTIFICATION = 5;
	private static final int MSG_RESUME_DOWNLOAD = 6;
	private static final int MSG_STOP_DOWNLOAD = 7;
	private static final int MSG_NEXT_DOWNLOAD = 8;
	private static final int MSG_ADD_ROW_VIEW = 9;
    private static final int MSG_RELEASE_SERVICE_GUARD = 10;

	/**
	 * Bundle keys attached to MSG_NOTIFY_STATUS. The handler reads only the two cert keys; status
	 * and message are stored alongside them.
	 */
	private static final String KEY_MSG_STATUS = "status";
	private static final String KEY_MSG_MESSAGE = "message";
	private static final String KEY_CERT_CODE = "cert-code";
	private static final String KEY_CERT_MESSAGE = "cert-message";
	
	/**
	 * Delay for one queued progress redraw, which throttles progress updates to about two per
	 * second.
	 */
	private static final int TIME_UPDATE_PROGRESS = 500;
	/**
	 * How long the stop/resume button stays locked after a tap before MSG_RELEASE_SERVICE_GUARD
	 * clears mServiceGuard.
	 */
	private static final int TIME_SERVICE_GUARD = 4000;
	/**
	 * True while one MSG_UPDATE_PROGRESS is waiting, so onUpdateProgress posts no further message.
	 * The handler clears it after redrawing. It is also reset to false whenever a new active
	 * download is handed over, so a stale true cannot block the new row's updates.
	 */
	private static boolean mUpdateProgress;
	/**
	 * Debounce flag for DownloadStopResumeListener. While it is true, a tap only shows a waiting
	 * toast and pushes the release back.
	 */
	private boolean mServiceGuard = false;
		
    private View ivHomeNormal;
        
    /**
     * When true, setRemoveAllDownload and the stop tap return early with a log line. resetData
     * sets it back to false.
     */
    private boolean mDownloadServiceRequest;
	/**
	 * The request and listener pair currently handed to the service; null means no download is
	 * active. mCallback clears it at the end of each download, and the delete dialogs clear it
	 * after stopping.
	 */
	public static ActiveDownload mActiveDownload;
    
    private static NotificationManager mNotificationManager;
    /**
     * Read from configuration in startNotification. releaseNotification returns early when it is
     * false.
     */
    private boolean mUseDownloadNotification;
    private boolean mBlockNotification;     
    
    private ContentsDatabase2 mDB;
    private Intent mIntent;
    
    private MediaMountReceiver mMediaMountReceiver;

    
    /**
     * Bind callback for DownloadService4. Binding finishes asynchronously, so a download chosen
     * before the bind is started here, not in startServiceBind.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            if(service != null)
            {   
                // asInterface converts the raw binder into the IDownloadService proxy.
                mService = IDownloadService.Stub.asInterface(service);

                if(mService != null)
                {
                    try
                    {
                        // The returned flag becomes mRegistered, which startServiceBind and
                        // unbindService check together with mService.
                        mRegistered = mService.registerCallback(mCallback);
                        
                    } catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }    
                    
                    // MSG_RESUME_DOWNLOAD and MSG_NEXT_DOWNLOAD set mActiveDownload before
                    // binding. This block hands that request to the service once the connection
                    // exists, then shows the progress notification.
                    if(mActiveDownload != null)
                    {                                                                                                                                          
                        //핸들러 시간 충돌방지
                        mUpdateProgress = false;
                        
                        try
                        {
                            mService.setActiveDownload(mActiveDownload);
                            mService.resumeDownload();
                            
                        } catch (RemoteException e)
                        {
                            e.printStackTrace();
                        }     
                        
                        startNotification();
                    }
                }               
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            if(mService != null)
            {               
                try
                {
                    // The callback is unregistered before the fields are cleared. If unregistering
                    // throws, mService and mRegistered keep their old values because the
                    // assignments sit inside the try.
                    mService.unregisterCallback(mCallback);
                    
                    mService = null;
                    mRegistered = false;
                    
                } catch (RemoteException e)
                {
                    e.printStackTrace();
                }                   
            }           
        }               
    };
        
    public DownloadManager6()
    {    	    	    
    }
    
    /**
     * Every call clears mIntent and isShowPermission, so a caller that wants a new intent
     * processed must set it afterwards, for example through the Bundle overload. The handler is
     * created only on the first call and keeps that instance as its owner.
     */
    public static DownloadManager6 getInstance()
	{	
    	if(instance == null)
		{
    		instance = new DownloadManager6();			    					  
    	}
    	
    	instance.mIntent = null;
    	instance.isShowPermission = false;

    	if(handler == null)
		{
			handler = new DownloadProgressHandler(instance);
		}
    	
		return instance;	
	}
    
    /**
     * Restores the pending launch intent from the "intent" entry of the saved state after the
     * reset done by getInstance().
     */
    public static DownloadManager6 getInstance(Bundle savedInstanceState)
	{	
    	instance = getInstance();
    	
    	if(savedInstanceState != null)
		{
			instance.mIntent = (Intent)savedInstanceState.getParcelable("intent");
		}
    				
		return instance;	
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// The database and inflater are set here as well as in startDownloadManager, so
    	// addDownloadItem can inflate rows whichever entry point ran first.
    	mDB = ContentsDatabase2.getInstance(IMGApplication.context);    	    	
    	mInflater = inflater;
    	
    	initActionBar();    	
    			    	           
        // Inflated without a parent; the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_download, null);
                          
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        // initList looks up the row container before restoreList fills it, so restored rows are
        // added to this view.
        initList(view);
        
        startMediaMountReceiver();
    }
    
    @Override
    public void onDestroyView()
    {
    	super.onDestroyView();
    	
    	// Finished rows are dropped and the remaining queue is written to the database before
    	// resetData clears the transient flags, so reopening the screen restores only unfinished
    	// work.
    	saveLastDownloadReqStatus();
    	
    	resetData();
    	
    	stopMediaMountReceiver();
    }

    @Override
    public void onResume()
    {
        super.onResume();
                
        // If the external card is no longer available, both the stored setting and
        // ContentFileManager fall back to internal storage before any download starts.
        if(ContentFileManager.getInstance(IMGApplication.context).availExtSDCard() == false)
        {
            ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
            ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
        }       
        
        // Starts intent processing only if an intent is pending and the permission prompt has not
        // been shown yet.
        startDownloadProgress();
    }

    @Override
    public void onPause()
    {
        super.onPause();        
        
        // The same storage fallback as in onResume, applied again when leaving the screen.
        if(ContentFileManager.getInstance(IMGApplication.context).availExtSDCard() == false)
        {
            ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
            ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
        }
    }        
    
    @Override
	public void onFAMListener(boolean selection) 
    {
    	
    }

	@Override
	public void onFABListener(int selection) 
	{
		
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back closes the whole application through MainActivity instead of popping this fragment.
		MainActivity mainActivity = (MainActivity)getActivity();
		mainActivity.finishApplicationProcess();
	}      
        
    @Override
    public void onDialog(int dialogID, int option, int which)
    {
        // Handles results from CustomDialog and PlayerDialog. Each case acts only when which is 1,
        // except dialog 8, where any other value finishes the activity. The meaning of option
        // depends on the dialog: 27 and 33 pass a row index, 29 passes a download ID, and 14
        // passes a value given to cancelDownload.
        switch (dialogID)
        {            
            case 1:
                            
                if(which == 1)
                {
                	// Dialog 1 comes from dialogNetworkAlert; confirming it starts and binds the
                	// service.
                	startServiceBind();
                }
                                
                break;
                
            case 8:
            	
            	if(which == 1)
            	{
            		// Dialog 8 comes from dialogUpdateAlert. Confirming it opens the store page
            		// through updateStore; any other choice closes the activity.
            		updateStore();
            	}
            	else
            	{
            		getActivity().finish();
            	}
            	
            	break;
                
            case 27:
                              
                if(which == 1)
                {
                    // 다운로드 중지
                	handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                    
                    // Only partial files are deleted from disk.
                    if(mListDownloadReq.get(option).downloadResult != DownloadService4.RESULT_FINISHED)
                    {
                        // The stop message is queued, so the row is removed and mActiveDownload
                        // cleared before the service is stopped. The partial file is located
                        // through mActiveDownload's request and not through the row at option,
                        // which only decides whether to delete.
                        ContentFileManager.getInstance(IMGApplication.context).deleteFile(mActiveDownload.DOWNLOAD_REQ_DATA.filePath);
                    }
                    
                    removeDownloadItem(option);
                    
                    mActiveDownload = null;
                }
                                    
                break;
                
            case 28:
                
                if(which == 1)
                {
                    // 다운로드 중지
                	handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
                    
                    // Runs after queuing MSG_STOP_DOWNLOAD. setRemoveAllDownload deletes
                    // unfinished files, the database rows, both lists and all row views.
                    setRemoveAllDownload();
                    
                    mActiveDownload = null;
                }                                    
                                
                break;
                
            case 29:
                            
                if(which == 1)
                {                                                    
                    // option is a download ID here. For example, with IDs [7, 9, 12], ID 9
                    // resolves to index 1.
                    int index = getIndexByDownloadID(option);
                    
                    ZoneDownloadReqData data = mListDownloadReq.get(index);
                    
                    if(mActiveDownload != null)
                    {
                        // A row that is downloading right now is not removed directly; the user
                        // gets the stronger confirmation dialog 27, which stops the service first.
                        if(mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == option)
                        {
                            // 다운로드 되고 있는 데이터를 삭제합니다.
                            dialogConfirmDeleteDownload(index);
                            
                            break;
                        }
                        else
                        {   
                            if(StringUtil.isNotBlank(data.filePath) && (data.downloadResult != DownloadService4.RESULT_FINISHED))
                            {
                                // A finished row keeps its file on disk; only the list entry and
                                // its database record go.
                                ContentFileManager.getInstance(IMGApplication.context).deleteFile(data.filePath);   
                            }
                            
                            removeDownloadItem(index);
                        }                                               
                    }
                    else
                    {
                        // 실행중인 다운로드가 없다면 무조건 지워도 된다.
                        if(StringUtil.isNotBlank(data.filePath) && (data.downloadResult != DownloadService4.RESULT_FINISHED))
                        {
                                // With no active download nothing can be writing to the file, so
                                // the partial file and the row are removed at once.
                                ContentFileManager.getInstance(IMGApplication.context).deleteFile(data.filePath);   
                        }
                        
                        removeDownloadItem(index);
                    }
                }                                                           
                
                break;
                
            case 13:
            	
            	if(which == 1)
            	{
            		// Dialog 13 clears the whole queue without stopping the service first.
            		setRemoveAllDownload();
            	}
            	
            	break;
                
            case 14:    
            	
            	if(which== 1)
            	{
            		try{
            			// Dialog 14 asks the service to cancel the download identified by option.
            			mService.cancelDownload(option);
            		} catch(RemoteException re)
            		{
            			re.printStackTrace();
            		}
            	}
            	
            	break;
            	
            case 33:
            	if(which== 1)
            	{
                    // Dialog 33 is the retry from dialogNoNetwork. If the network is still down
                    // the same dialog is shown again with the same row index; otherwise the row
                    // resumes after one second.
                    if(!Lib.isNetworkAvailable(IMGApplication.context))
            		{
                    	dialogNoNetwork(option);                    	
                    	break;
            		}
                    
                    Message lmsg = handler.obtainMessage(MSG_RESUME_DOWNLOAD, option, -1);
                    handler.sendMessageDelayed(lmsg, 1000);
            	}
                break;
        }
    }

    @Override
    public void onParseFail(int errorCode)
    {
        // Parser errors are toasted through the handler, not on the caller's thread.
        handler.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                Lib.toaster(IMGApplication.context, "파싱 오류 " + errorCode, Toast.LENGTH_LONG);        
            }
        });
    }

    @Override
    public void onParseMessage(final int errorCode, final String msg)
    {
        handler.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                // Same as onParseFail, with the parser's message appended after a slash.
                Lib.toaster(IMGApplication.context, "파싱 오류 " + errorCode + " / " + msg, Toast.LENGTH_LONG);        
            }
        });
    }
    
    /**
     * Replaces the action bar with a layout holding only the home icon and wires that icon to
     * clickListener.
     */
    private void initActionBar()
    {
        if(getActivity() == null)
            return;
        
        ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        
        View headerActionbar = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_layout_homeonly, null);
        ivHomeNormal = headerActionbar.findViewById(R.id.iv_home);
        ivHomeNormal.setOnClickListener(clickListener);
        
        actionbar.setCustomView(headerActionbar);
        actionbar.setDisplayShowCustomEnabled(true);        
        actionbar.show();
    }
	
    /**
     * Closes the current activity first, then opens the URL made of the store prefix resource
     * followed by this app's package name.
     */
    private void updateStore()
    {
    	if(getActivity() == null)
    		return;
    	
		getActivity().finish();

		Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getActivity().getPackageName());
		
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		
		startActivity(intent);
    }
    
    /**
     * The service is started as well as bound, so it keeps running when the binding ends. The
     * guard skips the call when a service is already connected and registered, so repeated
     * requests do not bind twice.
     */
    private void startServiceBind()
    {
    	if(mService == null && !mRegistered)
		{
            IMGApplication.context.startService(new Intent(IMGApplication.context, DownloadService4.class));
            IMGApplication.context.bindService(new Intent(IMGApplication.context, DownloadService4.class), mConnection, Context.BIND_AUTO_CREATE);
		}    	
                       
    }
    
    /**
     * Unbinds and stops the service, then clears both fields, because onServiceDisconnected is not
     * called for a deliberate unbind.
     */
    private void unbindService()
    {
    	if(mService != null && mRegistered)
    	{   		
            IMGApplication.context.unbindService(mConnection);
            IMGApplication.context.stopService(new Intent(IMGApplication.context, DownloadService4.class));    		
    		mService = null;
    		mRegistered = false;    		    		
    	}
    }
    
    /**
     * 외부에서 DownloadManager 를 시작합니다.
     */
    public void startDownloadManager()
    {
    	// Entry point for running the queue without the fragment's view. The inflater comes from
    	// the application context so rows can still be built; without a view mLayoutProgress may
    	// be null and rows are then kept only in the lists.
    	mDB = ContentsDatabase2.getInstance(IMGApplication.context);    	    	    	 	    
    	mInflater = (LayoutInflater)IMGApplication.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    	    	   
        startMediaMountReceiver();
    	
        restoreList();
        
        startDownloadProgress();        
    }
        
    /**
     * Listens for card changes only while external storage is in use, and registers at most one
     * receiver.
     */
    private void startMediaMountReceiver()
    {
    	// media mount error processing
        
        if(IMGApplication.context == null)
            return;
        
        if(ConfigurationManager.getUseExtSDCard(IMGApplication.context) == false)
            return;
        
        if(mMediaMountReceiver != null)
            return;
        
    	IntentFilter mediaMountFilter = new IntentFilter();
    	mediaMountFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    	mediaMountFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    	mediaMountFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
    	mediaMountFilter.addAction(Intent.ACTION_MEDIA_EJECT);
    	// Media broadcasts carry a file: data URI, so the filter must declare that scheme or it
    	// would not match them.
    	mediaMountFilter.addDataScheme("file"); 
    	
    	mMediaMountReceiver = new MediaMountReceiver();
    	IMGApplication.context.registerReceiver(mMediaMountReceiver, mediaMountFilter);
    }
    
    private void stopMediaMountReceiver()
    {
        if(IMGApplication.context == null)
            return;
        
        // The setting may have been switched off by an unmount after the receiver was registered.
        if(ConfigurationManager.getUseExtSDCard(IMGApplication.context) == false && mMediaMountReceiver == null)
            return;
        
    	// The receiver is unregistered whenever one exists, even if the external card setting has
    	// been switched off since it was registered.
    	if(mMediaMountReceiver != null)
    	{        	        	
            IMGApplication.context.unregisterReceiver(mMediaMountReceiver);
            mMediaMountReceiver = null;    		
    	}
    }
        
    
    /**
     * Shows the storage permission prompt at most once per pending intent. isShowPermission is set
     * before the check so repeated onResume calls do not prompt again; getInstance resets it.
     */
    private void startDownloadProgress()
    {
    	if(mIntent != null && getActivity() != null && !isShowPermission)
		{   
            isShowPermission = true;
			TedPermission.with(getActivity())
			    .setPermissionListener(permissionlistener)
			    .setDeniedMessage(R.string.message_permission_denied)
			    .setPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			    .check();	
		}
    }

    boolean isShowPermission = false;
    
    /**
     * On grant, the intent is parsed and stored on a background pool thread by DataProcessingTask;
     * on denial, only a toast is shown and the intent stays pending.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() 
        {
            new DataProcessingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);            	          		    						
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
        	Lib.toaster(getContext(), getString(R.string.message_no_permission_not_download));
        }
    };
    
    /**
     * Parses the pending intent into download requests, reporting errors through onParseFail and
     * onParseMessage. Returns null when no intent is pending.
     */
    private ArrayList<ZoneDownloadReqData> initData()
	{            
    	if(mIntent != null)
		{
            // intent 데이터 파싱
    		return (ArrayList<ZoneDownloadReqData>)(new IntentDataParser(IMGApplication.context, mIntent, this).parseIntentData());
		}    	
        
        return null;	
    }	
        
	
    private void initList(View view)
    {               
        // The row container is needed before restoreList, which posts one add message per row.
        mLayoutProgress = view.findViewById(R.id.layout_download);                
        
        restoreList();              
    }            
            
    /**
     * Rebuilds the rows. If memory holds no requests but the database does, the database rows are
     * loaded and appended to both lists. Otherwise the in-memory list is redrawn and existing
     * listeners are reused. For example, after a cold start with 3 stored rows, 3 rows are added
     * and saved; when the view is recreated, the same 3 are redrawn without being added again.
     */
    private void restoreList()
    {
    	ArrayList<ZoneDownloadReqData> listDB = mDB.getDownloadReqInfo();
    	    	
    	// Old row views are removed first so a redraw does not duplicate children.
    	if(mLayoutProgress != null)
    		mLayoutProgress.removeAllViews();
    	
    	// 어플리케이션 최초 시작시
    	if(mListDownloadReq.size() == 0 && listDB.size() > 0)
    	{    		
    		for(ZoneDownloadReqData data : listDB)
    		{
    			addDownloadItem(data, new DownloadItemListener(), true);
    		}
    	}
    	else // 다운로드 매니저 재시작시
    	{
    		for(int index = 0; index < mListDownloadReq.size(); index++)
    		{
    			// A row with no listener at its index gets a new one, which is not stored in
    			// mListListener because needSave is false.
    			addDownloadItem(mListDownloadReq.get(index), mListListener.size() > index ? mListListener.get(index) : new DownloadItemListener(), false);
    		}
    	}
    }
        
    private void resetData()
    {
        // Clears the transient request and mount-error flags when the view is destroyed.
        mDownloadServiceRequest = false;
        mMediaMountError = false;
    }
        
    private String getFormatRateDouble(double data)
    {
    	// Locale.US forces a dot as the decimal separator. For example, 12.34 becomes "12.3".
    	return String.format(Locale.US, "%.1f", data);
    }
    
    private String getFormatDate(long timems)
    {
        // all date element
        Calendar rightNow = Calendar.getInstance();
        // The argument is in seconds, so it is multiplied by 1000 before being set in
        // milliseconds.
        rightNow.setTimeInMillis(timems * 1000);
        int year = rightNow.get(Calendar.YEAR);  
        int month = rightNow.get(Calendar.MONTH);
        int day = rightNow.get(Calendar.DAY_OF_MONTH);        
        
        // Calendar.MONTH is zero-based, hence the +1; the result has the form yyyy.MM.dd.
        return String.format("%04d.%02d.%02d", year, month + 1, day);
    }
    
    private boolean existDownloadReq()
    {   
    	ArrayList<ZoneDownloadReqData> listDB = mDB.getDownloadReqInfo();    
    	
    	// True only when the database returns a non-null, non-empty list.
    	return listDB != null && listDB.size() > 0 ? true : false;
    }
    
    /**
     * Keeps unfinished work only. After removing index i, i is decremented so the element that
     * shifted into i is checked too: with results [F, F, X] both finished rows are removed and X
     * becomes index 0.
     */
    private void saveLastDownloadReqStatus()
    {
    	// 완료된 항목은 제외하고 저장 한다
    	for(int i = 0; i < mListDownloadReq.size(); i++)
    	{
    		if(mListDownloadReq.get(i).downloadResult == DownloadService4.RESULT_FINISHED)
    		{
    			removeDownloadItem(i);
    			i--;
    		}    		
    	}
    	
    	// The table is cleared and rewritten so each stored row's order value matches its current
    	// list position; download IDs and times are kept.
    	mDB.deleteAllDownloadReq();
    	
    	for(int i = 0; i < mListDownloadReq.size(); i++)
    	{
    		ZoneDownloadReqData data = mListDownloadReq.get(i);
    		
    		mDB.addDownloadReqInfo(data, data.downloadID, i, data.downloadTime);
    	}
    }
    
    /**
     * Linear search returning the first row with the given ID, or -1 when none matches.
     */
    private int getIndexByDownloadID(int id)
    {
        int index = -1;
        
        for(int i = 0; i < mListDownloadReq.size(); i++)
        {
            if(id == mListDownloadReq.get(i).downloadID)
            {
                index = i;
                break;
            }
        }
        
        return index;
    }
    
	/**
	 * Builds one row view from a request and wires the pause/resume tap and the long-press delete
	 * to its download ID. The view is not added directly; MSG_ADD_ROW_VIEW adds it through the
	 * handler. needSave decides whether the request and listener are appended to the lists;
	 * restores pass false because the request is already there.
	 */
	private synchronized void addDownloadItem(ZoneDownloadReqData data, DownloadItemListener listener, boolean needSave)
    {
        View view = mInflater.inflate(R.layout.row_download6, null);
        
        TextView tvCourseName = view.findViewById(R.id.tv_course_name);
        TextView tvLectureName = view.findViewById(R.id.tv_lecture_seq_name);
        ImageView ivStopResume = view.findViewById(R.id.iv_pause_resume);
        TextView tvProgress = view.findViewById(R.id.tv_progress);
        TextView tvRate = view.findViewById(R.id.tv_rate);
        ProgressBar pbDownload = view.findViewById(R.id.pb_progress);
        
        pbDownload.setMax(100);
                        
        tvCourseName.setText(data.courseName);
        tvLectureName.setText(data.lectureName);
        
        ivStopResume.setOnClickListener(new DownloadStopResumeListener(data.downloadID, ivStopResume));
        view.setOnLongClickListener(new RemoveItemListener(data.downloadID));
        
        
        switch(data.downloadResult)
        {
            case DownloadService4.RESULT_FAILED:            	
            case DownloadService4.RESULT_STOPPED:
            case DownloadService4.RESULT_DOWNLOADING:
            	{
            		// Percent done, truncated: 25,000,000 of 100,000,000 bytes gives 25.
            		int rate = (int)(((double)data.downloadSize / (double)data.fileSize) * 100.0);
            		
            		// Sizes are divided by 1024 * 1000. For example, 2,048,000 bytes shows as "2.0
            		// MB".
            		if(data.fileSize > 0)
            			tvProgress.setText(getFormatRateDouble(data.downloadSize/(1024.0 * 1000.0)) + " MB / " + getFormatRateDouble(data.fileSize/(1024.0 * 1000.0)) + " MB");
            		
            		// 상태값을 출력한다.
        			if(data.downloadResult == DownloadService4.RESULT_FAILED)
					{
        				// A failed row shows the service's error text in place of the percentage.
        				tvRate.setText(data.downloadMsg);
					}
					else
					{
						tvRate.setText(rate + " %");
					}
            		
            		pbDownload.setProgress(rate);
            	}
                
            	break;
            	
            case DownloadService4.RESULT_FINISHED:
            	{
            		// A finished row shows only its size and hides the rate, bar and button.
            		tvProgress.setText(String.format("%s MB", getFormatRateDouble(data.fileSize/(1024.0 * 1000.0))));                                   
	                
	                tvRate.setVisibility(View.GONE);
	                pbDownload.setVisibility(View.GONE);
            		ivStopResume.setVisibility(View.GONE);
            	}
                
                break;                
        }
        
    	// Only the row that matches the active download gets the pause icon; every other row gets
    	// the download icon.
    	if(mActiveDownload != null)
    	{
    		if(mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == data.downloadID)
    			ivStopResume.setImageResource(R.drawable.ic_pause_circle_outline_gray);
    		else
    			ivStopResume.setImageResource(R.drawable.ic_file_download_gray);
    	}
    	else
    	{
    		ivStopResume.setImageResource(R.drawable.ic_file_download_gray);
    	}
        
        if(needSave)
    	{    		
    		// Appended together so the request and its listener share an index.
    		mListDownloadReq.add(data);
    		mListListener.add(listener);
    	}
    	
    	// The listener drops callbacks while its view is null, so binding the row view here is
    	// what enables its status and progress updates.
    	listener.setView(view);
    	
    	// 인터페이스랑 핸들러랑 시간경쟁에서 밀리면 listview에서 null 인식
    	Message msg = handler.obtainMessage(MSG_ADD_ROW_VIEW, 0, 0, view);
    	// The comment above is about a race: the add goes through the handler so the row is
    	// attached inside the handler and not directly from the calling thread.
    	handler.sendMessage(msg);
    }

    /**
     * where must be a valid index. The request, listener and layout child at that index are
     * removed together, and the database record is deleted by the row's ID. Rows after it shift
     * down by one.
     */
    private synchronized void removeDownloadItem(int where)
    {
    	int id = mListDownloadReq.get(where).downloadID;
    	
    	mListDownloadReq.remove(where);
        mListListener.remove(where);    	
        if(mLayoutProgress != null)
        	mLayoutProgress.removeViewAt(where);
        
        mDB.deleteDownloadReq(id);
    }
    
    /**
     * The size check covers rows removed between posting and handling the message.
     */
    private void progressItemView(View view, int index)
    {
    	if(mListDownloadReq.size() > index)
        {
    		ZoneDownloadReqData data = mListDownloadReq.get(index);
        	
    		// 다운로드 상태일 때에만 값을 업데이트 한다
        	if(data.downloadResult != DownloadService4.RESULT_FINISHED && data.downloadResult != DownloadService4.RESULT_FAILED)
        	{
        		TextView tvProgress = view.findViewById(R.id.tv_progress);
                TextView tvRate = view.findViewById(R.id.tv_rate);
                ProgressBar pbDownload = view.findViewById(R.id.pb_progress);                
                
            	int rate = (int)(((double)data.downloadSize / (double)data.fileSize) * 100.0);            	            	
                tvProgress.setText(getFormatRateDouble(data.downloadSize/(1024.0 * 1000.0)) + " MB / " + getFormatRateDouble(data.fileSize/(1000 * 1024.0)) + " MB");
                tvRate.setText(rate + " %");
                pbDownload.setProgress(rate);	   
        	}
        }
    }
    
    /**
     * Applies a status change to a row. Unless a mount error is active, it also records where the
     * row is stored, 2 when the external card setting is on and 1 otherwise;
     * DownloadStopResumeListener compares this value before resuming.
     */
    private void statusItemView(View view, int index)
	{    	
    	if(mListDownloadReq.size() > index)
    	{    		    	
    		ZoneDownloadReqData data = mListDownloadReq.get(index);
    		
    		if(mMediaMountError == false)
    		{
    			data.downloadLocation = ConfigurationManager.getUseExtSDCard(IMGApplication.context) ? 2 : 1;
    		}    		
    		    		    		    		
    		TextView tvProgress = view.findViewById(R.id.tv_progress);
    		TextView tvRate = view.findViewById(R.id.tv_rate);
    		ProgressBar pbDownload = view.findViewById(R.id.pb_progress);
    		ImageView ivStopResume = view.findViewById(R.id.iv_pause_resume);    		    		
    		
    		int rate = 0;   

    		switch(data.downloadResult)
    		{
	    		case DownloadService4.RESULT_FAILED:
	    			
	                rate = (int)(((double)data.downloadSize / (double)data.fileSize) * 100.0);    		                   
	                tvProgress.setText(getFormatRateDouble(data.downloadSize/(1024.0 * 1000.0)) + " MB / " + getFormatRateDouble(data.fileSize/(1000 * 1024.0)) + " MB");                   
	
	                pbDownload.setProgress(rate);
	                ivStopResume.setImageResource(R.drawable.ic_file_download_gray);
	                tvRate.setText(data.downloadMsg);
	                
	                break;
	    			
	    		case DownloadService4.RESULT_STOPPED:    	    			
	    			rate = (int)(((double)data.downloadSize / (double)data.fileSize) * 100.0);    		    	
	                tvProgress.setText(getFormatRateDouble(data.downloadSize/(1024.0 * 1000.0)) + " MB / " + getFormatRateDouble(data.fileSize/(1000 * 1024.0)) + " MB");
	                tvRate.setText(rate + " %");
	                pbDownload.setProgress(rate);
	                
	                ivStopResume.setImageResource(R.drawable.ic_file_download_gray);

	                break;	                
	                
	    		case DownloadService4.RESULT_FINISHED:    	            			    		
	    			tvProgress.setText(String.format("%s MB", getFormatRateDouble(data.fileSize/(1024.0 * 1000.0))));                                   
		                
		            tvRate.setVisibility(View.GONE);
		            pbDownload.setVisibility(View.GONE);
		    		ivStopResume.setVisibility(View.GONE);
		    		
		    		break;

	    		// A running row only switches its button to pause; the numbers come from progress
	    		// messages.
	    		case DownloadService4.RESULT_DOWNLOADING:	    			
	    			
					ivStopResume.setImageResource(R.drawable.ic_pause_circle_outline_gray);
	    			break;
    		}
    	}
	} 
     
    /**
     * Applies file information from the service. Failed and stopped rows show the download icon,
     * running rows the pause icon, and finished rows their size.
     */
    private void infoItemView(View view, int index)
    {    	
    	if(mListDownloadReq.size() > index)
    	{
    		ZoneDownloadReqData data = mListDownloadReq.get(index);
    		
    		ImageView ivStopResume = view.findViewById(R.id.iv_pause_resume);
            TextView tvProgress = view.findViewById(R.id.tv_progress);
            
            switch(data.downloadResult)
            {
            	case DownloadService4.RESULT_FAILED:    	            	
            	case DownloadService4.RESULT_STOPPED:

            		ivStopResume.setImageResource(R.drawable.ic_file_download_gray);           		
            		break;
            		
            	case DownloadService4.RESULT_FINISHED:
            		
            		tvProgress.setText(String.format("%s MB", getFormatRateDouble(data.fileSize/(1024.0 * 1024.0))));                                   
            		break;
            		
            	case DownloadService4.RESULT_DOWNLOADING:
            		
            		ivStopResume.setImageResource(R.drawable.ic_pause_circle_outline_gray);
            		break;
            }
    	}
    }
                
    /**
     * Posts the download notification under ID 1024 unless notifications are disabled in the
     * configuration. It clears mBlockNotification, creates the channel on Android O and later, and
     * opens the download progress link when tapped.
     */
    private void startNotification()
    {    	
    	mUseDownloadNotification = ConfigurationManager.getUseDownloadNotification(IMGApplication.context);
    	
    	if(mUseDownloadNotification == false)
    		return;
    	
    	mBlockNotification = false;
    	
    	mNotificationManager = (NotificationManager)IMGApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
    	
        
		Intent notificationIntent = makeDownloadProgressIntent();
		
		PendingIntent intent = null;
		
		try
		{
	        // FLAG_IMMUTABLE is combined with FLAG_UPDATE_CURRENT only on Android M and later;
	        // older versions get FLAG_UPDATE_CURRENT alone.
	        int flags = 0;

	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	        {
	        	flags |= PendingIntent.FLAG_IMMUTABLE;
	        }
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )			
			{
				intent = PendingIntent.getActivity(IMGApplication.context, 0, notificationIntent, flags | PendingIntent.FLAG_UPDATE_CURRENT);
			}
			else
			{
				intent = PendingIntent.getActivity(IMGApplication.context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			return;
		}
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel ID and name come from string resources; creating an existing channel
            // again has no effect on its settings.
            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.notification_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(IMGApplication.context, getString(R.string.notification_channel_id));
        		
        NotificationCompat.BigTextStyle bigTextStyle = new  NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(getString(R.string.notification_content_title));
        bigTextStyle.bigText(getString(R.string.notification_content_text));
        
        builder.setStyle(bigTextStyle);   
        
		builder.setSmallIcon(R.drawable.ic_notification_download)
					.setContentTitle(getString(R.string.notification_content_title))
					.setContentText(getString(R.string.notification_content_text))
					.setContentIntent(intent)
					.setDeleteIntent(PendingIntent.getBroadcast(IMGApplication.context, 0,
							new Intent(IMGApplication.context, DeleteNotificationReceiver.class), PendingIntent.FLAG_IMMUTABLE))
					.setPriority(Notification.PRIORITY_HIGH);
		
		Notification notification = builder.build();
				
		// releaseNotification cancels this same ID.
		mNotificationManager.notify(1024, notification);
    }
     
    /**
     * Cancels notification 1024 unless notifications are disabled or blocked, and clears the
     * progress throttle so the next download can post updates.
     */
    private void releaseNotification()
    {    	
        if(mUseDownloadNotification == false)
            return;
        
    	if(mBlockNotification)
    		return;
    	
    	if(mNotificationManager != null)
    		mNotificationManager.cancel(1024);
    	
    	mUpdateProgress = false;
    }        
    
    private Intent makeDownloadProgressIntent()
    {    	    	    	
    	if(getActivity() == null)
    		return null;
    	
		Uri.Builder builder = new Uri.Builder();
		
		builder.scheme(getString(R.string.scheme_ebs_primary))
				.authority(getString(R.string.host_download_working))
				.query("data=blank");
		
		Intent newIntent = null;
		
		try {
			newIntent = Intent.parseUri(URLDecoder.decode(builder.build().toString(), "UTF-8"), Intent.URI_INTENT_SCHEME);
			newIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			newIntent.putExtra("com.android.browser.application_id", IMGApplication.context.getPackageName());
			newIntent.setPackage(IMGApplication.context.getPackageName());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return newIntent;    	    	
    }
    
    
    /**
     * True when the current storage has at least AVAIL_USABLE_SPACE free bytes, exactly 500 MiB
     * included.
     */
    private boolean isUsableSpace()
    {                         
    	return (ContentFileManager.getInstance(IMGApplication.context).getCurrentUsableSpace() >= AVAIL_USABLE_SPACE) ? true : false;                
    }
    
    /**
     * Empties the whole queue. It skips the work while mDownloadServiceRequest is set and does not
     * stop the service, so callers that may have a running download queue MSG_STOP_DOWNLOAD first.
     */
    private void setRemoveAllDownload()
    {
    	if(mDownloadServiceRequest)
    	{
    		Lib.log("download-service request status");
    		return;
    	}
    	
        Iterator<ZoneDownloadReqData> it = mListDownloadReq.iterator();
        
        ZoneDownloadReqData data;
        
        while(it.hasNext())
        {
            data = it.next();
            
            // 완료되지 않은 파일만 삭제
            if(data.downloadResult != DownloadService4.RESULT_FINISHED)
            {
            	// Finished files stay on disk; only partial downloads are deleted.
            	ContentFileManager.getInstance(IMGApplication.context).deleteFile(data.filePath);
            }
        }
        
        mDB.deleteAllDownloadReq();        
        mListDownloadReq.clear();
        mListListener.clear();
        
        // UI
        if(mLayoutProgress != null)
        	mLayoutProgress.removeAllViews();
    }
            
    /**
     * Service callback, run after each download ends; request 2 is a manual pause and is ignored,
     * 3 removes the finished row, and any other value moves on past the current row. It then picks
     * the next row whose downloadResult is below RESULT_FINISHED and queues MSG_NEXT_DOWNLOAD one second later,
     * or stops the service when none is left.
     */
    private static IDownloadServiceCallback mCallback = new IDownloadServiceCallback.Stub()
    {    
        @Override
        public void valueChanged(int downloadID, int request)
        {
        	// Cleared first so the stop/resume button treats no row as active from here on,
        	// whichever branch follows.
        	DownloadManager6.mActiveDownload = null;
        	
        	// storage selection
        	if(ContentFileManager.getInstance(IMGApplication.context).availExtSDCard() == false)
        	{
        		ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
                ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
        	}
        	
        	// 수동정지는 처리 하지 않는다.
        	if(request == 2)
        	{
        		Lib.log("paused download");
        		return;
        	}
            
        	// 데이터가 있고 SDCard 사용으로 설정해 놓은 상태에서 Mount 해제시
        	if(mMediaMountError)
        	{
        		handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
        		return;
        	}
        
			// Position of the download that just ended, or -1 if it is no longer in the list.
			int index = instance.getIndexByDownloadID(downloadID);

        	// Request 3 removes the row only when the database actually deleted a record. index is
        	// left unchanged and now points at the row that shifted into place: with [A, B, C],
        	// removing A at 0 leaves B at 0.
        	if(request == 3)
        	{   
    			if(instance.mDB.deleteDownloadReq(downloadID) > 0)
            		instance.removeDownloadItem(index);
        	}
        	else
        	{
        		// Any other request moves past the current row, so a download ending at index 1
        		// continues the search from index 2.
        		index += 1;
        	}
        	
            // 마지막 아이템이면 중지
        	if(index > mListDownloadReq.size() - 1)
        	{
        		// Past the end means the ended row was the last one, so the service is stopped.
        		handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
        		return;
        	}
        	
            //다음 준비된 항목(index) 찾기 
        	for(; index < mListDownloadReq.size(); index++)
            {
                // index is -1 only when the ID was not found and request was 3; the loop then
                // moves on to index 0.
                if(index < 0)
                    continue;
                                                        
                // Relies on the numeric order of DownloadService4's result constants: any value
                // below RESULT_FINISHED counts as still to download.
                if(mListDownloadReq.get(index).downloadResult < DownloadService4.RESULT_FINISHED)
                {
                    break;
                }                        
            }
        	
        	// The loop ran off the end without a match, so -1 marks that no row is left.
        	if(index >= mListDownloadReq.size())
        	{
        		index = -1;
        	}
                   
            //다음 다운로드가 있다면                         
            if(index > -1)    
            {
                Lib.log("next download index: " + index);
                
                // resume 요청 제거
                handler.removeMessages(MSG_RESUME_DOWNLOAD);                            
                
                // 다음 다운로드 요청
                Message msg = handler.obtainMessage(MSG_NEXT_DOWNLOAD, index, -1);                
                // Pending resume messages are dropped and the next row starts after one second,
                // through the service if it is still bound.
                handler.sendMessageDelayed(msg, 1000);                                 
            }
            else
            {
                // stop service
            	handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);                     
            }                                            
        }
    };
    
    /**
     * doInBackground parses the intent and inserts the new requests into the database.
     * onPostExecute adds their rows, reports the counts and either follows the service's running
     * download or starts the first new row.
     */
    private class DataProcessingTask extends AsyncTask<Void, Void, ArrayList<ZoneDownloadReqData>>
	{
		/**
		 * startIndex is the stored row count before the first insert, -1 when nothing new was
		 * inserted. duplicatedCount and totalCount feed dialogDownloadCount.
		 */
		private int startIndex = -1;
		private int duplicatedCount = 0;
		private int totalCount = 0;
		private ArrayList<ZoneDownloadReqData> listNewItem = new ArrayList<ZoneDownloadReqData>();
		 		
        @Override
        protected ArrayList<ZoneDownloadReqData> doInBackground(Void... vd)
        {
			ArrayList<ZoneDownloadReqData> listData = initData();
			
			if(listData != null)
			{							    											
				// totalCount counts every parsed request, duplicates included.
				totalCount = listData.size();
				
                Iterator<ZoneDownloadReqData> it = listData.iterator();
                
                ZoneDownloadReqData data;
                        
                while(it.hasNext())
				{
					data = it.next();          					
					
					// 이미 다운로드 리스트에 있는 데이터
	    			if(mDB.existDownloadReqInfo(data) || mDB.existFileByDownloadReq(data))
	    			{
        				// A request counts as a duplicate when its record or its file already
        				// exists, and it is not inserted.
        				duplicatedCount += 1;
	    			}
	    			else
	    			{   					
	    				// new data insert database
	    				int index = mDB.getLastIndexDownloadReq();
	    				
	    				// Captured once, before the first insert. With 4 rows stored it is 4, the
	    				// index the first new row should get once addDownloadItem appends it.
	    				if(startIndex < 0)
	    				{
	    					startIndex = mDB.getDownloadReqInfoCount();
	    				}
	    				
	                    // The new row gets ID and order last + 1 and the current time as its
	                    // download time.
	                    mDB.addDownloadReqInfo(data, index+1, index+1, System.currentTimeMillis());                                 
	    				listNewItem.add(data);
	    			}					
                }					
            }
						
			// The full stored list is returned; onPostExecute only checks it for null and works
			// from listNewItem.
			return mDB.getDownloadReqInfo();                                
        }

        @Override
        protected void onPostExecute(ArrayList<ZoneDownloadReqData> result)
        {
            super.onPostExecute(result);                                                            
                                               
            if(result == null)
            	return;
            
            // UI process download
            Iterator<ZoneDownloadReqData> it = listNewItem.iterator();
            
            ZoneDownloadReqData data;
                    
            while(it.hasNext())
			{
				data = it.next();

                // 버전이 낮다면
                if(StringUtil.isNotBlank(data.reqVersion)
                    && Lib.isLowerReqVersion(getContext(), data.reqVersion) == true)
                {
                    // force update dialog
                    dialogUpdateAlert();

                    return;
                }

            	DownloadItemListener listener = new DownloadItemListener();
            	
            	// needSave is true so the new request and listener join both lists.
            	addDownloadItem(data, listener, true);            		
            }
            
            // Skipped when the intent held no requests. In that case no dialog is shown and
            // nothing starts, but mIntent is still cleared.
            if(totalCount > 0)
            {
            	dialogDownloadCount(totalCount, duplicatedCount);
            	                
                // 실행중인 다른 다운로드가 있다면 그놈을 업데이트 해준다.                                                
                mActiveDownload = DownloadService4.getActiveDownload();
                
                // If the service is already downloading, its listener is pointed at the matching
                // row view so callbacks update what is on screen.
                if(mActiveDownload != null)
                {                       
                	// 서비스에 실행중인 다운로드 아이템 ID 체크 업데이트 ID와 같으면 뷰를 설정해준다.
                	for(int i = 0; i < mListDownloadReq.size(); i++)
                	{
                		int id = mListDownloadReq.get(i).downloadID;
                		
                		if(mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == id)
                		{                			
                    		((DownloadItemListener)mActiveDownload.DOWNLOAD_LISTENER).setView(mListListener.get(i).view);

                    		//핸들러 시간 충돌방지
                            mUpdateProgress = false;
                            
                            break;
                		}
                		
                	}
                }
                else
                {
                    // A new download starts on its own only when data network use is allowed or
                    // Wi-Fi is on, and only if something new was inserted.
                    if(ConfigurationManager.getAllowDataNetwork(getContext()) || Lib.isWifi(getContext()))
                    {
                        if(startIndex > -1)
                        {
                            // resume download
                            handler.removeMessages(MSG_RESUME_DOWNLOAD);

                            Message msg = handler.obtainMessage(MSG_RESUME_DOWNLOAD, startIndex, -1);
                            // Any earlier resume request is replaced, and the first new row starts
                            // after 300 ms.
                            handler.sendMessageDelayed(msg, 300);
                        }
                    }
                    else
                    {
                        mActiveDownload = null;

                        // 와이파이 확인메세지
                        Lib.toaster(getContext(), R.string.message_no_wifi_no_download);
                        // Returns before mIntent is cleared, so the intent stays pending.
                        return;
                    }
                }                
                
            }      
            
            // Cleared so the same intent is not processed again.
            mIntent = null;
        }       
    }
    
	// test data
    private class TestTask extends AsyncTask<Void, Void, Void>
    {
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		
			ZoneDownloadReqData data;
			DownloadItemListener listener;
			
    		// Builds eight sample requests with IDs 0 to 7 and adds their rows with needSave
    		// false, so they are shown but not stored in the lists or database.
    		for(int i = 0; i < 8; i++)
    		{
    			data = new ZoneDownloadReqData();
    			listener = new DownloadItemListener();
    			
    			data.downloadID = i;
    			data.siteID = "59";
    			data.siteName = "예제학원";
    			data.userID = "guest";
    			data.videoQuality = "HD";
    			data.durationTime = "3621";
    			data.fileName = "/media/SAMPLE/PRIVATE/LEC/2016/L161105020/L161105020_46_H.mp4";
    			data.isCert = 1;
    			data.courseID = "abcd";
    			data.courseName = "패키지 A";
    			data.lectureID = "000" + i;
    			data.lectureName = "홍길동 선생님 " + i;    			
    			
    			addDownloadItem(data, listener, false);
    		}
    	}
    }
    
	/**
	 * Applies download events to row views and runs queue control. The owning manager is fetched
	 * with getOwner for every message.
	 */
	private static class DownloadProgressHandler extends WeakHandler<DownloadManager6>
	{	
		DownloadProgressHandler(DownloadManager6 owner)
        {
			super(owner);	        	
        }	
		
		@Override
		public void handleMessage(Message msg)
		{
			DownloadManager6 manager = getOwner();
			View view = null;
			int index = 0;
			
			Bundle data;
			
			switch(msg.what)
			{
				case MSG_FILE_INFORMATION:
					
					view = (View)msg.obj;
					index = msg.arg1;
									
					// arg1 is the row index; the view comes from obj.
					manager.infoItemView(view, index);
					
					break;
					
				case MSG_UPDATE_PROGRESS:								
					
					view = (View)msg.obj;
					index = msg.arg1;

					// Redraws progress for one row, then reopens the throttle so the next
					// onUpdateProgress can post again.
					manager.progressItemView(view, index);	

					//핸들러 시간 충돌방지
		            mUpdateProgress = false;
					break;
					
				case MSG_NOTIFY_STATUS:						
					
					view = (View)msg.obj;
					index = msg.arg1;
					
					manager.statusItemView(view, index);													
					
					data = msg.getData();
					
					int key = data.getInt(KEY_CERT_CODE);
					String text = data.getString(KEY_CERT_MESSAGE);
					
					// The code's text is toasted only when it equals 3070 and the text is not
					// blank.
					if(key == 3070)
					{
						if(StringUtil.isNotBlank(text))
						{
							if(IMGApplication.context != null)
								Lib.toaster(IMGApplication.context, text, Toast.LENGTH_LONG);
						}
					}
					
					break;
					
				case MSG_START_DOWNLOAD_PROGRESS:
					
					manager.startDownloadProgress();
										
					break;
					
				case MSG_END_NOTIFICATION:
					
					if(manager != null)
						manager.releaseNotification();
					
					break;
					
				// arg1 is a row index. If space is short, dialogUnusableSpace runs instead.
				// Otherwise the row becomes the active download and the service is bound;
				// onServiceConnected then hands it over and resumes.
				case MSG_RESUME_DOWNLOAD:
					
					if(!manager.isUsableSpace())
					{
						manager.dialogUnusableSpace();
						return;
					}
					
					mActiveDownload = new ActiveDownload(mListDownloadReq.get(msg.arg1), mListListener.get(msg.arg1));
					manager.startServiceBind();
					
					break;
					
				case MSG_STOP_DOWNLOAD:
					
					// Stopping and unbinding happen only while a service is connected. The
					// notification is cleared one second later through MSG_END_NOTIFICATION.
					if(mService != null)
					{
						try
						{
							mService.stopDownload();
						} catch (RemoteException e)
						{
							e.printStackTrace();
						}
						
						// Clearing the notification is delayed one second.
						handler.sendEmptyMessageDelayed(MSG_END_NOTIFICATION, 1000);
						manager.unbindService();
					}
					
					break;
					
				// Starts the row at arg1 after a space check. A bound service receives it at once
				// and the notification is shown; without one, binding is started and
				// onServiceConnected continues.
				case MSG_NEXT_DOWNLOAD:
					
					if(!manager.isUsableSpace())
					{
						manager.dialogUnusableSpace();
						return;
					}
					
					mActiveDownload = new ActiveDownload(mListDownloadReq.get(msg.arg1), mListListener.get(msg.arg1));
					
					//핸들러 시간 충돌방지
					mUpdateProgress = false;
					
					if(mService != null)
					{
						try
						{
							mService.setActiveDownload(mActiveDownload);
							mService.resumeDownload();
						} catch (RemoteException e)
						{
							e.printStackTrace();
						}
						
						manager.startNotification();
						break;
					}
					
					manager.startServiceBind();
					
					break;
					
				case MSG_ADD_ROW_VIEW:
					
					// Rows are appended, so layout order follows the order of these messages.
					if(mLayoutProgress != null)
						mLayoutProgress.addView((View)msg.obj);
					
					break;
					
				case MSG_RELEASE_SERVICE_GUARD:
					
					// Reopens the stop/resume button after TIME_SERVICE_GUARD.
					manager.mServiceGuard = false;
					
					break;
			}			
		}	
		
	}
 
    /**
     * Per-row receiver of service events, passed to the service inside ActiveDownload. It updates
     * the matching request's fields and posts handler messages. It returns null from asBinder, so
     * it is used as a plain object.
     */
    private class DownloadItemListener implements IDownloadItemListener
    {
        private int position;
        private View view;
            
        public void setView(int position, View view)
        {
            this.position = position;
            this.view = view;
        }
        
        public void setView(View view)
        {
            this.view = view;
        }
        
        @Override
        public void onNotifyStatus(int downloadID, int downloadStatus, int downloadResult, String errorMessage,
        		int key, String message) throws RemoteException
        {
        	// The view is set in addDownloadItem; callbacks before that are dropped.
        	if(view == null)
        	{
        		return;
        	}        	
        	
            // The row is looked up by ID each time because removals shift positions.
            int index = getIndexByDownloadID(downloadID);
            
            if(index > -1)
            {
                ZoneDownloadReqData data = mListDownloadReq.get(index);
                
                data.downloadStatus = downloadStatus;
                data.downloadResult = downloadResult;     
                data.downloadMsg = errorMessage;
                
                // arg1 carries the row index, arg2 the status, obj the row view, and the bundle
                // carries the messages and cert code.
                Message msg = handler.obtainMessage(MSG_NOTIFY_STATUS, index, downloadStatus, view);
                
            	Bundle bundle = new Bundle();
            	bundle.putInt(KEY_MSG_STATUS, downloadStatus);
            	bundle.putString(KEY_MSG_MESSAGE, errorMessage);
            	
            	// 오프라인 에러 메세지 
            	bundle.putInt(KEY_CERT_CODE, key);
            	bundle.putString(KEY_CERT_MESSAGE, message);
            	
            	msg.setData(bundle);
                
                handler.sendMessage(msg);
            }
        }
        
        @Override
        public void onUpdateProgress(int downloadID, long fileSize, long downloadSize) throws RemoteException
        {
        	if(view == null)
        	{
        		return;
        	}
        	
            int index = getIndexByDownloadID(downloadID);
            
            if(index > -1)
            {
                ZoneDownloadReqData data = mListDownloadReq.get(index);
                
                data.fileSize = fileSize;
                data.downloadSize = downloadSize;
            
                // Only one redraw is queued at a time. With callbacks every 100 ms, the row is
                // redrawn about once per 500 ms with the latest sizes.
                if(!mUpdateProgress)
				{
					mUpdateProgress = true;
					
					Message msg = handler.obtainMessage(MSG_UPDATE_PROGRESS, index, -1, view);
					handler.sendMessageDelayed(msg, TIME_UPDATE_PROGRESS);
				}
            }
        }

        @Override
        public void onGetFileInformation(int downloadID, int downloadStatus, int downloadResult, long fileSize, long datCreateDate, long sotSyncDate, long reserved1) throws RemoteException 
        {
        	
        	if(view == null)
        	{
        		return;
        	}
        	
        	int index = getIndexByDownloadID(downloadID);
            
            if(index > -1)
            {
                ZoneDownloadReqData data = mListDownloadReq.get(index);
                
                data.downloadStatus = downloadStatus;
                data.downloadResult = downloadResult; 
                
                // Zero or negative dates and sizes are ignored so earlier values stay.
                if(datCreateDate > 0)
                	data.createTime = datCreateDate;
                
                if(fileSize > 0)
                	data.fileSize = fileSize;
                
                Message msg = handler.obtainMessage(MSG_FILE_INFORMATION, index, downloadStatus, view);                                
                handler.sendMessage(msg);
            }           
	    }
        
        @Override
        public IBinder asBinder()
        {
            return null;
        }        
    }
    
    /**
     * A long press on a row opens delete dialog 29 with the row's download ID.
     */
    private class RemoveItemListener implements View.OnLongClickListener
    {
        private int downloadID;
                
        RemoveItemListener(int downloadID)
        {
            this.downloadID = downloadID;
        }
        
        @Override
        public boolean onLongClick(View view)
        {
            dialogConfirmDelete(downloadID);
            
            return true;
        }

    }
    
    /**
     * Pause/resume button of one row. It pauses the active row, refuses while another row is
     * active, or resumes this row after checks for network and storage location.
     */
    private class DownloadStopResumeListener implements View.OnClickListener
    {
        private int downloadID;
        private ImageView viewStopResume;
         
        DownloadStopResumeListener(int id, View view)
        {
            downloadID = id;
            viewStopResume = (ImageView)view;
        }
        
        @Override
        public void onClick(View v)
        {
        	// While locked, every tap restarts the four-second release timer from that tap and
        	// only shows a waiting toast.
        	if(mServiceGuard == true)
        	{
        		handler.removeMessages(MSG_RELEASE_SERVICE_GUARD);
        		handler.sendEmptyMessageDelayed(MSG_RELEASE_SERVICE_GUARD, TIME_SERVICE_GUARD);
        		
        		Lib.toaster(IMGApplication.context, R.string.message_waiting);
        		return;        		
        	}
        	
        	// The first tap locks the button and schedules the release.
        	handler.sendEmptyMessageDelayed(MSG_RELEASE_SERVICE_GUARD, TIME_SERVICE_GUARD);
        	mServiceGuard = true;
        	        	
        	// Resolved by ID at tap time because the row may have moved since the listener was
        	// created.
        	int index = getIndexByDownloadID(downloadID);
        	
            // With an active download but no connected service, the tap does nothing beyond
            // setting the lock.
            if(mActiveDownload != null)
            {
                if(mService != null)
                {
                	if(mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == downloadID)
                	{
                    	if(mDownloadServiceRequest)
                    	{
                    		Lib.log("download-service request status");
                    		return;
                    	}
                    	
                    	// Tapping the active row stops the service and shows the download icon at
                    	// once.
                    	handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);

                    	viewStopResume.setImageResource(R.drawable.ic_file_download_gray);
                	}
                	else
                	{
                		//해당 다른 다운로드가 작동중 입니다. 종료후 다시 시도해 주세요.                		
                		dialogExistActiveDownload();
                	}
                }
            }
            else
            {
                // 재시작
                if(!Lib.isNetworkAvailable(IMGApplication.context))
        		{
                	// Offline: dialog 33 receives the row index and retries through onDialog.
                	dialogNoNetwork(index);
                	
                	return;
        		}
            	
            	// 보유디스크랑 다른 곳에서 시작하는것은 막아달라
                if(ConfigurationManager.getUseExtSDCard(IMGApplication.context))
            	{
            		// Location 1 is what statusItemView records while the external card setting is
            		// off and 2 while it is on. A row saved under the other setting is not resumed
            		// and the user is told which storage to select.
            		if(mListDownloadReq.get(index).downloadLocation == 1)
            		{
            			dialogNotMatchingLocation(getString(R.string.internal));
            			return;
            		}
            	}
            	else
            	{
            		if(mListDownloadReq.get(index).downloadLocation == 2)
            		{
            			dialogNotMatchingLocation(getString(R.string.external));
            			return;
            		}
            	}                      
                
            	// auto-start
            	Message msg = Message.obtain(handler, MSG_RESUME_DOWNLOAD, index, -1);
              	// Starts this row after one second through MSG_RESUME_DOWNLOAD.
              	handler.sendMessageDelayed(msg, 1000);
            }                        
        }
    }
        
    
    /**
     * Reacts to card changes while a download may be writing to the card. Eject, unmount and
     * removal each set the mount error, switch storage back to internal and stop the service.
     */
    private class MediaMountReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if(IMGApplication.context == null)
                return;
            
            //scanning finished
            if(action.compareTo(Intent.ACTION_MEDIA_SCANNER_FINISHED) == 0)
            {
                Lib.toaster(IMGApplication.context, "media-scan finished");
            }
            else if(action.compareTo(Intent.ACTION_MEDIA_EJECT) == 0)
            {
            	// The flag is set before the dialog and the stop, so mCallback will not advance
            	// the queue when the service reports the end.
            	mMediaMountError = true;             	       
            	
            	dialogMediaMountError();
            	
            	// 설정값 변경
    			ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);                		
    			ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
            	
            	handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
            }
            else if(action.compareTo(Intent.ACTION_MEDIA_MOUNTED) == 0)
            {            	
                Lib.toaster(IMGApplication.context, "media mounted");
            	
            	// Clears the error, but the external card setting switched off earlier stays off.
            	mMediaMountError = false;
            }            
            else if(action.compareTo(Intent.ACTION_MEDIA_UNMOUNTED) == 0)
            {
            	mMediaMountError = true; 
            	
            	// 설정값 변경
    			ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);                		
    			ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
                
                Lib.toaster(IMGApplication.context, "media unmounted");
                
            	handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
            }
            else if(action.compareTo(Intent.ACTION_MEDIA_REMOVED) == 0)
            {
            	mMediaMountError = true;              	           
            	
            	// 설정값 변경
    			ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);                		
    			ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);

                Lib.toaster(IMGApplication.context, "media removed");
                
            	handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
            }                        
        }
    }
        
    private void dialogRemoveAllDownload()
    {
        // Shows a toast only; no dialog is opened.
        Lib.toaster(IMGApplication.context, "remove all download");
    }
    
    
    /**
     * 등록된 다운로드 목록 없음
     */
    private void dialogNoDownload()
    {
    	if(getActivity() == null)
    		return;
    	
        CustomDialog   dialog;
        // Dialog 23 has no case in onDialog, so closing it triggers nothing.
        dialog = CustomDialog.getInstance(23, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");                    
    }

    /**
     * 외부저장장치를 사용할 수 없습니다.
     */
    private void dialogNoExtSDCard()
    {
    	if(getActivity() == null)
    		return;
    	
        CustomDialog   dialog;
        // Dialog 25 has no case in onDialog.
        dialog = CustomDialog.getInstance(25, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");                    
    }
            
    /**
     * 다른 다운로드가 실행중 입니다.
     */
    private void dialogExistActiveDownload()
    {
    	if(getActivity() == null)
    		return;
    	
        CustomDialog   dialog;
        // Dialog 32 is informational; onDialog has no case for it.
        dialog = CustomDialog.getInstance(32, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");                    
    }

    /**
     * 네트워크에 접속할 수 없습니다.
     */
    private void dialogNoNetwork(int index)
    {
    	if(getActivity() == null)
    		return;
    	
        CustomDialog   dialog;
        // The row index travels as the option and comes back in onDialog case 33.
        dialog = CustomDialog.getInstance(33, index, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");                    
    }
    
    /**
     * 외부 SD카드 삭제 혹은, 언마운트시...
     */
    private void dialogMediaMountError()
    {
    	if(getActivity() == null)
    		return;
    	
        CustomDialog   dialog;
        dialog = CustomDialog.getInstance(34, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");                    
    }
    
    /**
     * 저장장치 설정이 변경되었을 때 다운로드받을 데이터의 저장위치 확인
     */
    private void dialogNotMatchingLocation(String storage)
    {
    	if(getActivity() == null)
    		return;
    	
        CustomDialog   dialog;
        // The message resource is formatted with the storage name that the user should switch to.
        dialog = CustomDialog.getInstance(35, 0, getString(R.string.message_check_storage, storage) , this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");                    
    }
    
    /**
     * 다운로드 중인 항목 삭제 확인
     */
    private void dialogConfirmDeleteDownload(int index)
    {
    	if(getActivity() == null)
    		return;
    	
        CustomDialog   dialog;
        // The row index travels as the option and comes back in onDialog case 27.
        dialog = CustomDialog.getInstance(27, index, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");                    
    }
    
    /**
     * 모든 다운로드를 삭제하시겠습니까?
     */
    private void dialogConfirmDeleteAllDownload()
    {
    	if(getActivity() == null)
    		return;
    	
        CustomDialog   dialog;
        // Confirmation comes back in onDialog case 28, which stops the service before clearing the
        // queue.
        dialog = CustomDialog.getInstance(28, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");                    
    }
    
    /**
     * 항목 삭제 확인
     */
    private void dialogConfirmDelete(int downloadID)
    {
    	if(getActivity() == null)
    		return;

        CustomDialog   dialog;
        // Carries a download ID, not an index; onDialog case 29 resolves it.
        dialog = CustomDialog.getInstance(29, downloadID, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");                    
    }
    
    /**
     * 저장 공간이 부족합니다.
     */
    private void dialogUnusableSpace()
    {
    	// Clearing the notification is scheduled before any check, so it happens even when the
    	// fragment is detached or a mount error hides the dialog.
    	handler.sendEmptyMessageDelayed(MSG_END_NOTIFICATION, 1000);
    	
    	if(getActivity() == null)
    		return;
    		
        if(mMediaMountError) // 외부sd카드 unusable space 처리
            return;
        
        CustomDialog   dialog;
        dialog = CustomDialog.getInstance(31, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");                    
    }
        
    /**
     * 다운로드 데이터 사용에 대한 경고창
     */
    private void dialogNetworkAlert()
    {    	
    	if(getActivity() == null)
    		return;
    	
        CustomDialog   dialog;
        // Confirmation comes back in onDialog case 1, which starts the service.
        dialog = CustomDialog.getInstance(1, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    /**
     * duplicate downloading 또는 성공적으로 다운로드 시작
     * 
     * @param totalCount:   total request
     * @param duplicateCount:   duplicate request
     */
    private void dialogDownloadCount(int totalCount, int duplicateCount)
    {
    	if(getActivity() == null)
    		return;
    	
        CustomDialog  dialog;
        
        String message;
        // No duplicates uses the total twice; all duplicates shows the "already exists" text;
        // otherwise, for example, 5 requested with 2 duplicates reports 3 added of 5 and 2
        // duplicates.
        if(duplicateCount == 0) {
            message = getString(R.string.message_add_download_0,Integer.toString(totalCount),Integer.toString(totalCount));
        }
        else if(totalCount == duplicateCount){
            message = IMGApplication.context.getString(R.string.message_already_exist);
        }
        else {
            message =
            getString(
                    R.string.message_add_download_1,
                    Integer.toString(totalCount - duplicateCount),
                    Integer.toString(totalCount),
                    Integer.toString(duplicateCount));
        }
        // Dialog 30 is informational, with option -1 and the built message.
        dialog = CustomDialog.getInstance(30, -1, message, this);
        
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");        
    }
    
    
    private void dialogUpdateAlert()
    {
        // Skipped when the fragment is not attached, because the dialog needs the fragment
        // manager.
        if(!isAdded())
            return;

        PlayerDialog dialog;
        // Result comes back in onDialog case 8.
        dialog = PlayerDialog.getInstance(8, this);
        dialog.show(getFragmentManager(), "ZONEPLAYER_DIALOG");
    }
    
    View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            MainActivity mainActivity = (MainActivity)getActivity();
            
            if(mainActivity == null)
            	return;
            
            // Only the home icon is handled; it switches to the web fragment with the home URL.
            if(v == ivHomeNormal)
            {                         
            	// send home url
            	Bundle args = new Bundle();
            	// The home URL from resources is passed as "web_url" to the web fragment, and the
            	// switch goes through MainActivity.
            	args.putString("web_url", getActivity().getResources().getString(R.string.url_home));
            	            	
            	mainActivity.switchFragment(MainActivity.FRAGMENT_WEB, args, true);
            }            
        }
    };
}
