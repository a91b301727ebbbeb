/*
 * Turns strings from ad content into Android activity launches: email, SMS and message URLs, JSON
 * calendar payloads, intent URIs for card actions, and plain media or web links. Dial, calendar,
 * picture-saving and SMS requests first pass the matching ActionPermissions check, and a refused
 * check makes the call do nothing. The message senders parse their URL into the shared recipient,
 * subject, body and attachment fields. An http(s) attachment is downloaded first, and the download
 * listener then hands the local file to shareMessage, which media-scans it before opening a
 * chooser. Picture saving runs on its own thread and writes into the public Pictures folder, and
 * failures inside the public methods are mostly caught and logged or shown as a toast.
 */
package com.tellalin.nexagemraid.intent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.tellalin.nexagemraid.permissions.ActionPermissions;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.CalendarData;
import com.tellalin.sdk.net.AttachmentDownloader;
import com.tellalin.sdk.utils.StringUtils;
import com.tellalin.sdk.utils.CacheFileUtils;
import com.tellalin.sdk.utils.CalendarUtils;
import com.tellalin.sdk.utils.DeviceInfo;
import com.tellalin.sdk.utils.HttpClient;
import com.tellalin.sdk.utils.ToastUtils;
import com.tellalin.sdk.utils.Validator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Launches system intents (share, dial, calendar, media, browser) on behalf of ad content. Each
 * launch uses startActivityForResult with request code 100 when the context is a TellalinAdActivity,
 * and otherwise a plain startActivity with FLAG_ACTIVITY_NEW_TASK.
 */
public class IntentLauncher {
	/**
	 * The context decides how each launch happens. It is also used for media scans, toasts,
	 * package lookups and calendar permission checks.
	 */
	private final Context context;
	/**
	 * Consulted before dialing, adding a calendar event, storing a picture and sending SMS. When a
	 * check fails, the request is dropped with no log or toast.
	 */
	final private ActionPermissions permissions;
	/**
	 * Recipient, subject, body, attachment and target package are instance fields; each send call
	 * clears the ones it reads from its URL first, so it takes none from an earlier call.
	 */
	private String recipient = "";
	private String subject = "";
	private String body = "";
	private String attachmentPath = "";
	private String targetPackage = "";

	public IntentLauncher(Context context, ActionPermissions permissions) {
		this.context = context;
		this.permissions = permissions;
	}

	/**
	 * Builds the send intent but does not start it; shareMessage adds any attachment and launches
	 * it. A usable recipient selects the email MIME type, and otherwise the type is plain text.
	 */
	private Intent buildShareIntent(String recipient, String subject, String body, String targetPackage) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (Validator.isUsableString(recipient)) {
			// The recipient still carries its scheme, so only the text after the first colon
			// becomes the address. For example, "mailto:name" gives ["name"], and a recipient with
			// no colon gives a single empty address.
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient.contains(":") ? recipient.split(":", 2)[1] : ""});
			intent.setType("message/rfc822");
		} else {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// With a package set, only that app can receive the send. If it is not installed, starting
		// the intent throws ActivityNotFoundException.
		if (Validator.isUsableString(targetPackage))
			intent.setPackage(targetPackage);
		// setFlags replaces all flags, so a caller that later calls setFlags(FLAG_ACTIVITY_NEW_TASK)
		// drops this read-grant flag; only the share without an attachment does.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	/**
	 * Copies in 1024-byte chunks until end of stream. Errors are logged and passed on, and neither
	 * stream is closed here.
	 */
	private void copyStream(InputStream is, OutputStream os) throws IOException {
		try {
			byte[] buffer = new byte[1024];
			int len;
			// read returns -1 only at end of stream. len can be less than 1024, so only that many
			// bytes are written on each pass.
			while ((len = is.read(buffer, 0, 1024)) != -1) {
				os.write(buffer, 0, len);
			}
		} catch (Throwable e) {
			Logger.printStackTrace("Error saving picture: ", e);
			throw e;
		}
	}

	/**
	 * The attachment path is a local file. With one, the launch waits for a media scan to supply a
	 * content URI; without one, the intent starts at once with no chooser.
	 */
	private void shareMessage(final String recipient, final String subject, final String body, String attachmentPath, String targetPackage) {
		final Intent intent = buildShareIntent(recipient, subject, body, targetPackage);
		if (Validator.isUsableString(attachmentPath)) {
			// Email keeps message/rfc822 when it has an attachment. Every other share with a file
			// is typed as a JPEG image, whatever the file holds.
			if (!intent.getType().equals("message/rfc822"))
				intent.setType("image/jpeg");

			final File file = new File(attachmentPath);
			// Scanning registers the file with the media store. The Uri handed to the callback,
			// not the raw file path, is what goes into EXTRA_STREAM.
			MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, final Uri uri) {
							// The launch is posted through runOnUiThread. A context that is not an
							// Activity skips this block, so in that case the scan finishes and
							// nothing is shared.
							if (context instanceof Activity) {
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											intent.putExtra(Intent.EXTRA_STREAM, uri);
											if (context instanceof TellalinAdActivity) {
												((TellalinAdActivity) context).startActivityForResult(Intent.createChooser(intent, "Choose app to share"), 100);
											} else {
												// This keeps FLAG_GRANT_READ_URI_PERMISSION set
												// in buildShareIntent.
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												context.startActivity(Intent.createChooser(intent, "Choose app to share"));
											}
										} catch (ActivityNotFoundException ex) {
											ToastUtils.showToast(context, "Share activity not found");
										}
									}
								});
							}
						}
					});
		} else {
			// Without an attachment there is no scan, so this path runs on the caller's thread.
			// Any ActivityNotFoundException goes back to the sending method's catch.
			if (context instanceof TellalinAdActivity) {
				((TellalinAdActivity) context).startActivityForResult(intent, 100);
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}

	}
	
	/**
	 * Returns Pictures/TellalinAd on external storage, or null when storage is not mounted or the
	 * directory cannot be created. mkdirs returns false for an existing directory, hence the
	 * exists check.
	 */
	private File getSaveDirectory() {
		File root = null;
		// Only the fully writable MEDIA_MOUNTED state passes here. A read-only mount falls to the
		// else branch, and null is returned.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TellalinAd");
			if (!root.mkdirs() && !root.exists()) {
				Logger.e("Failed to create camera directory");
				return null;
			}
		} else {
			Logger.e("External storage is not mounted READ/WRITE.");
		}
		return root;
	}

	@SuppressLint("SimpleDateFormat")
	private void savePicture(String url) {
		// A new formatter is made on each call. File names carry a timestamp to the second: "img",
		// then the formatted time, then ".png".
		SimpleDateFormat timeStampFormat = new SimpleDateFormat(
				"yyyy-MM-dd-HHmmss");
		String fileName = getSaveDirectory() + "/img"
				+ timeStampFormat.format(new Date()) + ".png";
		Logger.d("Saving image into: " + fileName);

		try {
			final File file = new File(fileName);

			// only a web picture is stored, not a file or other local URL
			if (!HttpClient.isValidUrl(url))
				throw new MalformedURLException("Not a web URL: " + url);
			// Try-with-resources closes both streams whether copyStream returns or throws. A throw
			// then reaches the outer catch.
			try (InputStream is = new URL(url).openStream();
					OutputStream os = new FileOutputStream(file)) {
				copyStream(is, os);
			}
			// The success toast is shown from the scan callback, so it appears only after the
			// media store has the file.
			MediaScannerConnection.scanFile(context,
					new String[] { file.getAbsolutePath() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							Logger.d("File saves successfully to " + path + ":"
									+ uri);
							ToastUtils.showToast(context, "Picture Saved !");
						}
					});
			Logger.d("Saved image successfully");
		} catch (Throwable e) {
			// Every failure ends here: the URL check, the network read or the file write. Each
			// shows a toast carrying the exception message.
			ToastUtils.showToast(context,
					"Failed to save picture ! "
							+ (e != null ? e.getMessage() : ""));
			Logger.printStackTrace("Not able to save image due to invalid URL: ",
					e);
		}
	}

	public void openCamera() {
		try {
			// No output URI is given, so the camera app chooses where the picture goes.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			if (context instanceof TellalinAdActivity) {
				((TellalinAdActivity) context).startActivityForResult(intent,
						100);
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Throwable e) {
			Logger.printStackTrace(e);
		}
	}

	public final void dial(final String url) {
		// ACTION_DIAL opens the dialer with the number filled in and places no call. This method
		// has no try block, so an ActivityNotFoundException from the launch reaches the caller.
		if (permissions.canDial()) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

			if (context instanceof TellalinAdActivity) {
				((TellalinAdActivity) context).startActivityForResult(intent,
						100);
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	}	

	public void openCardAction(String intentUri, String fallbackUrl) {
		if (Validator.isUsableString(intentUri)) {
			try {
				// URI_INTENT_SCHEME parses "intent:" URIs. These can name any action, component,
				// extras and flags, which the next lines narrow down.
				Intent intentNew = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
				if (intentNew != null) {
					// BROWSABLE limits the intent to activities that accept links from a browser.
					// Clearing the component and selector stops it from naming an exact target,
					// and the flag mask removes any URI read, write, persistable or prefix grant
					// it carried.
					intentNew.addCategory(Intent.CATEGORY_BROWSABLE);
					intentNew.setComponent(null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						intentNew.setSelector(null);
					}
					intentNew.setFlags(intentNew.getFlags()
							& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
									| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
									| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
				}
				// An intent that resolves to no activity is only logged. The fallback URL runs
				// only when parsing or launching throws.
				if (intentNew != null && intentNew.resolveActivity(context.getPackageManager()) != null) {
					if (context instanceof TellalinAdActivity) {
						((TellalinAdActivity) context).startActivityForResult(
								intentNew, 100);
					} else {
						intentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intentNew);
					}
				} else {
					Logger.i("Invalid html card action!");
				}
			} catch (Throwable e) {
				Logger.printStackTrace(e);
				if(Validator.isUsableString(fallbackUrl)){
					Logger.i("HTML card fallback URL is: "+fallbackUrl);
					try{
						// The fallback is a plain VIEW of the URL, with no resolve check first. A
						// failure here is logged and dropped.
						Intent intentResolve = new Intent(Intent.ACTION_VIEW);
						intentResolve.setData(Uri.parse(fallbackUrl));
						if (context instanceof TellalinAdActivity) {
							((TellalinAdActivity) context).startActivityForResult(
									intentResolve, 100);
						} else {
							intentResolve.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intentResolve);
						}
					}catch(Throwable ex){
						Logger.i("html card Could not start Activity for " + fallbackUrl);
					}
				}else{
					Logger.e("HTML card fallback URL is empty");
				}
					
			}
		}

	}
	
	@SuppressLint("SimpleDateFormat")
	public void addCalendarEvent(String url) {
		if (StringUtils.isValidString(url)) {
			try {
				if (permissions.canAddCalendarEvent()) {
					// Unescapes a JSON object that arrives quoted: backslashes go, then a quote
					// next to a brace is dropped. Traced: "{\"start\":\"x\"}" with its outer
					// quotes becomes {"start":"x"}. Backslashes inside values are removed as well.
					url = url.replace("\\", "").replace("\"{", "{")
							.replace("}\"", "}");
					JSONObject json = new JSONObject(url);

					// Missing keys fall back to "Untitled" and "unknown", and optString gives
					// summary the empty string.
					String description = json.optString("description", "Untitled");

					String loc = json.optString("location", "unknown");

					String summary = json.optString("summary");

					// This branch is taken only from API 14 with WRITE_CALENDAR granted. Otherwise
					// the else branch hands the event to CalendarUtils.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
							&& DeviceInfo.hasPermission(context,
									"android.permission.WRITE_CALENDAR")) {
						long start = 0;
						long end = 0;

						// getString throws when "start" is missing, which ends in the failure
						// toast. A missing "end" becomes an empty string, and the loop skips it.
						String[] dates = { json.getString("start"),
								json.optString("end") };

						/*
						 * Dates look like 2015-06-06T17:25-0500; the start
						 * date is stored in dates[0], the end date in
						 * dates[1]
						 */

						String[] formats = { "yyyy-MM-dd'T'HH:mmZ",
								"yyyy-MM-dd'T'HH:mm:ssZ" };

						// Index 0 fills start and index 1 fills end. A value that matches neither
						// format leaves its time at 0.
						for (int i = 0; i < dates.length; i++) {

							if (!TextUtils.isEmpty(dates[i])) {

								/*
								 * Appending : is invalid in Z format pattern
								 * <i>2006-07-06T15:59+00:00</i> will be
								 * converted to <i>2006-07-06T15:59+0000</i>,
								 * <i>2006-07-06T12:59-04:00</i> will be
								 * converted to <i>2006-07-06T12:59-0400</i>,
								 * <i>2020-02-13T15:00-04:00</i> will be
								 * converted to <i>2020-02-13T15:00-0400</i>
								 */

								dates[i] = dates[i].replaceAll(
										"([+-]\\d\\d):(\\d\\d)$", "$1$2");

								// Formats are tried in order, and the loop breaks on the first
								// that parses. A value with minutes only matches the first. A
								// value with seconds fails the first with a ParseException, which
								// is logged, and then matches the second.
								for (String format : formats) {
									try {
										SimpleDateFormat sdfSource = new SimpleDateFormat(
												format);
										if (i == 0)
											start = sdfSource
													.parse(dates[i]).getTime();
										else
											end = sdfSource
													.parse(dates[i]).getTime();
										break;
									} catch (Throwable e) {
										Logger.printStackTrace(e);
									}
								}
							}
						}

						final Intent intent = new Intent(Intent.ACTION_INSERT)
								.setType("vnd.android.cursor.item/event");
						// The event title comes from the JSON "description", and the event
						// description comes from "summary".
						intent.putExtra("title", description);
						intent.putExtra("description", summary);
						intent.putExtra("eventLocation", loc);
						// A zero time, from a missing or unparsable date, leaves that extra out of
						// the intent.
						if (start > 0)
							intent.putExtra("beginTime",
									start);
						if (end > 0)
							intent.putExtra("endTime", end);

						if (context instanceof TellalinAdActivity) {
							((TellalinAdActivity) context).startActivityForResult(
									intent, 100);
						} else {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					} else {
						// Fallback for older platforms or a missing WRITE_CALENDAR permission. It
						// expects "date T time offset". For "2015-06-06T17:25-0500", start is
						// "2015-06-06 17:25" and the zone is GMT-0500. A start without a "T" or an
						// offset after the time throws an index error, which is caught below as a
						// failed save. The end may be empty.
						String startDate = json.optString("start", "")
								.trim();
						String endDate = json.optString("end", "")
								.trim();
						String[] startParts = startDate.split("T");
						String[] endParts = endDate.split("T");
						String start = startParts[0];
						String end = endParts[0];

						/* Extracting time zone */
						// split before the offset's sign, which stays with the offset
						String[] startTimeParts = startParts[1].split("(?=[+-])");
						// When the end has no "T", endParts itself is reused, so etime is the
						// end's first part as well.
						String[] endTimeParts = endParts.length > 1 ? endParts[1].split("(?=[+-])") : endParts;

						String time = startTimeParts[0];
						String etime = endTimeParts[0];
						// Only the start date's offset sets the zone.
						TimeZone timeZone = TimeZone.getTimeZone("GMT"
								+ startTimeParts[1]);
						// The offset stays out of these strings and travels separately as the
						// TimeZone. getTimeZone resolves an ID it cannot read to GMT instead of
						// failing.
						String startTimeString = start + " " + time;
						String endTimeString = end + " " + etime;

						CalendarData calendar = new CalendarData();
						calendar.setTitle(description);
						calendar.setDescription(summary);
						calendar.setAttendees("");
						calendar.setOrganizer("");
						calendar.setStartTime(startTimeString);
						calendar.setEndTime(endTimeString);
						calendar.setLocation(loc);
						calendar.setTimeZone(timeZone);
						CalendarUtils.addEvent(context, calendar);
					}
				}
			} catch (Throwable e) {
				// JSON errors, bad date pieces and launch failures all end here and show the same
				// toast.
				ToastUtils.showToast(context, "Failed to save event ! ");
			}

		}
	}

	public void playVideo(String url) {
		if (StringUtils.isValidString(url)) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The wildcard MIME type lets any video player resolve the intent. A missing
				// player throws ActivityNotFoundException, which is only logged.
				intent.setDataAndType(Uri.parse(url), "video/*");

				if (context instanceof TellalinAdActivity) {
					((TellalinAdActivity) context).startActivityForResult(
							intent, 100);
				} else {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			} catch (Throwable e) {
				Logger.printStackTrace(e);
			}
		}
	}

	public void playAudio(String url) {
		if (StringUtils.isValidString(url)) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Same flow as playVideo, typed for audio players instead.
				intent.setDataAndType(Uri.parse(url), "audio/*");

				if (context instanceof TellalinAdActivity) {
					((TellalinAdActivity) context).startActivityForResult(
							intent, 100);
				} else {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			} catch (Throwable e) {
				Logger.printStackTrace(e);
			}
		}
	}

	public void openUrl(String url) {
		if (StringUtils.isValidString(url)) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// No MIME type is set, so the handler is chosen by the URL's scheme alone.
				intent.setData(Uri.parse(url));

				if (context instanceof TellalinAdActivity) {
					((TellalinAdActivity) context).startActivityForResult(
							intent, 100);
				} else {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			} catch (Throwable e) {
				Logger.printStackTrace(e);
			}
		}
	}

	public void downloadPicture(final String url) {
		if (StringUtils.isValidString(url)) {
			if (permissions.canStorePicture()) {
				// savePicture opens a network stream, which the platform refuses on the main
				// thread, so it runs on a new thread. savePicture catches its own errors, so this
				// catch is a second guard.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							savePicture(url);
						} catch (Throwable e) {
							Logger.printStackTrace("Could not save picture", e);
						}
					}
				}).start();
			}
		}
	}

	public void sendSms(final String url) {
		if (StringUtils.isValidString(url)) {
			try {
				if (permissions.canSendSms()) {
					Uri smsUri = Uri.parse(url);
					// Only the sms and smsto schemes, in any letter case, are launched. Any other
					// scheme does nothing.
					if ("sms".equalsIgnoreCase(smsUri.getScheme())) {

						/*
						 * Strip "//" so that sms://1234 becomes sms:1234
						 */
						smsUri = url.contains("//") ? Uri.parse(url.replace(
								"//", "")) : smsUri;
						// Both schemes use ACTION_SENDTO with the same rewrite. Every "//" in the
						// URL is removed, not only the first.
						Intent intent = new Intent(Intent.ACTION_SENDTO,
								smsUri);
						if (context instanceof TellalinAdActivity) {
							((TellalinAdActivity) context).startActivityForResult(intent, 100);
						} else {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}

					} else if ("smsto".equalsIgnoreCase(smsUri.getScheme())) {
						smsUri = url.contains("//") ? Uri.parse(url.replace(
								"//", "")) : smsUri;
						Intent intent = new Intent(Intent.ACTION_SENDTO,
								smsUri);
						if (context instanceof TellalinAdActivity) {
							((TellalinAdActivity) context).startActivityForResult(
									intent, 100);
						} else {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}
				}
			} catch (Throwable e) {
				Logger.printStackTrace(e);
			}
		}
	}

	public void sendEmail(final String url) {
		if (StringUtils.isValidString(url)) {
			// recipient is not reset here because the split below always yields at least one
			// element. It is reassigned on every call whose decoding succeeds.
			subject = "";
			body = "";
			attachmentPath = "";

			/*
			 * Expected form:
			 * mailto:recipient?subject=...&body=...&file=<attachment url>
			 */
			try {
				// The URL is split at every "?", so only the text between the first and second "?"
				// is parsed as parameters.
				String data[] = url.split("\\?");
				if (data.length > 0) {
					// The recipient keeps its "mailto:" prefix here; buildShareIntent strips it
					// when building the intent.
					recipient = URLDecoder.decode(data[0].trim(), "UTF-8");
					if (data.length > 1) {
						String vars = data[1].trim();
						if (Validator.isUsableString(vars)) {
							// Each pair is checked for all three keys and decoded from just after
							// its key. URLDecoder also turns "+" into a space, so
							// "subject=Hi+there" gives "Hi there". A repeated key keeps its last
							// value.
							String varData[] = vars.split("&");
							if (varData.length > 0) {
								for (String subData : varData) {
									if (subData.contains("subject="))
										subject = URLDecoder.decode(
												subData.substring(subData
														.indexOf("subject=") + 8,
														subData.length()),
												"UTF-8");
									if (subData.contains("body="))
										body = URLDecoder.decode(subData
												.substring(subData
														.indexOf("body=") + 5,
														subData.length()),
												"UTF-8");
									if (subData.contains("file="))
										attachmentPath = URLDecoder.decode(
												subData.substring(subData
														.indexOf("file=") + 5,
														subData.length()),
												"UTF-8");
								}
							}
						}
					}
				}

				// Only an http(s)-valid attachment URL is downloaded. Otherwise the message is
				// sent without an attachment.
				if (Validator.isUsableString(attachmentPath)
						&& HttpClient.isValidUrl(attachmentPath)) {
					// The attachment is cached in a folder derived from the application id, under
					// a name built from its URL. The result passed to onComplete is used as the
					// local file path.
					String targetDir = CacheFileUtils
							.getVideoFolderName(AdManager.getInstance()
									.getApplicationId());
					String filePath = CacheFileUtils.buildCacheFileName(
							attachmentPath, "TELLALIN");
					new AttachmentDownloader(context, attachmentPath, filePath,
							targetDir, new AttachmentDownloader.DownloadListener() {

						@Override
						public void onComplete(Object result) {
							// The callbacks read recipient, subject and body from the fields when
							// the download ends. A send call on this launcher made before then
							// changes what gets shared.
							shareWithAttachment((String)result);
						}

						public void shareWithAttachment(String file) {
							shareMessage(recipient, subject, body, file, null);
						}

						@Override
						public void onError(Object result) {
							// A failed download still sends the message, without an attachment.
							// The error result is only logged.
							shareWithoutAttachment((String)result);	
						}

						public void shareWithoutAttachment(String e) {
							Logger.d("Failed to download attachment" + e);
							shareMessage(recipient, subject, body, null, null);
						}
						
						@Override
						public void onProgress(double bytesReceived) {}
					}).execute();
				} else {
					shareMessage(recipient, subject, body, null, null);
				}

			} catch (Throwable e) {
				Logger.printStackTrace("Send Mail Failed", e);
			}
		}
	}

	public void sendWhatsApp(final String url) {

		if (StringUtils.isValidString(url)) {
			body = "";
			attachmentPath = "";
			/*
			 * Expected form: scheme:body=...&file=<attachment url>
			 */
			try {
				// The fixed package limits the share to that one app. It is stored in the field so
				// the download callbacks can read it.
				targetPackage = "com.whatsapp";
				// data[1] is read whenever the split produced anything, so a URL with no colon
				// throws ArrayIndexOutOfBounds and ends in the catch. All the text after the
				// first colon is parsed.
				String data[] = url.split(":", 2);
				if (data.length > 0) {
					String vars = data[1].trim();

					if (Validator.isUsableString(vars)) {
						// Parameters are "&"-separated pairs after the first colon; for example,
						// "x:body=Hi%21" gives body "Hi!". Recipient and subject are sent empty,
						// so the share is plain text, or typed as an image when a file is
						// attached.
						String varData[] = vars.split("&");
						if (varData.length > 0) {
							for (String subData : varData) {
								if (subData.contains("body=")) {
									body = URLDecoder.decode(subData
											.substring(subData
													.indexOf("body=") + 5,
													subData.length()), "UTF-8");
								}
								if (subData.contains("file=")) {
									attachmentPath = URLDecoder.decode(
											subData.substring(subData
													.indexOf("file=") + 5,
													subData.length()), "UTF-8");
								}
							}
						}
					}
				}

				if (Validator.isUsableString(attachmentPath)
						&& HttpClient.isValidUrl(attachmentPath)) {
					String targetDir = CacheFileUtils
							.getVideoFolderName(AdManager.getInstance()
									.getApplicationId());
					String filePath = CacheFileUtils.buildCacheFileName(
							attachmentPath, "TELLALIN");
					new AttachmentDownloader(context, attachmentPath, filePath,
							targetDir, new AttachmentDownloader.DownloadListener() {

						@Override
						public void onComplete(Object result) {
							shareWithAttachment((String)result);	
						}
						
						public void shareWithAttachment(String file) {
							shareMessage("", "", body, file, targetPackage);
						}

						@Override
						public void onError(Object result) {
							shareWithoutAttachment((String)result);	
						}

						public void shareWithoutAttachment(String e) {
							Logger.d("Failed to download attachment" + e);
							shareMessage("", "", body, null, targetPackage);
						}
						@Override
						public void onProgress(double bytesReceived) {}
					}).execute();
				} else {
					// If the target package is not installed, the launch throws
					// ActivityNotFoundException, and the catch below logs it.
					shareMessage("", "", body, null, targetPackage);
				}

			} catch (Throwable e) {
				Logger.printStackTrace("Send Mail Failed", e);
			}
		}
	}

	public void sendMessage(final String url) {
		if (StringUtils.isValidString(url)) {
			body = "";
			attachmentPath = "";
			/*
			 * Expected form: scheme:body=...&file=<attachment url>
			 */
			try {
				String data[] = url.split(":", 2);
				if (data.length > 0) {
					// Parsing is the same as in sendWhatsApp, but no package is set, so any app
					// that accepts ACTION_SEND may handle the share.
					String vars = data[1].trim();

					if (Validator.isUsableString(vars)) {
						String varData[] = vars.split("&");
						if (varData.length > 0) {
							for (String subData : varData) {
								if (subData.contains("body=")) {
									body = URLDecoder.decode(subData
											.substring(subData
													.indexOf("body=") + 5,
													subData.length()), "UTF-8");
								}
								if (subData.contains("file=")) {
									attachmentPath = URLDecoder.decode(
											subData.substring(subData
													.indexOf("file=") + 5,
													subData.length()), "UTF-8");
								}
							}
						}
					}
				}

				if (Validator.isUsableString(attachmentPath)
						&& HttpClient.isValidUrl(attachmentPath)) {
					String targetDir = CacheFileUtils
							.getVideoFolderName(AdManager.getInstance()
									.getApplicationId());
					String filePath = CacheFileUtils.buildCacheFileName(
							attachmentPath, "TELLALIN");
					new AttachmentDownloader(context, attachmentPath, filePath,
							targetDir, new AttachmentDownloader.DownloadListener() {

						@Override
						public void onComplete(Object result) {
							shareWithAttachment((String)result);	
						}
						
						public void shareWithAttachment(String file) {
							shareMessage("", "", body, file, null);
						}

						@Override
						public void onError(Object result) {
							shareWithoutAttachment((String)result);	
						}

						public void shareWithoutAttachment(String e) {
							Logger.d("Failed to download attachment" + e);
							shareMessage("", "", body, null, null);
						}
						@Override
						public void onProgress(double bytesReceived) {}
					}).execute();
				} else {
					// Without an attachment, shareMessage starts the intent directly, with no
					// chooser.
					shareMessage("", "", body, null, null);
				}

			} catch (Throwable e) {
				Logger.printStackTrace("Send Mail Failed", e);
			}
		}

	}
}
