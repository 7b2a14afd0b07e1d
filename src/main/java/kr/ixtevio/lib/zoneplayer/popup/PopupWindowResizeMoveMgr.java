/*
 * Keeps the geometry of a floating overlay window and turns touch gestures into moves and pinch
 * resizes. Size and center point live in fields. One-finger drags shift the center and two-finger
 * pinches scale both sides. After each change the range checks clamp the rectangle, and
 * resizePopupPlayView turns the center into top-left layout params and pushes them to the window
 * manager. Callers feed MotionEvents into the touch methods in gesture order and add the view
 * using getLayoutParam.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import kr.ixtevio.lib.zoneplayer.util.Lib;

public class PopupWindowResizeMoveMgr {
    private Context mParentContext;
    private WindowManager.LayoutParams mParams;

    private View parentView;

    /**
     * Popup center in screen pixels, from which the window's x and y are derived; it stays null
     * when the display cannot be read, and drags and range checks assume it was set.
     */
    private Point rectCenterPoint;
    private int defaultWidth;
    private int defaultHeight;
    private int mWidth;
    private int mHeight;

    private double startX, startY;
    /**
     * The finger spacing at the last applied zoom step and the latest reading; a zoom step applies
     * only when the two differ by more than 3 pixels.
     */
    private double oldDist = 1f;
    private double newDist = 1f;

    /**
     * These mode values also go to the listener as eventType from touchUp.
     */
    final int NONE = 0;
    final int DRAG = 1;
    final int ZOOM = 2;
    private int mode = NONE;

    private boolean mMove = false;
    private ResizeMoveMgrListener mListener;
    int videoWidth, videoHeight;

    public interface ResizeMoveMgrListener {
        void onEvent(MotionEvent event, int eventType, int width, int height);
    }

    public PopupWindowResizeMoveMgr(View view, ResizeMoveMgrListener listener) {
        mParentContext = null;
        mWidth = defaultWidth = 0;
        mHeight= defaultHeight = 0;

        startX = startY = 0;

        rectCenterPoint = null;
        mListener = listener;

        parentView = view;
        mParentContext = parentView.getContext();

        // Overlay window type on O and later, system alert before that; FLAG_NOT_FOCUSABLE leaves
        // key input to the windows behind the popup.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mParams =  new WindowManager.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT
            );
        } else {
            mParams =  new WindowManager.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT
            );
        }

        // Top-left gravity makes x and y the offset of the window's top-left corner, which
        // CenterPointToParamsRect relies on.
        mParams.gravity = Gravity.LEFT | Gravity.TOP;

        defaultPopupSize();
    }

    public PopupWindowResizeMoveMgr(View view, int videoWidth, int videoHeight, ResizeMoveMgrListener listener) {
        mParentContext = null;
        mWidth = defaultWidth = 0;
        mHeight= defaultHeight = 0;
        startX = startY = 0;

        rectCenterPoint = null;
        mListener = listener;
        parentView = view;
        mParentContext = parentView.getContext();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            mParams = new WindowManager.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT
            );
        } else {
            mParams = new WindowManager.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT
            );
        }

        mParams.gravity = Gravity.LEFT | Gravity.TOP;
        // These are set before defaultPopupSize because getDefaultHeight reads them to keep the
        // video's aspect ratio.
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        defaultPopupSize();
    }

    public LayoutParams getLayoutParam() {
        return mParams;
    }

    /**
     * Caches half of the longer screen side once it is positive, so a 1920x1080 display gives 960
     * in either orientation; if the display cannot be read, the result stays 0 and is recomputed
     * on the next call.
     */
    private int getDefaultWidth() {
        if(defaultWidth > 0) {
            return defaultWidth;
        }
        int max = Math.max(getScreenWidth(), getScreenHeight());

        if(max > 0 && max / 2 > defaultWidth) {
            defaultWidth = max / 2;
        }

        return defaultWidth;
    }

    /**
     * Without a video size the height is 0.56 of the width, so 960 gives 537; a 1280x720 video has
     * ratio 0.5625 and gives 540.
     */
    private int getDefaultHeight() {
        if(defaultHeight > 0) {
            return defaultHeight;
        }
        if(videoWidth <= 0 || videoHeight <= 0) {
            defaultHeight = (int) (0.56f * getDefaultWidth());
        } else {
            float ratio = videoHeight/(float)videoWidth;
            defaultHeight = (int) (ratio * getDefaultWidth());
        }

        return defaultHeight;
    }

    private void defaultPopupSize() {
        mWidth = getDefaultWidth();
        mHeight = getDefaultHeight();
        mParams.width = mWidth;
        mParams.height = mHeight;

        // The popup starts centered, for example at (960, 540) on a 1920x1080 display; with an
        // unknown display the params keep the size but get no position.
        Point point = getDisplaySize();
        if (point != null) {
            rectCenterPoint = new Point(point.x / 2, point.y / 2);
            resizePopupPlayView();
        }
    }

    private Context getContext() {
        return mParentContext;
    }

    private Display getDisplay() {
        Context ctx = getContext();
        if (ctx == null) {
            return null;
        }

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            return wm.getDefaultDisplay();
        }
        return null;
    }

    private Point getDisplaySize() {
        Display display = getDisplay();
        if (display == null) {
            return null;
        }
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    private int getScreenWidth() {
        Point point = getDisplaySize();
        return  point == null ? 0 : point.x;
    }
    private int getScreenHeight() {
        Point point = getDisplaySize();
        return point == null ? 0 : point.y;
    }

    public void touchDown(MotionEvent event) {
        Lib.log("touchDown");
        // Raw screen coordinates are used because the window moves under the finger, so
        // coordinates relative to the view would shift with it.
        startX = event.getRawX();
        startY = event.getRawY();
        mode = DRAG;
    }

    public void touchPointerDown(MotionEvent event) {
        Lib.log("touchPointerDown");
        mode = ZOOM;
        newDist = spacing(event);
        oldDist = spacing(event);
    }

    public void touchPointerUp(MotionEvent event) {
        Lib.log("touchPointerUp");
        mode = NONE;
    }

    public void touchUp(MotionEvent event) {
        Lib.log("touchUp");
        if (mListener != null) {
            // Reports the mode and size before they are reset, so the listener sees which gesture
            // ended and the size it left behind.
            mListener.onEvent(event, mode, mWidth, mHeight);
        }

        mode = NONE;
        mMove = false;
    }

    public void touchMove(MotionEvent event) {
        Lib.log("touchMove");
        if (DRAG == mode) {
            // The delta is measured from the previous move event rather than from the gesture
            // start, because startX and startY are reset below after each step.
            int moveX = (int) (event.getRawX() - startX);
            int moveY = (int) (event.getRawY() - startY);

            Point old = new Point(rectCenterPoint);
            rectCenterPoint.x = rectCenterPoint.x + moveX;
            rectCenterPoint.y = rectCenterPoint.y + moveY;

            if (!rectCenterPoint.equals(old)) {
                mMove = true;
            }
            startX = event.getRawX();
            startY = event.getRawY();
            checkMovingRange();
            resizePopupPlayView();
        } else {
            if (ZOOM == mode) {
                newDist = spacing(event);
                // Growing: scale is the spacing change divided by the window diagonal. For 960x540
                // (a diagonal of about 1101) and a change of 11 px, scale is about 0.01, which
                // gives 969x545.
                if (newDist - oldDist > 3) {
                    if (isLimitWidth(mWidth) || isLimitHeight(mHeight)) {
                        return;
                    }

                    double scale = Math.sqrt(((newDist - oldDist) * (newDist - oldDist))
                            / (mHeight * mHeight + mWidth * mWidth));
                    double cW = mWidth * (1 + scale);
                    double cH = mHeight * (1 + scale);
                    // oldDist moves only when a step is applied, so changes of 3 px or less add up
                    // until they pass the threshold.
                    oldDist = newDist;

                    mWidth = (int) cW;
                    mHeight = (int) cH;
                    checkMovingRange();
                    resizePopupPlayView();
                } else {
                    if (oldDist - newDist <= 3) {
                        return;
                    }
                    // The same formula with a negative sign shrinks both sides in proportion.
                    double scale =(0f - Math.sqrt(((newDist - oldDist) * (newDist - oldDist))
                            / (mHeight * mHeight + mWidth * mWidth)));

                    double cW = mWidth * (1 + scale);
                    double cH = mHeight * (1 + scale);
                    oldDist = newDist;
                    mWidth = (int) cW;
                    mHeight = (int) cH;
                    checkZoomOutRange();
                    resizePopupPlayView();
                }
            }
        }
    }

    /**
     * Each side is raised to its default on its own, so the popup never shrinks below its initial
     * size.
     */
    public void checkZoomOutRange() {
        if (getDefaultWidth() >= mWidth) {
            mWidth = getDefaultWidth();
        }
        if (getDefaultHeight() >= mHeight) {
            mHeight = getDefaultHeight();
        }
    }

    /**
     * Edges are computed from the size before the clamp below. A side that reaches the screen size
     * is set to the screen size, and the other side follows the default ratio, so width 1920 gives
     * height 1920*537/960=1074. The center then shifts to keep the rectangle on screen; when both
     * left and right overflow, the right-edge rule runs last.
     */
    public void checkMovingRange() {
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();

        int halfWidth = mWidth / 2;
        int halfHeight = mHeight / 2;

        int top = rectCenterPoint.y - halfHeight;
        int left = rectCenterPoint.x - halfWidth;
        int right = rectCenterPoint.x + halfWidth;
        int bottom = rectCenterPoint.y + halfHeight;

        if (isLimitWidth(mWidth)) {
            mWidth = screenWidth;
            mHeight = (int) (mWidth * (getDefaultHeight() / (double) getDefaultWidth()));
        }

        if (isLimitHeight(mHeight)) {
            mHeight = screenHeight;
            mWidth = (int) (mHeight * (getDefaultWidth() / (double) getDefaultHeight()));
        }

        if (left < 0) {
            rectCenterPoint.x = halfWidth;
        }

        if (top < 0) {
            rectCenterPoint.y = halfHeight;
        }

        if (right > screenWidth) {
            rectCenterPoint.x = screenWidth - halfWidth;
        }

        if (bottom > screenHeight) {
            rectCenterPoint.y = screenHeight - halfHeight;
        }
    }

    /**
     * Converts the center to the top-left corner: center (960, 540) with size 960x540 gives x 480
     * and y 270; skipped while either side is zero.
     */
    public void CenterPointToParamsRect() {
        if (mWidth > 0 && mHeight > 0) {
            mParams.x = rectCenterPoint.x - mWidth / 2;
            mParams.y = rectCenterPoint.y - mHeight / 2;
            mParams.width = mWidth;
            mParams.height = mHeight;
        }
    }

    /**
     * With an unreadable display the screen width is 0, so every size counts as at the limit.
     */
    public boolean isLimitWidth(int w) {
        int screenWidth = getScreenWidth();
        return (screenWidth <= w) ? true : false;
    }

    public boolean isLimitHeight(int h) {
        int screenHeight = getScreenHeight();
        return (screenHeight <= h) ? true : false;
    }

    public void resizePopupPlayView() {
        // The params are updated before updateViewLayout, so even if that call throws, for example
        // when the view is not attached yet, the new geometry is still available from
        // getLayoutParam.
        try {
            WindowManager mWm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (mWm != null) {
                CenterPointToParamsRect();
                mWm.updateViewLayout(parentView, mParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * touch distance
     */
    private double spacing(MotionEvent event) {
        // Reads pointer indices 0 and 1, so the event must carry at least two pointers.
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }
}
