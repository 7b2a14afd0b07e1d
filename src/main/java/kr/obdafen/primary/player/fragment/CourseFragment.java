/*
 * Shows the downloaded courses of the "ebs" site as a list, and lets the user open a course's
 * lecture screen or web page, or delete one or several courses together with their files. initView
 * reads course rows from ContentsDatabase2 and fills each row's certificate flag, end date and
 * remaining days from the first file of that course. CourseAdapter displays the rows and calls
 * back into this fragment for taps, item dialogs and delete requests. Deletions run on AsyncTasks
 * that remove files and database rows off the main thread, then remove the rows from the adapter
 * and close a progress dialog. A delete mode started from the action bar swaps in an ActionMode
 * bar, and ending that mode returns the adapter to NORMAL mode.
 */
package kr.obdafen.primary.player.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;

import kr.obdafen.primary.player.MainActivity;
import kr.obdafen.primary.player.R;
import kr.obdafen.primary.player.component.CourseAdapter;
import kr.obdafen.primary.player.component.DividerItemDecoration;
import kr.obdafen.primary.player.component.ItemTouchHelperCallback;
import kr.obdafen.primary.player.miscellaneous.ACTION_MODE;
import kr.obdafen.primary.player.miscellaneous.IActivityListener;
import kr.obdafen.primary.player.miscellaneous.IModeChangeListener;
import kr.obdafen.primary.player.miscellaneous.OnItemDialogListener;
import kr.obdafen.primary.player.view.CustomDialog;
import kr.obdafen.primary.player.view.ProgressDialog;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.itemtouchhelper.ItemTouchHelperExtension;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for activity events, dialog results, adapter callbacks and item-dialog
 * taps, so all list interaction comes back through this class.
 */
public class CourseFragment extends Fragment implements IActivityListener, IntentDataDefine, BaseInterface, BaseDialogListener
        , CourseAdapter.CourseAdapterListener, OnItemDialogListener<CourseInfoData> {

    /**
     * A single shared instance is reused across navigations, so fields such as intent and
     * firstVisiblePosition outlive one display of the fragment.
     */
    private static CourseFragment instance;
    private RecyclerView rvCourse;

    /**
     * Written in onPause and read in onResume, so the scroll position is kept across a pause.
     */
    private int firstVisiblePosition = 0;

    private CourseAdapter courseAdapter;
    private String courseID;

    /**
     * The first three views belong to the normal action bar and the last two to the delete-mode
     * bar; clickListener tells them apart by object identity.
     */
    private View ivHomeNormal, ivMyRoom, ivDeleteMode, ivDeleteExec, ivCheck;

    /**
     * Set to the adapter in initView, so it must run before toggleDeleteMode or the action mode
     * callback uses it.
     */
    private IModeChangeListener modeChangeListener;
    /**
     * Holds either NORMAL or DELETE; only toggleDeleteMode sets DELETE and only
     * onDestroyActionMode sets it back.
     */
    private ACTION_MODE mode = ACTION_MODE.NORMAL;

    private ActionMode actionMode;
    private ContentsDatabase2 db;
    /**
     * Created by dialogWaiting and dismissed and cleared by dismissWaiting around each delete
     * task.
     */
    private ProgressDialog progressDialog;

    private ItemTouchHelperExtension.Callback helperCallback;
    private ItemTouchHelperExtension itemTouchHelper;

    /**
     * Routes taps from both action bars by comparing the tapped view with the stored header views.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return;
            }
            if (v == ivHomeNormal) {
                Bundle bundle = new Bundle();
                bundle.putString("web_url", getActivity().getResources().getString(R.string.url_home));
                activity.switchFragment(MainActivity.FRAGMENT_WEB, bundle, true);
            } else if (v == ivMyRoom) {
                Bundle bundle = new Bundle();
                bundle.putString("web_url", getActivity().getResources().getString(R.string.url_my));
                activity.switchFragment(MainActivity.FRAGMENT_WEB, bundle, true);
            } else if (v == ivCheck) {
                courseAdapter.setSelectAll();
            } else if (v == ivDeleteMode) {
                toggleDeleteMode();
            } else if (v == ivDeleteExec) {
                toggleDeleteMode();
                deleteCheckedList();
            }
        }
    };

    private Intent intent = null;
    /**
     * The same list object is given to the adapter in initView, and rows are appended to it there.
     */
    private ArrayList<CourseInfoData> courseList = new ArrayList<>();
    /**
     * Entry i holds the file list of course i, so its indexes must line up with the adapter's rows
     * for lectureList.remove in DeleteItemAsyncTask to drop the right entry.
     */
    private ArrayList<ArrayList<ZoneDownloadData>> lectureList = new ArrayList<>();

    /**
     * Creates the shared instance on the first call; later calls clear intent so a navigation
     * without a bundle does not carry over the previous one.
     */
    public static CourseFragment getInstance() {
        if (instance == null) {
            instance = new CourseFragment();
        } else {
            instance.intent = null;
        }
        return instance;
    }

    /**
     * Stores the "intent" parcelable from the bundle, or null when there is no bundle, on the
     * shared instance.
     */
    public static CourseFragment getInstance(Bundle bundle) {
        instance = getInstance();
        Intent intent = null;
        if (bundle != null) {
            intent = bundle.getParcelable("intent");
        }
        instance.intent = intent;
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The database handle is fetched before initView because initView queries it.
        db = ContentsDatabase2.getInstance(getContext());
        initActionBar();
        return initView(inflater, container);
    }

    /**
     * Puts back the first visible row saved in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (rvCourse != null) {
            rvCourse.scrollToPosition(firstVisiblePosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (rvCourse != null) {
            firstVisiblePosition = ((LinearLayoutManager) rvCourse.getLayoutManager()).findFirstVisibleItemPosition();
        }
        // Saves the order the rows were dragged into.
        if (courseAdapter != null) {
            // The write runs on the thread pool so that saving every row's order does not block
            // the pause.
            new UpdateItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, courseAdapter.getCourseList());
        }
        if (actionMode != null) {
            // Finishing the action mode triggers onDestroyActionMode, which puts the adapter back
            // into NORMAL mode.
            actionMode.finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both lists are emptied with the view and refilled from the database in initView, so a
        // pause alone keeps lectureList in step with the adapter.
        if (courseList != null) {
            courseList.clear();
        }
        if (lectureList != null) {
            lectureList.clear();
        }
    }

    /**
     * Inflates the custom action bar and wires the home, my-room and delete-mode buttons to
     * clickListener.
     */
    private void initActionBar() {
        if (getActivity() == null) {
            return;
        }
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        View actionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_layout, null);

        ivHomeNormal = actionBarView.findViewById(R.id.iv_home);
        ivHomeNormal.setOnClickListener(clickListener);

        ivMyRoom = actionBarView.findViewById(R.id.iv_my);
        ivMyRoom.setOnClickListener(clickListener);

        ivDeleteMode = actionBarView.findViewById(R.id.iv_delete);
        ivDeleteMode.setOnClickListener(clickListener);

        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.show();
    }

    /**
     * Builds the list view, attaches the touch helper, loads the courses from the database and
     * hands them to the adapter.
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_course, container, false);
        rvCourse = view.findViewById(R.id.rv_course);

        rvCourse.addItemDecoration(new DividerItemDecoration(getContext()));
        rvCourse.setHasFixedSize(true);
        courseAdapter = new CourseAdapter(getContext(), this);
        courseAdapter.setOnSelectedListener(this);
        modeChangeListener = courseAdapter;
        rvCourse.setAdapter(courseAdapter);
        rvCourse.setLayoutManager(new LinearLayoutManager(getContext()));
        rvCourse.setItemAnimator(new DefaultItemAnimator());

        helperCallback = new ItemTouchHelperCallback();
        itemTouchHelper = new ItemTouchHelperExtension(helperCallback);
        itemTouchHelper.attachToRecyclerView(rvCourse);
        // The adapter gets the touch helper so it can control opened items itself.
        courseAdapter.setItemTouchHelperExtension(itemTouchHelper);

        courseAdapter.setCourseList(courseList);

        // Only courses stored under the site ID "ebs" are loaded.
        ArrayList<CourseInfoData> arrData = db.getCourseInfoDataBySiteID("ebs");

        // Cleared first, so lectureList.get(index) with a counter starting at 0 reads the file
        // list just added for the current course.
        lectureList.clear();
        int index = 0;
        for (CourseInfoData data : arrData) {
            lectureList.add(db.getFileInfoByCourseID("ebs", null, data.courseID));
            // A course without files gets empty endTime and remainTime, and its isCert and
            // intRemainTime stay as read from the database.
            if (lectureList != null && lectureList.size() > 0 && lectureList.get(index).size() > 0) {
                ZoneDownloadData firstFile = lectureList.get(index).get(0);

                data.isCert = (firstFile.isCert > 0);
                // certEndTime is in epoch seconds, so one value gives the date shown, the day
                // count used for expiry and the day count shown.
                data.endTime = getFormatDate(firstFile.certEndTime);

                data.intRemainTime = getIntRemainTime(firstFile.certEndTime);
                data.remainTime = getRemainTime(firstFile.certEndTime);
            } else {
                data.endTime = "";
                data.remainTime = "";
            }
            courseList.add(data);
            index++;
        }

        courseAdapter.updateList(courseList);
        itemTouchHelper.closeOpened();

        initTapTarget();

        return view;
    }

    void initTapTarget() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }
    }

    /**
     * Takes epoch seconds and formats them in the device's time zone; Calendar months start at 0,
     * hence month + 1, so 0 seconds in a UTC zone gives "1970.01.01".
     */
    private String getFormatDate(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time * 1000);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);
        return String.format("%04d.%02d.%02d", year, month + 1, date);
    }

    /**
     * Integer division truncates toward zero, then one day is added: 36 hours left (129600 s)
     * gives 1 + 1 = 2, and 10 hours past the end (-36000 s) gives 0 + 1 = 1.
     */
    private int getIntRemainTime(long time) {
        long current = System.currentTimeMillis() / 1000;
        return (int) ((time - current) / 86400L) + 1;
    }

    /**
     * Same day count without the extra day, as text: 36 hours left gives "1".
     */
    private String getRemainTime(long time) {
        long current = System.currentTimeMillis() / 1000;
        return Long.toString((time - current) / 86400L);
    }

    @Override
    public void onFAMListener(boolean bOpen) {
        // Closing the menu takes the adapter out of select mode.
        if (!bOpen) {
            courseAdapter.releaseSelectMode();
        }
    }


    @Override
    public void onDialog(int fromType, int req, int select) {
        // Type 16 is the delete dialog opened by dialogDelete and dialogDeleteItem; only select ==
        // 1 deletes, and req is passed on as the row index.
        if (fromType == 16) { // 삭제
            if (select == 1) {
                new DeleteItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
            }
        }
    }

    @Override
    public void onFABListener(int position) {
    }

    /**
     * An item with an end time and fewer than 1 remaining day only shows the expired toast;
     * otherwise the course details go into a deep-link intent, stored under the same "intent" key
     * that getInstance(Bundle) reads.
     */
    @Override
    public void onItemSelectedListener(int index, boolean isEndTime, int remainTime) {
        if (getActivity() == null) {
            return;
        }
        if (isEndTime == true && remainTime < 1) {
            Lib.toaster(IMGApplication.getContext(), R.string.expired);
        } else {
            CourseInfoData data = courseAdapter.getItem(index);
            if (data != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("intent", makeIntent("ebs", data.courseID, data.teacherName, data.courseName, data.isCert, data.endTime, data.remainTime, data.courseImagePath, data.courseURL));
                ((MainActivity) getActivity()).switchFragment(MainActivity.FRAGMENT_LECTURE, bundle, true);
            }
        }
    }

    @Override
    public void onDeleteSelectedListener(int index) {
        dialogDeleteItem(index);
    }

    /**
     * Gives the rows courseSeq 0, 1, 2 and so on in the adapter's current order and writes each
     * one to the database.
     */
    private class UpdateItemAsyncTask extends AsyncTask<ArrayList<CourseInfoData>, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ArrayList<CourseInfoData>... params) {
            if (params != null && params[0] != null) {
                int i = 0;
                // ArrayList.clone is shallow, so the loop walks its own copy while still setting
                // courseSeq on the same objects the adapter shows.
                for (CourseInfoData data : (ArrayList<CourseInfoData>) params[0].clone()) {
                    data.courseSeq = i++;
                    db.updateCourseInfo(data);
                }
            }
            return null;
        }
    }

    /**
     * Deletes the single course at the given row: its files and database rows in the background,
     * then the adapter row on the main thread, with the progress dialog shown in between.
     */
    private class DeleteItemAsyncTask extends AsyncTask<Integer, Void, ArrayList<CourseInfoData>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialogWaiting();
        }

        @Override
        protected ArrayList<CourseInfoData> doInBackground(Integer... integers) {
            ArrayList<CourseInfoData> arrData = new ArrayList<>();
            // When getItem returns null nothing is deleted and an empty list comes back, so
            // onPostExecute only closes the dialog.
            CourseInfoData deleteData = courseAdapter.getItem(integers[0]);
            if (deleteData != null) {
                deleteAllFileInfoInCourse(deleteData);

                ContentsDatabase2 db = ContentsDatabase2.getInstance(getActivity());
                db.deleteCourseInfo(deleteData.siteID, deleteData.courseID);
                arrData.add(deleteData);
                lectureList.remove((int) integers[0]);
            }
            return arrData;
        }

        @Override
        protected void onPostExecute(ArrayList<CourseInfoData> arrData) {
            super.onPostExecute(arrData);
            if (arrData != null) {
                for (CourseInfoData data : arrData) {
                    courseAdapter.removeItem(data);
                }
            }

            dismissWaiting();
        }
    }

    /**
     * Deletes every course whose flag in the adapter's selection list is true.
     */
    private class DeleteItemAsyncTask2 extends AsyncTask<Void, Void, ArrayList<CourseInfoData>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialogWaiting();
        }

        @Override
        protected ArrayList<CourseInfoData> doInBackground(Void... params) {
            ArrayList<CourseInfoData> arrData = new ArrayList<>();
            // Adapter rows are only removed in onPostExecute, after the loop, so index i still
            // matches the same row in getSelected and getItem throughout the loop.
            ArrayList<Boolean> arrCheck = courseAdapter.getSelected();
            for (int i = 0; i < arrCheck.size(); i++) {
                if (arrCheck.get(i) == true) { // 선택된 아이템 삭제
                    CourseInfoData deleteData = courseAdapter.getItem(i);
                    deleteAllFileInfoInCourse(deleteData);
                    ContentsDatabase2 db = ContentsDatabase2.getInstance(getActivity());
                    db.deleteCourseInfo(deleteData.siteID, deleteData.courseID);
                    arrData.add(deleteData);
                    try {
                        // Each selected course adds 400 ms on top of the per-file pauses in
                        // deleteAllFileInfoInCourse.
                        Thread.sleep(400l);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return arrData;
        }

        @Override
        protected void onPostExecute(ArrayList<CourseInfoData> arrData) {
            super.onPostExecute(arrData);
            for (CourseInfoData data : arrData) {
                courseAdapter.removeItem(data);
            }

            dismissWaiting();
        }
    }

    /**
     * Reads the course's files from the database, then for each one deletes the stored file and
     * its database row, pausing 400 ms after each; a course with 5 files takes at least 2 s.
     */
    private void deleteAllFileInfoInCourse(CourseInfoData deleteData) {
        ArrayList<ZoneDownloadData> arrLecture = db.getFileInfoByCourseID(deleteData.siteID, null, deleteData.courseID);
        for (ZoneDownloadData data : arrLecture) {
            ContentFileManager fileManager = ContentFileManager.getInstance(getActivity());
            fileManager.deleteFile(data.filePath);
            db.deleteFileInfoDetail(data);
            try {
                Thread.sleep(400l);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onItemDialogTab(int index, int pos, CourseInfoData data) {
        // pos -1 opens the course URL in the web fragment, pos -2 deletes right away without the
        // confirm dialog that onDeleteSelectedListener shows, and any other value does nothing.
        switch (pos) {
            case -1: // 보기
                if (getActivity() == null) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("web_url", data.courseURL);
                ((MainActivity) getActivity()).switchFragment(MainActivity.FRAGMENT_WEB, bundle, true);
                break;
            case -2: // 삭제
                new DeleteItemAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, index);
                break;
        }
    }

    /**
     * Returns null for blank or unparsable JSON, a "code" of "0", a missing "contents" array or a
     * first item without "filename"; otherwise it returns the first item together with the
     * top-level site fields.
     */
    private ZoneDownloadData parseRequestLectureInfo(String json) {
        if (StringUtil.isBlank(json)) {
            return null;
        }

        boolean isValid = true;
        JSONObject object = null;
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            isValid = false;
        }

        if (isValid == true) {
            try {
                String code = (object.has("code") == true ? object.getString("code") : null);
                if (StringUtil.equals("0", code) == true) {
                    String message = (object.has("message") == true ? object.getString("message") : getString(R.string.toast_no_service));
                    return null;
                }

                String siteId = (object.has("siteid") == true ? object.getString("siteid") : null);
                String userId = (object.has("userid") == true ? object.getString("userid") : null);
                String siteName = (object.has("sitename") == true ? object.getString("sitename") : null);

                JSONArray array = (object.has("contents") == true ? object.getJSONArray("contents") : null);
                if (array == null) {
                    return null;
                }
                ZoneDownloadData info = null;
                // 첫 번째 항목만 사용한다.
                for (int index = 0; index < 1; index++) {
                    info = new ZoneDownloadData();
                    info.siteID = siteId;
                    info.userID = userId;
                    info.siteName = siteName;
                    // An empty "contents" array makes getJSONObject(0) throw JSONException, which
                    // the outer catch turns into null.
                    JSONObject itemObj = array.getJSONObject(index);
                    if (itemObj.has("filename") == true) {
                        info.fileName = itemObj.getString("filename");
                    } else {
                        return null;
                    }
                    // "iscert" is read as a string and parsed as a byte, falling back to 0; the
                    // certificate times are read only when "iscert" is present, and an unparsable
                    // time keeps its previous value.
                    if (itemObj.has("iscert") == true) {
                        try {
                            info.isCert = Byte.parseByte(itemObj.getString("iscert"));
                        } catch (NumberFormatException | JSONException e) {
                            e.printStackTrace();
                            info.isCert = 0;
                        }
                        try {
                            if (itemObj.has("cert-start-time") == true) {
                                info.certStartTime = Long.parseLong(itemObj.getString("cert-start-time"));
                            }
                        } catch (NumberFormatException | JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (itemObj.has("cert-end-time") == true) {
                                info.certEndTime = Long.parseLong(itemObj.getString("cert-end-time"));
                            }
                        } catch (NumberFormatException | JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        info.isCert = 0;
                    }

                    if (itemObj.has("courseid") == true) {
                        info.courseID = itemObj.getString("courseid");
                    }
                    if (itemObj.has("coursename") == true) {
                        info.courseName = itemObj.getString("coursename");
                    }
                    if (itemObj.has("lectureid") == true) {
                        info.lectureID = itemObj.getString("lectureid");
                    }
                    if (itemObj.has("lecturename") == true) {
                        info.lectureName = itemObj.getString("lecturename");
                    }
                }
                return info;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private void dialogDelete() {
        if (getActivity() == null) {
            return;
        }
        // Unlike dialogDeleteItem, no row index is passed to the dialog.
        CustomDialog dialog = CustomDialog.getInstance(16, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    private void dialogDeleteItem(int index) {
        if (getActivity() == null) {
            return;
        }
        CustomDialog dialog = CustomDialog.getInstance(16, index, this);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }

    /**
     * Without an activity nothing is shown and progressDialog stays as it was.
     */
    private void dialogWaiting() {
        if (getActivity() == null) {
            return;
        }
        progressDialog = ProgressDialog.getInstance(0);
        progressDialog.show(getActivity().getSupportFragmentManager(), "progress-dialog");
    }

    /**
     * Clearing progressDialog makes a second call do nothing.
     */
    private void dismissWaiting() {
        if (getActivity() == null) {
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Starts a support action mode and shows the delete-mode bar, with select-all and delete
     * buttons, as its custom view.
     */
    private void setDeleteModeActionBar() {
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeDeleteCallback());
        View actionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_delete_mode, null);

        ivCheck = actionBarView.findViewById(R.id.iv_check);
        ivCheck.setOnClickListener(clickListener);

        ivDeleteExec = actionBarView.findViewById(R.id.iv_delete);
        ivDeleteExec.setOnClickListener(clickListener);

        actionMode.setCustomView(actionBarView);
    }

    /**
     * Entering sets DELETE, shows the bar and tells the adapter; leaving only finishes the action
     * mode, so the reset to NORMAL happens in onDestroyActionMode on every exit path.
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
        new DeleteItemAsyncTask2().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ActionModeDeleteCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the action mode start; it has no menu items, since the buttons
            // live in its custom view.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        /**
         * Runs however the mode ends: the delete-exec button, the delete-mode button, a pause or
         * the system closing it.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            CourseFragment.this.mode = ACTION_MODE.NORMAL;
            modeChangeListener.changeMode(CourseFragment.this.mode);
        }
    }

    private Intent makeIntent(String siteID, String courseID, String teacherName, String courseName, boolean isCert, String endTime, String remainTime, String courseImageUrl, String courseUrl) {

        Uri.Builder builder = new Uri.Builder().scheme(getString(R.string.scheme_ebs_primary))
                .authority(getString(R.string.host_lecture_list))
                .appendQueryParameter("siteid", siteID)
                .appendQueryParameter("courseid", courseID)
                .appendQueryParameter("teachername", teacherName)
                .appendQueryParameter("coursename", courseName)
                .appendQueryParameter("iscert", isCert ? "1" : "0")
                .appendQueryParameter("end-time", endTime)
                .appendQueryParameter("remain-time", remainTime)
                .appendQueryParameter("courseimageurl", courseImageUrl)
                .appendQueryParameter("courseurl", courseUrl);

        Intent intent = null;
        try {
            intent = Intent.parseUri(builder.toString(), Intent.URI_INTENT_SCHEME);
            // The browsable category and application ID match what browser links carry, and
            // setPackage keeps the intent within this app's own package.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
            intent.setPackage(getActivity().getPackageName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return intent;
    }

}
