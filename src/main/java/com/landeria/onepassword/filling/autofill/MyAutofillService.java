/*
 * Runs an Android autofill service that answers fill requests by walking the view tree of the
 * newest fill context for text fields. A FillingNodeProcessor then picks the username, password,
 * confirm password and one-time-code fields, and the service replies with datasets that each
 * unlock through a PendingIntent opening one of the app's activities. Field IDs, the package name,
 * the request ID and the URL travel in the client-state Bundle. Later fill requests read it to
 * recall a username field from an earlier screen, and the save request uses it to find the typed
 * values. Fill and save work run as AsyncTasks on the thread pool, and results go back through the
 * callbacks in onPostExecute.
 */
package com.landeria.onepassword.filling.autofill;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.InlinePresentation;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.text.TextUtils;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.inputmethod.InlineSuggestionsRequest;
import android.widget.RemoteViews;
import android.widget.inline.InlinePresentationSpec;

import androidx.autofill.inline.v1.InlineSuggestionUi;

import com.landeria.onepassword.R;
import com.landeria.onepassword.b5.autofillpreview.dataobj.AutofillPreviewItem;
import com.landeria.onepassword.enums.CategoryEnum;
import com.landeria.onepassword.filling.FillingNode;
import com.landeria.onepassword.filling.FillingNodeProcessor;
import com.landeria.onepassword.filling.FillingUtils;
import com.landeria.onepassword.filling.KnownBrowsers;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.RichIconCache;
import com.landeria.onepassword.support.RoundedDrawable;
import com.landeria.onepassword.support.Utils;
import com.google.android.gms.auth.api.phone.SmsCodeAutofillClient;
import com.google.android.gms.auth.api.phone.SmsCodeRetriever;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MyAutofillService extends AutofillService {
	/**
	 * Static counter that createPendingIntent bumps under a class lock. Each PendingIntent gets a
	 * new request code, so the system does not treat two of them as the same one, and each dataset
	 * keeps its own extras.
	 */
	private static int sPendingIntentId;
	/**
	 * Created lazily on first use and then shared by every caller. It keeps whatever context the
	 * first call passed in.
	 */
	private static SmsCodeAutofillClient mAutofillSmsClient;

	/**
	 * Returns the cached Play services SMS autofill client, creating it from the given context on
	 * the first call.
	 */
	public static SmsCodeAutofillClient getAutofillSmsClient(Context applicationContext) {
		if (mAutofillSmsClient == null) {
			mAutofillSmsClient = SmsCodeRetriever.getAutofillClient(applicationContext);
		}
		return mAutofillSmsClient;
	}

	/**
	 * Blocks on two Play services tasks through Tasks.await, which may not be called on the main
	 * thread, so this runs from the fill task's background work. Returns true only when no SMS
	 * request is in progress for the package and the permission state is not 2. Any exception from
	 * either task is logged and leaves the result false.
	 */
	public static boolean canAutofillFromSms(Context applicationContext, String packageName) {
		SmsCodeAutofillClient smsCodeAutofillClient = MyAutofillService.getAutofillSmsClient(applicationContext);
		//Gather info we need to decide if we can autofill this app
		boolean canAutofill = false;
		try {
			Task<Boolean> hasOngoingSmsRequest = smsCodeAutofillClient.hasOngoingSmsRequest(packageName);
			Task<Integer> checkSmsAutofillPermissionState = smsCodeAutofillClient.checkPermissionState();
			// Both tasks were started above before either is awaited, so the two queries are in
			// flight together.
			boolean hasOngoingSmsRequestResult = Tasks.await(hasOngoingSmsRequest);
			int checkSmsAutofillPermissionStateResult = Tasks.await(checkSmsAutofillPermissionState);

			//Only allowed when there's no ongoing SMS request for the package and the permission hasn't been denied (state 2)
			canAutofill = (hasOngoingSmsRequest.getResult() == null || !hasOngoingSmsRequest.getResult()) && !hasOngoingSmsRequestResult && (!checkSmsAutofillPermissionState.isCanceled() && checkSmsAutofillPermissionStateResult != 2);
		} catch (Exception e) {
			LogUtils.logAutofillMsg("Can't autofill from SMS: " + Utils.getStacktraceString(e));
		}
		return canAutofill;
	}

	/**
	 * Returns at once; the task delivers the response later through the callback. If the system
	 * cancels, cancel(true) interrupts the task, and AsyncTask then skips onPostExecute, so the
	 * callback is not invoked.
	 */
	@Override
	public void onFillRequest(FillRequest request, CancellationSignal cancellationSignal, FillCallback callback) {
		LogUtils.logAutofillMsg("Autofill fill request received");
		final FillRequestTask task = new FillRequestTask(request, callback);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
			@Override
			public void onCancel() {
				LogUtils.logAutofillMsg("Autofill fill request canceled");
				task.cancel(true);
			}
		});
	}

	/**
	 * The same background pattern as the fill request, but a save request has no cancellation
	 * signal to hook.
	 */
	@Override
	public void onSaveRequest(SaveRequest request, SaveCallback callback) {
		LogUtils.logAutofillMsg("Autofill save request received");
		final SaveRequestTask task = new SaveRequestTask(request, callback);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected boolean isAutofillBrowser(String packageName) {
		return KnownBrowsers.isAutofillBrowser(this, packageName);
	}

	protected boolean isCompatBrowser(String packageName) {
		return KnownBrowsers.isAutofillCompatibilityBrowser(this, packageName);
	}

	/**
	 * Returns false whenever the user prefers dropdown suggestions. Otherwise it returns true for
	 * packages not recognized as a browser, and for browsers that support autofill or inline
	 * presentation.
	 */
	protected boolean shouldShowInlinePresentation(String packageName) {
		KnownBrowsers.KnownBrowser knownBrowser = KnownBrowsers.getKnownBrowser(this, packageName);
		return !MyPreferencesMgr.shouldShowAutofillSuggestionsInDropdown(this) && (knownBrowser == null || knownBrowser.supportsAutofill() || KnownBrowsers.supportsAutofillInlinePresentation(this, packageName));
	}

	/**
	 * Visits each window root in index order and concatenates their text nodes. A null structure
	 * yields an empty list. outUrl ends up holding the first non-empty web domain seen across all
	 * windows, because the per-node walk appends only while outUrl is still empty.
	 */
	private List<ViewNode> collectTextNodes(AssistStructure structure, StringBuilder outUrl) {
		List<ViewNode> textNodes = new ArrayList<>();
		if (structure == null) {
			LogUtils.logAutofillMsg("No assist structure provided, 0 nodes collected");
			return textNodes;
		}
		int windowCount = structure.getWindowNodeCount();
		LogUtils.logAutofillMsg("Number of window nodes detected = " + windowCount);
		for (int index = 0; index < windowCount; index++) {
			LogUtils.logAutofillMsg("Starting text node collection for window node " + index);
			ViewNode viewNode = structure.getWindowNodeAt(index).getRootViewNode();
			textNodes.addAll(collectTextNodes(viewNode, outUrl));
		}
		LogUtils.logAutofillMsg("Finished text node collection, " + textNodes.size() + " text nodes detected");
		return textNodes;
	}

	/**
	 * Iterative depth-first pre-order walk using explicit stacks, so a deep view hierarchy does
	 * not use up the call stack. Returns an empty list for a null root.
	 */
	private List<ViewNode> collectTextNodes(ViewNode parentNode, StringBuilder outUrl) {
		List<ViewNode> textNodes = new ArrayList<>();
		if (parentNode == null) {
			return textNodes;
		}
		Stack<ViewNode> nodesStack = new Stack<>();
		Stack<Integer> depthsStack = new Stack<>();
		nodesStack.push(parentNode);
		// The two stacks are pushed and popped together, so each popped depth belongs to the node
		// popped with it.
		depthsStack.push(0);

		while (!nodesStack.isEmpty()) {
			ViewNode node = nodesStack.pop();
			int depth = depthsStack.pop().intValue();
			// Null children returned by getChildAt are skipped rather than dereferenced.
			if (node == null) {
				continue;
			}
			if (outUrl.length() == 0 && !TextUtils.isEmpty(node.getWebDomain())) {
				outUrl.append(node.getWebDomain());
			}
			// Only text-type autofill nodes are kept, but every node's children are still visited,
			// so text fields inside containers are found.
			if (node.getAutofillType() == View.AUTOFILL_TYPE_TEXT) {
				textNodes.add(node);
			}
			int childCount = node.getChildCount();
			// Children are pushed in reverse so they pop in their original order. Example:
			// children A, B, C are pushed as C, B, A, so A and its whole subtree come out before
			// B.
			for (int i = childCount - 1; i >= 0; i--) {
				nodesStack.push(node.getChildAt(i));
				depthsStack.push(Integer.valueOf(depth + 1));
			}
		}
		return textNodes;
	}

	/**
	 * Package-private so both inner tasks share it. Each call takes a fresh request code from the
	 * static counter.
	 */
	PendingIntent createPendingIntent(Intent intent) {
		int requestCode;
		synchronized (MyAutofillService.class) {
			requestCode = ++sPendingIntentId;
		}
		return PendingIntent.getActivity(this, requestCode, intent, Utils.getPendingItentFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Builds the fill response off the main thread. specIndex advances once for each dataset that
	 * gets an inline presentation. When the keyboard's specs run out, later datasets appear only
	 * through their RemoteViews presentation.
	 */
	private class FillRequestTask extends AsyncTask<Void, Void, FillResponse> {
		/**
		 * Stays null before Android R or when the keyboard did not ask for inline suggestions.
		 */
		List<InlinePresentationSpec> inlinePresentationSpecs = null;
		int specIndex = 0;
		private FillRequest mRequest;
		private FillCallback mCallback;

		public FillRequestTask(FillRequest request, FillCallback callback) {
			mRequest = request;
			mCallback = callback;
			// getInlineSuggestionsRequest exists only from API 30, hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				InlineSuggestionsRequest inlineSuggestionsRequest = mRequest.getInlineSuggestionsRequest();
				if (inlineSuggestionsRequest != null) {
					inlinePresentationSpecs = inlineSuggestionsRequest.getInlinePresentationSpecs();
				}
			}
		}

		/**
		 * Looks only at the newest fill context, the current screen; earlier screens are known
		 * only through the client state. A null result, returned when the structure or its
		 * component is missing or filling is not allowed for the package, reaches onSuccess and
		 * means no suggestions are shown.
		 */
		@Override
		protected FillResponse doInBackground(Void... params) {
			List<FillContext> fillContexts = mRequest.getFillContexts();
			//Just grab the latest context
			FillContext latestContext = fillContexts.get(fillContexts.size() - 1);
			//Try to retrieve whatever we can from the assist structure
			AssistStructure structure = latestContext.getStructure();
			if (structure == null || structure.getActivityComponent() == null || !FillingUtils.isFillingAllowedInApp(structure.getActivityComponent().getPackageName())) {
				return null;
			}

			String packageName = structure.getActivityComponent().getPackageName();
			StringBuilder urlString = new StringBuilder();
			Bundle clientState = mRequest.getClientState();

			MyAutofillService autofillService = MyAutofillService.this;
			List<ViewNode> textNodes = autofillService.collectTextNodes(structure, urlString);
			FillingNodeProcessor fillingNodeProcessor = new FillingNodeProcessor(autofillService, textNodes);
			// Each argument is true only when the previous client state holds no ID for that
			// field. Example: after a username-only screen stored usernameNodeId, the next request
			// passes false for username and true for the other three.
			fillingNodeProcessor.findLoginFields(clientState == null || clientState.getParcelable("usernameNodeId") == null,
					clientState == null || clientState.getParcelable("passwordNodeId") == null,
					clientState == null || clientState.getParcelable("confirmPasswordNodeId") == null,
					clientState == null || clientState.getParcelable("otpNode") == null);

			FillingNode usernameNode = fillingNodeProcessor.getUsernameNode();
			FillingNode passwordNode = fillingNodeProcessor.getPasswordNode();
			FillingNode confirmPasswordNode = fillingNodeProcessor.getConfirmPasswordNode();
			FillingNode otpNode = fillingNodeProcessor.getOneTimePasswordNode();
			FillResponse response = null;

			//Don't fill if we weren't able to find any usernames, passwords, or OTP fields to fill into the app
			if (usernameNode != null || passwordNode != null || confirmPasswordNode != null || otpNode != null) {
				boolean isForAutofillBrowser = MyAutofillService.this.isAutofillBrowser(packageName);

				//Isolate just the username, password, confirm password, and OTP view node IDs
				AutofillId usernameId = usernameNode instanceof AutofillNode ? ((AutofillNode) usernameNode).getAutofillId() : null;
				AutofillId passwordId = passwordNode instanceof AutofillNode ? ((AutofillNode) passwordNode).getAutofillId() : null;
				AutofillId confirmPasswordId = confirmPasswordNode instanceof AutofillNode ? ((AutofillNode) confirmPasswordNode).getAutofillId() : null;
				AutofillId otpNodeId = otpNode instanceof AutofillNode ? ((AutofillNode) otpNode).getAutofillId() : null;

				AutofillId[] autofillIds = null;
				FillResponse.Builder fillResponseBuilder = new FillResponse.Builder();

				//Set up the client state with the package name, the request ID and the view node IDs used for saving
				Bundle newClientState = new Bundle();
				newClientState.putString("packageName", packageName);
				newClientState.putInt("fillRequestId", mRequest.getId());

				// -1 marks that nothing can be saved. The chain below picks the fullest
				// combination of IDs available.
				int saveType = -1;
				if (usernameId != null && passwordId != null) {
					LogUtils.logAutofillMsg("Using username and password fields for save");
					autofillIds = new AutofillId[]{usernameId, passwordId};
					newClientState.putParcelable("usernameNodeId", usernameId);
					newClientState.putParcelable("passwordNodeId", passwordId);
					saveType = SaveInfo.SAVE_DATA_TYPE_USERNAME | SaveInfo.SAVE_DATA_TYPE_PASSWORD;
				} else if (usernameId != null) {
					LogUtils.logAutofillMsg("Using username field for save");
					autofillIds = new AutofillId[]{usernameId};
					newClientState.putParcelable("usernameNodeId", usernameId);
					saveType = SaveInfo.SAVE_DATA_TYPE_USERNAME;
				} else if (passwordId != null) {
					// Example: this screen shows only a password field, and the previous request
					// stored usernameNodeId. The else branch then pairs both IDs and saves
					// USERNAME | PASSWORD.
					if (clientState == null || clientState.getParcelable("usernameNodeId") == null) {
						LogUtils.logAutofillMsg("Using password field for save");
						autofillIds = new AutofillId[]{passwordId};
						newClientState.putParcelable("passwordNodeId", passwordId);
						saveType = SaveInfo.SAVE_DATA_TYPE_PASSWORD;
					} else {
						//The user navigated from the username field into the password field. The user is filling a username and password, so use those two IDs.
						//NOTE: This behavior does not support workflows where the user fills the password first, then the username field
						LogUtils.logAutofillMsg("Using password field, and username field from previous fill request for save");
						AutofillId existingUsernameId = clientState.getParcelable("usernameNodeId");
						autofillIds = new AutofillId[]{existingUsernameId, passwordId};
						newClientState.putParcelable("usernameNodeId", existingUsernameId);
						newClientState.putParcelable("passwordNodeId", passwordId);
						saveType = SaveInfo.SAVE_DATA_TYPE_USERNAME | SaveInfo.SAVE_DATA_TYPE_PASSWORD;
					}
				}

				//Add the confirm password view node ID to the client state, but don't include it in any save request.
				if (confirmPasswordId != null) {
					// Stored so later requests skip searching for it, while autofillIds and the
					// save type ignore it.
					newClientState.putParcelable("confirmPasswordNodeId", confirmPasswordId);
				}

				boolean canAutofillFromOtp = false;
				if (otpNodeId != null) {
					//Remember the OTP field; it decides later whether the SMS code action is offered
					newClientState.putParcelable("otpNode", otpNodeId);
					//SMS autofill
					canAutofillFromOtp = MyAutofillService.canAutofillFromSms(getApplicationContext(), packageName);
					// Recorded in the client state so the activities launched from a dataset can
					// read it as an extra.
					newClientState.putBoolean("allowAutofillFromSms", canAutofillFromOtp);
				}
				String urlStr = null;
				// A URL is kept only for recognized autofill browsers, and only when the tree
				// carried a web domain.
				if (isForAutofillBrowser && !TextUtils.isEmpty(urlString)) {
					urlStr = urlString.toString();
					newClientState.putString("urlString", urlStr);
				}

				//If there's no save type, then there's nothing to save. A username alone isn't saved, nor are fields in unreliable compatibility browsers.
				if (saveType >= 0 && saveType != SaveInfo.SAVE_DATA_TYPE_USERNAME &&
						(!MyAutofillService.this.isCompatBrowser(packageName) || KnownBrowsers.isReliableAutofillCompatibilityBrowser(MyAutofillService.this, packageName))) {
					SaveInfo.Builder saveInfoBuilder = new SaveInfo.Builder(saveType, autofillIds);
					// With this flag the system offers to save once all tracked views become
					// invisible, such as after leaving the login screen, instead of waiting for an
					// explicit commit.
					saveInfoBuilder.setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE);
					fillResponseBuilder.setSaveInfo(saveInfoBuilder.build());
				}

				// Set whether or not SaveInfo was added, so the next fill request still receives
				// the stored field IDs.
				fillResponseBuilder.setClientState(newClientState);

				// Datasets are added in this order: the pinned inline unlock entry, matching
				// items, the SMS code action, search, and create new item. Inline specs are handed
				// out in that same order.
				if (MyPreferencesMgr.isAutofillPreviewEnabled(MyAutofillService.this)) {
					// The pinned entry is offered only inline; when the keyboard sends no specs it
					// is skipped.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && keyboardSupportsInline() && shouldShowInlinePresentation(packageName)) {
						//Provide an inline action to unlock 1Password and fill the form.
						Dataset inlineOpenDataSet = getDatasetForAuthentication(newClientState, usernameId, passwordId, confirmPasswordId, otpNodeId, packageName, true);
						if (inlineOpenDataSet != null) {
							fillResponseBuilder.addDataset(inlineOpenDataSet);
						}
					}

					List<AutofillPreviewItem> autofillPreviewItems = AutofillUtils.getMatchingAutofillPreviewLogins(MyAutofillService.this, true, packageName, urlStr, null);
					if (!autofillPreviewItems.isEmpty()) {
						for (AutofillPreviewItem autofillPreviewItem : autofillPreviewItems) {
							String primaryUrl = autofillPreviewItem.getPrimaryUrl();
							// Rich icons are used only when the preference is on. Otherwise, or
							// when nothing is cached for the URL, the icon falls back to the
							// category drawable for the item's type.
							RichIconCache richIconCache = MyPreferencesMgr.useRichIcons(MyAutofillService.this) ? RichIconCache.getInstance(MyAutofillService.this) : null;
							RoundedDrawable roundedIconDrawable = null;
							if (richIconCache != null && primaryUrl != null) {
								richIconCache.loadLocalBitmapByUrl(primaryUrl);
								roundedIconDrawable = richIconCache.getDrawableFromCache(primaryUrl, true);
							}
							Bitmap iconBitmap = roundedIconDrawable != null ? AutofillUtils.bitmapFromDrawable(MyAutofillService.this, roundedIconDrawable) : BitmapFactory.decodeResource(getResources(), CategoryEnum.getIconResIdForCategoryType(CategoryEnum.getItemTypeNameForCategoryUuid(autofillPreviewItem.mTypeId)));

							Dataset autofillItemDataset = getDatasetForItem(autofillPreviewItem.getItemUuid(), autofillPreviewItem.mVaultId, autofillPreviewItem.getTitle(), autofillPreviewItem.getSubtitle(), iconBitmap, autofillPreviewItem.isFavorite(), newClientState, usernameId, passwordId, confirmPasswordId, otpNodeId, packageName);
							if (autofillItemDataset != null) {
								fillResponseBuilder.addDataset(autofillItemDataset);
							}
						}
					}

					// Requires both an OTP field and a true result from canAutofillFromSms, which
					// was queried when the OTP ID was stored.
					boolean addTotpToAutofill = otpNodeId != null && canAutofillFromOtp;
					//Offer filling the OTP field from an SMS code
					if (addTotpToAutofill) {
						Dataset smsTotpDataset = getDatasetForActionView(AutofillSmsActivity.class, R.drawable.autofill_sms_totp, R.string.autofill_sms_totp_lbl, packageName, newClientState, usernameId, passwordId, confirmPasswordId, otpNodeId);
						if (smsTotpDataset != null) {
							fillResponseBuilder.addDataset(smsTotpDataset);
						}
					}
					Dataset searchAction = getDatasetForActionView(AutofillSearchActivity.class, R.drawable.autofill_search_icon, R.string.autofill_search_prompt, packageName, newClientState, usernameId, passwordId, confirmPasswordId, otpNodeId);
					if (searchAction != null) {
						fillResponseBuilder.addDataset(searchAction);
					}
					Dataset newAction = getDatasetForActionView(AutofillNewItemActivity.class, R.drawable.autofill_create_new_item, R.string.autofill_create_new_login_prompt, packageName, newClientState, usernameId, passwordId, confirmPasswordId, otpNodeId);
					if (newAction != null) {
						fillResponseBuilder.addDataset(newAction);
					}
					response = fillResponseBuilder.build();
				} else {
					//previewsEnabled is off, so send them back into the app for autofilling
					LogUtils.logAutofillMsg("Autofill Previews is not enabled, requesting authentication");
					// Without previews a single unpinned unlock dataset covers every detected
					// field. The user then picks an item after authenticating in
					// AutofillRetrieveActivity.
					Dataset openYolo = getDatasetForAuthentication(newClientState, usernameId, passwordId, confirmPasswordId, otpNodeId, packageName, false);
					fillResponseBuilder.addDataset(openYolo);
					response = fillResponseBuilder.build();
				}
			} else {
				//No fillable fields found, respond with nothing
				LogUtils.logAutofillMsg("No password node detected, preparing empty response");
			}

			return response;
		}

		@Override
		protected void onPostExecute(FillResponse response) {
			if (mCallback != null) {
				LogUtils.logAutofillMsg("Returning fill request response");
				mCallback.onSuccess(response);
			}
		}

		/**
		 * Tapping the dataset starts AutofillRetrieveActivity with all client-state entries as
		 * extras. When makePinned is true, the inline chip shows only the icon and is passed as
		 * pinned to InlinePresentation.
		 */
		private Dataset getDatasetForAuthentication(Bundle newClientState, AutofillId usernameId, AutofillId passwordId, AutofillId confirmPasswordId, AutofillId otpId, String packageName, boolean makePinned) {
			RemoteViews presentation = new RemoteViews(getPackageName(), R.layout.autofill_unlock_item);
			Intent intent = new Intent(MyAutofillService.this, AutofillRetrieveActivity.class);
			intent.putExtras(newClientState);
			PendingIntent pendingIntent = createPendingIntent(intent);
			Dataset.Builder mainDatasetBuilder = new Dataset.Builder(presentation);
			mainDatasetBuilder.setAuthentication(pendingIntent.getIntentSender());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && shouldShowInlinePresentation(packageName)) {
				Icon icon = Icon.createWithResource(MyAutofillService.this, R.drawable.autofill_icon);
				setInlinePresentation(mainDatasetBuilder, pendingIntent, icon, getString(R.string.autofill_unlock_prompt), null, makePinned);
			}

			// A null value marks the field as covered by this dataset; the real value is supplied
			// after the authentication intent finishes.
			if (usernameId != null) {
				mainDatasetBuilder.setValue(usernameId, null);
			}
			if (passwordId != null) {
				mainDatasetBuilder.setValue(passwordId, null);
			}
			if (confirmPasswordId != null) {
				mainDatasetBuilder.setValue(confirmPasswordId, null);
			}
			if (otpId != null) {
				mainDatasetBuilder.setValue(otpId, null);
			}
			return mainDatasetBuilder.build();
		}

		/**
		 * Like the unlock dataset, but its intent also carries itemUuid and vaultId, so
		 * AutofillDecryptItemActivity can open that one item. The favorite icon is shown or gone
		 * according to isFavorite.
		 */
		private Dataset getDatasetForItem(String itemUuid, long vaultId, String title, String description, Bitmap iconBitmap, boolean isFavorite, Bundle newClientState, AutofillId usernameId, AutofillId passwordId, AutofillId confirmPasswordId, AutofillId otpId, String packageName) {
			RemoteViews presentation = new RemoteViews(getPackageName(), R.layout.openyolo_list_item);
			presentation.setTextViewText(R.id.actionTitle, title);
			presentation.setImageViewBitmap(R.id.actionIcon, iconBitmap);
			presentation.setTextViewText(R.id.actionSubtitle, description);
			presentation.setViewVisibility(R.id.actionSubtitle, View.VISIBLE);
			// GONE rather than INVISIBLE, so a non-favorite row reserves no space for the icon.
			presentation.setViewVisibility(R.id.favoriteIcon, isFavorite ? View.VISIBLE : View.GONE);
			Dataset.Builder mainDatasetBuilder = new Dataset.Builder(presentation);

			Intent intent = new Intent(MyAutofillService.this, AutofillDecryptItemActivity.class);
			intent.putExtras(newClientState);
			intent.putExtra("itemUuid", itemUuid);
			intent.putExtra("vaultId", vaultId);
			PendingIntent pendingIntent = createPendingIntent(intent);
			mainDatasetBuilder.setAuthentication(pendingIntent.getIntentSender());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && shouldShowInlinePresentation(packageName)) {
				Icon icon = Icon.createWithBitmap(iconBitmap);
				setInlinePresentation(mainDatasetBuilder, pendingIntent, icon, title, description, false);
			}

			if (usernameId != null) {
				mainDatasetBuilder.setValue(usernameId, null);
			}
			if (passwordId != null) {
				mainDatasetBuilder.setValue(passwordId, null);
			}
			if (confirmPasswordId != null) {
				mainDatasetBuilder.setValue(confirmPasswordId, null);
			}
			if (otpId != null) {
				mainDatasetBuilder.setValue(otpId, null);
			}
			return mainDatasetBuilder.build();
		}

		/**
		 * Shared builder for the SMS code, search and new-item actions. Only the target activity,
		 * icon and label differ, and no item ID is attached.
		 */
		private Dataset getDatasetForActionView(Class activityClass, int iconResId, int stringResId, String packageName, Bundle newClientState, AutofillId usernameId, AutofillId passwordId, AutofillId confirmPasswordId, AutofillId otpId) {
			Intent intent = new Intent(MyAutofillService.this, activityClass);
			intent.putExtra("packageName", packageName);
			// The client state also holds packageName with the same value, so putExtras leaves
			// that extra unchanged.
			intent.putExtras(newClientState);
			PendingIntent pendingIntent = createPendingIntent(intent);
			RemoteViews presentation = new RemoteViews(getPackageName(), R.layout.openyolo_list_item);
			presentation.setTextViewText(R.id.actionTitle, getString(stringResId));
			presentation.setImageViewResource(R.id.actionIcon, iconResId);

			Dataset.Builder mainDatasetBuilder = new Dataset.Builder(presentation);
			mainDatasetBuilder.setAuthentication(pendingIntent.getIntentSender());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && shouldShowInlinePresentation(packageName)) {
				Icon icon = Icon.createWithResource(MyAutofillService.this, iconResId);
				setInlinePresentation(mainDatasetBuilder, pendingIntent, icon, getString(stringResId), null, false);
			}

			if (usernameId != null) {
				mainDatasetBuilder.setValue(usernameId, null);
			}
			if (passwordId != null) {
				mainDatasetBuilder.setValue(passwordId, null);
			}
			if (confirmPasswordId != null) {
				mainDatasetBuilder.setValue(confirmPasswordId, null);
			}
			if (otpId != null) {
				mainDatasetBuilder.setValue(otpId, null);
			}
			return mainDatasetBuilder.build();
		}

		/**
		 * Each call takes the next spec. Example: with three specs, the pinned unlock entry gets
		 * spec 0, the first two items get 1 and 2, and any later datasets get no inline chip.
		 */
		private void setInlinePresentation(Dataset.Builder datasetBuilder, PendingIntent pendingIntent, Icon icon, String title, String description, boolean makePinned) {
			// keyboardSupportsInline is checked first so a null spec list is never indexed.
			if (keyboardSupportsInline() && specIndex < inlinePresentationSpecs.size()) {
				InlineSuggestionUi.Content.Builder b = InlineSuggestionUi.newContentBuilder(pendingIntent);
				// BlendMode.DST keeps the icon's own pixels, so a tint cannot recolor item icons.
				icon.setTintBlendMode(BlendMode.DST);
				b.setStartIcon(icon);
				if (!makePinned) {
					b.setTitle(title);
					b.setSubtitle(description);
				}
				datasetBuilder.setInlinePresentation(new InlinePresentation(b.build().getSlice(), inlinePresentationSpecs.get(specIndex++), makePinned));
			}
		}

		/**
		 * True only when the keyboard supplied at least one inline presentation spec.
		 */
		private boolean keyboardSupportsInline() {
			return inlinePresentationSpecs != null && !inlinePresentationSpecs.isEmpty();
		}
	}

	/**
	 * Gathers the values to save and builds the intent for AutofillNewItemActivity. It searches
	 * the text nodes of every fill context in the session for the IDs stored during the fill
	 * request.
	 */
	private class SaveRequestTask extends AsyncTask<Void, Void, Intent> {
		private SaveRequest mRequest;
		private SaveCallback mCallback;

		public SaveRequestTask(SaveRequest request, SaveCallback callback) {
			mRequest = request;
			mCallback = callback;
		}

		@Override
		protected Intent doInBackground(Void... params) {
			Intent launchIntent = null;

			//Get the node IDs recorded in the client state during the fill request
			Bundle clientState = mRequest.getClientState();
			List<FillContext> fillContexts = mRequest.getFillContexts();
			// These keys were written by FillRequestTask into the client state it returned.
			AutofillId passwordNodeId = clientState.getParcelable("passwordNodeId");
			AutofillId usernameNodeId = clientState.getParcelable("usernameNodeId");

			LogUtils.logAutofillMsg("Save request has " + fillContexts.size() + " fill contexts");
			ViewNode usernameNode = null;
			ViewNode passwordNode = null;
			String urlString = null;
			String packageName = null;
			// The label lets the inner loop leave both loops once every wanted node is found,
			// skipping the remaining contexts.
			contextsLoop:
			for (FillContext context : fillContexts) {
				LogUtils.logAutofillMsg("Getting structure for fill request");
				AssistStructure structure = context.getStructure();
				LogUtils.logAutofillMsg("Starting text node collection");
				StringBuilder collectedUrl = new StringBuilder();
				List<ViewNode> textNodes = collectTextNodes(structure, collectedUrl);
				// The package name comes from the first context. The URL comes from the first
				// context that yields a web domain, and only for autofill browsers.
				if (TextUtils.isEmpty(packageName)) {
					packageName = structure.getActivityComponent().getPackageName();
				}
				//Try to update the urlString if there is one embedded in the web domain property
				if (TextUtils.isEmpty(urlString) && collectedUrl.length() > 0 && KnownBrowsers.isAutofillBrowser(MyAutofillService.this, packageName)) {
					urlString = collectedUrl.toString();
				}
				LogUtils.logAutofillMsg("Finished text node collection with " + textNodes.size() + " nodes collected");
				int nodeCount = textNodes.size();
				LogUtils.logAutofillMsg("Checking for username and password nodes by ID");
				for (int i = 0; i < nodeCount; i += 1) {
					ViewNode viewNode = textNodes.get(i);
					AutofillId autofillId = viewNode.getAutofillId();
					// Each wanted node is matched only once, and a node that matches the password
					// ID is not also tested against the username ID.
					if (passwordNodeId != null && passwordNode == null && passwordNodeId.equals(autofillId)) {
						LogUtils.logAutofillMsg("Found node with matching ID for password field");
						passwordNode = viewNode;
					} else if (usernameNodeId != null && usernameNode == null && usernameNodeId.equals(autofillId)) {
						LogUtils.logAutofillMsg("Found node with matching ID for username field");
						usernameNode = viewNode;
					}
					// An ID that was never stored counts as done. Example: with only
					// passwordNodeId stored, the walk stops as soon as the password node matches.
					if ((passwordNodeId == null || passwordNode != null) && (usernameNodeId == null || usernameNode != null)) {
						break contextsLoop;
					}
				}
			}

			String appName = FillingUtils.getAppNameFromPackageName(MyAutofillService.this, packageName);
			// Each value is read from whichever context held the matching node; a field that was
			// not found yields null.
			String password = passwordNode != null ? passwordNode.getAutofillValue().getTextValue().toString() : null;
			String username = usernameNode != null ? usernameNode.getAutofillValue().getTextValue().toString() : null;

			LogUtils.logAutofillMsg("Preparing launch intent with relevant details");
			launchIntent = new Intent(MyAutofillService.this, AutofillNewItemActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. The
			// other flags start the editor in a fresh task that stays out of recents.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			launchIntent.putExtra("appName", appName);
			launchIntent.putExtra("isAutofillSaveRequest", true);
			launchIntent.putExtra("packageName", packageName);
			launchIntent.putExtra("username", username);
			launchIntent.putExtra("password", password);
			if (!TextUtils.isEmpty(urlString)) {
				launchIntent.putExtra("urlString", urlString);
			}

			return launchIntent;
		}

		@Override
		protected void onPostExecute(Intent launchIntent) {
			if (mCallback != null) {
				if (launchIntent != null) {
					LogUtils.logAutofillMsg("Starting AutofillSaveActivity");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						mCallback.onSuccess(MyAutofillService.this.createPendingIntent(launchIntent).getIntentSender());
					} else {
						MyAutofillService.this.startActivity(launchIntent);
						mCallback.onSuccess();
					}
				} else {
					LogUtils.logAutofillMsg("Unable to complete save request");
					mCallback.onFailure(getString(R.string.autofill_save_error));
				}
			}
		}
	}
}
