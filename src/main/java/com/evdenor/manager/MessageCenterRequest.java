package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import dl.ConfigKey;
import dl.EngagementType;
import dl.Logger;

/**
 * Runs message center fetches, rich content fetches and engagement posts through sendRequest.
 * Every result reaches at most one listener.
 */
final class MessageCenterRequest extends BaseManager
{
	private EventListener	        listener;
	private boolean			        requestInProgress;
	private String			        mcid;
	private String			        content;
	private String			        label;

	/**
	 * Does nothing when no listener is set. Both outcomes carry the guidance status and guidance
	 * error taken from the response, and the label of the last answer (its request's extra data).
	 */
	private void notifyListener(boolean isRequestSucceeded, String messageCenterContent, String errorMessage, String guidanceStatus, String guidanceError)
	{
		if (listener != null)
		{
			ServerResponse responseData = new ServerResponse();

			responseData.setResponse(messageCenterContent);
			responseData.setGuidanceStatus(guidanceStatus);
			responseData.setGuidanceError(guidanceError);
			responseData.setLabel(label);

			if (isRequestSucceeded)
			{
				listener.onSuccess(responseData);
			}
			else
			{
				listener.onFailure(responseData);
			}
		}
	}

	@Override
	public void onConnectivityChanged(boolean isConnected)
	{
	}

	@Override
	public void onResponse(ServerResponse response)
	{
		if (response != null)
		{
			// Any non-null response clears the flag, success or failure, so fetchMessages accepts
			// the next request.
			requestInProgress = false;
			label = response.getLabel();

			// Only 200 and 202 count as success. Every other code, including other 2xx codes, is
			// reported through onFailure.
			if (response.getStatusCode() != HttpURLConnection.HTTP_OK && response.getStatusCode() != HttpURLConnection.HTTP_ACCEPTED)
			{
				Logger.debug("PIOMCReqM oF " + response.getResponse());
				notifyListener(false, null, response.getResponse(), response.getGuidanceStatus(), response.getGuidanceError());
			}
			else
			{
				Logger.info("PIOMCReqM oS MC Received Successfully");
				// Rich content responses come through here too, so content holds whichever
				// successful body arrived last.
				content = response.getResponse();
				notifyListener(true, response.getResponse(), null, response.getGuidanceStatus(), response.getGuidanceError());
			}
		}
	}

	@Override
	public void init(Context context)
	{
		super.init(context);
	}


	/**
	 * Requests the messages of the given message center.
	 * A new request is ignored while a previous one is still in progress.
	 *
	 * @param messageCenterId The message center identifier for which to retrieve messages.
	 */
	public void fetchMessages(String messageCenterId)
	{
		// Only one message center fetch runs at a time. The flag is cleared only in onResponse.
		if (requestInProgress)
		{
			Logger.debug("PIOMCReqM fMFMC Request already in progress... ignoring the new request");
			Logger.info("[PIOMessageCenter] Not fetching messages. Error: Previous request is in progress or SDK is not configured with APIKey and AccountToken.");
			return;
		}

		// Must be set before the URL is built, because buildMessageCenterUrl reads mcid.
		this.mcid = messageCenterId;
		String requestUrl = buildMessageCenterUrl();
		Logger.debug("PIOMCRM fMFCM Request Url ::" + requestUrl);

		// The flag is not set on this path, so a failed URL build does not block later fetches.
		if (TextUtils.isEmpty(requestUrl))
		{
			notifyListener(false, null, "Message Center not supported", null, null);
			Logger.info("[PIOMessageCenter] Unable to create URL for MessageCenter: " + messageCenterId);
			return;
		}

		requestInProgress = true;
		Logger.info(" [PIOMessageCenter] Fetch messages for MessageCenter: " + messageCenterId + ", Requested URL: " + requestUrl);

		Map<String, String> extras = new HashMap<>();
		extras.put("httpRequestUrl", requestUrl);
		extras.put("httpRequestHeaderAccept", "application/json");
		extras.put("httpRequestType", "GET");
		// Message center fetches pass the API key as extra data. Rich content fetches pass the
		// message id instead.
		extras.put("httpRequestExtraData", ConfigManager.INSTANCE.getApiKey());
		sendRequest(extras);
    }


	/**
	 * Requests the rich content of a message by its formlink URL.
	 *
	 * @param messageId   The message's id, passed along as the request's extra data
	 * @param formLinkURL The formlink URL
	 */
	void fetchRichContent(String messageId, String formLinkURL)
	{
		// There is no in-progress guard here, and an empty or null link is reported to the
		// listener without sending anything.
		if (TextUtils.isEmpty(formLinkURL))
		{
			Logger.info("[PIOMessageCenter] Formlink URL not available to fetch the content");
			notifyListener(false, null, "Form link is invalid", null, null);
		}
		else
		{
			Logger.info("[PIOMessageCenter] Fetch rich content for  message, formlink URL: " + formLinkURL);

			Map<String, String> extras = new HashMap<>();
			extras.put("httpRequestUrl", formLinkURL);
			extras.put("httpRequestType", "GET");
			extras.put("httpRequestExtraData", messageId);
			sendRequest(extras);
		}
	}

	/**
	 * Builds and returns the complete message center URL:
	 * the configured message center endpoint followed by the URL-encoded message center id.
	 *
	 * @return the complete message center API URL.
	 */
	protected String buildMessageCenterUrl()
	{
		// The id is form-encoded and appended to the endpoint, so "a b" becomes "a+b". A null id,
		// or a failed encoding, leaves only the endpoint.
		String messageCenterUrlExt = "";
		String messageCenterURL  = ConfigManager.INSTANCE.getMessageCenterUrl(context, ConfigKey.TYPE_MESSAGE_CENTER);
		try
		{
			messageCenterUrlExt = (mcid == null) ? "" : URLEncoder.encode(mcid, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.info("PIOMCReqM gRU error: " + e.getMessage());
		}
		messageCenterURL	+= messageCenterUrlExt;

		return messageCenterURL;
	}

	/**
	 * Initializes and attaches the associated event listener to receive event callbacks.
	 *
	 * @param eventListener The event listener that receives event callbacks.
	 */
	public void setListener(EventListener eventListener)
	{
		this.listener = eventListener;
	}

	/**
	 * Track message center engagement events to the server.
	 *
	 * @param eType		Either MSG_OPEN or MSG_DISPLAY
	 * @param extras	key/value params to use along with the request
	 */
	void trackEngagement(EngagementType eType, Map<String, String> extras)
	{
		// Any type other than MSG_DISPLAY or MSG_OPEN leaves the URL empty, and nothing is sent.
		String requestedUrl = "";
		switch (eType)
		{
			case MSG_DISPLAY:
				requestedUrl = ConfigManager.INSTANCE.buildUrl(ConfigKey.TYPE_MC_DISPLAY_EVENT);
				break;
			case MSG_OPEN:
				requestedUrl = ConfigManager.INSTANCE.buildUrl(ConfigKey.TYPE_MC_OPEN_EVENT);
			default:
				break;
		}

		if (TextUtils.isEmpty(requestedUrl))
		{
			Logger.info("[PIOMessageCenter] MessageCenter engagement not tracked, requested URL or payload is nil. URL: %s Payload: %s", requestedUrl, PushUtils.buildQueryString(extras, true));
		}
		else
		{
			Logger.info("[PIOMessageCenter] MessageCenter engagement tracking URL: " + requestedUrl);

			// The request keys are written into the caller's map, so extras must be non-null and
			// mutable.
			extras.put("httpRequestUrl", requestedUrl);
			extras.put("httpRequestType", "POST");
			sendRequest(extras);
		}
	}
}
