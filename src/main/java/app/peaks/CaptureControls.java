/*
 * Runs the peak-alignment screen's controls over a panorama that wraps around horizontally.
 * SketchTouchHandler pans and pinch-zooms a window over the image, and applyCrop maps the visible
 * peaks into that window and builds a LinearSkyline. ResetClickListener steps that skyline through
 * its groups and redraws the matches. SaveImageTask draws the matches onto the image and writes
 * the result, a raw copy, a JSON sidecar and EXIF data. They share state through the
 * AbstractAlignmentActivity: linearSkyline, sketchMat, the peak lists and the offsets, so
 * applyCrop has to run before a group is advanced or an image is saved.
 */
package app.peaks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;

import androidx.exifinterface.media.ExifInterface;

import com.welbetia.ar.R;
import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.imageGallery.activities.FullScreenImageGalleryActivity;
import com.welbetia.ar.imageGallery.view.TouchImageView;

import app.camera.OverlayDrawer;
import app.camera.PeakOverlayView;
import app.camera.PictureCapture;
import app.ui.DismissDialogRunnable;
import app.ui.AbstractAlignmentActivity;
import app.capture.CaptureSession;
import app.capture.LinearSkyline;
import app.capture.Location2;
import app.capture.Peak;
import app.capture.RankedPeak;
import app.capture.RenderContext;
import app.capture.Skyline;
import app.peak.model.io.json.mapping.PeakJsonMapper;

import app.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

import org.json.JSONArray;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Base for the capture screen controls: holds the viewer activity, its image path, the zoom
 * factor, and the sketch, done and more-peaks views looked up from the activity layout.
 */
public abstract class CaptureControls
{
	public final AbstractAlignmentActivity activity;
	public final String imagePath;
	/**
	 * Scale factor handed to OverlayDrawer.drawMatches every time matches are drawn, by this class
	 * and by SaveImageTask.
	 */
	public final float zoom;
	public final Button doneButton;
	public final Button moreButton;
	public final TouchImageView sketchView;
	
	/**
	 * Views are looked up once, here, so the activity's layout must already be inflated when any
	 * control is built.
	 */
	public CaptureControls(AbstractAlignmentActivity activity, float zoom)
	{
		this.activity = activity;
		imagePath = activity.imagePath;
		this.zoom = zoom;
		
		sketchView = activity.imageView;
		doneButton = (Button)activity.findViewById(R.id.fab_reset_offsets);
		moreButton = (Button)activity.findViewById(R.id.button_save);
	}
	
	/**
	 * Adds nothing to the base. It only provides the shared activity, path, zoom and view
	 * references.
	 */
	public static class DefaultControls extends CaptureControls
	{
		public DefaultControls(AbstractAlignmentActivity activity, float zoom)
		{
			super(activity, zoom);
		}
	}
	
	/**
	 * Registered on the more-peaks button. Each click moves the skyline to its next group and redraws
	 * that group's matches over originalMat.
	 */
	public static class ResetClickListener extends CaptureControls implements View.OnClickListener {
		public final Mat originalMat;
		public final Button firstButton;
		public final Button secondButton;
		public final Button thirdButton;

		public ResetClickListener(AbstractAlignmentActivity activity, Mat originalMat, float zoom) {
			super(activity, zoom);
			this.originalMat = originalMat;
			firstButton = (Button) activity.findViewById(R.id.button_grid_zoom_in);
			secondButton = (Button) activity.findViewById(R.id.button_grid_zoom_out);
			thirdButton = (Button) activity.findViewById(R.id.button_reset);
			// Building the listener is enough to wire it: it registers itself on moreButton.
			moreButton.setOnClickListener(this);
			MainActivity.updateModeButtons(firstButton, secondButton, thirdButton);
		}

		@Override
		public void onClick(View v) {
			Skyline s = activity.linearSkyline;
			// linearSkyline is only set by applyCrop, so before the first crop a click does
			// nothing.
			if(s == null) return;
			
			activity.linearSkyline.advanceGroup();
			// The three mode buttons are enabled according to the group index the skyline has just
			// advanced to.
			MainActivity.setModeButtonsEnabled(activity.linearSkyline.currentGroupIndex, firstButton, secondButton, thirdButton);

			TouchImageView image = sketchView;
			// Each click starts again from originalMat, so only the current group's matches appear
			// and earlier groups are not drawn on top.
			Mat mat = originalMat.clone();
			Bitmap bmp = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(mat, bmp);

			Canvas c = new Canvas(bmp);
			OverlayDrawer.drawMatches(activity.linearSkyline, c, zoom);
			image.setImageBitmap(bmp);

			// Once any group has been shown, the done button is enabled.
			doneButton.setEnabled(true);
			
		}
	}
	
	/**
	 * Pans, with one finger, and pinch-zooms a window over the panorama. offsetX and offsetY are
	 * the window's top-left in source pixels, and offsetX wraps around the image width. Each
	 * change is pushed to the peak overlay and the activity.
	 */
	public static class SketchTouchHandler extends CaptureControls
			implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener
	{
		public ScaleGestureDetector scaleDetector;
		/**
		 * zoomLevel 1 shows viewWidth by viewHeight source pixels. Larger values shrink the
		 * window.
		 */
		public float zoomLevel = 1f;
		public float lastX;
		public float lastY;
		/**
		 * A value of 0 means no window size has been recorded yet. onScale then falls back to the
		 * view size.
		 */
		public int prevWidth = 0;
		public int prevHeight = 0;
		public int offsetX;
		public int offsetY;
		public int viewWidth;
		public int viewHeight;

		public Mat fullMat;
		public Mat sourceMat;
		public Mat sketch;
		public Mat viewMat;
		public final PeakOverlayView overlay;

		public SketchTouchHandler(AbstractAlignmentActivity activity, float zoom)
		{
			super(activity, zoom);
			this.overlay = activity.peakOverlay;
            
            CaptureSession set = WelbeTia.sessionController.getCurrentPanorama();
            // Without a current panorama the constructor returns with sourceMat, viewMat, fullMat
            // and scaleDetector still null.
            if(set == null)
            {
            	return;
            }
            
            sourceMat = set.currentSet.image.clone();
            viewMat = set.getLastResult().image.clone();
            viewWidth = viewMat.width();
            viewHeight = viewMat.height();
            // The starting window position is taken from the grid size's two entries, x then y.
            int[] offsets = set.getGridSize();
            offsetX = offsets[0];
            offsetY = offsets[1];
            
            scaleDetector = new ScaleGestureDetector(activity, this);
            
            // want to concat multiple copies of the matched image so that we can crop
            // across the seam
            fullMat = new Mat();
            // The full-width submat is the whole image, so fullMat is the image twice side by
            // side, 2W wide. For W=1000, a window at offsetX 900 that is 300 wide reads columns
            // 900–1199, which are source columns 900–999 and then 0–199.
            Core.hconcat(Arrays.asList(sourceMat, sourceMat.submat(0, sourceMat.height(), 0, sourceMat.width())), fullMat);
		}
		
		/**
		 * Keeps offsetY inside the image and wraps offsetX into [0, W). With W=1000: -50 gives
		 * 950, 1200 gives 200, and -1500 gives -500 % 1000 = -500, which then becomes 500. The
		 * bottom check runs after the top check, so it wins if both apply.
		 */
		public final void clampOffsets()
		{
			// make sure we don't crop off the top or bottom
        	if(offsetY < 0) offsetY = 0;
        	if(offsetY + viewMat.height() > sourceMat.height()) 
        		offsetY = sourceMat.height() - viewMat.height();

        	// make sure we don't crop off the left or right
        	int viewX = (offsetX + sourceMat.width()) % sourceMat.width();
        	offsetX = viewX < 0 ? sourceMat.width() + viewX : viewX;
		}
		
		/**
		 * Cuts the window for the current offsets and zoom level out of fullMat again, as onScale
		 * does, and shows it with its peaks on the overlay.
		 */
		public void applyTransform()
		{
			// For example, viewWidth 800 at zoomLevel 1.25 gives a window 640 wide.
			int width = (int) (viewWidth / zoomLevel);
			int height = (int) (viewHeight / zoomLevel);
			prevWidth = width;
			prevHeight = height;
			clampOffsets();
			// clampOffsets measures against the previous viewMat's height, so the new height is
			// checked again against fullMat.
			if(offsetY + height > fullMat.height()) offsetY = fullMat.height() - height;
			// viewMat is a view into fullMat's pixels, not a copy.
			viewMat = fullMat.submat(new Rect(offsetX, offsetY, width, height));
			overlay.getSketchOverlay().dstMat = viewMat;
			updatePeaks();
			overlay.setLeftOffsetSketch(offsetX);
			overlay.setTopOffsetSketch(offsetY);
		}
		
		/**
		 * Draws the crop box on the full image and maps visible peaks into crop and preview
		 * coordinates. It then builds a new LinearSkyline and draws its matches onto a fresh copy
		 * of the image stored as activity.sketchMat.
		 */
		public void applyCrop()
		{
			// Works on a clone so that the box and dots drawn here never reach sourceMat.
			Mat mat = sourceMat.clone();
			int endX = offsetX + viewMat.width();
			int endY = offsetY + viewMat.height();
			
			if(offsetY + viewMat.height() > sourceMat.height())
				offsetY = sourceMat.height() - viewMat.height();
			
			Bitmap bmp = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(mat, bmp);
			
			Mat subMat = null;
			// The window crosses the right edge. With W=1000, offsetX 900 and width 300, endX is
			// 1200, so wraps is true and endX becomes 200.
			boolean wraps = endX > mat.width();
			if(wraps)
			{
				endX %= mat.width();
				// Appending the first window-width columns lets the crossing window be cut as one
				// contiguous rectangle.
				Core.hconcat(Arrays.asList(mat, mat.submat(0, mat.height(), 0, viewMat.width())), mat);
				subMat = mat.submat(new Rect(offsetX, offsetY, viewMat.width(), viewMat.height()));
				
				// drop the appended strip again
				mat = mat.submat(new Rect(0, 0, sourceMat.width(), sourceMat.height()));
			}
			else
			{
				subMat = mat.submat(new Rect(offsetX, offsetY, viewMat.width(), viewMat.height()));
			}
			
			Bitmap subMatBmp = Bitmap.createBitmap(subMat.width(), subMat.height(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(subMat, subMatBmp);
			
			Mat originalMat = Imgcodecs.imread(imagePath, Imgcodecs.IMREAD_COLOR);
			Bitmap rgbBitmap = Bitmap.createBitmap(originalMat.width(), originalMat.height(), Bitmap.Config.ARGB_8888);
			AppUtils.copyMatToBitmap(originalMat, rgbBitmap);
			// The new sketchMat is installed before the old one is released. activity.sketchMat
			// must already be non-null here.
			Mat oldResult = this.activity.sketchMat;
			activity.sketchMat = originalMat.clone();
			oldResult.release();
			
			Canvas canvasSketch = new Canvas(rgbBitmap);
			Canvas canvasCropFullscreen = new Canvas(bmp);
			Canvas canvasCrop = new Canvas(subMatBmp);
			// drawBox is given the wrap flag and the wrapped endX along with the offsets.
			OverlayDrawer.drawBox(mat, wraps, offsetX, offsetY, endX, endY, canvasCropFullscreen);
			
			// A copy, so the activity's list is a separate list object from the session's peaks.
			List<Peak> allPeaks = new ArrayList<>(WelbeTia.sessionController.getCurrentPanorama().currentSet.peaks);

			this.activity.skylinePeaks  = allPeaks;
			// linearPeaks is rebuilt from empty on every crop.
			this.activity.linearPeaks  = new ArrayList<>();
			
			String side = OverlayDrawer.renderer.getSide().label;
			
			// Scales crop coordinates to the activity's originalMat. For example, originalMat 4000
			// wide and a crop 800 wide gives 5.
			float widthResizeFactor = (float) this.activity.originalMat.width() / subMatBmp.getWidth();
			float heightResizeFactor = (float) this.activity.originalMat.height() / subMatBmp.getHeight();
			
			for(Peak peak : this.activity.skylinePeaks)
			{
				if(!peak.visible) continue;
				int origX = peak.column, origY = peak.displayRow;
				int xConverted = origX, yConverted = origY;
				// Every visible peak is dotted on the full image at its panorama position, whether
				// or not it falls inside the window.
				OverlayDrawer.drawDot(canvasCropFullscreen, xConverted,  yConverted);
				if(AppUtils.isInWindow(viewMat, sourceMat, offsetX, offsetY, origX, origY, side))
				{
					// A peak past the seam is measured from the wrapped start. With W=1000,
					// offsetX 900 and peak x 100, x becomes 1000 + 100 − 900 = 200.
					if(origX >= offsetX)
							xConverted = origX - offsetX;
						else
							xConverted = mat.width() + origX - offsetX;
						yConverted = origY - offsetY;
					OverlayDrawer.drawDot(canvasCrop, xConverted, yConverted);
					try
					{
						xConverted = Math.round(xConverted * widthResizeFactor);
						yConverted = Math.round(yConverted * heightResizeFactor);
						// If withOffset throws, the exception is printed and that peak is left out
						// of linearPeaks.
						Peak localPeak = CaptureSession.withOffset(peak, xConverted, yConverted);
						activity.linearPeaks.add(localPeak);
					}
					catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}
				}
			}

			// Copies the drawn dots and box back into subMat and mat, which are then handed to the
			// LinearSkyline.
			Utils.bitmapToMat(subMatBmp, subMat, false);
			Utils.bitmapToMat(bmp, mat, false);
			
			RenderContext context = new RenderContext();

			// view angle of the matched image converted to the cropped width, scaled to the preview
			float angle = Math.round(widthResizeFactor * Math.round(WelbeTia.sessionController.getCurrentPanorama().currentSet.viewAngle * WelbeTia.sessionController.getCurrentPanorama().currentSet.image.width() / 360f) * 360f / subMat.width());
			
			LinearSkyline sky = new LinearSkyline(subMat, this.activity.linearPeaks, this.activity.location, mat);
			sky.computeGroups(context, angle);
			this.activity.linearSkyline = sky;
			
			// Matches are drawn on rgbBitmap, a fresh read of imagePath, and then copied into the
			// sketchMat that was just installed.
			OverlayDrawer.drawMatches(this.activity.linearSkyline, canvasSketch, zoom);
			AppUtils.copyBitmapToMat(rgbBitmap, this.activity.sketchMat);
			rgbBitmap.recycle();
			bmp.recycle();
			subMatBmp.recycle();
		}
		
		/**
		 * Puts the current peaks that fall inside the window on the overlay, in coordinates scaled
		 * to originalMat's size.
		 */
		public final void updatePeaks()
		{
			Skyline set = WelbeTia.sessionController.getCurrentPanorama().currentSet;
			int localOffsetX = offsetX, localOffsetY = offsetY;
			
			String side = OverlayDrawer.renderer.getSide().label;
        	List<Peak> peaks;
        
        	// With no current set the overlay keeps the peaks it already had.
        	if(set == null) return;
        	peaks = set.currentPeaks();
        
        	List<RankedPeak> displayPeaks = new ArrayList<>(peaks.size());
        
        	for(Peak peak : peaks)
        	{
        		int origX = peak.column, origY = peak.displayRow;

        		if(AppUtils.isInWindow(viewMat, sourceMat, localOffsetX, localOffsetY, origX, origY, side))
				{
					// Same wrap rule as applyCrop. A peak left of offsetX has W added so that it
					// lands after the seam.
					int transformX = origX >= localOffsetX ? 
							origX - localOffsetX : sourceMat.width() + origX - localOffsetX;
					int transformY = origY - localOffsetY;
					
					// For example, originalMat 4000 wide and a window 640 wide gives 6.25.
					float widthResizeFactor = ((float) this.activity.originalMat.width() / viewMat.width());
					float heightResizeFactor = ((float) this.activity.originalMat.height() / viewMat.height());
					
					transformX = Math.round(transformX * widthResizeFactor);
					transformY = Math.round(transformY * heightResizeFactor);
        			
        			displayPeaks.add(new RankedPeak(peak, transformX, transformY));
				}
        	
        		// Sorting after each peak ends with the same order as sorting once, which is
        		// RankedPeak's natural order.
        		Collections.sort(displayPeaks);
        	}
        
        	overlay.setPeaks(displayPeaks);
		}
		
		/**
		 * Any pan or zoom shows the confirm and cancel buttons.
		 */
		public final void showControls()
		{
			Button saveButton = (Button)activity.findViewById(R.id.align_button_confirm);
			
			((Button)activity.findViewById(R.id.cancel_button)).setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.VISIBLE);
		}
		
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// Span changes of 10 px or less are ignored but still return true, so the detector
			// starts measuring again from there.
			boolean enoughChange = Math.abs(detector.getCurrentSpan() - detector.getPreviousSpan()) > 10;
			if(enoughChange)
			{
				float lastZoomLevel = zoomLevel;
				if(detector.getScaleFactor() > 1.0)
					zoomLevel += 0.05;
				else
					zoomLevel -= 0.05;
				// Kept on whole 0.05 steps between 0.1 and 2, so the limits below compare equal.
				zoomLevel = Math.max(0.1f, Math.min(2f, Math.round(zoomLevel * 20) / 20f));
				
				// At 1, 2 or 0.1 the new zoomLevel is kept but the window is not changed.
				// Returning false lets the detector keep adding up span.
				if(zoomLevel == 1f || zoomLevel == 2f || zoomLevel == 0.1f) return false;
				
				try
				{
					// The first zoom before any applyTransform measures from the full view size.
					if(prevWidth == 0 || prevHeight == 0)
					{
						prevWidth = viewWidth;
						prevHeight = viewHeight;
					}
					
					// size of the view window at the current zoom level, centred on the previous window
					int shrunkenWidth = (int) (viewWidth / zoomLevel);
					int shrunkenHeight = (int) (viewHeight / zoomLevel);
					// A window larger than the image cannot be cut: the step is undone before
					// anything changes.
					if(shrunkenWidth > sourceMat.width() || shrunkenHeight > sourceMat.height())
					{
						zoomLevel = lastZoomLevel;
						return false;
					}
					// Keeps the window's centre in place. With prev 800 and zoomLevel 1.25 the new
					// width is 640, so offsetX moves right by 80. Zooming out gives a negative
					// shift.
					int offWidth = (prevWidth - shrunkenWidth) / 2;
					int offHeight = (prevHeight - shrunkenHeight) / 2;
					
					prevWidth = shrunkenWidth;
					prevHeight = shrunkenHeight;

					offsetX += offWidth;
					offsetY += offHeight;
					
					clampOffsets();
					
					// make sure we don't go beyond the height of the image
					if(offsetY + shrunkenHeight > fullMat.height()) offsetY = fullMat.height() - shrunkenHeight;

					Rect rect = new Rect(offsetX, offsetY, shrunkenWidth, shrunkenHeight);
					// This fits inside fullMat, as shrunkenWidth is at most the source width.
					viewMat = fullMat.submat(rect);

					overlay.getSketchOverlay().dstMat = viewMat;
					updatePeaks();
					overlay.setLeftOffsetSketch(offsetX);
					overlay.setTopOffsetSketch(offsetY);
					// The offsets are copied to the activity and to its touchHandler so that every
					// holder sees the same window.
					activity.leftOffset = offsetX;
					activity.topOffset = offsetY;
					activity.touchHandler.offsetX = offsetX;
					activity.touchHandler.offsetY = offsetY;
					activity.peakOverlay.invalidate();
					overlay.invalidate();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			    showControls();
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// One pointer pans. Events with more pointers go to the scale detector.
			if(event.getPointerCount() == 1)
			{
				
			    if (event.getAction() == MotionEvent.ACTION_DOWN) {
			       lastX = event.getX(); 
			       lastY = event.getY();
			    }
			    else if(event.getAction() == MotionEvent.ACTION_MOVE)
			    {
					// dx is last minus current, so dragging right gives a negative dx and moves
					// the window left in the image.
					float dx = lastX - event.getX();
					float dy = lastY - event.getY();
					lastX = event.getX();
					lastY = event.getY();
					PreviewSize displayDims;
					// The drag is measured against the overlay view's size when it exists, and
					// otherwise against the default display.
					if(WelbeTia.overlayView != null) displayDims = WelbeTia.overlayView;
				    else displayDims = PreviewSize.fromDisplay(AppUtils.getDefaultDisplay(activity));
					// Trace: a 108 px drag on a 1080-wide display is 0.1 of the screen. Under a
					// 60° field of view that is 6°. With viewMat 640 wide, 10.67 px/° gives about
					// a 64 px shift.
					float[] displayFraction = new float[] { dx / displayDims.width, dy / displayDims.height };
					FieldOfView fov = WelbeTia.fieldOfView;
					float[] fovDegrees = { fov.horizontalAngle, fov.verticalAngle };
					float[] shiftDegrees = new float[] { displayFraction[0] * fovDegrees[0] % 360, displayFraction[1] * fovDegrees[1] };
					float pixelsPerDegreeX = (float) viewMat.width() / fovDegrees[0];
					float pixelsPerDegreeY = (float) viewMat.height() / fovDegrees[1];
					float xShift = pixelsPerDegreeX * shiftDegrees[0];
					float yShift = pixelsPerDegreeY * shiftDegrees[1];
					offsetX = Math.round(offsetX + xShift);
					offsetY = Math.round(offsetY + yShift);
				    // Panning only moves the offsets and the peaks. viewMat itself is not cut
				    // again here.
				    clampOffsets();
				    
					updatePeaks();
					overlay.setLeftOffsetSketch(offsetX);
					overlay.setTopOffsetSketch(offsetY);
					activity.leftOffset = offsetX;
					activity.topOffset = offsetY;
					activity.touchHandler.offsetX = offsetX;
					activity.touchHandler.offsetY = offsetY;
					activity.peakOverlay.invalidate();
					showControls();
					// Triggers v's click handling on each move step.
					v.performClick();
				}
			}
			else
			{
				scaleDetector.onTouchEvent(event);
			}
			return true;
		}
	}
	
	/**
	 * This is an inner class, so zoom and sketchView come from the enclosing instance that created
	 * it. doInBackground needs activity.linearSkyline and activity.sketchMat to be set.
	 */
	public class SaveImageTask extends AsyncTask<Void, Void, Void> 
	{
		public String path;
		public AbstractAlignmentActivity activity;
		public Location2 location;

		public SaveImageTask(String path, AbstractAlignmentActivity activity, Location2 location)
		{
			this.path = path;
			this.activity = activity;
			this.location = location;
		}

		@Override
		public Void doInBackground(Void... params) 
		{
		    Mat mat = Imgcodecs.imread(path, Imgcodecs.IMREAD_COLOR);
			Bitmap bmp = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
			AppUtils.copyMatToBitmap(mat, bmp);
			Canvas c = new Canvas(bmp);
			OverlayDrawer.drawMatches(activity.linearSkyline, c, zoom);
			
			// sketchMat receives the annotated image, and that image is what gets written to disk.
			AppUtils.copyBitmapToMat(bmp, activity.sketchMat);
			
		    Bitmap bmpColor = Bitmap.createBitmap(activity.sketchMat.width(), activity.sketchMat.height(), Bitmap.Config.ARGB_8888);
		    // matToBitmap needs RGBA, so the mat is converted for the bitmap and then converted
		    // back to BGR for imwrite.
		    Imgproc.cvtColor(activity.sketchMat, activity.sketchMat, Imgproc.COLOR_BGR2RGBA);
			Utils.matToBitmap(activity.sketchMat, bmpColor);
			Imgproc.cvtColor(activity.sketchMat, activity.sketchMat, Imgproc.COLOR_RGBA2BGR);
			// The bitmap is set on the UI thread, because this method runs on a background thread.
			sketchView.post(() -> sketchView.setImageBitmap(bmpColor));
			// save this mat as the jpg at the save path
			String photoName = "PKLNS_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String fullPath;
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
			{
				fullPath = OriginalsStorage.getPrivateJpgPath(photoName);
			}
			else fullPath = OriginalsStorage.getPublicJpgPath(photoName);

			// The watermark goes onto sketchMat after the preview bitmap was taken, so only the
			// written file carries it.
			PictureCapture.PictureSaveTask.addWatermark(activity.sketchMat);

			Imgcodecs.imwrite(fullPath, activity.sketchMat);
			
			String rawPath = OriginalsStorage.getJpgPath(photoName);
			
			File input = new File(path);
	        Bitmap origBitmap = BitmapFactory.decodeFile(input.getAbsolutePath());
	        
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        // The raw copy is the decoded source re-encoded as JPEG at quality 100, not the source
	        // file's own bytes.
	        origBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	        byte[] currentByteArray = bos.toByteArray();
	        
	 		PictureCapture.PictureSaveTask.writeFile(rawPath, currentByteArray);
	        try
	        {
				ExifInterface exif = new ExifInterface(input);

				// A missing Model tag is replaced by a fixed message.
				String model = exif.getAttribute("Model") == null ? "Device name not detected." : exif.getAttribute("Model");

				JSONArray peaks = new JSONArray();
				for(Peak peak : activity.linearSkyline.visiblePeaks)
				{
					peaks.put(PeakJsonMapper.toJson(peak));
				}
				
				// The sidecar records the visible peaks with the zoom, output size, field of view
				// and location.
				PictureCapture.PictureSaveTask.writeSidecarJson(OriginalsStorage.getJsonPath(photoName), model, zoom, activity.sketchMat.width(), activity.sketchMat.height(), WelbeTia.fieldOfView.horizontalAngle, WelbeTia.fieldOfView.verticalAngle, location, peaks);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
	        
	        // EXIF is taken from the source file at path and written onto the raw copy.
	        PictureCapture.PictureSaveTask.writeExif(location.toArray(), path, rawPath);
	        
	        // From Android Q on, the JPEG is written to private storage first and then copied to
	        // the gallery, and the public copy gets the EXIF data.
	        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
	        {
	        	PictureCapture.PictureSaveTask.copyToGallery(fullPath, photoName);
				String publicFullPath = OriginalsStorage.getPublicJpgPath(photoName);
				PictureCapture.PictureSaveTask.writeExif(location.toArray(), path, publicFullPath);
	        }
	        else
	        	PictureCapture.PictureSaveTask.writeExif(location.toArray(), path, fullPath);
	        
			return null;

		}
		
		@Override
		public void onPostExecute(Void params) 
		{
			if(activity.progressDialog != null && activity.progressDialog.isShowing()){
				FabButton fabButton = (FabButton) activity.progressDialog.findViewById(R.id.fab_progress);
				if (fabButton != null) {
					fabButton.onProgressCompleted();
				}
				// The progress dialog is dismissed 500 ms after its button shows completion.
				activity.handler.postDelayed(new DismissDialogRunnable(activity), 500);
			}
			
			Intent intent = new Intent(activity, FullScreenImageGalleryActivity.class);
		    intent.putExtra("fromUploadImage", true);
			activity.startActivity(intent);

			// These buttons are re-enabled only here, once saving has finished.
			activity.alignButton.setEnabled(true);
			activity.saveButton.setEnabled(true);
			activity.findViewById(R.id.fab_reset_offsets).setEnabled(true);
		}

	}
	
	public static class SaveClickListener extends CaptureControls implements View.OnClickListener
	{
		public final Location2 location;
		public final String path;
		public SaveClickListener(AbstractAlignmentActivity activity, float zoom, Location2 location, String path)
		{
			super(activity, zoom);
			this.location = location;
			this.path = path;
		}
		
		@Override
		public void onClick(View v) 
		{
			activity.showProgress(TaskType.SAVE_CAPTURE);
			// Because this listener extends CaptureControls, it is the enclosing instance of the
			// new task, which supplies zoom and sketchView.
			new SaveImageTask(path, activity, location).execute();
		}
	}
}
