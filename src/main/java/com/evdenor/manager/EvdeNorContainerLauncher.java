/*
 * Shows an in-app message in the container that its type calls for. showMessage reads the app
 * state from ActivityTracker. If the app is closed, it starts the app's launch activity and runs
 * ForegroundWaitTask, which polls until the state becomes OPEN, waits three seconds, then cancels
 * itself so that onCancelled calls launchIamContainer. Otherwise launchIamContainer runs at once.
 * Interstitial, alert and fullscreen messages open EvdeNorMessageViewActivity with the action as
 * an extra. Header and footer banners are shown as a BannerFragment dialog over the foreground
 * activity, which must be a FragmentActivity.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evdenor.manager.iam.ui.BannerFragment;
import com.evdenor.manager.iam.ui.EvdeNorMessageViewActivity;

import dl.Logger;
import el.InAppMessageAction;

class EvdeNorContainerLauncher
{
	private Context context;

	/**
	 * Instantiates a controller with a context.
	 * The context is used to start activities.
	 */
	EvdeNorContainerLauncher(Context context)
	{
		Logger.debug("PIOCP init");
		this.context = context;
	}

	private void launchIamContainer(InAppMessageAction action)
	{
		Logger.debug("PIOCP launching IAM container...");

		switch (action.getType())
		{
			case INTERSTITIAL:
			case ALERT:
			case FULLSCREEN:

				// Alert : Fullscreen and Interstitial
				Intent intent = new Intent(context, EvdeNorMessageViewActivity.class);
				// NEW_TASK is required to start an activity from a context that is not an
				// Activity. CLEAR_TOP brings an existing message view to the front by finishing
				// the activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.putExtra("action", action);

				try
				{
					context.startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					// A missing activity is only logged, and no message is shown.
					Logger.debug(e.getMessage());
				}

				break;

			case BANNER_HEADER:
			case BANNER_FOOTER:
				showBannerDialog(action);
				break;

			// Any other message type shows nothing.
			default:
				break;
		}
	}

	/**
	 * Creates a new instance of {@link BannerFragment} and
	 * supplies the <strong>messageAction</strong> argument.
	 * It then displays the banner over the foreground activity.
	 *
	 * @param action The action object.
	 */
	private void showBannerDialog(InAppMessageAction action)
	{
		Bundle bundle = new Bundle();
		bundle.putParcelable("messageAction", action);

		BannerFragment dialog = new BannerFragment();
		// Normal dialog style
		dialog.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme);
		dialog.setArguments(bundle);

		Activity activity = ActivityTracker.INSTANCE.getForegroundActivity();

		if (activity == null)
		{
			Logger.debug("PIOCP sBV No foreground Activity found");
			return;
		}

		if (activity instanceof FragmentActivity)
		{
			final FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
			// The tag joins the class name with the message type, so header and footer banners get
			// different tags.
			dialog.show(fm, BannerFragment.class.getSimpleName() + action.getType());
		}
		else
		{
			Logger.debug("PIOCP sBV Activity " + activity.getClass().getSimpleName() + " must extend from androidx.fragment.app.FragmentActivity to show banner-type In-App message");
			Logger.debug("PIOCP sBV Unable to display Banner In-App message");
		}
	}

	/**
	 * Prepares and shows the HTML message view.
	 * See {@link EvdeNorMessageViewActivity}.
	 *
	 * @param action The message object to show.
	 */
	void showMessage(InAppMessageAction action)
	{
		ActivityTracker.AppState appState = ActivityTracker.INSTANCE.getAppState();
		Logger.debug("PIOCP sMV App AppStatus: " + appState);

		// A closed app must reach the foreground before the message can show. If the package has
		// no launch intent, nothing is shown at all.
		if (appState.equals(ActivityTracker.AppState.CLOSED))
		{
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

			if (launchIntent != null)
			{
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(launchIntent);

				// Show the message once the app is in the foreground
				new ForegroundWaitTask(action).execute();
			}
		}
		else
		{
			launchIamContainer(action);
		}
	}

	private class ForegroundWaitTask extends AsyncTask<Void, Void, Void>
	{
		private InAppMessageAction action;

		ForegroundWaitTask(InAppMessageAction action)
		{
			this.action = action;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// The loop polls the app state. Cancelling from inside the loop ends it and makes
			// AsyncTask call onCancelled instead of onPostExecute, which is why onPostExecute is
			// empty.
			while (!isCancelled())
			{
				if (ActivityTracker.INSTANCE.getAppState().equals(ActivityTracker.AppState.OPEN))
				{
					try
					{
						synchronized (this)
						{
							// The three-second pause gives the launched activity time to settle
							// before the message container starts. An interrupt only cuts the
							// pause short.
							this.wait(3000);
						}
					}
					catch (InterruptedException ie)
					{

					}

					cancel(true);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{

		}

		@Override
		protected void onCancelled()
		{
			Logger.debug("PIOActDT launching IAM container...");
			// onCancelled runs on the main thread, so the activity start or the banner fragment
			// transaction happens there.
			launchIamContainer(action);
		}
	}
}
