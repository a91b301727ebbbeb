/*
 * Base class for ad cards: it turns click links into device actions such as dialing, SMS, mail,
 * share, intents and view links, and it runs the countdown that drives a card's timed display.
 * handleClick reads the link scheme, sends the link through handleAction to one private action
 * method, and stops the timer for most schemes. The mail, messaging and share actions parse a
 * query of body, subject and file values into shared fields, download a remote file if one is
 * named, and then pass everything to sendShare. The timer ticks every 100 ms into the subclass's
 * onTimerTick and ends in onTimerFinished. A vibration player can run alongside the timer, and it
 * is started, paused and stopped together with the timer.
 */
package com.tellalin.sdk.userinterface.card;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.Card;
import com.tellalin.sdk.net.AttachmentDownloader;
import com.tellalin.sdk.net.HtmlDownloader;
import com.tellalin.sdk.net.TrackerRequest;
import com.tellalin.sdk.utils.CacheFileUtils;
import com.tellalin.sdk.utils.CalendarUtils;
import com.tellalin.sdk.utils.CardUtils;
import com.tellalin.sdk.utils.CountDownTimer;
import com.tellalin.sdk.utils.DeviceInfo;
import com.tellalin.sdk.utils.HttpClient;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.StringUtils;
import com.tellalin.sdk.utils.ToastUtils;
import com.tellalin.sdk.utils.Validator;
import com.tellalin.sdk.vibration.VibrationSync;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply onTimerTick and onTimerFinished and may override prepareClick, which each
 * dial, SMS, mail, intent and view action calls before it launches. Every launch casts the context
 * to Activity or checks its type.
 */
public abstract class BaseCard implements CardHost {
    protected AdNetworkInfo networkInfo;
    protected AdCampaign adCampaign;
    protected CountDownTimer countdown;
    protected Context context;
    /**
     * Updated on every tick and left in place by stopTimer, so a subclass can resume with
     * startTimer(remainingMillis).
     */
    protected long remainingMillis = 0;
    protected Map<String, List<String>> eventUrls;
    /**
     * Counts down from 10 to 1 and then wraps back to 10, so the tick log prints once every ten
     * ticks, which is about once a second at the 100 ms interval.
     */
    protected int tickCounter = 10;
    /**
     * Set on the first tick and never cleared in this class, so it tells whether the countdown has
     * ever run.
     */
    protected boolean hasTicked = false;
    /**
     * Vibration runs only when this equals 3; startTimerWithMode sets it, and the default of 1
     * leaves vibration off.
     */
    int hapticMode = 1;
    /**
     * Created lazily by startTimer and dropped by onFinish and onClose; stopTimer only cancels it,
     * so a later startTimer resumes the same instance.
     */
    private VibrationSync emotionPlayer;
    private AdConfig adConfig;
    /**
     * Holds only the most recent tracker request; earlier requests from the same trackUrls call
     * are not kept.
     */
    private TrackerRequest trackingTask = null;
    /**
     * Makes prefetchHtmlCard download at most once per card instance.
     */
    private boolean prefetched = false;
    /**
     * These five fields are shared by the mail, messaging and share parsers and their download
     * callbacks, which read them when the download finishes.
     */
    private String mailAddress = "";
    private String mailSubject = "";
    private String mailBody = "";
    private String attachmentPath = "";
    private String mailPackage = "";


    public BaseCard(Context context) {
        this.context = context;

    }


    /****** Overlay's Actions ************/
    private Intent buildShareIntent(String address, String subject, String text, String packageName) {
        // A usable address gives a mail-typed send intent; otherwise a plain-text send. An empty
        // or null package leaves the choice of target app open.
        Intent shareIntent = null;
        if (Validator.isUsableString(address)) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            // The address keeps its scheme, and only the part after the first colon is used, so
            // "mailto:x" gives "x". An address with no colon puts a single empty string into
            // EXTRA_EMAIL.
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address.contains(":") ? address.split(":", 2)[1] : ""});
            shareIntent.setType("message/rfc822");
        } else {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (Validator.isUsableString(packageName)) {
            shareIntent.setPackage(packageName);
        }
        // setFlags replaces every flag. The share without an attachment, which later sets
        // FLAG_ACTIVITY_NEW_TASK the same way, also drops this read grant.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return shareIntent;
    }

    /**
     * Only the start type (campaign card 1) and the end type (campaign card 2) pick a card; any
     * other type, or a missing card, adds nothing. Failures from the calendar helper are logged
     * and not rethrown.
     */
    private void addCalendarEvent(final AdActionListener.AdType type) {
        try {
            Card card = null;
            if (type == AdActionListener.AdType.AD_TYPE_START_CARD) {
                card = this.adCampaign.getCard(1);
            } else if (type == AdActionListener.AdType.AD_TYPE_END_CARD) {
                card = this.adCampaign.getCard(2);
            }
            if (card != null) {
                CalendarUtils.addEvent(this.context, card.getCalendarEvent());
            }
        } catch (Exception e) {
            Logger.printStackTrace("Add Calendar Failed", e);
        }
    }

    private void dialNumber(String link) {
        prepareClick();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // The link keeps its "tel:" scheme, so the dialer opens with the number filled in but not
        // called; request code 100 is the one every launch in this class uses.
        intent.setData(Uri.parse(link));
        ((Activity) this.context).startActivityForResult(intent, 100);
    }

    /**
     * With an image path, the file is scanned first and the share starts later on the UI thread
     * once the scan returns a Uri. Without one, the share starts at once.
     */
    private void sendShare(String mailAddress, String subject, String text, String imagePath, String packageName) {
        final Intent shareIntent = buildShareIntent(mailAddress, subject, text, packageName);
        if (Validator.isUsableString(imagePath)) {
            // A mail share keeps its message type so mail apps still match; any other share
            // becomes an image share.
            if (!shareIntent.getType().equals("message/rfc822")) {
                shareIntent.setType("image/jpeg");
            }
            File imageFileToShare = new File(imagePath);
            // the scan yields the content Uri that is attached to the share intent
            MediaScannerConnection.scanFile(this.context, new String[]{imageFileToShare.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, final Uri uri) {
                    // The scan callback does nothing unless the context is an Activity, so no
                    // share starts from a non-Activity context when an image is attached.
                    if (BaseCard.this.context instanceof Activity) {
                        Activity activity = (Activity) BaseCard.this.context;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                    if (BaseCard.this.context instanceof TellalinAdActivity) {
                                        TellalinAdActivity tellalinAdActivity = (TellalinAdActivity) BaseCard.this.context;
                                        tellalinAdActivity.startActivityForResult(Intent.createChooser(shareIntent, "Choose app to share"), 100);
                                    } else {
                                        // A context that is not TellalinAdActivity cannot receive
                                        // results, so the chooser is started in a new task.
                                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        BaseCard.this.context.startActivity(Intent.createChooser(shareIntent, "Choose app to share"));
                                    }
                                } catch (ActivityNotFoundException anfe) {
                                    ToastUtils.showToast(BaseCard.this.context, "Share activity not found");
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // Only TellalinAdActivity is started for a result here; any other context starts the
            // share in a new task.
            if (this.context instanceof TellalinAdActivity) {
                ((TellalinAdActivity) this.context).startActivityForResult(shareIntent, 100);
            } else {
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(shareIntent);
            }
        }
    }

    private boolean canVibrate() {
        // All three must hold: the campaign names a haptic effect, hapticMode is 3, and the app
        // holds the VIBRATE permission.
        return Validator.isUsableString(this.adCampaign.getHapticEffect()) && hapticMode == 3 && DeviceInfo.hasPermission(this.context, "android.permission.VIBRATE");
    }

    private void sendSms(String smsTo) {
        prepareClick();
        // The link is used as given, for example "smsto:123", after handleClick has removed any
        // "//".
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsTo));
        ((Activity) this.context).startActivityForResult(smsIntent, 100);
    }

    /**
     * Parses "address?subject=..&body=..&file=.." with URL decoding. The address keeps its
     * "mailto:" scheme, which buildShareIntent strips. The subject, body and attachment are reset
     * first, so values from an earlier action do not leak into this one.
     */
    private void sendMail(String data) {
        prepareClick();
        // An empty or invalid string does nothing; mailAddress is not reset, so it is always
        // replaced by the part before the first '?'.
        if (StringUtils.isValidString(data)) {
            mailSubject = "";
            mailBody = "";
            attachmentPath = "";
            try {
                // Only the first two pieces are read, so text after a second '?' is dropped. For
                // "mailto:x?subject=Hi%20there&body=Yo", the address is "mailto:x", the subject is
                // "Hi there" and the body is "Yo".
                String[] dataArray = data.split("\\?");
                if (dataArray.length > 0) {
                    mailAddress = URLDecoder.decode(dataArray[0].trim(), "UTF-8");
                    if (dataArray.length > 1) {
                        String whole = dataArray[1].trim();
                        if (Validator.isUsableString(whole)) {
                            String[] keyVals = whole.split("&");
                            if (keyVals.length > 0) {
                                for (String keyVal : keyVals) {
                                    if (keyVal.contains("subject=")) {
                                        int startIdx = keyVal.indexOf("subject=");
                                        // 8 is the length of "subject=", so the value starts right
                                        // after the key; URLDecoder also turns '+' into a space.
                                        mailSubject = URLDecoder.decode(keyVal.substring(startIdx + 8, keyVal.length()), "UTF-8");
                                    }
                                    if (keyVal.contains("body=")) {
                                        int startIdx = keyVal.indexOf("body=");
                                        // 5 is the length of "body=" and of "file=", used the same
                                        // way below.
                                        mailBody = URLDecoder.decode(keyVal.substring(startIdx + 5, keyVal.length()), "UTF-8");
                                    }
                                    if (keyVal.contains("file=")) {
                                        int startIdx = keyVal.indexOf("file=");
                                        attachmentPath = URLDecoder.decode(keyVal.substring(startIdx + 5, keyVal.length()), "UTF-8");
                                    }
                                }
                            }
                        }
                    }
                }
                // Only a file value that is a valid URL is downloaded and attached; any other file
                // value is ignored and the mail is shared without an attachment.
                if (Validator.isUsableString(attachmentPath) && HttpClient.isValidUrl(attachmentPath)) {
                    String dirName = CacheFileUtils.getVideoFolderName(AdManager.getInstance().getApplicationId());

                    String fileName = CacheFileUtils.buildCacheFileName(attachmentPath, "TELLALIN");
                    // The file goes into the application's cache folder under a name built from
                    // the URL. On success the share carries the local path; on error it is still
                    // sent, only without the attachment.
                    new AttachmentDownloader(this.context, attachmentPath, fileName, dirName, new AttachmentDownloader.DownloadListener() {
                        @Override
                        public void onProgress(double progress) {

                        }

                        @Override
                        public void onError(Object error) {
                            onFailure((String) error);
                        }

                        @Override
                        public void onComplete(Object complete) {
                            onSuccess((String) complete);
                        }

                        public void onSuccess(String filePath) {
                            sendShare(mailAddress, mailSubject, mailBody, filePath, null);
                        }

                        public void onFailure(String response) {
                            Logger.d("Failed to download attachment" + response);
                            sendShare(mailAddress, mailSubject, mailBody, null, null);
                        }
                    }).execute();
                } else {
                    sendShare(mailAddress, mailSubject, mailBody, null, null);
                }
            } catch (Throwable e) {
                Logger.printStackTrace("Send Mail Failed", e);
            }
        }
    }

    /**
     * Parses an "intent:" link and starts it only if it resolves to an activity outside this app.
     * Anything that fails to parse or resolve is logged, and the timer keeps running.
     */
    private void openIntentUrl(String intentUrl) {
        try {
            Intent intent = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME);
            if (intent != null) {
                // Clearing the selector makes resolution use the intent's own action, data and
                // component, so the check below covers what is actually launched.
                intent.setSelector(null);
                // Removes every URI grant flag the link may carry, so the started activity gets no
                // URI access through this intent.
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            }
            ComponentName target = intent != null ? intent.resolveActivity(this.context.getPackageManager()) : null;
            // A null intent gives a null target, so a link that yields no intent, or one that
            // resolves into this app's own package, stops here.
            if (target == null || this.context.getPackageName().equals(target.getPackageName())) {
                Logger.i("Invalid Image card Follow Up Action!");
                return;
            }
            prepareClick();
            ((Activity) this.context).startActivityForResult(intent, 100);

            // The timer stops only after a successful launch; handleClick does not stop it for
            // intent links.
            stopTimer();
        } catch (Throwable th) {
            Logger.printStackTrace("Open Intent Failed", th);
        }
    }

    private void openViewUrl(String url) {
        prepareClick();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Launches whatever app handles the link, for example a browser for an http link.
        intent.setData(Uri.parse(url));
        ((Activity) this.context).startActivityForResult(intent, 100);
    }

    protected abstract void onTimerTick(long timeMillisecond);

    /*******  Overlay's Actions ended ********/
    public void startTimerWithMode(long remainingTime, int hapticMode) {
        this.hapticMode = hapticMode;
        startTimer(remainingTime);
    }

    public void prefetchHtmlCard(Context context, int progress) {
        if (CardUtils.hasCard(this.adCampaign, 2)) {
            final Card htmlCard = this.adCampaign.getCard(2);
            // Prefetch runs only for an HTML end card (card 2) whose threshold is under 100 and is
            // already reached. For example, threshold 75 with progress 80 starts it, while a
            // threshold of 100 never does.
            if (Card.CREATIVE_TYPE_HTML == htmlCard.getCreativeType() && htmlCard.getPrefetchThreshold() < 100 && progress >= htmlCard.getPrefetchThreshold()) {
                Logger.d("Start HTML card Pre Fetching");
                if (!this.prefetched) {
                    // The flag is set before the URL check, so an unusable URL also prevents any
                    // later attempt.
                    this.prefetched = true;
                    if (Validator.isUsableString(htmlCard.getContentUrl())) {
                        new HtmlDownloader(context.getApplicationContext(), htmlCard.getContentUrl(), new HtmlDownloader.Listener() {
                            @Override
                            public void onError(Object error) {
                                onFailure((String) error);
                            }

                            @Override
                            public void onComplete(Object complete) {
                                onSuccess((String) complete);
                            }

                            public void onSuccess(String filePath) {
                                // On success the card remembers the cached file path; on failure
                                // only a log line is written and the card keeps no cached path.
                                htmlCard.setCachedHtmlPath(filePath);
                            }

                            public void onFailure(String response) {
                                Logger.d(response);
                            }
                        }).execute();
                    }
                }
            }
        }
    }

    /**
     * Does nothing until startTimer has created the vibration player.
     */
    public void attachPlayer(MediaPlayer player) {
        if (this.emotionPlayer != null) {
            this.emotionPlayer.attachPlayer(player);
        }
    }

    public void setAdConfig(AdConfig adConfig) {
        this.adConfig = adConfig;
    }


    public void setNetworkInfo(AdNetworkInfo adNetworkInfo) {
        this.networkInfo = adNetworkInfo;
    }

    public void setAdCampaign(AdCampaign adCampaign) {
        this.adCampaign = adCampaign;
    }

    /**
     * Dispatches each action to its helper; ACTION_INTENT, ACTION_WHATSAPP and ACTION_SHARE leave
     * the timer running unless the helper stops it.
     */
    protected void handleAction(AdActionListener.Action action, String actionData, AdActionListener.AdType type) {
        switch (action) {
            case ACTION_ADD_CALENDAR:
                addCalendarEvent(type);
                break;
            case ACTION_DIAL:
                dialNumber(actionData);
                break;
            case ACTION_SMS:
                sendSms(actionData);
                break;
            case ACTION_MAIL_TO:
                sendMail(actionData);
                break;
            case ACTION_INTENT:
                openIntentUrl(actionData);
                break;
            case ACTION_WHATSAPP:
                sendWhatsApp(actionData);
                break;
            case ACTION_SHARE:
                sendShareLink(actionData);
                break;
            case ACTION_VIEW:
                openViewUrl(actionData);
                break;
        }
    }

    /**
     * Empty or null links do nothing; any exception from parsing or launching is logged and not
     * rethrown.
     */
    public void handleClick(String data, AdActionListener.AdType type) {
        Logger.i("Handle image card click url:" + data);
        if (Validator.isUsableString(data)) {
            try {
                data = data.trim();
                Uri uri = Uri.parse(data);
                // Dial, SMS, mail and view links stop the timer right after they launch; intent,
                // messaging and share links do not stop it here.
                if ("tel".equalsIgnoreCase(uri.getScheme())) {
                    handleAction(AdActionListener.Action.ACTION_DIAL, data, type);
                    stopTimer();
                } else if (data.startsWith("sms") | data.startsWith("smsto")) {
                    if ("sms".equalsIgnoreCase(uri.getScheme())) {
                        if (data.contains("//")) {
                            data = data.replace("//", "");
                        }
                        handleAction(AdActionListener.Action.ACTION_SMS, data, type);
                        stopTimer();
                    } else if ("smsto".equalsIgnoreCase(uri.getScheme())) {
                        if (data.contains("//")) {
                            data = data.replace("//", "");
                        }
                        handleAction(AdActionListener.Action.ACTION_SMS, data, type);
                        stopTimer();
                    }
                } else if ("mailto".equalsIgnoreCase(uri.getScheme())) {
                    handleAction(AdActionListener.Action.ACTION_MAIL_TO, data, type);
                    stopTimer();
                } else if ("intent".equalsIgnoreCase(uri.getScheme())) {
                    handleAction(AdActionListener.Action.ACTION_INTENT, data, type);
                } else if ("whatsapp".equalsIgnoreCase(uri.getScheme())) {
                    // The messaging scheme goes to sendWhatsApp, which locks the share to one app
                    // package.
                    handleAction(AdActionListener.Action.ACTION_WHATSAPP, data, type);
                } else if ("share".equalsIgnoreCase(uri.getScheme())) {
                    handleAction(AdActionListener.Action.ACTION_SHARE, data, type);
                } else {
                    // Any other scheme, including http and https, is opened as a view link.
                    handleAction(AdActionListener.Action.ACTION_VIEW, data, type);
                    stopTimer();
                }
            } catch (Throwable th) {
                Logger.printStackTrace("Ad Click Failed", th);
            }
        }
    }

    /**
     * A null or empty list, or an entry that is not usable, sends nothing. Each usable URL is
     * trimmed and sent as its own request tagged with the campaign's offer id.
     */
    public void trackUrls(List<String> urlList) {
        if (urlList != null && !urlList.isEmpty()) {
            for (String url : urlList) {
                if (Validator.isUsableString(url)) {
                    url = url.trim();
                    this.trackingTask = new TrackerRequest(this.context.getApplicationContext(), url, this.adCampaign.getOfferId());
                    this.trackingTask.execute();
                }
            }
        }
    }

    protected abstract void onTimerFinished();

    /**
     * The countdown is created only when none exists, so a call while one is running is ignored.
     * To restart with a new time, call stopTimer first.
     */
    public void startTimer(long timeMillisecond) {
        Logger.d("Start timer at " + this.remainingMillis);
        // The vibration player is created and started once, on the first start where vibration is
        // allowed.
        if (canVibrate() && this.emotionPlayer == null) {
            this.emotionPlayer = new VibrationSync("TELLALINEmotion", this.context, adCampaign.getHapticEffect());
            this.emotionPlayer.start(this.context);
        }
        if (this.countdown == null) {
            // Ticks every 100 ms until timeMillisecond has run out.
            this.countdown = new CountDownTimer(timeMillisecond, 100) {
                @Override
                public void onFinish() {
                    Logger.d("Timer Finished");
                    // The countdown is cleared before onTimerFinished runs, so the subclass may
                    // start a new timer from that callback.
                    BaseCard.this.countdown = null;
                    BaseCard.this.onTimerFinished();
                    if (BaseCard.this.emotionPlayer != null) {
                        BaseCard.this.emotionPlayer.stop();
                        BaseCard.this.emotionPlayer = null;
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    BaseCard.this.hasTicked = true;
                    BaseCard.this.remainingMillis = millisUntilFinished;
                    // For example, the counter reads 10, so it logs and drops to 9; at 1 it drops
                    // to 0 and is reset to 10.
                    if (BaseCard.this.tickCounter == 10) {
                        Logger.i("Timer ticked " + millisUntilFinished);
                    }
                    BaseCard.this.tickCounter--;
                    if (BaseCard.this.tickCounter == 0) {
                        BaseCard.this.tickCounter = 10;
                    }
                    BaseCard.this.onTimerTick(millisUntilFinished);
                }
            };
            this.countdown.start();
            // Resumes a player that stopTimer had cancelled, so vibration follows the timer again.
            if (this.emotionPlayer != null) {
                this.emotionPlayer.resume();
            }
        }
    }

    @Override
    public AdCampaign getAdCampaign() {
        return this.adCampaign;
    }

    public void stopTimer() {
        Logger.i("stop timer");
        if (this.emotionPlayer != null) {
            // The player is cancelled but kept, so the next startTimer resumes it.
            this.emotionPlayer.cancel();
        }
        if (this.countdown != null) {
            this.countdown.cancel();
            this.countdown = null;
            // Resetting the counter makes the first tick after a restart log again;
            // remainingMillis is kept for a resume.
            this.tickCounter = 10;
        }
    }

    /**
     * Empty hook that subclasses may override; it runs before each dial, SMS, mail, intent and
     * view launch.
     */
    protected void prepareClick() {
    }

    /**
     * The ad is done: the vibration player ends with it.
     */
    public void onClose() {
        if (this.emotionPlayer != null) {
            this.emotionPlayer.stop();
            this.emotionPlayer = null;
        }
    }

    /**
     * Expects "scheme:body=..&file=.."; the part after the first colon is split on '&'. Only body
     * and file values are read, and the share is limited to one fixed app package.
     */
    public void sendWhatsApp(String sendWhatsAppAction) {
        if (StringUtils.isValidString(sendWhatsAppAction)) {
            mailBody = "";
            attachmentPath = "";
            try {
                // The package stays in the field after this call; sendShareLink does not use it
                // and passes no package.
                mailPackage = "com.whatsapp";
                // Splitting into at most two pieces keeps any later colons in the value. A link
                // with no colon has no second piece, and the exception that follows is caught and
                // logged below.
                String[] dataArray = sendWhatsAppAction.split(":", 2);
                if (dataArray.length > 0) {
                    String whole = dataArray[1].trim();
                    if (Validator.isUsableString(whole)) {
                        String[] keyVals = whole.split("&");
                        if (keyVals.length > 0) {
                            for (String keyVal : keyVals) {
                                if (keyVal.contains("body=")) {
                                    int startIdx = keyVal.indexOf("body=");
                                    mailBody = URLDecoder.decode(keyVal.substring(startIdx + 5, keyVal.length()), "UTF-8");
                                }
                                if (keyVal.contains("file=")) {
                                    int startIdx = keyVal.indexOf("file=");
                                    attachmentPath = URLDecoder.decode(keyVal.substring(startIdx + 5, keyVal.length()), "UTF-8");
                                }
                            }
                        }
                    }
                }
                if (Validator.isUsableString(attachmentPath) && HttpClient.isValidUrl(attachmentPath)) {
                    String dirName = CacheFileUtils.getVideoFolderName(AdManager.getInstance().getApplicationId());

                    String fileName = CacheFileUtils.buildCacheFileName(attachmentPath, "TELLALIN");
                    new AttachmentDownloader(this.context, attachmentPath, fileName, dirName, new AttachmentDownloader.DownloadListener() {
                        @Override
                        public void onProgress(double progress) {

                        }

                        @Override
                        public void onError(Object error) {
                            onFailure((String) error);
                        }

                        @Override
                        public void onComplete(Object complete) {
                            onSuccess((String) complete);
                        }

                        public void onSuccess(String filePath) {
                            // Messaging shares pass no address or subject, so buildShareIntent
                            // builds a plain-text or image share.
                            sendShare("", "", mailBody, filePath, mailPackage);
                        }

                        public void onFailure(String response) {
                            Logger.d("Failed to download attachment" + response);
                            sendShare("", "", mailBody, null, mailPackage);
                        }
                    }).execute();
                } else {
                    sendShare("", "", mailBody, null, mailPackage);
                }
            } catch (Throwable e) {
                Logger.printStackTrace("Send Mail Failed", e);
            }
        }
    }

    /**
     * Same parsing as sendWhatsApp, but the share is left open to any app through the system
     * chooser or default handler.
     */
    public void sendShareLink(String shareAction) {
        if (StringUtils.isValidString(shareAction)) {
            mailBody = "";
            attachmentPath = "";
            try {
                String[] dataArray = shareAction.split(":", 2);
                if (dataArray.length > 0) {
                    String whole = dataArray[1].trim();
                    if (Validator.isUsableString(whole)) {
                        String[] keyVals = whole.split("&");
                        if (keyVals.length > 0) {
                            for (String keyVal : keyVals) {
                                if (keyVal.contains("body=")) {
                                    int startIdx = keyVal.indexOf("body=");
                                    mailBody = URLDecoder.decode(keyVal.substring(startIdx + 5, keyVal.length()), "UTF-8");
                                }
                                if (keyVal.contains("file=")) {
                                    int startIdx = keyVal.indexOf("file=");
                                    attachmentPath = URLDecoder.decode(keyVal.substring(startIdx + 5, keyVal.length()), "UTF-8");
                                }
                            }
                        }
                    }
                }
                if (Validator.isUsableString(attachmentPath) && HttpClient.isValidUrl(attachmentPath)) {
                    String dirName = CacheFileUtils.getVideoFolderName(AdManager.getInstance().getApplicationId());

                    String fileName = CacheFileUtils.buildCacheFileName(attachmentPath, "TELLALIN");
                    new AttachmentDownloader(this.context, attachmentPath, fileName, dirName, new AttachmentDownloader.DownloadListener() {
                        @Override
                        public void onProgress(double progress) {

                        }

                        @Override
                        public void onError(Object error) {
                            onFailure((String) error);
                        }

                        @Override
                        public void onComplete(Object complete) {
                            onSuccess((String) complete);
                        }

                        public void onSuccess(String filePath) {
                            sendShare("", "", mailBody, filePath, null);
                        }

                        public void onFailure(String response) {
                            Logger.d("Failed to download attachment" + response);
                            sendShare("", "", mailBody, null, null);
                        }
                    }).execute();
                } else {
                    sendShare("", "", mailBody, null, null);
                }
            } catch (Throwable e) {
                Logger.printStackTrace("Send Mail Failed", e);
            }
        }
    }

    public boolean shouldShowFeedback() {
        String adId = Store.getInstance(context).getAdId();
        boolean feedbackEnabled = false;
        // An empty advertising id disables feedback, whatever the stored setting says.
        if (adId.length() == 0) {
            Logger.d("Unable to get advertisingId,will not show submitFeedback icon");
            return feedbackEnabled;
        }
        // Stored value 0 defers to the player view configuration, 1 forces feedback on, and any
        // other value leaves it off.
        switch (Store.getInstance(context.getApplicationContext()).getCollectFeedback()) {
            case 0:
                feedbackEnabled = AdManager.getInstance().getAdPlayerViewConfig().getShouldCollectFeedback();
                break;
            case 1:
                feedbackEnabled = true;
                break;
        }
        return feedbackEnabled;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

}
