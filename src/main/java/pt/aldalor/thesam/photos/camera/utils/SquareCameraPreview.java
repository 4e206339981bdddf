package pt.aldalor.thesam.photos.camera.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;

import pt.aldalor.thesam.photos.camera.TakeAPhoto;

import timber.log.Timber;

/**
 * Classe preview camera.
 */
public class SquareCameraPreview extends SurfaceView {

  public static final String TAG = SquareCameraPreview.class.getSimpleName();
  /**
   * Width-to-height ratio of the preview (3:4); onMeasure uses it for the short side in portrait
   * and for the height in landscape.
   */
  private final static double ASPECT_RATIO = 0.75;
  private final static int ZOOM_DELTA = 1;
  private final static int ZOOM_IN = 1;
  private final static int ZOOM_OUT = 0;

  private TakeAPhoto camPreview;

  private DrawingView drawingView;

  /**
   * Camera instance.
   */
  private Camera mCamera;
  /**
   * Indica o zoom máximo que poderá ser utilizado.
   */
  private int mMaxZoom;
  /**
   * Direção do zoom: 1 aproxima, 0 afasta.
   */
  private int mScaleFactor = 1;
  /**
   * Scale gesture detector.
   */
  private ScaleGestureDetector mScaleDetector;

  /**
   * Constructor.
   *
   * @param context Application context.
   */
  public SquareCameraPreview(Context context) {
    super(context);
    init(context);
  }

  /**
   * Constructor.
   *
   * @param context Application context.
   * @param attrs   Configuração
   */
  public SquareCameraPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  /**
   * Constructor.
   *
   * @param context  Application context.
   * @param attrs    Configuração.
   * @param defStyle Style.
   */
  public SquareCameraPreview(Context context, AttributeSet attrs,
                             int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context) {
    mScaleDetector = new ScaleGestureDetector(context,
        new ScaleListener());
  }

  /**
   * Shrinks the larger side so the view keeps a 3:4 shape inside the space offered, rounding to
   * the nearest pixel. Example in portrait at 1080x1920: 1080 is not above 1920*0.75=1440, so
   * height becomes 1080/0.75=1440, giving 1080x1440.
   */
  @Override protected void onMeasure(int widthMeasureSpec,
                                     int heightMeasureSpec) {
    int height = MeasureSpec.getSize(heightMeasureSpec);
    int width = MeasureSpec.getSize(widthMeasureSpec);

    boolean portrait =
        getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_PORTRAIT;
    if (portrait) {
      if (width > height * ASPECT_RATIO) {
        width = (int) (height * ASPECT_RATIO + 0.5);
      } else {
        height = (int) (width / ASPECT_RATIO + 0.5);
      }
    } else {
      if (height > width * ASPECT_RATIO) {
        height = (int) (width * ASPECT_RATIO + 0.5);
      } else {
        width = (int) (height / ASPECT_RATIO + 0.5);
      }
    }
    setMeasuredDimension(width, height);
  }

  /**
   * Define a câmara.
   *
   * @param camera Instância da câmara.
   */
  public void setCamera(Camera camera) {
    // A null camera changes nothing else, so mMaxZoom keeps its earlier value.
    mCamera = camera;
    if (mCamera != null) {
      Camera.Parameters zoomParams = mCamera.getParameters();
      boolean mIsZoomSupported = zoomParams.isZoomSupported();
      if (mIsZoomSupported) {
        // Without zoom support mMaxZoom stays 0, so handleZoom can never go above zoom 0.
        mMaxZoom = zoomParams.getMaxZoom();
      }
      Camera.Parameters params = mCamera.getParameters();

      Timber.e("Parametros suportados " + mCamera.getParameters()
          .getSupportedFocusModes());
      // The first supported mode in this sequence is the one applied, so continuous picture focus
      // is preferred and the modes after it are fallbacks, in this order.
      if (params.getSupportedFocusModes()
          .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        params.setFocusMode(
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      } else if (params.getSupportedFocusModes()
          .contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      } else if (params.getSupportedFocusModes()
          .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
        params.setFocusMode(
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
      } else if (params.getSupportedFocusModes()
          .contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
      } else if (params.getSupportedFocusModes()
          .contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
      } else if (params.getSupportedFocusModes()
          .contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
      } else if (params.getSupportedFocusModes()
          .contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
      }

      mCamera.setParameters(params);
    }
  }

  @Override public boolean onTouchEvent(MotionEvent event) {

    // The scale detector sees every event, including those that arrive before a listener is set.
    mScaleDetector.onTouchEvent(event);
    {
      if (camPreview == null || mCamera == null) {
        // Returning false on a down event stops the view from receiving the rest of that gesture,
        // so neither focus nor zoom reach a camera that is not set.
        return false;
      }
      final int action = event.getAction();
      switch (action & MotionEvent.ACTION_MASK) {
        case (MotionEvent.ACTION_DOWN):
          final float x = event.getX();
          final float y = event.getY();

          float touchMajor = event.getTouchMajor();
          float touchMinor = event.getTouchMinor();

          // Box centred on the touch point, touchMajor wide and touchMinor tall. Example: x=100,
          // y=200, major 40, minor 20 gives (80,190)-(120,210).
          final Rect touchRect =
              new Rect((int) (x - touchMajor / 2), (int) (y - touchMinor / 2),
                  (int) (x + touchMajor / 2),
                  (int) (y + touchMinor / 2));

          camPreview.touchFocus(touchRect);

          if (drawingView != null) {
            drawingView.setHaveTouch(true, touchRect);
            drawingView.invalidate();

            // Remove the square after some time
            Handler handler = new Handler();
            // Clears the focus square one second after the touch.
            handler.postDelayed(new Runnable() {
              @Override public void run() {

                drawingView.setHaveTouch(false,
                    new Rect(0, 0, 0, 0));
                drawingView.invalidate();
              }
            }, 1000);
          }
          break;
        case (MotionEvent.ACTION_POINTER_UP):
          // Finger Up
          break;
        case (MotionEvent.ACTION_POINTER_DOWN):
          // Finger Down
          mCamera.cancelAutoFocus();
          break;
        default:
          break;
      }
    }
    return true;
  }

  /**
   * Informação para as configurações do zoom.
   *
   * @param params Parâmetros de previsualização da câmara.
   */
  private void handleZoom(Camera.Parameters params) {

    // Moves one step per scale event, kept within 0..mMaxZoom. Values of mScaleFactor other than 0
    // or 1 leave the zoom unchanged.
    int zoom = params.getZoom();
    if (mScaleFactor == ZOOM_IN) {
      if (zoom < mMaxZoom) {
        zoom++;
      }
    } else if (mScaleFactor == ZOOM_OUT) {
      if (zoom > 0) {
        zoom--;
      }
    }
    params.setZoom(zoom);
    mCamera.setParameters(params);
  }

  /**
   * Define a vista que desenha a área de foco.
   *
   * @param dView Gráficos para o dispositivo.
   */
  public void setDrawingView(DrawingView dView) {
    drawingView = dView;
  }

  public void setListener(TakeAPhoto camPreview) {
    this.camPreview = camPreview;
  }

  /**
   * Scale Listener.
   */
  private class ScaleListener
      extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    @Override public boolean onScale(ScaleGestureDetector detector) {
      // Truncation turns the per-event factor into a direction: 1.03 gives 1 (zoom in), 0.97 gives
      // 0 (zoom out).
      mScaleFactor = (int) detector.getScaleFactor();
      handleZoom(mCamera.getParameters());
      return true;
    }
  }
}
