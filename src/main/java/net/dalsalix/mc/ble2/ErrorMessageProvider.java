/*
 * Turns errors from the mobile key service into localized user-facing strings. Exceptions are
 * first unwrapped from AsyncException to their root cause. A ServiceException or TkErrorDescriptor
 * then supplies an error code, which messageForErrorCode maps to a string resource in one of three
 * ways: directly, through the ValidityError enum, or, for an unexpected lock response, through a
 * response code in the descriptor's details. Anything unrecognized falls back to the generic
 * validity-error string. The Context is kept both for resource lookup and for the connectivity
 * check that picks between two network-error texts.
 */
package net.dalsalix.mc.ble2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.StringRes;

import java.util.Map;

import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.app.R;
import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.util.Log2;

public class ErrorMessageProvider implements ErrorMessageFormatter {

	private Context context;
	private String resourceString(@StringRes int resourceId) { return context.getString(resourceId); }

        public ErrorMessageProvider(Context context) {
		this.context = context;
	}


	/**
	 * Returns null for a null or unlisted code so the caller can fall back to the validity-error
	 * text; only "NotFullyAssembled" has its own message.
	 */
	private String messageForResponseCode (String responseCode) {
	    if (responseCode == null) return null;

	    switch (responseCode) {
		case "NotFullyAssembled":
		    return resourceString(R.string.tk_response_code_message_NotFullyAssembled);

		default:
		    return null;
	    }
	}

	/**
	 * Example: "CardCapacityExceeded" gets its own string. "UnexpectedLockResponseError" with
	 * details {responseCode: "NotFullyAssembled"} gets the response-code string, and with any
	 * other response code it gets the plain unexpected-lock-response string. A code that names no
	 * ValidityError constant gets the generic string.
	 */
	private String messageForErrorCode (String errorCode, TkErrorDescriptor descriptor) {
	    switch (errorCode) {
		case "CardCapacityExceeded":
		    return resourceString(R.string.tk_tkexception__card_capacity_exceeded);

		default:
		    ValidityError validityError = null;

		    // valueOf throws for names outside the enum; swallowing that leaves validityError
		    // null, which routes to the generic message below.
		    try {
			validityError = ValidityError.valueOf(errorCode);
		    }
		    catch (IllegalArgumentException ex) {
		    }

		    if (validityError == ValidityError.UnexpectedLockResponseError) {
			String responseCode = responseCodeOf(descriptor);

			if (responseCode != null) {
			    String responseCodeMessage = messageForResponseCode(responseCode);
			    if (responseCodeMessage != null) {
				return responseCodeMessage;
			    }
			}
		    }

		    if (validityError != null) {
			return getValidityErrorMessage(validityError);
		    }

		    return genericMessage();
	    }
	}

	private String genericMessage () {
	    return resourceString(R.string.tk_validityerror_generic);
	}

	/**
	 * Reads "responseCode" only when the details object is a Map; any non-null value is converted
	 * with toString, so a numeric code becomes its decimal text.
	 */
	private static String responseCodeOf (TkErrorDescriptor descriptor) {
	    if (descriptor == null) return null;

	    if (! (descriptor.getErrorDetails() instanceof Map)) return null;

	    Object result = ((Map)descriptor.getErrorDetails()).get("responseCode");
	    return result != null ? result.toString() : null;
	}

	@Override
	public String getExceptionMessage (Exception ex) {
		// Unwrapping first lets a ServiceException raised inside an async chain still get its
		// specific message instead of the generic one.
		if (ex instanceof AsyncException) {
			ex = ((AsyncException) ex).rootCause();
		}

		if (ex instanceof ServiceException) {
			return messageForError((ServiceException)ex);
		}
		else  {
			Log2.debug(this.getClass().getName(), "Unknown Exception", ex);
			return genericMessage();
		}
	}

	public String messageForError (ServiceException ex) {
	    if (ex == null) return genericMessage();

	    return messageForErrorCode(ex.getErrorCode(), ex.getDescriptor());
	}

	@Override
	public String getErrorDescriptorMessage (TkErrorDescriptor ex) {
	    if (ex == null) return genericMessage();

	    return messageForErrorCode(ex.getErrorCode(), ex);
	}

	@Override
	public String getValidityErrorMessage (ValidityError validityError) {
		// Each listed constant maps to its own string resource; Generic and any constant not
		// listed here return the generic text.
		switch (validityError) {
			case Ok:
				return resourceString(R.string.tk_validityerror_ok);
			case NfcTransportError:
				return resourceString(R.string.tk_validityerror_nfctransporterror);
			case IllegalCardState:
				return resourceString(R.string.tk_validityerror_illegalcardstate);
			case Forbidden:
				return resourceString(R.string.tk_validityerror_forbidden);
			case ConcurrencyError:
				return resourceString(R.string.tk_validityerror_concurrencyerror);
			case LockProtocolError:
				return resourceString(R.string.tk_validityerror_lockprotocolerror);
			case UnexpectedLockResponseError:
				return resourceString(R.string.tk_validityerror_unexpectedlockresponseerror);
			case UnknownCard:
				return resourceString(R.string.tk_validityerror_unknowncard);
			case IllegalLockState:
				return resourceString(R.string.tk_validityerror_illegallockstate);


			case WrongLockMode:
				return resourceString(R.string.tk_validityerror_wronglockmode);
			case LockFwTooOld:
				return resourceString(R.string.tk_validityerror_lockfwtooold);

			case DifferentDevice:
				return resourceString(R.string.tk_validityerror_differentdevice);

			case Generic:
				Log2.debug(this.getClass().getName(), "Generic Exception");
				return genericMessage();

			case SessionBroken:
				return resourceString(R.string.tk_validityerror_session_broken);

			case RecoverableCardProtocolError:
			    return resourceString(R.string.tk_validityerror_cardprotocolerror_recoverable);

			case CardProtocolError:
				return resourceString(R.string.tk_validityerror_cardprotocolerror);

			// The connectivity check decides whether the user is also told that the device has no
			// internet connection.
			case NetworkRelatedError:
				if (isNetworkConnected())
					return resourceString(R.string.tk_validityerror_networkrelatederror);
				else
					return resourceString(R.string.tk_validityerror_networkrelatederror_nointernet);

			case ServerSideError:
				return resourceString(R.string.tk_validityerror_serversideerror);

			case NfcCommunicationError:
				return resourceString(R.string.tk_validityerror_nfccommunicationerror);

			case TransportProtocolError:
				return resourceString(R.string.tk_validityerror_transportprococolerror);

			default:
				return genericMessage();
		}
	}

	/**
	 * Detect if a mobile or wifi network is connected
	 */
	public boolean isNetworkConnected() {
		// Returns true as soon as either the mobile or the Wi-Fi network is in state CONNECTED. A
		// missing connectivity service, no such network, or any exception while querying gives
		// false.
		try {
			final ConnectivityManager connectivityManager= ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE));
			if(connectivityManager==null) return false;

			NetworkInfo mobileInfo= connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(mobileInfo!=null && mobileInfo.getState()== NetworkInfo.State.CONNECTED)  return true;

			NetworkInfo wifiInfo= connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(wifiInfo!=null && wifiInfo.getState()== NetworkInfo.State.CONNECTED)  return true;
		}
		catch(Exception e) {
			Log2.debug(this.getClass().getName(), "Can't load ConnectivityManager", e);
		}
		return false;
	}


}
