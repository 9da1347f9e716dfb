/*
 * Sends user feedback by handing an e-mail intent to an app the user picks, optionally with a zip
 * of diagnostics attached. sendFeedback builds the intent. When logs are requested,
 * createAttachment writes the zip into the app's attachments directory through
 * createTempAttachment and the addZipEntry helpers, then exposes it as a FileProvider URI that
 * candidate apps may read. The returned promise completes in the activity result listener, which
 * also revokes that access and deletes the zip. Checked IOExceptions raised while writing are
 * rethrown unchecked through sneakyThrow and caught in sendFeedback.
 */
package net.dalsalix.mc.cordovaplugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.dalsalix.app.R;
import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.PermissionRequester;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.TaskCompletionSource;
import net.dalsalix.mc.ble2.CrashReporter;
import net.dalsalix.mc.ble2.SecurityInfo;
import net.dalsalix.mc.bridge.FeedbackSender;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.http.JsonSerialization;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.nfc.NfcLogger;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.Holder;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.TimeFormatter;

public class FeedbackHelperImpl implements FeedbackSender {
    /**
     * Request code for feedback sending
     */
    private static final int MAIL_INTENT = 1;
    /**
     * Names of the three entries inside the zip. The zip itself is named from
     * ATTACHMENT_FILE_NAME, with a timestamp in place of %s.
     */
    private static final String LOG_FILE_NAME = "log.txt";
    private static final String ENV_FILE_NAME = "environment.txt";
    private static final String NFC_LOG_FILE_NAME = "nfclog.tkcl.json";
    private static final String ATTACHMENT_FILE_NAME = "tklog_%s.zip";
    private static final String TAG = FeedbackSender.class.getSimpleName();
    private final SecurityInfo deviceManager;
    private final CrashReporter exceptionManager;
    private PermissionRequester context;
    /**
     * Directory under the app's files dir that holds the zip. Its URI is requested with the
     * authority package name plus ".logattachments", and FileProvider rejects files outside the
     * paths configured for that authority.
     */
    private File attachmentPath;

    public FeedbackHelperImpl(PermissionRequester context, SecurityInfo deviceManager, CrashReporter exceptionManager) {
        this.context = context;
        this.deviceManager = deviceManager;
        this.attachmentPath = new File(context.getContext().getFilesDir(), "attachments");
        this.exceptionManager = exceptionManager;
    }

    /**
     * Wraps the entry stream in a Writer, then flushes it but never closes it. Closing the writer
     * would close the underlying ZipOutputStream and end the whole archive. The flush pushes the
     * writer's buffered bytes into the entry before closeEntry runs.
     */
    private void addTextZipEntry(ZipOutputStream zos, String entryName, Callback<Writer, IOException> callback) {
        addZipEntry(zos, entryName, entryStream -> {
            Writer writer = new OutputStreamWriter(entryStream);
            try {
                callback.invoke(writer);
            } finally {
                writer.flush();
            }
        });
    }

    private void addZipEntry(ZipOutputStream zos, String entryName, String stringContent) {
        addTextZipEntry(zos, entryName, writer -> writer.write(stringContent));
    }

    /**
     * Opens a new entry, lets the callback write to the zip stream, and closes the entry even if
     * the callback throws. Any IOException is rethrown unchecked, so callers need no throws
     * clause.
     */
    private void addZipEntry(ZipOutputStream zos, String entryName, Callback<OutputStream, IOException> callback) {
        try {
            zos.putNextEntry(new ZipEntry(entryName));
            try {
                callback.invoke(zos);
            } finally {
                zos.closeEntry();
            }
        }
        catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes three entries in order: the stack trace from the crash reporter, the security level
     * string from SecurityInfo, and the NFC event list as JSON. Leaving the try block closes the
     * ZipOutputStream, which finishes the archive before createTempAttachment closes the file
     * stream again.
     */
    private Uri createAttachment(String fileName) {
        return createTempAttachment(fileName, (os) -> {
            try (ZipOutputStream zos = new ZipOutputStream(os)) {
                addZipEntry(zos, LOG_FILE_NAME, exceptionManager.getStackTrace());
                addZipEntry(zos, ENV_FILE_NAME, deviceManager.getSecurityLevel());
                addTextZipEntry(zos, NFC_LOG_FILE_NAME,
                    writer -> JsonSerialization.gson(true).toJson(NfcLogger.getEvents(), writer));
            }
        });
    }

    /**
     * Creates the directory and the file when they are missing, and throws a RuntimeException if
     * either cannot be created. It then opens the file for writing, which truncates an existing
     * file of the same name, runs the callback, and closes the stream while ignoring close errors.
     */
    private Uri createTempAttachment(String fileName, Callback<OutputStream, IOException> callback) {
        try {
            // make sure attachment path exists
            if (!attachmentPath.exists()) {
                Log2.debug(TAG, "Path for attachment does not exists. Create it now");
                if (!attachmentPath.mkdirs()) {
                    Log2.error(TAG, "creating Directory for attachments was not possible!");
                    throw new RuntimeException("Creating Directory for attachment was not possible");
                }
            }

            File f = new File(attachmentPath, fileName);
            if (!f.exists()) {
                if (!f.createNewFile()) {
                    Log2.error(TAG, "Can't create file " + fileName);
                    throw new RuntimeException("Can't create attachments");
                }
            }
            OutputStream os = new FileOutputStream(f);
            try {
                callback.invoke(os);
            } finally {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }

            // return uri
            return FileProvider.getUriForFile(context.getContext(), context.getContext().getPackageName() + ".logattachments", f);
        }
        catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Logs an error when the directory or the file is missing, or when the delete fails. A
     * successful delete returns without logging.
     */
    private void deleteTempAttachment(String fileName) {
        String tag, text;

        if (!attachmentPath.exists()) {
            tag = TAG;
            text = "Attachmentpath does not exists. Can't delete file " + fileName;
        } else {
            File f = new File(attachmentPath, fileName);
            if (f.exists()) {
                if (!f.delete()) {
                    Log2.error(TAG, "Can't delete file " + fileName);
                }
                return;
            } else {
                tag = TAG;
                text = "Can't delete file " + fileName + ". File was not found.";
            }
        }
        Log2.error(tag, text);
    }

    @Override
    public boolean canAttachLog() {
        return true;
    }

    @Override
    public Promise<Void> sendFeedback(String feedbackMail, String title, String text, boolean sendLogs) {
        if (context == null)
            return Async.failed(new IllegalStateException("context must be set before"));

        // Attach logs
        Date timeStamp = new Date();
        // The timestamp is formatted as RFC 3339 and put in place of %s. The same name is used
        // later to delete the file.
        String attachmentFileName = new Formatter().format(ATTACHMENT_FILE_NAME, TimeFormatter.formatRfc3339(timeStamp)).toString();

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        // e-mail type content
        intent.setType("message/rfc822");

        // to
        intent.putExtra(
            Intent.EXTRA_EMAIL, new String[] { feedbackMail });

        // subject
        intent.putExtra(
            Intent.EXTRA_SUBJECT, title);

        // body
        intent.putExtra(
            Intent.EXTRA_TEXT, text);

        TaskCompletionSource<Void> resultSource = new TaskCompletionSource<>();

        Holder<Uri> attachmentHolder = new Holder<>();
        if (sendLogs) {
            // Attachment
            try {
                attachmentHolder.value = createAttachment(attachmentFileName);
            } catch(Exception e) {
                Log2.error(TAG, "Couldn't create attachment.", e);
                attachmentHolder.value = null;
            }

            ArrayList<Uri> uriAttachments = new ArrayList<>();
            if (attachmentHolder.value != null) {
                uriAttachments.add(attachmentHolder.value);
            }
            // The stream extra is set even when the list is empty, so the intent has the same
            // shape whether or not the zip was built.
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriAttachments);

            // Grants read access to every app that can handle the send intent, because the user's
            // choice in the chooser is not known yet. Nothing is granted when there is no
            // attachment.
            List<ResolveInfo> resInfoList = context.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (attachmentHolder.value != null) {
                    context.getContext().grantUriPermission(packageName, attachmentHolder.value, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        }

        // now delegate activity result 
        context.setOnActivityResultListener(MAIL_INTENT, (permissionRequester, resultCode, data) -> {
            // Runs for any result code. Access is revoked and the zip deleted before the promise
            // completes, but only when a zip was created.
            if (attachmentHolder.value != null) {
                context.getContext().revokeUriPermission(attachmentHolder.value, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // delete temp file 
                deleteTempAttachment(attachmentFileName);
            }

            // Exceptions from completing resultSource are caught and logged, so they do not escape
            // the listener. RESULT_OK resolves the promise, RESULT_CANCELED fails it with
            // "Canceled", and any other code fails it with "GenericError".
            try {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        resultSource.setResult(null);
                        break;
    
                    case Activity.RESULT_CANCELED:
                        resultSource.setException(new ServiceException(new TkErrorDescriptor("Canceled", "email was canceled by user", null)));
                        break;
    
                    default:
                        resultSource.setException(new ServiceException(new TkErrorDescriptor("GenericError", "failed to send mail", null)));
                        break;
                }
            } catch (Exception e) {
                Log2.error(TAG, "Feedback result was already handled.", e);
            }
        });

        // Wrapping the intent in a chooser lets the user pick the mail app. If no activity can
        // take it, the promise fails at once with an IllegalStateException.
        try {
            // query for handler
            context.startActivityForResult(
                Intent.createChooser(intent,
                    context.getContext().getString(R.string.tk_feedback_select_app_to_send_feedback)),
                    MAIL_INTENT);
        } catch (ActivityNotFoundException e) {
            resultSource.setException(new IllegalStateException("No email app/account found"));
        }

        return resultSource.getTask();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e); the method
        // never actually returns.
        throw (T) thrown;
    }
}
