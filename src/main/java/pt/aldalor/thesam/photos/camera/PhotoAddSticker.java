/*
 * onCreateView decodes the photo at PHOTO_PATH and builds the sticker strip and the touch
 * handling. chooseSticker sizes a chosen sticker and centres it, and moveSticker recentres it
 * wherever the frame is touched. On save or share, SaveSticker reads the sticker's on-screen place
 * on the main thread and maps it to photo pixels. It then draws the sticker and writes the JPEG in
 * the background, and routes the result on the main thread. stickerId, where 0 means none chosen,
 * together with photo and path, is state shared by all of these.
 */
package pt.aldalor.thesam.photos.camera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.FileOutputStream;

import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.zcustoms.Utils;

/**
 * Sticker step after TakeAPhoto (arg PHOTO_PATH, the JPEG that TakeAPhoto.ApplySticker saved
 * already mirrored and rotated, so it is shown as it is). The chosen sticker follows the finger
 * over the photo; save or share draws it into the photo file, then save opens PhotoPreview and
 * share offers the photo to other apps.
 */
public class PhotoAddSticker extends Fragment {

    /**
     * The strip shows the stickers in this order. Resource ids are never 0, which leaves 0 free to
     * mean none chosen.
     */
    private static final int[] STICKERS = {R.drawable.sticker_1, R.drawable.sticker_2, R.drawable.sticker_3};

    private String path;
    private Bitmap photo;
    private ImageView photoView;
    private ImageView stickerView;
    private View photoFrame;
    private int stickerId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_add_sticker, container, false);

        path = getArguments().getString("PHOTO_PATH");
        // Decoded at full size. If the file cannot be read, photo is null: the view shows nothing,
        // and a save then fails inside the task's catch, which shows the error toast.
        photo = BitmapFactory.decodeFile(path);

        photoView = (ImageView) v.findViewById(R.id.photo);
        photoView.setImageBitmap(photo);
        stickerView = (ImageView) v.findViewById(R.id.sticker);
        stickerView.setScaleType(ImageView.ScaleType.FIT_XY);
        stickerView.setVisibility(View.GONE);

        photoFrame = v.findViewById(R.id.photo_frame);
        photoFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Down, move and up events all place the sticker's centre under the finger.
                // Returning true keeps the gesture's later events coming, even before a sticker is
                // chosen.
                if (stickerId != 0) {
                    moveSticker(event.getX(), event.getY());
                }
                return true;
            }
        });

        LinearLayout list = (LinearLayout) v.findViewById(R.id.stickers_list);
        // Thumbnails are 64 dp square, converted to pixels for the layout params.
        int size = Utils.dpToPx(getActivity(), 64);
        for (final int id : STICKERS) {
            ImageView item = new ImageView(getActivity());
            item.setImageResource(id);
            item.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseSticker(id);
                }
            });
            list.addView(item);
        }

        v.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true saves and then opens PhotoPreview; the share button below passes false.
                new SaveSticker(true).execute();
            }
        });
        v.findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SaveSticker(false).execute();
            }
        });
        return v;
    }

    /**
     * Shows the sticker a third of the frame wide, in its own proportions, at the frame's centre.
     */
    private void chooseSticker(int id) {
        stickerId = id;
        Drawable d = ContextCompat.getDrawable(getActivity(), id);
        // Reads the frame's laid-out width. For example, a 900 px frame gives a 300 px wide
        // sticker, and a 200x100 drawable then gets a height of 300*100/200 = 150.
        int width = photoFrame.getWidth() / 3;
        // Drawables with no intrinsic size report -1, so they fall back to a square.
        int height = d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                ? width * d.getIntrinsicHeight() / d.getIntrinsicWidth() : width;
        stickerView.setImageDrawable(d);
        stickerView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        stickerView.setVisibility(View.VISIBLE);
        moveSticker(photoFrame.getWidth() / 2f, photoFrame.getHeight() / 2f);
    }

    private void moveSticker(float x, float y) {
        ViewGroup.LayoutParams params = stickerView.getLayoutParams();
        // setX and setY place the top-left corner, so half the size is subtracted to centre the
        // sticker on (x, y). Near an edge the sticker can stick out of the frame by up to half its
        // size.
        stickerView.setX(x - params.width / 2f);
        stickerView.setY(y - params.height / 2f);
    }

    /**
     * Draws the sticker (if one was chosen) into the photo file; then save = true opens PhotoPreview,
     * false adds the photo to the device's images and offers it to the apps that take an image.
     */
    private class SaveSticker extends AsyncTask<Void, Void, String> {

        private final boolean save;
        private ProgressDialog progress;
        private Drawable sticker;
        private RectF place;

        SaveSticker(boolean save) {
            this.save = save;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(getActivity());
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();
            progress.setContentView(R.layout.wait);

            // Done here because it reads view positions and the image matrix, which doInBackground
            // must not touch.
            if (stickerId != 0) {
                // The sticker's place in the frame, mapped back to the photo's own pixels.
                ViewGroup.LayoutParams params = stickerView.getLayoutParams();
                place = new RectF(stickerView.getX(), stickerView.getY(),
                        stickerView.getX() + params.width, stickerView.getY() + params.height);
                Matrix inverse = new Matrix();
                // The image matrix maps photo pixels to the view, and its inverse maps the
                // sticker's rectangle back. For example, a 3000 px photo shown 1000 px wide scales
                // by 1/3, so a 300 px sticker covers 900 photo pixels.
                photoView.getImageMatrix().invert(inverse);
                inverse.mapRect(place);
                sticker = ContextCompat.getDrawable(getActivity(), stickerId).mutate();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                Bitmap result = photo;
                if (sticker != null) {
                    // decodeFile gives an immutable bitmap, and a Canvas needs a mutable one, so
                    // the sticker is drawn on a copy. The copy holds a second full-size image in
                    // memory.
                    result = photo.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(result);
                    sticker.setBounds(Math.round(place.left), Math.round(place.top),
                            Math.round(place.right), Math.round(place.bottom));
                    sticker.draw(canvas);

                    // Overwrites the photo file itself at quality 100. With no sticker the file is
                    // left as it was.
                    FileOutputStream out = new FileOutputStream(path);
                    boolean written = result.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    // If compress reports failure the task returns null, so the error toast is
                    // shown.
                    if (!written) {
                        return null;
                    }
                }
                // Save returns the file path. Share inserts the image into the device's images,
                // which returns a content URI string, or null if the insert fails.
                return save ? path : MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
                        result, getString(R.string.app_name), null);
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String saved) {
            super.onPostExecute(saved);
            progress.dismiss();
            // The fragment may have been detached while the task ran, and getActivity would then
            // be null.
            if (!isAdded()) {
                return;
            }
            if (saved == null) {
                Toast.makeText(getActivity(), getString(R.string.error_taking_photo), Toast.LENGTH_LONG).show();
            } else if (save) {
                Bundle bundle = new Bundle();
                bundle.putString("PICTURE PATH", path);

                PhotoPreview photoPreview = new PhotoPreview();
                photoPreview.setArguments(bundle);
                ((MainActivity) getActivity()).performTransaction(photoPreview);
            } else {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                // The string from insertImage is parsed back into the URI that the chooser's apps
                // read.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(saved));
                startActivity(Intent.createChooser(intent, getString(R.string.info_share_chooser)));
            }
        }
    }
}
