package net.dalsalix.mc.util;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import net.dalsalix.mc.model.NetworkState;

/**
 * Maps a connected network's type and subtype (as NetworkInfo reports them) to a NetworkState:
 * mobile networks of the 2G generation are slow, every other connected network is fast.
 */
public class NetworkStateMapper
{
    public static NetworkState toNetworkState(int type, int subtype)
    {
        if (type != ConnectivityManager.TYPE_MOBILE)
            return NetworkState.FAST_CONNECTION;

        switch (subtype)
        {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkState.SLOW_CONNECTION;
            default:
                return NetworkState.FAST_CONNECTION;
        }
    }
}
