package com.evdenor.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dl.LayoutIds;
import dl.Logger;
import dl.ViewIds;

/**
 * This is a singleton class that handles rich push notifications.
 */
enum PushReceiver implements RequestParamsProvider
{
	/**
	 * Enum singleton. context and storage stay null until init runs, and most methods need them.
	 */
	INSTANCE;

	private Context context;

	private Preferences storage;

	private static final int IMAGE_WIDTH	= 384;
	private static final int IMAGE_HEIGHT	= 192;

	/**
	 * Kept from the last buildNotification call. Below API 23, updateCarousel rebuilds the
	 * notification from it.
	 */
	private NotificationCompat.Builder	builder;

	/**
	 * Inflates carousel layout, creates pending intents
	 * and builds the carousel images and their views.
	 *
	 * @param carouselJson	The rich payload as json string.
	 * @param parentViews	Notification views.
	 * @param notifIntent	The intent that triggered the notification.
	 * @param notificationId The ID for this notification.
	 *
	 * @return Notification layout containing the carousel and images
	 * or null if an error occurred.
	 */
	private RemoteViews buildCarouselViews(String carouselJson, RemoteViews parentViews, Intent notifIntent, int notificationId)
	{
		// Images are downloaded with blocking streams on the calling thread, so this cannot run on
		// the main thread.
		try
		{
			JSONObject carousel = new JSONObject(carouselJson);

			JSONArray images = carousel.optJSONArray("images");
			// "to" is the flip interval in seconds and defaults to 3, so the default is 3000 ms.
			// It is applied only below API 26; on 26 and up, buildNotification wires previous and
			// next buttons instead.
			int flipInterval = carousel.optInt("to", 3);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				parentViews.setInt(ViewIds.carousel, "setFlipInterval", flipInterval * 1000);


			// Parse the image URLs and deep links
			if (images == null)
			{
				Logger.debug("PIONM pCJ No images found in JSON");
				return null;
			}

			// At most five images are shown
			int len = images.length();
			// Only the first five entries are tried. A bad entry among them is skipped, not
			// replaced by a later one, so with 7 entries and one failure the carousel gets 4
			// images.
			int max = 5;
			int numImages = (len > max) ? max : len;
			// Insertion order gives each image its page-indicator position.
			Map<Bitmap, String> imageLinks = new LinkedHashMap<>(5);

			JSONObject obj;
			for (int i = 0; i < numImages; i++)
			{
				obj = images.optJSONObject(i);
				if (obj == null)
				{
					Logger.debug("PIONM pCJ obj at " + i + " is null");
					continue;
				}

				//***** Get the image data *****//
				String url = obj.optString("url");
				String deepLink = obj.optString("dl");

				Logger.debug("PIONM pCJ Getting image.. " + url);
				Logger.debug("PIONM pCJ Deeplink: " + deepLink);

				// Store image as key and deep link as value in an ordered data structure
				if ((!TextUtils.isEmpty(url)) && (!TextUtils.isEmpty(deepLink)))
				{
					// An entry is used only when both url and dl are non-empty.
					try
					{
						URL imageUrl = new URL(url);

						BitmapFactory.Options opts = new BitmapFactory.Options();
						// drawPageIndicators draws on this bitmap with a Canvas, which needs a
						// mutable bitmap.
						opts.inMutable = true;

						InputStream stream = imageUrl.openStream();
						Bitmap image = BitmapFactory.decodeStream(stream, null, opts);
						stream.close();
						if (image == null)
						{
							Logger.debug("PIONM pCJ Error decoding fetched image");
						}
						else
						{
							imageLinks.put(image, deepLink);
						}
					}
					catch (IOException e)
					{
						// A failed download drops only this image; the remaining entries are still
						// tried.
						Logger.debug("PIONM pCJ Error fetching image: " + e.getMessage());
					}
				}
				else
				{
					Logger.debug("PIONM pCJ url/dl is null");
				}
			}

			// Construct the image views
			int numImagesAdded = imageLinks.size();
			RemoteViews views;

			// Add the child views to the parent parentViews
			Bitmap image;
			String deepLink;
			// The index is 1-based, matching the 1..indicatorCount loop in drawPageIndicators.
			int index = 1;
			for (Map.Entry<Bitmap, String> entry : imageLinks.entrySet())
			{
				image	 = entry.getKey();
				deepLink = entry.getValue();

				// Create the image view
				views = new RemoteViews(context.getPackageName(), LayoutIds.carouselItem);

				image = scaleBitmap(image);
				image = drawPageIndicators(image, index, numImagesAdded);

				// A time-based request code plus the image's index gives each image its own
				// PendingIntent, even within one millisecond. Without it, FLAG_UPDATE_CURRENT would
				// overwrite the deep link of earlier images.
				int pending_intent_id = (int)System.currentTimeMillis() + index;
				views.setImageViewBitmap(ViewIds.carouselImage, image);

				//***** Add pending intents *****//

				int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;

                // Intent launched when clicking on the image
				Intent clickIntent = new Intent(context, PIORemoteViewClickReceiver.class);
				// The notification's extras are copied first; the click-specific extras put
				// afterwards override any keys with the same name.
				clickIntent.replaceExtras(notifIntent);
				clickIntent.putExtra("click_src", "image");
				clickIntent.putExtra("notificationId", notificationId);
				clickIntent.putExtra("dl", deepLink);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pending_intent_id, clickIntent, flags);
				views.setOnClickPendingIntent(ViewIds.carouselImage, pendingIntent);

				// Add the image view
				parentViews.addView(ViewIds.carousel, views);

				// Increment the index counter for page indicator
				index++;
			}

			// Store the numImagesAdded in storage for carousel re-creation
			if (numImagesAdded > 0)
			{
				// The count is stored for updateCarousel's wrap-around. It is one stored value
				// shared by all notifications.
				storage.putInt("carousel_image_count", numImagesAdded);
				// A new carousel starts at its first image.
				storage.putInt("carousel_position", 0);
				return parentViews;
			}
		}
		catch (JSONException e)
		{
			Logger.debug("PIONM pCJ Error building carousel: " + e.getMessage());
		}

		// Reached on a JSON error or when no image was added, so null means no carousel.
		return null;
	}

	/**
	 * Scale the supplied bitmap to fit IMAGE_WIDTH x IMAGE_HEIGHT (height scaled by screen density)
	 * maintaining the aspect ratio.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap)
	{
		// Convert the target height from dp to pixels
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		// The target height is converted from dp to pixels; at 320 dpi, 192 * 320 / 160 = 384 px.
		// The width limit of 384 is not density-scaled.
		int imageHeightPx = ((IMAGE_HEIGHT * dpi) / DisplayMetrics.DENSITY_DEFAULT);

		// Get the aspect ratio
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float aspectRatio = (float) width / height;

		int computedWidth = IMAGE_WIDTH;
		int computedHeight = imageHeightPx;

		// The image is fitted inside the target box. With a 384 x 384 box, an 800 x 400 image
		// becomes 384 x 192, and a 400 x 800 image becomes 192 x 384.
		if ((IMAGE_WIDTH / (float) imageHeightPx) > aspectRatio)
		{
			computedWidth = (int) (imageHeightPx * aspectRatio);
		}
		else
		{
			computedHeight = (int) (IMAGE_WIDTH / aspectRatio);
		}
		return Bitmap.createScaledBitmap(bitmap, computedWidth, computedHeight, true);
	}

	/**
	 * Draw the page indicators filled/unfilled circles depending on which image is displayed.
	 *
	 * @param original		The Bitmap to use as the canvas for drawing.
	 * @param index			The index of the page to draw the marker for.
	 * @param indicatorCount The number of indicators to draw.
	 *
	 * @return the modified bitmap.
	 */
	private Bitmap drawPageIndicators(Bitmap original, int index, int indicatorCount)
	{
		// Set up the canvas to draw on the bitmap
		Canvas canvas = new Canvas(original);
		// Dots have a 10 px radius, sit 19 px above the bottom and are spaced 40 px apart. The
		// start offset uses 32 px per dot, so a 384 px wide image with 3 dots starts at 192 - 48 =
		// 144 and puts the dots at 144, 184 and 224.
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();

		// Start left of the horizontal center, near the bottom of the bitmap
		float xPos = canvasWidth / 2f - indicatorCount * 32f / 2f;
		float yPos = canvasHeight - 19;

		// Set up the paint for drawing indicators
		Paint drawPaintSelected = new Paint();
		// Alpha 178 is about 70% opaque. The current page is drawn light and the other pages dark.
		drawPaintSelected.setColor(Color.argb(178, 238, 238, 238));
		drawPaintSelected.setAntiAlias(true);

		Paint drawPaintUnselected = new Paint();
		drawPaintUnselected.setColor(Color.argb(178, 68, 68, 68));
		drawPaintUnselected.setAntiAlias(true);

		// Save the canvas
		canvas.save();

		// Draw the dots
		for (int i = 1; i <= indicatorCount; i++)
		{
			if (i == index)
			{
				canvas.drawCircle(xPos, yPos, 10f, drawPaintSelected);
			}
			else
			{
				canvas.drawCircle(xPos, yPos, 10f, drawPaintUnselected);
			}

			// Move to the next position
			xPos += 40f;
		}

		// Restore the canvas
		canvas.restore();

		return original;
	}

	/**
	 * Get the big content view.
	 *
	 * @param context		A Context subclass to be used for recovering an instance of Builder
	 * @param notification	The Android Notification for which the big content view is to be extracted.
	 *
	 * @return A RemoteViews object or null
	 */
	private RemoteViews getBigContentView(Context context, Notification notification)
	{
		// An existing big view is used first. From API 24 the view is rebuilt from the
		// notification. Older versions return null, and updateCarousel then does nothing.
		RemoteViews view;
		if (notification.bigContentView != null)
		{
			view = notification.bigContentView;
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				view = Notification.Builder.recoverBuilder(context, notification).createBigContentView();
			}
			else
			{
				view = null;
			}
		}

		return view;
	}

	private String getPermissionsJson()
	{
		// Produces ["alerts"] when notifications are enabled and [] otherwise.
		JSONArray arr = new JSONArray();
		if (NotificationManagerCompat.from(context).areNotificationsEnabled())
			arr.put("alerts");

		return arr.toString();
	}

	private Map<String, String> getRequestParams()
	{
		// Returns null until init has supplied a context.
		if (context == null)
		{
			Logger.debug("PIONM gRC context is null, call init first.");
			return null;
		}

		Map<String, String> params = new HashMap<>();
		params.put("perm", getPermissionsJson());

		return	params;
	}

	/**
	 * Handles click-action for notifications and in-app elements.
	 *
	 * @param notifIntent the Intent that triggered this callback.
	 */
	void handleClickIntent(Context context, Intent notifIntent)
	{
		// Only clicks that carry a "dl" extra are handled. The notification is cancelled using the
		// context from init, and the id defaults to -1 when it is missing.
		if (notifIntent.hasExtra("dl"))
		{
			// Get the URL and cancel the notification
			int notificationId = notifIntent.getIntExtra("notificationId", -1);
			NotificationManagerCompat.from(this.context).cancel(notificationId);

			//------ Close the notification shade ------//
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

			// Launch the URL
			Intent viewUrlIntent = null;
			String url = notifIntent.getStringExtra("dl");

			Logger.debug("PIONM hIC Launching " + url);

			// A non-empty deep link opens through ACTION_VIEW. NEW_TASK is needed because the
			// context may not be an activity.
			if (!TextUtils.isEmpty(url))
			{
				viewUrlIntent = new Intent(Intent.ACTION_VIEW);
				viewUrlIntent.setData(Uri.parse(url));
				viewUrlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			else
			{
				// With an empty link, the app launcher activity opens instead and receives every
				// extra from the notification.
				viewUrlIntent = new Intent(this.context, EvdeNorActivityLauncher.class);
				viewUrlIntent.putExtra("evdeNorLaunchSource", "pushNotification");
				viewUrlIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				viewUrlIntent.putExtras(notifIntent);
			}

			try
			{
				context.startActivity(viewUrlIntent);
			}
			catch (ActivityNotFoundException e)
			{
				Logger.debug("PIONM hIC " + e.getMessage());
			}
		}
	}

	/**
	 * Handles rich-push messages received from Firebase Cloud Messaging.
	 * Invokes the {@link NotificationImageFetchTask} to create and display notification.
	 *
	 * @param remoteMessage the message received from Firebase Cloud Messaging.
	 */
	void handleMessage(RemoteMessage remoteMessage )
	{
		Logger.debug("PIONM hM");

		if (context == null)
		{
			Logger.debug("PIONM hM Context is null... call init() first");
			return;
		}
		// Only messages recognised as rich push become a notification here; everything else is
		// logged and ignored.
		if (remoteMessage == null)
		{
			Logger.debug("PIONM hM remoteMessage is null");
			return;
		}

		// If the message is a rich push, create notification
		if (isRichPushMessage(remoteMessage))
		{
			Intent intent = new Intent(remoteMessage.toIntent());
			intent.setAction("com.google.android.c2dm.intent.RECEIVE");
			intent.putExtra("fr", "fcmis");

			NotificationImageFetchTask task = new NotificationImageFetchTask(context.getApplicationContext());
			task.execute(intent);
		}
		else
		{
			Logger.debug("PIONM hM Ignoring message");
		}
	}

	@Override
	public Map<String, String> getContextData(RequestType requestType)
	{
		// Only REGISTER events contribute request params.
		if (requestType == RequestType.REGISTER)
	    	return	getRequestParams();

		return null;
	}

	void init(Context context) {
		// The first context wins. Later calls change neither context nor storage.
		if (this.context == null)
		{
			this.context = context;
			storage = new Preferences(context);
		}
	}

	/**
	 * Verifies if the received message is part of the 2.0 service.
	 * A rich push message must have the value of <b>rsys_src</b>
	 * set to <b>"orcl"</b>.
	 *
	 * @param remoteMessage the received message
	 * @return true if the message is a rich push
	 */
	boolean isRichPushMessage(RemoteMessage remoteMessage)
	{
		Logger.debug("PIONM iRP");

		if (remoteMessage != null)
		{
			Map<String, String> data = remoteMessage.getData();
			if (data != null && data.containsKey("rsys_src"))
			{
				String value = data.get("rsys_src");
				// Matching ignores case, so "ORCL" is also accepted.
				return !TextUtils.isEmpty(value) && value.equalsIgnoreCase("orcl");
			}
		}
		return false;
	}

	/**
	 * Retrieve state if the rich push delivery is in delayed status
	 *
	 * @return True if the rich push delivery is delayed, False otherwise
	 */
	boolean isRichPushDelayed(){
		return storage.getBoolean("IS_RICHPUSHDELAY");
	}

	/**
	 * Store rich push as string and send it later when SDK is ready.
	 *
	 * @param richPushTag	The rich push message
	 * @param launchId		The messages ecode param value that acts as unique id of the rich push.
	 */
	void saveDelayedRichPush(String richPushTag, String launchId)
	{
		storage.putString("delayedRichPush", richPushTag);
		storage.putString("delayedRichPush_ei", launchId);
	}

	/**
	 * Set state of the rich push delivery in delayed status, if SDK is not ready to send rich push.
	 *
	 * @param isDelayed		Rich push is delayed or not.
	 */
	void setRichPushDelayed(boolean isDelayed){
		storage.putBoolean("IS_RICHPUSHDELAY", isDelayed);
	}

	/**
	 * Sends the stored rich-push message as an ordered broadcast to the app
	 * and removes it from the local storage.
	 */
	void sendDelayedRichPush()
	{
		Logger.debug("PIONM sRPM");

		// Both keys are removed before the empty check. A stored push is therefore sent at most
		// once, and an empty one is simply discarded.
		String deliveredRichPush   = storage.getString("delayedRichPush");
		storage.remove("delayedRichPush");
		String deliveredRichPushEI = storage.getString("delayedRichPush_ei");
		//Delete from the local storage
		storage.remove("delayedRichPush_ei");

		if (TextUtils.isEmpty(deliveredRichPush)){
			Logger.debug("PIONM sRPM Rich Push Unavailable");
			return;
		}

		Intent intent = new Intent();
		intent.setData(Uri.parse(deliveredRichPush));
		intent.putExtra(EvdeNorManager.eiKey, deliveredRichPushEI);

		String packageName = context.getPackageName();
		// Setting the package limits delivery to this app. The ordered broadcast reaches only
		// receivers that hold the package-named permission.
		intent.setPackage(packageName);//for rich push invoke only to app.
		String permissionString = packageName + ".permission.EVDENOR_MESSAGE";

		context.sendOrderedBroadcast(intent, permissionString);
	}

    Bitmap tintBitmap(Bitmap srcBitmap, int color){
        Bitmap resultBitmap;
        Paint paint = new Paint();

        // SRC_IN keeps the source alpha and replaces every colour with the given one. The output
        // is always a new ARGB_8888 bitmap of the same size.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(colorFilter);

        resultBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(resultBitmap);
        c.drawBitmap(srcBitmap, 0, 0, paint);

        return resultBitmap;
    }


	/**
	 * Moves the carousel to the next or previous image, wrapping around at the ends,
	 * or redisplays the current one.
	 *
	 * @param context An application context
	 * @param notificationId The notification ID for which the click intent was received
	 * @param isRight Whether to move to the next image
	 * @param isLeft Whether to move to the previous image
	 */
	void updateCarousel(Context context, int notificationId, boolean isRight, boolean isLeft)
	{
		Logger.debug("PIONM uCI");

		Notification notification = null;
		// From API 23 the posted notification is looked up live. Below that, the notification is
		// rebuilt from the saved builder, so buildNotification must have run first.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			notification = findActiveNotification(notificationId);
		}else
		{
			notification = builder.build();
		}

		if (notification != null)
		{
			// Get the carousel view from the recreated builder
			RemoteViews bigContentView = getBigContentView(context, notification);

			if (bigContentView != null)
			{
				//  and retrieve the number of images
				int numImages = storage.getInt("carousel_image_count");
				// Turned into the last valid index. With 4 images, next from 3 wraps to 0 and
				// previous from 0 wraps to 3.
				numImages--;

				int displayedChild = storage.getInt("carousel_position");

				// With neither flag set, the position stays the same and the notification is only
				// re-posted.
				if (isRight)
				{
					displayedChild++;
					if (displayedChild > numImages)
					{
						displayedChild = 0;
					}
				}
				else if (isLeft)
				{
					--displayedChild;
					if (displayedChild < 0)
					{
						displayedChild = numImages;
					}
				}

				bigContentView.setDisplayedChild(ViewIds.carousel, displayedChild);
				storage.putInt("carousel_position", displayedChild);

				// Re-posting under the same id refreshes the notification that is shown.
				NotificationManagerCompat.from(context).notify(notificationId, notification);
			}
		}
	}

	boolean addNotificationCategory(ButtonCategory category)
	{
		if (category == null)
		{
			Logger.error("PIONM aINC Notification category is null");
			return false;
		}

		if (TextUtils.isEmpty(category.getCategory()))
		{
			Logger.error("PIONM aINC Notification category cannot be empty");
			return false;
		}

		List<ActionPayload> buttons = category.getButtons();
		if (buttons == null || buttons.isEmpty())
		{
			Logger.error("PIONM aINC Atleast one button is required for this notification category");
			return false;
		}

		// Pairwise comparison of ids. A single duplicate id rejects the whole category.
		for (int i = 0; i < buttons.size(); i++)
		{
			for (int j = i+1; j < buttons.size(); j++)
			{
				Logger.info("PIONM", buttons.get(i).getId() + buttons.get(j));
				if (buttons.get(i).getId().equals(buttons.get(j).getId()))
				{
					Logger.error("PIONM aINC ButtonIds should be unique");
					return false;
				}
			}
		}

		// Stored under the shared prefix plus the category name, which replaces any earlier
		// category with the same name.
		return	storage.putString("evdenor_notification_category_" + category.getCategory(), category.toJson());
	}

	RemoteViews buildNotification(Intent intent, int notificationId, NotificationCompat.Builder notificationBuilder)
	{
		// Stored even when no carousel results, because updateCarousel relies on it below API 23.
		this.builder = notificationBuilder;

		// Inflate the notification layout
		RemoteViews rv = new RemoteViews(context.getPackageName(), LayoutIds.notification);

		RemoteViews carouselView = buildCarouselViews(intent.getStringExtra("rsys_acar"), rv, intent, notificationId);
		if(carouselView != null){

			Logger.debug("PIONM bC creating notif with id: " + notificationId);

			int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
			PendingIntent pendingIntent;
			// The navigation buttons are wired only from API 26, complementing the auto-flip that
			// is set only below 26.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				Intent navIntent= new Intent(context, PIORemoteViewClickReceiver.class);

				navIntent.putExtra("nav_id", ViewIds.navPrevious);
				navIntent.putExtra("click_src", "nav");
				navIntent.putExtra("notificationId", notificationId);

				// The request code offsets 3001 and 4002 keep the previous and next PendingIntents
				// separate for each notification id.
				pendingIntent = PendingIntent.getBroadcast(context, notificationId+3001, navIntent, flags);
				carouselView.setOnClickPendingIntent(ViewIds.navPrevious, pendingIntent);

				navIntent= new Intent(context, PIORemoteViewClickReceiver.class);
				navIntent.putExtra("click_src", "nav");
				navIntent.putExtra("nav_id", ViewIds.navNext);
				navIntent.putExtra("notificationId", notificationId);

				pendingIntent = PendingIntent.getBroadcast(context, notificationId+4002, navIntent, flags);
				carouselView.setOnClickPendingIntent(ViewIds.navNext, pendingIntent);

				notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			}
		}

		return	carouselView;
	}

	void clearCategories()
	{
		// Deletes every stored category at once through their shared key prefix.
		storage.removeByPrefix("evdenor_notification_category_");
	}

	boolean deleteNotificationCategory(String category)
	{
		if (TextUtils.isEmpty(category))
		{
			Logger.error("PIONM aINC Notification category cannot be empty");
			return false;
		}

		boolean retVal = false;
		// Returns false both when the category is missing and when removal fails.
		if (getNotificationCategory(category) != null)
		{
			retVal = storage.remove("evdenor_notification_category_" + category);
		}
		else
		{
			Logger.error("PIONM dINC No such category found");
		}

		return retVal;
	}

	public Notification findActiveNotification(int notificationId){
		// Returns null when no posted notification has this id, for example after it was
		// dismissed.
		Notification notification = null;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] activeNotifications = nm.getActiveNotifications();
		for (StatusBarNotification statusBarNotification : activeNotifications) {
			if(statusBarNotification.getId() == notificationId){
				notification =  statusBarNotification.getNotification();
				break;
			}
		}
		return notification;
	}

	ButtonCategory getNotificationCategory(String category)
	{
		ButtonCategory buttonCategory = null;

		// Returns null when nothing is stored under this name.
		String serializedCategory = storage.getString("evdenor_notification_category_" + category);
		if (!TextUtils.isEmpty(serializedCategory))
		{
			buttonCategory = ButtonCategory.fromJson(serializedCategory);
		}

		return buttonCategory;
	}
}
