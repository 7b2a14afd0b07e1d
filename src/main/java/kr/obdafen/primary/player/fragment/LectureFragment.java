/*
 * Shows the downloaded lectures of one course, or of all courses when no course id is given, in a
 * list the user can reorder and swipe, and starts playback of a chosen lecture. The host activity
 * passes in an intent whose data URI carries the site, course, user and header values.
 * onCreateView builds the header and the list, and onResume reads the URI and reloads the rows
 * from the contents database. Tapping a row fetches its full record and checks free storage and
 * the local certificate. It then either plays the file directly or runs a DRM task that hands a
 * local HTTP address to a player activity. Deletes and saving the drag order run on background
 * tasks, and a support action mode drives multi-select delete.
 */
package kr.obdafen.primary.player.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import kr.co.ixtevio.lib.zonedrm.CertificateInfo;
import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.obdafen.primary.player.MainActivity;
import kr.obdafen.primary.player.R;
import kr.obdafen.primary.player.component.DividerItemDecoration;
import kr.obdafen.primary.player.component.ItemTouchHelperCallback;
import kr.obdafen.primary.player.component.LectureAdapter;
import kr.obdafen.primary.player.miscellaneous.ACTION_MODE;
import kr.obdafen.primary.player.miscellaneous.IActivityListener;
import kr.obdafen.primary.player.miscellaneous.IModeChangeListener;
import kr.obdafen.primary.player.miscellaneous.OnItemDialogListener;
import kr.obdafen.primary.player.view.CustomDialog;
import kr.obdafen.primary.player.view.ProgressDialog;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivity;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.itemtouchhelper.ItemTouchHelperExtension;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LectureFragment extends Fragment implements IActivityListener, IntentDataDefine, BaseInterface
        , BaseDialogListener, LectureAdapter.LectureAdapterListener, OnItemDialogListener<ZoneDownloadData> {
    /**
     * The single shared fragment that getInstance returns; it outlives calls, so fields such as
     * the intent and the scroll position carry over between uses.
     */
    private static LectureFragment instance = null;

    private RecyclerView rvLecture;
    private LectureAdapter lectureAdapter;

    /**
     * Cleared in onPause and onDestroy; onResume passes the database list straight to the adapter
     * instead of going through this list.
     */
    private ArrayList<ZoneDownloadData> lectureList = new ArrayList<>();

    private View viewCourseInfo;
    /**
     * Adapter position of the first visible row; onPause captures it and onResume restores it, so
     * coming back keeps the scroll place.
     */
    private int firstVisiblePosition = 0;

    private View ivHomeNormal;
    private View ivMyRoom;
    private View ivCheck;
    private View ivDeleteMode;
    private View ivDeleteExec;

    /**
     * NORMAL or DELETE. toggleDeleteMode switches it to DELETE, and after construction only the
     * action mode's destroy callback sets it back to NORMAL.
     */
    private ACTION_MODE mode = ACTION_MODE.NORMAL;
    /**
     * Set when delete mode starts; finishing it, from toggleDeleteMode or onPause, is what ends
     * delete mode.
     */
    private ActionMode actionMode;

    private View courseTitle;
    private View rowCourseView;

    private ProgressDialog progressDialog;

    /**
     * Holds the adapter itself, assigned in initView, so mode changes reach the list rows.
     */
    private IModeChangeListener modeChangeListener;

    private ItemTouchHelperExtension.Callback helperCallback;
    private ItemTouchHelperExtension itemTouchHelperExtension;

    /**
     * Reuses the one instance; on reuse the old intent is dropped, so a caller that needs course
     * data must use the Bundle overload, which sets the intent again afterwards.
     */
    public static LectureFragment getInstance() {
        if (instance == null) {
            instance = new LectureFragment();
        } else {
            instance.intent = null;
        }
        return instance;
    }

    /**
     * Reads the Parcelable stored under "intent"; with a null bundle the instance has no intent,
     * and setCourseTitle and onResume then skip their URI handling.
     */
    public static LectureFragment getInstance(Bundle arguments) {
        instance = getInstance();
        if (arguments != null) {
            instance.intent = arguments.getParcelable("intent");
        }
        return instance;
    }

    /**
     * Its data URI carries the query parameters that setCourseTitle and onResume read.
     */
    private Intent intent = null;

    private ContentsDatabase2 db;
    private String siteID;
    private String courseID;
    private String userID;
    /**
     * Filled from the intent URI on each onResume. A blank courseID means the list covers all
     * courses, which also decides which sequence field UpdateItemAsyncTask writes.
     */
    private String courseURL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The database is fetched before initView so it is ready for onResume and
        // UpdateItemAsyncTask.
        db = ContentsDatabase2.getInstance(getContext());
        initActionBar();
        return initView(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only once the view exists and an intent was supplied; rows come from the
        // database each time, so a delete or reorder made elsewhere shows up on return.
        if (lectureAdapter != null) {
            if (intent != null && lectureList != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    siteID = uri.getQueryParameter("siteid");
                    courseID = uri.getQueryParameter("courseid");
                    userID = uri.getQueryParameter("userid");
                    courseURL = uri.getQueryParameter("courseurl");

                    // An empty course id hides the course header row, since the list then spans
                    // every course.
                    if (StringUtil.isBlank(courseID)) {
                        courseTitle.setVisibility(View.GONE);
                    }

                    // reload the downloaded lectures of this course
                    ArrayList<ZoneDownloadData> downloadList = db.getAllFileInfoDetail(siteID, courseID, true);

                    // The scroll restore below runs after this, so the saved position applies to
                    // the fresh rows.
                    lectureAdapter.updateList(downloadList);
                }
            }
        }
        if (rvLecture != null) {
            rvLecture.scrollToPosition(firstVisiblePosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (rvLecture != null) {
            // The cast holds because initView always installs a LinearLayoutManager.
            firstVisiblePosition = ((LinearLayoutManager) rvLecture.getLayoutManager()).findFirstVisibleItemPosition();
        }
        // Saves the order the rows were dragged into.
        if (lectureAdapter != null) {
            // The adapter's current list goes to a background task so the database writes do not
            // block the UI thread; the task clones the list before iterating.
            new UpdateItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lectureAdapter.getCourseList());
        }
        if (lectureList != null) {
            lectureList.clear();
        }
        if (actionMode != null) {
            // Finishing the action mode fires onDestroyActionMode, which resets mode to NORMAL, so
            // the screen does not come back in delete mode.
            actionMode.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (lectureList != null) {
            lectureList.clear();
        }
        if (lectureAdapter != null) {
            lectureAdapter = null;
        }
    }

    @Override
    public void onFAMListener(boolean isCollapsed) {
        // Opening the floating menu, rather than collapsing it, clears any row selection in the
        // adapter.
        if (!isCollapsed) {
            lectureAdapter.releaseSelectMode();
        }
    }

    @Override
    public void onDialog(int reqCode, int position, int resCode) {
        switch (reqCode) {
            // Request code 16 is the one dialogDeleteItem passes, and result 1 is the confirm
            // answer; any other result leaves the item in place.
            case 16:
                if (resCode == 1) {
                    DeleteItemAsyncTask deleteItemAsyncTask = new DeleteItemAsyncTask();
                    deleteItemAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
                }
                break;
        }
    }

    @Override
    public void onFABListener(int result) {

    }

    @Override
    public void onItemSelectedListener(int position) {
        // The full record is read again from the database by file id before playback, rather than
        // using the adapter's row object as is.
        ZoneDownloadData zoneDownloadData = lectureAdapter.getItem(position);
        ContentsDatabase2 db = ContentsDatabase2.getInstance(getActivity());

        ZoneDownloadData contents = db.getFileInfoDetail(zoneDownloadData.fileID);
        playContents(contents);
    }

    @Override
    public void onDeleteSelectedListener(int position) {
        dialogDeleteItem(position);
    }

    @Override
    public void onItemDialogTab(int position, int id, ZoneDownloadData item) {
        // Id -1 deletes at once with no confirmation dialog, unlike onDeleteSelectedListener.
        if (id == -1) {
            DeleteItemAsyncTask deleteItemAsyncTask = new DeleteItemAsyncTask();
            deleteItemAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
        }
    }

    private View initView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_lecture, container, false);
        setCourseTitle(rootView);

        viewCourseInfo = rootView.findViewById(R.id.layout_course_info);
        // courseURL is set only in onResume, so this click opens whatever course address the
        // latest resume read.
        viewCourseInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("web_url", courseURL);
                ((MainActivity) getActivity()).switchFragment(MainActivity.FRAGMENT_WEB, bundle, true);
            }
        });
        rvLecture = rootView.findViewById(R.id.rv_lecture);
        rvLecture.addItemDecoration(new DividerItemDecoration(getContext()));
        rvLecture.setHasFixedSize(true);

        lectureAdapter = new LectureAdapter(getContext(), this);
        lectureAdapter.setOnSelectedListener(this);
        // The adapter implements the mode-change listener, so toggleDeleteMode and the action mode
        // callback reach the rows through this field.
        modeChangeListener = lectureAdapter;
        courseTitle = rootView.findViewById(R.id.course_title);

        rvLecture.setAdapter(lectureAdapter);
        rvLecture.setLayoutManager(new LinearLayoutManager(getContext()));
        rvLecture.setItemAnimator(new DefaultItemAnimator());

        helperCallback = new ItemTouchHelperCallback();
        itemTouchHelperExtension = new ItemTouchHelperExtension(helperCallback);
        // Attaches the swipe and drag helper to the list; the adapter is given the same helper
        // just below.
        itemTouchHelperExtension.attachToRecyclerView(rvLecture);

        lectureAdapter.setItemTouchHelperExtension(itemTouchHelperExtension);

        // Starts with no row swiped open.
        itemTouchHelperExtension.closeOpened();

        // Uses the same view id as courseTitle, so both fields point at one header view.
        rowCourseView = rootView.findViewById(R.id.course_title);
        rowCourseView.setOnClickListener(new View.OnClickListener() {
            long delay = 0;

            // a second tap within 200 ms switches to the contents list
            @Override
            public void onClick(View view) {
                // The first tap opens a 200 ms window by storing its end in delay, and a tap at or
                // before that end switches fragments. For example, taps at t=1000 and t=1150: the
                // first sets delay to 1200, and the second sees 1150 <= 1200 and switches.
                if (System.currentTimeMillis() > delay) {
                    delay = System.currentTimeMillis() + 200;
                } else if (System.currentTimeMillis() <= delay) {
                    ((MainActivity) getActivity()).switchFragment(MainActivity.FRAGMENT_COURSE, null, true);
                }
            }
        });
        return rootView;
    }

    private void initActionBar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        // Inflated with no parent because it becomes the action bar's custom view.
        View customActionBar = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_layout, null);
        ivHomeNormal = customActionBar.findViewById(R.id.iv_home);
        ivHomeNormal.setOnClickListener(clickListener);
        ivMyRoom = customActionBar.findViewById(R.id.iv_my);
        ivMyRoom.setOnClickListener(clickListener);
        ivDeleteMode = customActionBar.findViewById(R.id.iv_delete);
        ivDeleteMode.setOnClickListener(clickListener);

        actionBar.setCustomView(customActionBar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.show();
    }

    /**
     * One listener serves both the normal and the delete-mode action bars and tells the buttons
     * apart by view identity; ivCheck and ivDeleteExec are set only once delete mode has inflated
     * its bar.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) return;

            if (v == ivHomeNormal) {
                Bundle bundle = new Bundle();
                bundle.putString("web_url", getActivity().getResources().getString(R.string.url_home));
                activity.switchFragment(MainActivity.FRAGMENT_WEB, bundle, true);
            } else if (v == ivMyRoom) {
                Bundle bundle = new Bundle();
                bundle.putString("web_url", getActivity().getResources().getString(R.string.url_my));
                activity.switchFragment(MainActivity.FRAGMENT_WEB, bundle, true);
            } else if (v == ivCheck) {
                lectureAdapter.setSelectAll();
            } else if (v == ivDeleteMode) {
                toggleDeleteMode();
            } else if (v == ivDeleteExec) {
                // Leaves delete mode first, then starts the delete task, which reads the adapter's
                // selection flags on a background thread.
                toggleDeleteMode();
                deleteCheckedList();
            }
        }
    };

    /**
     * Runs from initView, before onResume has parsed the URI, so it reads the intent directly;
     * with no intent the header keeps its layout contents.
     */
    private void setCourseTitle(View v) {
        if (intent == null) return;
        CircleImageView courseThumb = v.findViewById(R.id.iv_course_thumb);
        TextView teacherName = v.findViewById(R.id.tv_teacher);
        TextView courseName = v.findViewById(R.id.tv_course_name);
        TextView endTime = v.findViewById(R.id.tv_end_time);

        Uri uri = intent.getData();
        String tcName = uri.getQueryParameter("teachername");
        String cName = uri.getQueryParameter("coursename");
        String iscert = uri.getQueryParameter("iscert");
        String eTime = uri.getQueryParameter("end-time");
        String rTime = uri.getQueryParameter("remain-time");
        String thumbnail = uri.getQueryParameter("courseimageurl");

        if (StringUtil.isNotBlank(thumbnail)) {
            InputStream inputStream = null;
            try {
                // The thumbnail parameter is a local file path, so it is turned into a file URL
                // and opened as a stream; if opening fails, the image is left as it is.
                URL url = new URL("file://" + thumbnail);
                inputStream = url.openStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (inputStream != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                courseThumb.setImageBitmap(bitmap);
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (StringUtil.isNotBlank(tcName)) {
            teacherName.setText(tcName);
        } else {
            teacherName.setText("");
        }
        courseName.setText(cName);

        // When iscert is "1", the end date and days remaining show only if both are present,
        // otherwise "-"; any other value shows the no-expiry text. For example, end-time E and
        // remain-time 5 give "<end label>: E <remain label>: 5<day label>".
        if (StringUtil.equals(iscert, "1")) {
            if (StringUtil.isNotBlank(eTime) && StringUtil.isNotBlank(rTime)) {
                eTime = getString(R.string.end_time) + ": " + eTime + " " + getString(R.string.remain_time) + ": " + rTime + getString(R.string.day);
                endTime.setText(eTime);
            } else {
                endTime.setText("-");
            }
        } else {
            endTime.setText(getString(R.string.no_expired));
        }
    }

    /**
     * Takes seconds, not milliseconds, hence the multiply by 1000; Calendar months start at 0, so
     * month + 1 prints 01 to 12.
     */
    private String getFormatDate(long sec) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(sec * 1000);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        return String.format("%04d.%02d.%02d", year, month + 1, day);
    }

    /**
     * Returns the start of today in local time as seconds since the epoch, the same scale that
     * isValidCert compares against.
     */
    private long getTodayZeroHour() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE),
                0, 0, 0
        );
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Builds an intent from "<player scheme>://course-list?siteid=<id>&courseid=" with an empty
     * course id and pins it to this app's package; returns null if the URI fails to parse.
     */
    private Intent makeCourseIntent(String siteID) {
        Intent intent = null;

        String URIInfo = String.format(getResources().getString(R.string.scheme_player) + "://course-list" + "?siteid=%s&courseid=%s", siteID, "");
        try {
            intent = Intent.parseUri(URIInfo, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
            intent.setPackage(getContext().getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return intent;
    }

    /**
     * Applies three gates in order: free space on the storage holding the file, then a valid local
     * certificate for protected items, then either the DRM task or direct play.
     */
    private void playContents(ZoneDownloadData contents) {
        String sdcardPath;
        // Files under the external SD card root are checked against that volume; every other path
        // is checked against internal storage.
        if (StringUtil.contains(contents.filePath, ContentFileManager.getInstance(getContext()).mExtSDCardPath)) {
            sdcardPath = ContentFileManager.getInstance(getContext()).mExtSDCardPath;
        } else {
            sdcardPath = ContentFileManager.getInstance(getContext()).mIntSDCardPath;
        }

        if (!ContentFileManager.getInstance(getContext()).isAvailSpace(sdcardPath)) {
            dialogNoExtSDCard();
            return;
        }

        // isValidCert runs even for unprotected items, but its result blocks playback only when
        // isCert > 0.
        if (!isValidCert(contents.filePath) && contents.isCert > 0) {
            dialogInvalidCertTerm();
            return;
        }

        // protected contents: play through the DRM auth task
        if (contents.isCert > 0) {
            if (StringUtil.isNotBlank(contents.drmURL)) {
                // The network DRM check runs only when a DRM URL exists and the setting does not
                // allow skipping it. In the other two branches the task skips the request and goes
                // straight to playback through the local HTTP address.
                if (ConfigurationManager.getAllowNonDRMAuth(getContext())) {
                    boolean needDRMAuth = false;
                    DRMAuthAsyncTask drmAsyncTask = new DRMAuthAsyncTask(needDRMAuth);
                    drmAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contents);
                } else {
                    boolean needDRMAuth = true;
                    DRMAuthAsyncTask drmAsyncTask = new DRMAuthAsyncTask(needDRMAuth);
                    drmAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contents);
                }
            } else {
                boolean needDRMAuth = false;
                DRMAuthAsyncTask drmAsyncTask = new DRMAuthAsyncTask(needDRMAuth);
                drmAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contents);
            }
        }
        // unprotected contents: play the local file directly
        else {
            startPlayIntent(contents, "file://" + contents.filePath);
        }
    }

    /**
     * Valid when a local certificate exists and its endDate is later than today's midnight in
     * seconds. Because the test is strict, an endDate equal to today's midnight already counts as
     * expired.
     */
    private boolean isValidCert(String filePath) {
        LibZoneDRM libZoneDRM = new LibZoneDRM(getContext());
        CertificateInfo certificateInfo = libZoneDRM.getLocalCertificate(filePath);
        if (certificateInfo == null) {
            return false;
        }
        long todayZeroHour = getTodayZeroHour();
        return todayZeroHour < certificateInfo.endDate;
    }

    private void startPlayIntent(ZoneDownloadData contents, String mrl) {
        // Stops a DRM task that finishes after the fragment was detached, when no context is
        // available to build the intent.
        if (!isAdded()) return;
        Intent i;
        int decodeMode = ConfigurationManager.getDecoderMode(getContext());
        // Decoder mode 0 picks the platform media player activity, using the newer one from API 23
        // up; any other mode uses ExoPlayer2Activity.
        if (decodeMode == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                i = new Intent(getContext(), MediaPlayer2Activity.class);
            } else {
                i = new Intent(getContext(), MediaPlayerActivity.class);
            }
        } else {
            i = new Intent(getContext(), ExoPlayer2Activity.class);
        }

        // All playback settings travel as one JSON object, URL-encoded into the query of a URI
        // built from the player scheme and the download-play host.
        JSONObject json = new JSONObject();
        String playerData = null;
        try {
            json.put("code", "1");
            json.put("siteid", contents.siteID);
            json.put("userid", contents.userID);
            json.put("mrl", mrl);

            if (StringUtil.isNotBlank(contents.lectureName)) {
                json.put("playtitle", contents.lectureName);
            } else {
                // A blank lecture name is sent as "none", so the key is always present.
                json.put("playtitle", "none");
            }

            json.put("file-id", contents.fileID);

            // The subtitle and bookmark arrays are added only when non-empty, so the player sees a
            // missing key rather than an empty array.
            if (contents.arrayListSubtitles != null && contents.arrayListSubtitles.size() > 0) {
                JSONArray subtitlesJsonArr = new JSONArray();
                for (SubtitlesData subtitles : contents.arrayListSubtitles) {
                    JSONObject subtitlesJson = new JSONObject();
                    subtitlesJson.put("subtitlesurl", subtitles.subtitlesURL);
                    subtitlesJson.put("subtitlespath", subtitles.subtitlesPath);
                    subtitlesJson.put("subtitlescharset", subtitles.subtitlesCharSet);
                    subtitlesJsonArr.put(subtitlesJson);
                }
                json.put("subtitles-list", subtitlesJsonArr);
            }

            json.put("lmsurl", contents.lmsURL);
            json.put("lmsreqtime", contents.lmsTime);
            json.put("playcurtime", contents.playCurTime);
            json.put("progresstime", contents.progressTime);

            if (contents.arrayListBookmark != null && contents.arrayListBookmark.size() > 0) {
                JSONArray bookmarkJsonArr = new JSONArray();
                for (BookmarkData bookmarkData : contents.arrayListBookmark) {
                    JSONObject bookmarkDataJson = new JSONObject();
                    bookmarkDataJson.put("title", bookmarkData.title);
                    bookmarkDataJson.put("time", bookmarkData.startTime);
                    bookmarkJsonArr.put(bookmarkDataJson);
                }
                json.put("bookmarklist", bookmarkJsonArr);
            }

            json.put("extinfo", contents.extInfo);
            json.put("drmauthurl", contents.drmURL);
            json.put("drmauthtime", contents.drmTime);
            json.put("drmauthid", contents.drmID);
            json.put("pid", contents.pID);

            // If building the JSON or encoding it throws, playerData stays null and the intent is
            // still started.
            playerData = URLEncoder.encode(json.toString(), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getString(R.string.scheme_player)).authority(getString(R.string.host_download_play)).encodedQuery(playerData);
        i.setAction(Intent.ACTION_VIEW);
        i.setData(builder.build());
        startActivity(i);
    }

    private void dialogDeleteItem(int position) {
        if (getActivity() == null) return;
        // Request code 16 and the position come back through onDialog when the user answers.
        CustomDialog dialog = CustomDialog.getInstance(16, position, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogNoExtSDCard() {
        if (getActivity() == null) return;
        CustomDialog dialog = CustomDialog.getInstance(25, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogInvalidCertTerm() {
        if (getActivity() == null) return;
        CustomDialog dialog = CustomDialog.getInstance(20, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogDRMError(String errMsg) {
        if (getActivity() == null) return;
        CustomDialog dialog;
        // Falls back to the invalid-device message when the server gave no message.
        if (StringUtil.isNotBlank(errMsg)) {
            dialog = CustomDialog.getInstance(21, 0, errMsg, this);
        } else {
            dialog = CustomDialog.getInstance(21, 0, getActivity().getResources().getString(R.string.dialog_message_invalid_device), this);
        }
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogWaiting() {
        if (getActivity() == null) return;
        // Replaces whatever reference the field held before; dismissWaiting dismisses only the
        // dialog the field holds at that moment.
        progressDialog = ProgressDialog.getInstance(0);
        progressDialog.show(getActivity().getSupportFragmentManager(),
                "progress-dialog");
    }

    private void dismissWaiting() {
        if (getActivity() == null) return;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void setDeleteModeActionBar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionMode.Callback mActionModeCallback = new ActionModeDeleteCallback();
        // The support action mode overlays the normal action bar, and its custom view supplies the
        // select-all and delete buttons.
        actionMode = activity.startSupportActionMode(mActionModeCallback);
        View customActionBar = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_delete_mode, null);

        ivCheck = customActionBar.findViewById(R.id.iv_check);
        ivCheck.setOnClickListener(clickListener);
        ivDeleteExec = customActionBar.findViewById(R.id.iv_delete);
        ivDeleteExec.setOnClickListener(clickListener);

        actionMode.setCustomView(customActionBar);
    }

    /**
     * Entering sets the mode before telling the adapter. Leaving goes only through
     * actionMode.finish, so onDestroyActionMode is where NORMAL is restored.
     */
    private void toggleDeleteMode() {
        if (mode == ACTION_MODE.NORMAL) {
            mode = ACTION_MODE.DELETE;
            setDeleteModeActionBar();
            modeChangeListener.changeMode(mode);
        } else {
            actionMode.finish();
        }
    }

    private void deleteCheckedList() {
        DeleteItemAsyncTask2 task = new DeleteItemAsyncTask2();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ActionModeDeleteCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed; the mode shows only
            // its custom view.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Also runs when the user closes the mode with its own close or back control, so the
            // adapter returns to normal mode in that case too.
            LectureFragment.this.mode = ACTION_MODE.NORMAL;
            modeChangeListener.changeMode(LectureFragment.this.mode);
        }
    }

    /**
     * Deletes one row by adapter position. The file and the database record are removed in the
     * background, the adapter is updated in onPostExecute on the UI thread, and a waiting dialog
     * covers the work.
     */
    private class DeleteItemAsyncTask extends AsyncTask<Integer, Void, ArrayList<ZoneDownloadData>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }

        @Override
        protected ArrayList<ZoneDownloadData> doInBackground(Integer... params) {
            ArrayList<ZoneDownloadData> removeList = new ArrayList<>();
            // The position is looked up, on the background thread, in the adapter's current list;
            // a null item gives an empty result, so nothing is removed.
            ZoneDownloadData selectedItem = lectureAdapter.getItem(params[0]);
            if (selectedItem != null) removeList.add(selectedItem);

            for (ZoneDownloadData data : removeList) {
                // delete the file and its DB record
                ContentFileManager.getInstance(getActivity()).deleteFile(data.filePath);
                ContentsDatabase2.getInstance(getActivity()).deleteFileInfoDetail(selectedItem);

                try {
                    // Pauses 400 ms after each deletion, which keeps the waiting dialog up at
                    // least that long per item.
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return removeList;
        }

        @Override
        protected void onPostExecute(ArrayList<ZoneDownloadData> shouldRemove) {
            super.onPostExecute(shouldRemove);
            if (shouldRemove != null) {
                for (ZoneDownloadData data : shouldRemove) {
                    lectureAdapter.removeItem(data);
                }
            }
            dismissWaiting();
        }
    }

    /**
     * Deletes every checked row. Adapter removal waits until onPostExecute, so the positions in
     * the selection list still match adapter positions while the loop runs.
     */
    private class DeleteItemAsyncTask2 extends AsyncTask<Void, Void, ArrayList<ZoneDownloadData>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogWaiting();
        }

        @Override
        protected ArrayList<ZoneDownloadData> doInBackground(Void... params) {
            ArrayList<ZoneDownloadData> toRemove = new ArrayList<>();

            // Flag index i matches adapter position i. For example, flags [true, false, true]
            // delete items 0 and 2, and both are then removed from the adapter.
            ArrayList<Boolean> checkList = lectureAdapter.getSelected();
            for (int i = 0; i < checkList.size(); i++) {
                if (checkList.get(i)) {
                    ZoneDownloadData selectedItem = lectureAdapter.getItem(i);
                    // delete the file and its DB record
                    ContentFileManager.getInstance(getActivity()).deleteFile(selectedItem.filePath);
                    ContentsDatabase2.getInstance(getActivity()).deleteFileInfoDetail(selectedItem);

                    toRemove.add(selectedItem);
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return toRemove;
        }

        @Override
        protected void onPostExecute(ArrayList<ZoneDownloadData> shouldRemove) {
            super.onPostExecute(shouldRemove);
            for (ZoneDownloadData toRemove : shouldRemove) {
                lectureAdapter.removeItem(toRemove);
            }
            dismissWaiting();
        }
    }

    /**
     * Saves the on-screen order as sequence numbers, so a later database load comes back in the
     * dragged order.
     */
    private class UpdateItemAsyncTask extends AsyncTask<ArrayList<ZoneDownloadData>, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<ZoneDownloadData>... params) {
            if (params != null && params[0] != null) {
                int seq = 0;
                // Iterates a clone so the UI thread can change the adapter's list without
                // disturbing this loop.
                for (ZoneDownloadData zoneDownloadData : (ArrayList<ZoneDownloadData>) params[0].clone()) {
                    // store the list position as the sequence (whole list or per course)
                    if (StringUtil.isBlank(courseID)) {
                        zoneDownloadData.lectureAllSeq = seq++;
                    } else {
                        zoneDownloadData.lectureSeq = seq++;
                    }
                    // Passes the same blank-course test used just above, matching the field that
                    // was set. For example, three rows in an all-courses list get lectureAllSeq 0,
                    // 1 and 2.
                    db.updateFileInfoSeq(zoneDownloadData, StringUtil.isBlank(courseID));
                }
            }
            return null;
        }
    }

    /**
     * Takes one download record. With needDRMAuth false it only stores the record and yields null;
     * otherwise it requests the DRM URL and yields the parsed reply, and onPostExecute then picks
     * between an error dialog and playback.
     */
    private class DRMAuthAsyncTask extends AsyncTask<ZoneDownloadData, Void, JSONObject> {
        private boolean needDRMAuth;
        private ZoneDownloadData data;

        DRMAuthAsyncTask(boolean needDRMAuth) {
            this.needDRMAuth = needDRMAuth;
        }

        @Override
        protected JSONObject doInBackground(ZoneDownloadData... params) {
            if (!needDRMAuth) {
                data = params[0];
                return null;
            }

            // Null input yields null, which parseDRMAuthResponse treats as a reply that never
            // arrived.
            if (params == null || params[0] == null) {
                return null;
            }
            data = params[0];
            NetworkManager networkManager = new NetworkManager(getContext());
            String url = makeDRMURL(params[0]);
            // A null URL, from a missing user id or DRM URL, skips the request and yields null.
            if (url != null) {
                try {
                    String response = networkManager.httpGet(url);
                    try {
                        return new JSONObject(response);
                    } catch (JSONException e) {
                        // A reply that is not JSON is turned into the same code and message shape
                        // by parseDRMAuthPlainResponse.
                        return parseDRMAuthPlainResponse(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            parseDRMAuthResponse(json);
        }

        /**
         * Joins the query with "?" unless the DRM URL already contains one, in which case it uses
         * "&". Site and user ids go through Uri.encode, and drm id and extinfo go through
         * URLEncoder, which turns spaces into "+". The device id and model are appended as
         * returned, and drmauthid is included only when drmID is non-blank. For example, a DRM URL
         * ending "/auth?k=1" gets "&siteid=...".
         */
        private String makeDRMURL(ZoneDownloadData zoneDownloadData) {
            String url = null;
            if (zoneDownloadData != null) {
                if (StringUtil.isBlank(zoneDownloadData.userID) || StringUtil.isBlank(zoneDownloadData.drmURL)) {
                    return null;
                }
                String separator = "?";
                if (zoneDownloadData.drmURL.contains("?")) {
                    separator = "&";
                }
                String encodeExtInfo = "";
                if (StringUtil.isNotBlank(zoneDownloadData.extInfo)) {
                    try {
                        encodeExtInfo = URLEncoder.encode(zoneDownloadData.extInfo, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        encodeExtInfo = zoneDownloadData.extInfo;
                    }
                }

                if (StringUtil.isNotBlank(zoneDownloadData.drmID)) {
                    String encodeDrmID = "";
                    try {
                        encodeDrmID = URLEncoder.encode(zoneDownloadData.drmID, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        encodeDrmID = zoneDownloadData.drmID;
                    }
                    url = zoneDownloadData.drmURL + separator + "siteid" + "=" + Uri.encode(zoneDownloadData.siteID) + "&" + "userid" + "=" + Uri.encode(zoneDownloadData.userID) + "&" + "drmauthid" + "=" + encodeDrmID + "&" +
                            "" + "extinfo" + "=" + encodeExtInfo + "&" +
                            "" + "deviceinfo" + "=" + Lib.getAndroidID(getActivity()) + "&" +
                            "" + "devicemodel" + "=" + Lib.getModelName() + "&" +
                            "" + "os" + "=" + "android" + "&" + "status" + "=" + "0" +
                            "&mode=DRM";
                } else {
                    url = zoneDownloadData.drmURL + separator + "siteid" + "=" + Uri.encode(zoneDownloadData.siteID) + "&" + "userid" + "=" + Uri.encode(zoneDownloadData.userID) + "&" +
                            "" + "extinfo" + "=" + encodeExtInfo + "&" +
                            "" + "deviceinfo" + "=" + Lib.getAndroidID(getActivity()) + "&" +
                            "" + "devicemodel" + "=" + Lib.getModelName() + "&" +
                            "" + "os" + "=" + "android" + "&" + "status" + "=" + "0"
                            +"&mode=DRM";
                }
            }
            return url;
        }

        /**
         * When needDRMAuth is set, an explicit code "0" always shows the error and stops. A parse
         * failure or a null reply shows the error only when the record's isDrmAuth is positive;
         * otherwise, and for any other code, playback goes on.
         */
        private void parseDRMAuthResponse(JSONObject json) {
            // The answer can arrive after the user has left the screen.
            if (!isAdded()) {
                return;
            }
            if (needDRMAuth) {
                if (json != null) {
                    String code = null;
                    String message = null;
                    try {
                        if (json.has("code")) {
                            code = json.getString("code");
                        }
                        if (json.has("message")) {
                            message = json.getString("message");
                        }
                        if (StringUtil.equals(code, "0")) {
                            dialogDRMError(message);
                            return;
                        }
                    } catch (JSONException e) {
                        if (data.isDrmAuth > 0) {
                            dialogDRMError(getResources().getString(R.string.message_drm_auth_error) + e.getMessage());
                            return;
                        }
                    }
                } else {
                    if (data.isDrmAuth > 0) {
                        dialogDRMError(getResources().getString(R.string.message_drm_auth_error));
                        return;
                    }
                }
            }

            String mrl = "http://localhost:" + IMGApplication.mZoneHttpDPort + data.filePath;
            startPlayIntent(data, mrl);
        }
    }

    /**
     * Turns a plain-text reply into JSON. Exactly "1" becomes code "1"; anything else, blank
     * included, becomes code "0" with the raw text as its message, so parseDRMAuthResponse shows
     * it as an error. A null reply gives the message "null".
     */
    private JSONObject parseDRMAuthPlainResponse(String response) {
        JSONObject json = null;
        if (StringUtil.isNotBlank(response) && StringUtil.equals(response, "1")) {
            try {
                json = new JSONObject("{\"code\":\"1\"}");
            } catch (JSONException ex) {

            }
        } else {
            try {
                json = new JSONObject();
                json.put("code", "0");
                json.put("message", String.valueOf(response));
            } catch (JSONException ex) {
                json = null;
            }
        }
        return json;
    }

    @Override
    public void onBackPressed() {

    }
}
