/*
 * Records a video or a voice message into the app's files directory and returns its path and media
 * type to the caller as the activity result. Media type 1 means video: a SurfaceView shows the
 * front camera, and recording starts from surfaceChanged once the surface has a size. Any other
 * type hides the preview and starts voice recording straight from onCreate. A countdown timer
 * limited by getMaxTime stops recording at the limit. After stopping, the retake or send buttons
 * appear. The camera, recorder, isRecording and fileName fields are shared by the recording,
 * surface and lifecycle methods.
 */
package sk.talberel.messenger.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;
import java.io.IOException;
import java.util.List;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.CameraUtils;

/**
 * Activity for video or audio message recording
 */
public class MediaMessageActivity extends AppCompatActivity implements SurfaceHolder.Callback {
	/**
	 * Limits in milliseconds, chosen by getMaxTime from the media type and the stored subscription
	 * flag. For example, video without a subscription gets 15 s.
	 */
	private static final int MAX_TIME_VOICE = 30000;
	private static final int MAX_TIME_VOICE_PREMIUM = 60000;
	private static final int MAX_TIME_VIDEO = 15000;
	private static final int MAX_TIME_VIDEO_PREMIUM = 30000;

	private Camera camera;
	/**
	 * Guards surfaceChanged so the camera is opened and recording is started once per surface.
	 * onResume clears it so setup runs again after the activity returns.
	 */
	private boolean cameraConfigured;
	private boolean isRecording;
	private int cameraId;
	private MediaRecorder recorder;
	private String fileName;
	private ImageButton sendBtn, retakeBtn, recordBtn;
	private CountDownTimer timer;
	private TextView timeTextview;
	private ConstraintLayout recordingWrap;
	private ImageView recordDot;
	/**
	 * recordTime holds remaining milliseconds from each tick until getFormattedRecordTime
	 * overwrites it with whole seconds.
	 */
	private int recordTime = 0, displayOrientation = 0, mediaType;
	/**
	 * Set by onBackPressed so that the stop triggered on leaving does not show the retake and send
	 * buttons.
	 */
	private boolean backPressed;
	private SurfaceView surfaceView;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_media_message);

		((AndroidApp) getApplication()).loadInterstitialAd();

		// A missing extra defaults to 1, meaning video.
		mediaType = getIntent().getIntExtra("media_type", 1);
		timeTextview = findViewById(R.id.record_time);
		timeTextview.setText(getFormattedRecordTime());
		recordingWrap = findViewById(R.id.recording_wrap);
		recordDot = findViewById(R.id.record_dot);

		sendBtn = findViewById(R.id.send_btn);
		// Send returns the recorded file path and media type with RESULT_OK, then closes.
		sendBtn.setOnClickListener(view -> {
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("output_file", fileName);
			intent.putExtra("media_type", mediaType);

			setResult(RESULT_OK, intent);
			finish();
		});

		retakeBtn = findViewById(R.id.retake_btn);
		// Retake builds a fresh recorder with a new timestamped file name.
		retakeBtn.setOnClickListener(view -> startRecording());

		recordBtn = findViewById(R.id.record_btn);
		recordBtn.setOnClickListener(view -> {
			if (isRecording) {
				stopRecording();
			} else {
				startRecording();
			}
		});

		if (mediaType == 1) {
			surfaceView = findViewById(R.id.camera_preview);
			holder = surfaceView.getHolder();
			holder.addCallback(this);
		} else {
			findViewById(R.id.camera_preview).setVisibility(View.GONE);
			((TextView) findViewById(R.id.title)).setText(R.string.new_voice_message);
			startRecording();
		}
	}

	/**
	 * In portrait, the width is stretched so the full-height preview keeps the camera's aspect
	 * ratio. For example, on a 1080x1920 screen with a 640x480 preview, width = 1920 / (640/480) =
	 * 1440, which is wider than the screen.
	 */
	private void updateSurfaceViewSize(int previewWidth, int previewHeight) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;

		if (height > width) {
			// Float division matters here: integer 640/480 would give 1 and a width of 1920.
			width = (int) ((float) height / ((float) previewWidth / previewHeight));
		}

		surfaceView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
	}

	private void startRecording() {
		initRecorder();

		recordingWrap.setVisibility(View.VISIBLE);
		recordBtn.setVisibility(View.VISIBLE);

		retakeBtn.setVisibility(View.GONE);
		sendBtn.setVisibility(View.GONE);

		isRecording = true;

		// Setting isRecording before prepare lets a failure reset it before the screen closes.
		try {
			// A recorder that cannot be prepared (e.g. the microphone is busy) cannot start, so it
			// is released and the screen closes with a message.
			recorder.prepare();
		} catch (IllegalStateException | IOException e) {
			e.printStackTrace();
			isRecording = false;
			recorder.release();
			finish();
			Toast.makeText(this, "Failed to record. Please, try again.", Toast.LENGTH_SHORT).show();
			return;
		}

		recorder.start();
		startTimer();
	}

	private void stopRecording() {
		isRecording = false;

		// stop throws when no valid data was recorded, e.g. right after start; the file is then
		// broken, so it is deleted and only a retake is offered. The recorder is released either way.
		boolean recorded = true;
		try {
			recorder.stop();
		} catch (Exception e) {
			recorded = false;
			new File(fileName).delete();
		}
		recorder.reset();
		recorder.release();

		// Takes the camera back from the recorder, which initRecorder unlocked.
		if (camera != null) {
			camera.lock();
		}

		stopTimer();

		recordingWrap.setVisibility(View.GONE);
		recordBtn.setVisibility(View.GONE);

		if (!backPressed) {
			retakeBtn.setVisibility(View.VISIBLE);
			sendBtn.setVisibility(recorded ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Opens the front camera only once. A failure leaves camera null, so startCameraPreview then
	 * throws inside surfaceChanged, which closes the screen with a message.
	 */
	private void openCamera() {
		if (camera == null) {
			cameraId = CameraUtils.getFrontCameraId();
			try {
				camera = Camera.open(cameraId);
				setCameraDisplayOrientation();
			} catch (Exception e) {
			}
		}
	}

	private void startCameraPreview(int viewWidth, int viewHeight) {
		// If CameraUtils finds no fitting size, the camera's default preview size is kept and the
		// view is not resized.
		Camera.Parameters cameraParameters = camera.getParameters();
		List<Camera.Size> supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
		Camera.Size previewSize = CameraUtils.getOptimalSize(supportedPreviewSizes, viewWidth, viewHeight);

		if (previewSize != null) {
			updateSurfaceViewSize(previewSize.width, previewSize.height);
			cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
			camera.setParameters(cameraParameters);
		}

		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
		}
	}

	private void initRecorder() {
		recorder = new MediaRecorder();

		if (mediaType == 1) {
			// The camera must be unlocked before setCamera so the recorder can use it;
			// stopRecording locks it again.
			camera.unlock();
			recorder.setCamera(camera);

			// The audio and video sources are set before setProfile, which MediaRecorder requires.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			String outputFile = "video_message_" + System.currentTimeMillis() + ".mp4";
			fileName = new File(getFilesDir(), outputFile).getAbsolutePath();

			// A low-quality profile whose container and video codec are overridden to MPEG-4 and
			// MPEG-4 SP.
			CamcorderProfile camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
			camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
			camcorderProfile.videoCodec = MediaRecorder.VideoEncoder.MPEG_4_SP;

			recorder.setProfile(camcorderProfile);
			recorder.setOutputFile(fileName);
			recorder.setPreviewDisplay(holder.getSurface());
			// Recorder max duration is the same limit as the countdown.
			recorder.setMaxDuration(getMaxTime());
			// Hint is the inverse of the display rotation, e.g. 90 gives 270; 0 stays 0.
			recorder.setOrientationHint((360 - displayOrientation) % 360);
		} else {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// MediaRecorder needs the output format after the source and before the output file
			// and encoder.
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

			String outputFile = "voice_message_" + System.currentTimeMillis() + ".3gp";
			fileName = new File(getFilesDir(), outputFile).getAbsolutePath();

			recorder.setOutputFile(fileName);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		}
	}

	/**
	 * Converts the screen rotation into the camera's display rotation. For a front camera with
	 * sensor orientation 270 at rotation 0: (270 + 0) % 360 = 270, and then (360 - 270) % 360 = 90
	 * to undo mirroring. For a back camera with orientation 90 at rotation 0, the result is 90.
	 */
	private void setCameraDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		int result;
		int degrees = 0;
		int rotation = getWindowManager().getDefaultDisplay().getRotation();

		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}

		// Saved for the recorder's orientation hint in initRecorder.
		displayOrientation = result;
		camera.setDisplayOrientation(result);
	}

	private void startTimer() {
		recordTime = 0;

		// Ticks once a second with the remaining milliseconds, so the label counts down from the
		// limit rather than up.
		timer = new CountDownTimer(getMaxTime(), 1000) {
			@Override
			public void onTick(long millisec) {
				recordTime = (int) millisec;

				timeTextview.setText(getFormattedRecordTime());
				// Blinks the dot: it is hidden on each tick and shown again 250 ms later.
				recordDot.setVisibility(View.INVISIBLE);

				new Handler().postDelayed(() -> recordDot.setVisibility(View.VISIBLE), 250);
			}

			@Override
			public void onFinish() {
				// Reaching the limit stops recording as if the user had pressed the record button.
				stopRecording();
			}
		}.start();
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	private int getMaxTime() {
		boolean isPremium = AppPreferences.getInstance().getBoolean("subscription_active");

		if (mediaType == 1) {
			return isPremium ? MAX_TIME_VIDEO_PREMIUM : MAX_TIME_VIDEO;
		} else {
			return isPremium ? MAX_TIME_VOICE_PREMIUM : MAX_TIME_VOICE;
		}
	}

	@SuppressLint("DefaultLocale")
	private String getFormattedRecordTime() {
		// For example, 75000 ms becomes 75 s and then "01:15".
		recordTime = recordTime / 1000;
		String time = String.format("%02d", recordTime / 60);
		time += ":" + String.format("%02d", recordTime % 60);

		return time;
	}

	@Override
	public void onBackPressed() {
		// Set before super, because leaving triggers onPause, whose stop must keep the buttons
		// hidden.
		backPressed = true;
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (cameraConfigured) {
			cameraConfigured = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing mid-recording stops it, so the file is finalised and the camera relocked before
		// leaving.
		if (isRecording) {
			stopRecording();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		if (!cameraConfigured) {
			try {
				openCamera();
				startCameraPreview(width, height);
				startRecording();
				cameraConfigured = true;
			} catch (Exception e) {
				finish();
				Toast.makeText(this, "Failed to use camera. Please, try again.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		try {
			if (isRecording) {
				recorder.stop();
				isRecording = false;
			}

			// Clearing camera lets openCamera open it again when a new surface arrives. Exceptions
			// are ignored so that teardown never crashes.
			camera.release();
			camera = null;
			recorder.release();
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {}
}
