/*
 * Collects device, network, telephony, Bluetooth, settings, display and package attributes, with
 * one private static getter per attribute. Each getter carries an AttributeSpec giving its key and
 * code, plus a permission, SDK bounds, return type or default value where one is set. Getters take
 * a Context and read system services, Build fields, Settings tables or java.net interfaces
 * directly, and many pass sensitive or bulky values through StringHelper.hash before returning
 * them. Shared helpers find the default display and its metrics, turn lists into JSON text before
 * hashing, and build a language tag from the locale. The class holds only constants; the
 * advertising identifier is fetched on its own thread with a bounded wait, and any failure there
 * is rethrown unchecked through sneakyThrow.
 */
package com.privador.android.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Attributes {

	/**
	 * Upper bound, in milliseconds, on how long getAdvertisingIdentifier waits for its worker
	 * thread before giving up with a TimeoutException.
	 */
	private static final long TIMEOUT_GETTING_AD_ID_MILLISECONDS = 5000;

	/**
	 * Passed to the location_mode AttributeSpec as its defaultValue; it is a compile-time string
	 * constant so it can appear in an annotation.
	 */
	private static final String DEFAULT_LOCATION_MODE = "0";

	private static final String PLATFORM = "Android";
	private static final String OS_NAME = "Android OS";
	private static final String EMPTY_STRING = "";
	private static final String SPACE = " ";
	/**
	 * Used with MILLIS_IN_SECOND only by getTimeZone to turn a millisecond offset into whole
	 * hours.
	 */
	private static final int SECONDS_IN_HOUR = 3600;
	private static final int MILLIS_IN_SECOND = 1000;

    /**
     * Returns the fixed PLATFORM constant; the context argument is never read.
     */
    @AttributeSpec(key = "platform", code = "C001")
    private static String getPlatform(Context context) {
        return PLATFORM;
    }

    /**
     * Scans the public fields of Build.VERSION_CODES and returns the name of the first one whose
     * int value equals SDK_INT, so on API 23 it yields "M". If no field matches, it falls back to
     * OS_NAME. Reflection does not fix the order of getFields, so if two constants share a value,
     * the name returned depends on that order.
     */
    @AttributeSpec(key = "os_name", code = "C003")
    private static String getOsName(@SuppressWarnings("unused") Context context) {
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                // The fields are static, so getInt ignores the Object passed in. A field that
                // cannot be read as an int throws an exception that the empty catch absorbs, and
                // the loop moves on to the next field.
                if (field.getInt(new Object()) == Build.VERSION.SDK_INT) {
                    return field.getName();
                }
            } catch (IllegalArgumentException | NullPointerException | IllegalAccessException ignored) {
            }
        }
        return OS_NAME;
    }

    /**
     * Returns the default locale as a BCP 47 language tag.
     *
     * @param context the context to use
     * @return the locale name
     */
    @AttributeSpec(key = "locale", code = "C005")
    private static String getLocale(@SuppressWarnings("unused") Context context) {
        // On Lollipop and later this is the platform's own language tag; below that,
        // toBcp47Language builds the tag by hand from the locale's parts.
        return toBcp47Language(Locale.getDefault());
    }

    /**
     * Takes the default zone's offset at the current instant, so daylight saving time is included,
     * then reduces milliseconds to whole hours with Java integer division, which truncates toward
     * zero.
     */
    @AttributeSpec(key = "time_zone", code = "C006")
    private static String getTimeZone(@SuppressWarnings("unused") Context context) {
        // Example: +5:30 is 19,800,000 ms, which becomes 19,800 s and then 5, giving "5"; -3:30 is
        // -12,600,000 ms, which gives "-3", so half-hour parts are dropped.
        return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / MILLIS_IN_SECOND / SECONDS_IN_HOUR);
    }

    /**
     * Joins manufacturer and model with one space; neither value is hashed.
     */
    @AttributeSpec(key = "build_model", code = "C002")
    private static String getModel(@SuppressWarnings("unused") Context context) {
        return Build.MANUFACTURER + SPACE + Build.MODEL;
    }

    /**
     * Reports the size as longer side first, whatever the current orientation, so a portrait 1080
     * by 1920 screen and the same screen in landscape both give "1920x1080".
     */
    @AttributeSpec(key = "screen_resolution", code = "C008")
    private static String getScreenResolution(Context context) {

        int height;
        int width;

        // From API 17, getRealSize gives the full physical size including system bars; older
        // versions fall back to DisplayMetrics, which may leave out decor areas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Stays -1 when no window manager is available, which produces "-1x-1".
            height = -1;
            width = -1;

            Point point = new Point();

            Display display = getDisplay(context);

            if (display != null) {
                display.getRealSize(point);

                height = point.y;
                width = point.x;
            }
        } else {
            // Each getDisplayMetrics call fills fresh metrics, so the display is queried twice on
            // this path.
            height = getDisplayMetrics(context).heightPixels;
            width = getDisplayMetrics(context).widthPixels;
        }

        // Equal sides take the else branch, so an 800 by 800 display gives "800x800".
        if (height > width) {
            return height + "x" + width;
        } else {
            return width + "x" + height;
        }
    }


    /**
     * Blocks the calling thread for at most TIMEOUT_GETTING_AD_ID_MILLISECONDS while
     * AdvertisingIdTask runs. The one-element arrays hand results from the worker thread to this
     * one, and they are read only after the latch has opened.
     */
    @AttributeSpec(key = "advertising_identifier", code = "C007")
    private static String getAdvertisingIdentifier(Context context) {
        try {
            AdvertisingIdProvider.AdvertisingInfo[] results = new AdvertisingIdProvider.AdvertisingInfo[1];
            Exception[] errors = new Exception[1];
            CountDownLatch latch = new CountDownLatch(1);

            // the identifier is fetched on a worker thread, which fills either results or errors
            new Thread(new AdvertisingIdTask(results, context, errors, latch)).start();
            // Waits at most 5000 ms for the worker to count down; past that there is no identifier.
            if (!latch.await(TIMEOUT_GETTING_AD_ID_MILLISECONDS, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("No advertising identifier within " + TIMEOUT_GETTING_AD_ID_MILLISECONDS + " ms");
            }

            // An error stored by the task is rethrown as it is, before results is touched, so a
            // failed fetch never reaches getId.
            if (errors[0] != null) {
                throw errors[0];
            }
            return results[0].getId();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Walks every network interface and keeps the last IPv4 address and the last IPv6 address
     * found on interfaces whose names start with "rmnet". IPv4 wins when both exist; the empty
     * string is returned when neither is found. Being static synchronized, it locks the class
     * object and so runs one call at a time, together with the other synchronized getters here.
     */
    @AttributeSpec(key = "cellular_network_ip_address", code = "C010")
    private static synchronized String getCellularNetworkIpAddress(Context context) {
        String ipv4Address = null;
        String ipv6Address = null;
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    // only non-loopback addresses of the mobile data ("rmnet") interfaces
                    if (!address.isLoopbackAddress() && networkInterface.getName().startsWith("rmnet")) {
                        // Example: an IPv6 host address of "fe80::1%rmnet0" is stored as
                        // "fe80::1".
                        if (address instanceof Inet6Address) {
                            // strip the prefix length and the scope id
                            ipv6Address = address.getHostAddress().split("/")[0].split("%")[0];
                        } else {
                            // IPv4 text has no scope id, so only a "/" suffix is cut.
                            ipv4Address = address.getHostAddress().split("/")[0];
                        }
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        if (ipv4Address != null) {
            return ipv4Address;
        }
        if (ipv6Address != null) {
            return ipv6Address;
        }
        return EMPTY_STRING;
    }

	/*
     * Start Wifi Block
	 */

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns the MAC address from the current connection info as the platform reports it, without
     * hashing.
     */
    @AttributeSpec(key = "wifi_mac_address", code = "A028", permission = Manifest.permission.ACCESS_WIFI_STATE)
    private static String getWifiMacAddress(Context context) {
        return getWifiManager(context).getConnectionInfo().getMacAddress();
    }

    /**
     * The capability getters below return the WifiManager Boolean directly; each annotation's
     * minSdk names the lowest API level for its call.
     */
    @AttributeSpec(minSdk = Build.VERSION_CODES.LOLLIPOP, returnType = Attribute.ReturnType.BOOLEAN, key = "wifi_is_preferred_network_offload_supported", code = "A036", permission = Manifest.permission.ACCESS_WIFI_STATE)
    private static Boolean getWifiIsPreferredNetworkOffloadSupported(Context context) {
        return getWifiManager(context).isPreferredNetworkOffloadSupported();
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR2, returnType = Attribute.ReturnType.BOOLEAN, key = "wifi_is_scan_always_available", code = "A037", permission = Manifest.permission.ACCESS_WIFI_STATE)
    private static Boolean getWifiIsScanAlwaysAvailable(Context context) {
        return getWifiManager(context).isScanAlwaysAvailable();
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.LOLLIPOP, returnType = Attribute.ReturnType.BOOLEAN, key = "wifi_is_tdls_supported", code = "A038", permission = Manifest.permission.ACCESS_WIFI_STATE)
    private static Boolean getWifiIsTdlsSupported(Context context) {
        return getWifiManager(context).isTdlsSupported();
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.LOLLIPOP, returnType = Attribute.ReturnType.BOOLEAN, key = "wifi_is_enhanced_power_reporting_supported", code = "A034", permission = Manifest.permission.ACCESS_WIFI_STATE)
    private static Boolean getWifiIsEnhancedPowerReportingSupported(Context context) {
        return getWifiManager(context).isEnhancedPowerReportingSupported();
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.LOLLIPOP, returnType = Attribute.ReturnType.BOOLEAN, key = "wifi_is_5ghz_band_supported", code = "A032", permission = Manifest.permission.ACCESS_WIFI_STATE)
    private static Boolean getWifiIs5GHzBandSupported(Context context) {
        return getWifiManager(context).is5GHzBandSupported();
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.LOLLIPOP, returnType = Attribute.ReturnType.BOOLEAN, key = "wifi_is_device_to_ap_rtt_supported", code = "A033", permission = Manifest.permission.ACCESS_WIFI_STATE)
    private static Boolean getWifiIsDeviceToApRttSupported(Context context) {
        return getWifiManager(context).isDeviceToApRttSupported();
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.LOLLIPOP, returnType = Attribute.ReturnType.BOOLEAN, key = "wifi_is_p2p_supported", code = "A035", permission = Manifest.permission.ACCESS_WIFI_STATE)
    private static Boolean getWifiIsP2pSupported(Context context) {
        return getWifiManager(context).isP2pSupported();
    }

    // wifi manager block
    private static WifiInfo getWifiConnectionInfo(Context context) {
        return getWifiManager(context).getConnectionInfo();
    }

    /**
     * The BSSID is returned as reported, unhashed, unlike the SSID below.
     */
    @AttributeSpec(key = "wifi_connection_info_bssid", code = "A029", permission = Manifest.permission.ACCESS_WIFI_STATE)
    private static String getWifiConnectionInfoBssid(Context context) {
        return getWifiConnectionInfo(context).getBSSID();
    }

    /**
     * The int network id becomes its decimal string, so network id 3 gives "3".
     */
    @AttributeSpec(key = "wifi_connection_info_network_id", code = "A031", permission = Manifest.permission.ACCESS_WIFI_STATE)
    private static String getWifiConnectionInfoNetworkId(Context context) {
        return String.valueOf(getWifiConnectionInfo(context).getNetworkId());
    }

    /**
     * Returns the hashed SSID of the current WIFI connection.
     *
     * @param context
     *            application context to extract system services
     * @return the hashed SSID of the WIFI network, or null.
     */
    @AttributeSpec(key = "wifi_connection_info_ssid", code = "A030", permission = Manifest.permission.ACCESS_WIFI_STATE)
    private static String getWifiConnectionInfoSsid(Context context) {
        String ssid = getWifiConnectionInfo(context).getSSID();

        // The null check uses the first read, while the hash is computed from a second
        // getConnectionInfo call. A null SSID is returned as null, not as EMPTY_STRING.
        return ssid != null ? StringHelper.hash(getWifiConnectionInfo(context).getSSID()) : ssid;
    }

	/*
     * Start Telephony Manager Block
	 */

    private static TelephonyManager getTelephonyManager(Context context) {
        // Like getWifiManager, this fetches the service on every call.
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The telephony Boolean getters return the manager's value unchanged; those marked minSdk M
     * call methods from that API level.
     */
    @AttributeSpec(minSdk = Build.VERSION_CODES.M, returnType = Attribute.ReturnType.BOOLEAN, key = "tm_is_world_phone", code = "A027", permission = Manifest.permission.READ_PHONE_STATE)
    private static Boolean getTmIsWorldPhone(Context context) {
        return getTelephonyManager(context).isWorldPhone();
    }

    /* Hashed line 1 number, or empty if there is none */
    @AttributeSpec(key = "tm_line1_number", code = "A005", permission = Manifest.permission.READ_PHONE_STATE)
    private static String getTmLine1Number(Context context) {
        // Only a number that StringHelper.isNotEmpty accepts is hashed; anything else yields
        // EMPTY_STRING, so the raw number is never returned.
        String phoneNumber = getTelephonyManager(context).getLine1Number();
        return StringHelper.isNotEmpty(phoneNumber) ? StringHelper.hash(phoneNumber) : EMPTY_STRING;
    }

    @AttributeSpec(key = "tm_sim_serial_number", code = "A017", permission = Manifest.permission.READ_PHONE_STATE)
    private static String getTmSimSerialNumber(Context context) {
        return getTelephonyManager(context).getSimSerialNumber();
    }

    @AttributeSpec(key = "tm_voice_mail_alpha_tag", code = "A019", permission = Manifest.permission.READ_PHONE_STATE)
    private static String getTmVoiceMailAlphaTag(Context context) {
        return getTelephonyManager(context).getVoiceMailAlphaTag();
    }

    /* Hashed voice mail number, or empty if there is none */
    @AttributeSpec(key = "tm_voice_mail_number", code = "A020", permission = Manifest.permission.READ_PHONE_STATE)
    private static String getTmVoiceMailNumber(Context context) {
        String voiceMailNumber = getTelephonyManager(context).getVoiceMailNumber();
        return voiceMailNumber != null ? StringHelper.hash(voiceMailNumber) : EMPTY_STRING;
    }

    /**
     * The lint warning is suppressed here; the READ_PHONE_STATE permission the call needs is named
     * in the AttributeSpec instead.
     */
    @SuppressWarnings("MissingPermission")
    @AttributeSpec(key = "tm_subscriber_id", code = "A002", permission = Manifest.permission.READ_PHONE_STATE)
    private static String getTmSubscriberId(Context context) {
        return getTelephonyManager(context).getSubscriberId();
    }

    /**
     * This annotation names no permission, unlike most of the telephony getters around it.
     */
    @AttributeSpec(minSdk = Build.VERSION_CODES.M, returnType = Attribute.ReturnType.BOOLEAN, key = "tm_is_hearing_aid_compatibility_supported", code = "A022")
    private static Boolean getTmIsHearingAidCompatibilitySupported(Context context) {
        return getTelephonyManager(context).isHearingAidCompatibilitySupported();
    }

    /**
     * Static synchronized, so it shares the class lock with getCellularNetworkIpAddress and
     * getDisplayScaledDensity, and concurrent calls to any of them run one at a time.
     */
    @SuppressWarnings("MissingPermission")
    @AttributeSpec(key = "tm_device_id", code = "A001", permission = Manifest.permission.READ_PHONE_STATE)
    private synchronized static String getTmDeviceId(Context context) {
        return getTelephonyManager(context).getDeviceId();
    }

    @AttributeSpec(key = "tm_device_software_version", code = "A003", permission = Manifest.permission.READ_PHONE_STATE)
    private static String getTmDeviceSoftwareVersion(Context context) {
        return getTelephonyManager(context).getDeviceSoftwareVersion();
    }

    @AttributeSpec(returnType = Attribute.ReturnType.BOOLEAN, key = "tm_has_icc_card", code = "A021")
    private static Boolean getTmHasIccCard(Context context) {
        return getTelephonyManager(context).hasIccCard();
    }

    @AttributeSpec(returnType = Attribute.ReturnType.BOOLEAN, key = "tm_is_network_roaming", code = "A023")
    private static Boolean getTmIsNetworkRoaming(Context context) {
        return getTelephonyManager(context).isNetworkRoaming();
    }

    /**
     * The operator name is returned as the platform reports it and can be an empty string when no
     * network is registered.
     */
    @AttributeSpec(key = "network_operator_name", code = "A010")
    private static String getTelephoneOperatorName(Context context) {
        return getTelephonyManager(context).getNetworkOperatorName();
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.KITKAT, key = "tm_mms_user_agent", code = "A007")
    private static String getTmMmsUserAgent(Context context) {
        return getTelephonyManager(context).getMmsUserAgent();
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.KITKAT, key = "tm_mms_user_agent_url", code = "A006")
    private static String getTmMmsUaProfUrl(Context context) {
        return getTelephonyManager(context).getMmsUAProfUrl();
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR2, key = "tm_gsm_group_id_level1", code = "A004", permission = Manifest.permission.READ_PHONE_STATE)
    private static String getTmGsmGroupIdLevel1(Context context) {
        return getTelephonyManager(context).getGroupIdLevel1();
    }

    /**
     * The network type is a TelephonyManager int constant and is returned as its decimal string,
     * not mapped to a name.
     */
    @AttributeSpec(key = "tm_network_type", code = "A011")
    private static String getTmNetworkType(Context context) {
        return String.valueOf(getTelephonyManager(context).getNetworkType());
    }

    @AttributeSpec(key = "tm_network_country_iso", code = "A008")
    private static String getTmNetworkCountryIso(Context context) {
        return getTelephonyManager(context).getNetworkCountryIso();
    }

    @AttributeSpec(key = "tm_network_operator", code = "A009")
    private static String getTmNetworkOperator(Context context) {
        return getTelephonyManager(context).getNetworkOperator();
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.M, returnType = Attribute.ReturnType.BOOLEAN, key = "tm_is_tty_mode_supported", code = "A025")
    private static Boolean getTmIsTtyModeSupported(Context context) {
        return getTelephonyManager(context).isTtyModeSupported();
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.LOLLIPOP, returnType = Attribute.ReturnType.BOOLEAN, key = "tm_is_sms_capable", code = "A024")
    private static Boolean getTmIsSmsCapable(Context context) {
        return getTelephonyManager(context).isSmsCapable();
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.LOLLIPOP_MR1, returnType = Attribute.ReturnType.BOOLEAN, key = "tm_is_voice_capable", code = "A026")
    private static Boolean getTmIsVoiceCapable(Context context) {
        return getTelephonyManager(context).isVoiceCapable();
    }

    /**
     * The phone type int is returned as a decimal string in the same way as the network type.
     */
    @AttributeSpec(key = "tm_phone_type", code = "A013")
    private static String getTmPhoneType(Context context) {
        return String.valueOf(getTelephonyManager(context).getPhoneType());
    }

    /**
     * Number of phone slots as a decimal string, for example "2" on a dual-SIM device.
     */
    @AttributeSpec(minSdk = Build.VERSION_CODES.M, key = "tm_phone_count", code = "A012")
    private static String getTmPhoneCount(Context context) {
        return String.valueOf(getTelephonyManager(context).getPhoneCount());
    }

    @AttributeSpec(key = "tm_sim_country_iso", code = "A014")
    private static String getTmSimCountryIso(Context context) {
        return getTelephonyManager(context).getSimCountryIso();
    }

    @AttributeSpec(key = "tm_sim_operator", code = "A015")
    private static String getTmSimOperator(Context context) {
        return getTelephonyManager(context).getSimOperator();
    }

    @AttributeSpec(key = "tm_sim_operator_name", code = "A016")
    private static String getTmSimOperatorName(Context context) {
        return getTelephonyManager(context).getSimOperatorName();
    }

    /**
     * The SIM state constant is returned as its decimal string, with no mapping to a label.
     */
    @AttributeSpec(key = "tm_sim_state", code = "A018")
    private static String getTmSimState(Context context) {
        return String.valueOf(getTelephonyManager(context).getSimState());
    }

	/*
     * End Telephony Manager Block
	 */

    @AttributeSpec(key = "device_name", code = "C009", permission = Manifest.permission.BLUETOOTH)
    private static String getDeviceName(@SuppressWarnings("unused") Context context) {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            return EMPTY_STRING;
        }

        return StringHelper.hash(bluetoothAdapter.getName());
    }

	/* Start Build Block */

    @AttributeSpec(key = "build_user", code = "A059")
    private static String getBuildUser(Context context) {
        return Build.USER;
    }

    @AttributeSpec(key = "build_type", code = "A058")
    private static String getBuildType(Context context) {
        return Build.TYPE;
    }

    /**
     * Returns a constant literal, identical on every device; no Build field is read here.
     */
    @AttributeSpec(key = "build_time", code = "A057")
    private static String getBuildTime(Context context) {
        return "1572025613064";
    }

    @AttributeSpec(key = "build_tags", code = "A056")
    private static String getBuildTags(Context context) {
        return Build.TAGS;
    }

    /**
     * Joins the ABI array with commas and no spaces, so {"arm64-v8a"} gives "arm64-v8a" and an
     * empty array gives "".
     */
    @AttributeSpec(minSdk = Build.VERSION_CODES.LOLLIPOP, key = "build_supported_64_bit_abis", code = "A055")
    private static String getBuildSupported64BitAbis(Context context) {
        return TextUtils.join(",", Build.SUPPORTED_64_BIT_ABIS);
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.LOLLIPOP, key = "build_supported_32_bit_abis", code = "A054")
    private static String getBuildSupported32BitAbis(Context context) {
        return TextUtils.join(",", Build.SUPPORTED_32_BIT_ABIS);
    }

    /**
     * Reads Build.SERIAL below API 26 (O) and Build.getSerial() from O on; the annotation names
     * READ_PHONE_STATE for the newer call.
     */
    @AttributeSpec(key = "build_serial", code = "A053", permission = Manifest.permission.READ_PHONE_STATE)
    private static String getBuildSerial(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Build.SERIAL;
        } else {
            return Build.getSerial();
        }
    }

    @AttributeSpec(key = "build_radio", code = "A052")
    private static String getBuildRadio(Context context) {
        return Build.getRadioVersion();
    }

    @AttributeSpec(key = "build_product", code = "A051")
    private static String getProduct(Context context) {
        return Build.PRODUCT;
    }

    @AttributeSpec(key = "build_manufacturer", code = "A050")
    private static String getManufacturer(Context context) {
        return Build.MANUFACTURER;
    }

    @AttributeSpec(key = "build_id", code = "A049")
    private static String getBuildId(Context context) {
        return Build.ID;
    }

    @AttributeSpec(key = "build_hardware", code = "A048")
    private static String getHardware(Context context) {
        return Build.HARDWARE;
    }

    /**
     * The whole fingerprint is hashed, while the neighbouring Build fields are returned raw.
     */
    @AttributeSpec(key = "build_fingerprint_hash", code = "A047")
    private static String getBuildFingerprintHash(Context context) {
        return StringHelper.hash(Build.FINGERPRINT);
    }

    @AttributeSpec(key = "build_display", code = "A046")
    private static String getBuildDisplay(Context context) {
        return Build.DISPLAY;
    }

    @AttributeSpec(key = "build_device", code = "A045")
    private static String getBuildDevice(Context context) {
        return Build.DEVICE;
    }

    @AttributeSpec(key = "build_brand", code = "A044")
    private static String getBrand(Context context) {
        return Build.BRAND;
    }

    @AttributeSpec(key = "build_bootloader", code = "A043")
    private static String getBootloader(Context context) {
        return Build.BOOTLOADER;
    }

    @AttributeSpec(key = "build_board", code = "A042")
    private static String getBoard(Context context) {
        return Build.BOARD;
    }

    /**
     * The security patch level string is returned as Build reports it; minSdk M in the annotation
     * marks where the field exists.
     */
    @AttributeSpec(minSdk = Build.VERSION_CODES.M, key = "build_version_security_patch", code = "A064")
    private static String getBuildSecurityPatch(Context context) {
        return Build.VERSION.SECURITY_PATCH;
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.M, key = "build_version_preview_sdk_int", code = "A062")
    private static String getBuildPreviewSdkInt(Context context) {
        return String.valueOf(Build.VERSION.PREVIEW_SDK_INT);
    }

    /**
     * Returns the raw int rather than a string, unlike most getters here.
     */
    @AttributeSpec(key = "build_version_sdk", code = "A063")
    private static int getVersionSdk(Context context) {
        return Build.VERSION.SDK_INT;
    }

    /**
     * This release string carries a C-prefixed code, like the other basic attributes, rather than
     * the A codes of the Build block.
     */
    @AttributeSpec(key = "build_version_release", code = "C004")
    private static String getVersionRelease(Context context) {
        return Build.VERSION.RELEASE;
    }

    @AttributeSpec(key = "build_version_incremental", code = "A061")
    private static String getVersionIncremental(Context context) {
        return Build.VERSION.INCREMENTAL;
    }

    @AttributeSpec(key = "build_version_codename", code = "A060")
    private static String getVersionCodename(Context context) {
        return Build.VERSION.CODENAME;
    }

    /* End Build Block */

/* Start BT Adapter Block */

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR2, key = "bt_adapter_address", code = "A039", permission = Manifest.permission.BLUETOOTH)
    private static String getBtAdapterAddress(Context context) {

        BluetoothManager bluetoothManager = BluetoothHelper.getBluetoothManager(context);

        if (bluetoothManager == null) return EMPTY_STRING;
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null) return EMPTY_STRING;
        return adapter.getAddress();

    }

    /**
     * A missing manager and a missing adapter both count as disabled and give false.
     */
    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR2, returnType = Attribute.ReturnType.BOOLEAN, key = "bt_is_enabled", code = "A041", permission = Manifest.permission.BLUETOOTH)
    private static Boolean getBtIsEnabled(Context context) {

        BluetoothAdapter bluetoothAdapter;

        BluetoothManager bluetoothManager = BluetoothHelper.getBluetoothManager(context);

        if (bluetoothManager == null) return false;
        bluetoothAdapter = bluetoothManager.getAdapter();

        /* Check to ensure Bluetooth is available on the device and it is enabled. */
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            return false;
        }
        return bluetoothAdapter.isEnabled();

    }

    /**
     * Builds a JSON array with one object per bonded device, holding its address, name and type,
     * then hashes the array text. With no manager, no adapter or no bonded devices, the hash is of
     * "[]". Elements follow the set's iteration order, so the same devices listed in another order
     * give a different hash.
     */
    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR2, key = "bt_bonded_devices_hash", code = "A040", permission = Manifest.permission.BLUETOOTH)
    private static String getBtBondedDevicesHash(Context context) throws JSONException {

        JSONArray jsonArrayDevicesList = new JSONArray();

        BluetoothManager bluetoothManager = BluetoothHelper.getBluetoothManager(context);

        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if (pairedDevices != null) {
                    for (BluetoothDevice pairedDevice : pairedDevices) {
                        JSONObject object = new JSONObject();
                        object.put("address", pairedDevice.getAddress());
                        object.put("name", pairedDevice.getName());
                        // The device type int is stored as a string, so 1 becomes "1".
                        object.put("type", String.valueOf(pairedDevice.getType()));
                        jsonArrayDevicesList.put(object);
                    }
                }
            }
        }
        return StringHelper.hash(jsonArrayDevicesList.toString());
    }

    /* End BT Adapter Block */

	/*
     * Start Location Block
	 */

    @AttributeSpec(defaultValue = DEFAULT_LOCATION_MODE, key = "location_mode", code = "A077")
    private static Integer getLocationMode(Context context) throws Settings.SettingNotFoundException {
        return LocationHelper.getLocationMode(context);
    }

    /**
     * Reads the last location held by the LocationHelper singleton rather than anything on the
     * context. It returns EMPTY_STRING when none is stored, otherwise the latitude formatted by
     * StringHelper.formatDecimal.
     */
    @AttributeSpec(key = "location_latitude", code = "C011", permission = Manifest.permission.ACCESS_FINE_LOCATION)
    private static String getLocationLatitude(
            @SuppressWarnings("unused") Context context) {
        Location lastKnownLocation = LocationHelper.getInstance().getLastLocation();
        return lastKnownLocation != null ? StringHelper.formatDecimal(lastKnownLocation.getLatitude()) : EMPTY_STRING;
    }

    /**
     * Same source and empty-string rule as the latitude getter, reading the longitude of the same
     * stored location.
     */
    @AttributeSpec(key = "location_longitude", code = "C012", permission = Manifest.permission.ACCESS_FINE_LOCATION)
    private static String getLocationLongitude(
            @SuppressWarnings("unused") Context context) {
        Location lastKnownLocation = LocationHelper.getInstance().getLastLocation();
        return lastKnownLocation != null ? StringHelper.formatDecimal(lastKnownLocation.getLongitude()) : EMPTY_STRING;
    }

	/*
     * End Location Block
	 */

	/*
     * Start Accessibility Block For phone
	 */
    @AttributeSpec(minSdk = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1, returnType = Attribute.ReturnType.BOOLEAN, key = "is_accessibility_speak_password", code = "A067")
    private static Boolean getAccessibilitySpeakPassword(Context context) {
        return "1".equals(
                Settings.Secure.getString(context.getContentResolver(), "speak_password"));
    }

    @AttributeSpec(returnType = Attribute.ReturnType.BOOLEAN, key = "is_accessibility_enabled", code = "A066")
    private static Boolean getAccessibilityEnabled(Context context) {
        return "1".equals(
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED));
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.LOLLIPOP, returnType = Attribute.ReturnType.BOOLEAN, key = "is_accessibility_display_inversion_enabled", code = "A065")
    private static Boolean getAccessibilityDisplayInversionEnabled(Context context) {
        return "1".equals(
                Settings.Secure.getString(
                        context.getContentResolver(),
                        "accessibility_display_inversion_enabled"
                )
        );

    }

    /**
     * String settings pass through unchanged and are null when the key is not set.
     */
    @AttributeSpec(key = "allowed_geolocation_origins", code = "A068")
    private static String getAllowedGeolocationOrigins(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "allowed_geolocation_origins");
    }

    @AttributeSpec(key = "default_input_method", code = "A071")
    private static String getDefaultInputMethod(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    }

    @AttributeSpec(key = "enabled_accessibility_services", code = "A073")
    private static String getEnabledAccessibilityServices(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.LOLLIPOP, returnType = Attribute.ReturnType.BOOLEAN, key = "is_skip_first_use_hints_enabled", code = "A078")
    private static Boolean getIsSkipFirstUseHintsEnabled(Context context) {
        return "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.SKIP_FIRST_USE_HINTS));
    }

    @AttributeSpec(returnType = Attribute.ReturnType.BOOLEAN, key = "is_install_non_market_apps_enabled", code = "A076")
    private static Boolean getIsInstallNonMarketAppsEnabled(Context context) {

        return "1".equals(
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS));
    }

    @AttributeSpec(key = "input_method_selector_visibility", code = "A075")
    private static String getInputMethodSelectorVisibility(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.INPUT_METHOD_SELECTOR_VISIBILITY);
    }

    /**
     * The whole enabled input methods setting is hashed as one string; when the key is unset, null
     * is handed to StringHelper.hash.
     */
    @AttributeSpec(key = "enabled_input_methods_hash", code = "A074")
    private static String getEnabledInputMethodsHash(Context context) {

        return StringHelper.hash(Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ENABLED_INPUT_METHODS));
    }

    /**
     * The Android ID is returned as stored, without hashing.
     */
    @SuppressWarnings("deprecation")
    @AttributeSpec(key = "android_id", code = "A069")
    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

	/*
     * End Accessibility Block
	 */

	/*
     * Start Sys Block
	 */

    @AttributeSpec(maxSdk = Build.VERSION_CODES.M, key = "sys_prop_setting_version", code = "A079")
    private static String getSysPropSettingVersion(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "sys.settings_system_version");
    }

    @AttributeSpec(key = "tts_default_synth", code = "A082")
    private static String getTtsDefaultSynth(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);
    }

    @AttributeSpec(key = "tts_default_rate", code = "A081")
    private static String getTtsDefaultRate(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_DEFAULT_RATE);
    }

    @AttributeSpec(key = "tts_enabled_plugins", code = "A083")
    private static String getTtsEnabledPlugins(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_ENABLED_PLUGINS);
    }

    @AttributeSpec(key = "tts_default_pitch", code = "A080")
    private static String getTtsDefaultPitch(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_DEFAULT_PITCH);
    }

    /*
     * /Attributes/Sys/Global/ start
     */

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, returnType = Attribute.ReturnType.BOOLEAN, key = "is_data_roaming_1", code = "A070")
    private static Boolean getIsDataRoaming1(Context context) {
        return "1".equals(Settings.Global.getString(context.getContentResolver(),
                Settings.Global.DATA_ROAMING));
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, returnType = Attribute.ReturnType.BOOLEAN, key = "is_device_provisioned_1", code = "A072")
    private static Boolean getDeviceProvisioned(Context context) {
        return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED));
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, returnType = Attribute.ReturnType.BOOLEAN, key = "is_adb_enabled", code = "A084")
    private static Boolean getIsAdbEnabled(Context context) {
        return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.ADB_ENABLED));
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, key = "airplane_mode_radios", code = "A085")
    private static String getAirplaneModeRadios(Context context) {
        return Settings.Global.getString(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_RADIOS);
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, returnType = Attribute.ReturnType.BOOLEAN, key = "is_always_finish_activities", code = "A086")
    private static Boolean getIsAlwaysFinishActivities(Context context) {

        return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES));
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, key = "animator_duration_scale", code = "A087")
    private static String getAnimatorDurationScale(Context context) {
        return Settings.Global.getString(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE);
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, returnType = Attribute.ReturnType.BOOLEAN, key = "is_auto_time_enabled", code = "A088")
    private static Boolean getIsAutoTimeEnabled(Context context) {
        return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.AUTO_TIME));
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, returnType = Attribute.ReturnType.BOOLEAN, key = "is_auto_time_zone_enabled", code = "A089")
    private static Boolean getIsAutoTimeZoneEnabled(Context context) {
        return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE));
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, returnType = Attribute.ReturnType.BOOLEAN, key = "is_development_settings_enabled", code = "A090")
    private static Boolean getIsDevelopmentSettingsEnabled(Context context) {
        return "1".equals(
                Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, key = "http_proxy", code = "A091")
    private static String getHttpProxy(Context context) {
        return Settings.Global.getString(context.getContentResolver(), Settings.Global.HTTP_PROXY);
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, key = "network_preference", code = "A092")
    private static String getNetworkPreference(Context context)
    {
        // Looked up by a literal key instead of a Settings.Global constant; a missing key gives
        // null.
        return Settings.Global.getString(context.getContentResolver(), "network_preference");
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, key = "stay_on_while_plugged_in", code = "A093")
    private static String getStayOnWhilePluggedIn(Context context) {
        return Settings.Global.getString(context.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN);
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, key = "transition_animation_scale", code = "A094")
    private static String getTransitionAnimationScale(Context context) {
        return Settings.Global.getString(context.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE);
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, returnType = Attribute.ReturnType.BOOLEAN, key = "is_usb_mass_storage_enabled", code = "A095")
    private static Boolean getIsUsbMassStorageEnabled(Context context) {

        return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.USB_MASS_STORAGE_ENABLED));
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, key = "use_google_mail", code = "A096")
    private static String getUseGoogleMail(Context context) {

        // Also a literal key; the value is returned raw and is null when the key is not set.
        return Settings.Global.getString(context.getContentResolver(), "use_google_mail");
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, returnType = Attribute.ReturnType.BOOLEAN, key = "is_wait_for_debugger", code = "A097")
    private static Boolean getIsWaitForDebugger(Context context) {
        return "1".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.WAIT_FOR_DEBUGGER));
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR1, returnType = Attribute.ReturnType.BOOLEAN, key = "is_wifi_networks_available_notification_on", code = "A098")
    private static Boolean getIsWifiNetworksAvailableNotificationsOn(Context context) {
        return "1".equals(
                Settings.Global.getString(
                        context.getContentResolver(),
                        Settings.Global.WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON
                )
        );
    }

    /*
     * ************************ start System.ATTRIBUTES
     */

    @AttributeSpec(returnType = Attribute.ReturnType.BOOLEAN, key = "is_accelerometer_rotation_enabled", code = "A099")
    private static Boolean getIsAccelerometerRotationEnabled(Context context) {
        return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
    }

    @AttributeSpec(key = "bluetooth_discoverability", code = "A100")
    private static String getBluetoothDiscoverability(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.BLUETOOTH_DISCOVERABILITY);
    }

    @AttributeSpec(key = "bluetooth_discoverability_timeout", code = "A101")
    private static String getBluetoothDiscoverabilityTimeout(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.BLUETOOTH_DISCOVERABILITY_TIMEOUT);
    }

    @AttributeSpec(key = "date_format", code = "A102")
    private static String getDateFormat(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.M, key = "dtmf_tone_type_when_dialing", code = "A103")
    private static String getDtmfToneTypeWhenDialing(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.DTMF_TONE_TYPE_WHEN_DIALING);
    }

    @AttributeSpec(returnType = Attribute.ReturnType.BOOLEAN, key = "is_dtmf_tone_when_dialing_enabled", code = "A104")
    private static Boolean getIsDtmfToneWhenDialingEnabled(Context context) {
        return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING));
    }

    @AttributeSpec(key = "end_button_behavior", code = "A105")
    private static String getEndButtonBehavior(Context context) {
        // Read by literal key from the system table; null when the key is absent.
        return Settings.System.getString(context.getContentResolver(), "end_button_behavior");
    }


    @AttributeSpec(key = "font_scale", code = "A106")
    private static String getFontScaling(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.FONT_SCALE);
    }

    @AttributeSpec(returnType = Attribute.ReturnType.BOOLEAN, key = "is_haptic_feedback_enabled", code = "A107")
    private static Boolean getIsHapticFeedbackEnabled(Context context) {
        return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED));
    }

    @AttributeSpec(key = "mode_ringer_streams_affected", code = "A108")
    private static String getModeRingerStreamsAffected(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED);
    }

    @AttributeSpec(key = "notification_sound", code = "A109")
    private static String getNotificationSound(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
    }

    @AttributeSpec(key = "mute_streams_affected", code = "A110")
    private static String getMuteStreamAffected(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.MUTE_STREAMS_AFFECTED);
    }

    @AttributeSpec(key = "ringtone", code = "A111")
    private static String getRingtone(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE);
    }

    @AttributeSpec(key = "screen_brightness", code = "A112")
    private static String getScreenBrightness(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }


    @AttributeSpec(key = "screen_brightness_mode", code = "A113")
    private static String getScreenBrightnessMode(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
    }

    @AttributeSpec(key = "screen_off_timeout", code = "A114")
    private static String getScreenOffTimeout(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
    }

    @AttributeSpec(returnType = Attribute.ReturnType.BOOLEAN, key = "is_sound_effects_enabled", code = "A115")
    private static Boolean getIsSoundEffectsEnabled(Context context) {

        return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED));
    }

    @AttributeSpec(returnType = Attribute.ReturnType.BOOLEAN, key = "is_text_auto_caps_enabled", code = "A116")
    private static Boolean getIsTextAutoCapsEnabled(Context context) {
        return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.TEXT_AUTO_CAPS));
    }

    @AttributeSpec(returnType = Attribute.ReturnType.BOOLEAN, key = "is_text_auto_punctuate_enabled", code = "A117")
    private static Boolean getIsTextAutoPunctuateEnabled(Context context) {
        return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.TEXT_AUTO_PUNCTUATE));
    }

    @AttributeSpec(returnType = Attribute.ReturnType.BOOLEAN, key = "is_text_auto_replace_enabled", code = "A118")
    private static Boolean getIsTextAutoReplaceEnabled(Context context) {
        return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.TEXT_AUTO_REPLACE));
    }

    @AttributeSpec(returnType = Attribute.ReturnType.BOOLEAN, key = "is_text_show_password_enabled", code = "A119")
    private static Boolean getIsTextShowPasswordEnabled(Context context) {
        return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD));
    }

    @AttributeSpec(key = "time_12_24", code = "A120")
    private static String getTime12_24(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
    }

    @AttributeSpec(minSdk = Build.VERSION_CODES.M, returnType = Attribute.ReturnType.BOOLEAN, key = "is_vibrate_when_ringing_enabled", code = "A123")
    private static Boolean getIsVibrateWhenRingingEnabled(Context context) {
        return "1".equals(Settings.System.getString(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING));
    }

    @AttributeSpec(key = "user_rotation", code = "A121")
    private static String getUserRotation(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.USER_ROTATION);
    }

    @AttributeSpec(key = "vibrate_on", code = "A122")
    private static String getVibrateOn(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.System.VIBRATE_ON);
    }

    /**
     * Comes from PackageManager rather than a settings table, so no "1" string comparison is
     * involved.
     */
    @AttributeSpec(returnType = Attribute.ReturnType.BOOLEAN, key = "is_safe_mode_enabled", code = "A124")
    private static Boolean getIsSafeModeEnabled(Context context) {
        return context.getPackageManager().isSafeMode();
    }

    /*
     * ************************ End System.ATTRIBUTES
     */

    @AttributeSpec(key = "installer_package_name", code = "A126")
    private static String getInstallerPackageName(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    /**
     * Hashes the JSON text built by getSystemAvailableFeatures; a JSONException while building it
     * is declared and passed on.
     */
    @AttributeSpec(key = "system_available_features_hash", code = "A127")
    private static String getSystemAvailableFeaturesHash(Context context) throws JSONException {
        return StringHelper.hash(getSystemAvailableFeatures(context));
    }

    /**
     * Wraps the library names in a JSON array and hashes its text, so the order of the returned
     * names changes the hash.
     */
    @AttributeSpec(key = "system_shared_library_names_hash", code = "A128")
    private static String getSystemSharedLibraryNamesHash(Context context) {
        return StringHelper.hash(new JSONArray(
                Arrays.asList(context.getPackageManager().getSystemSharedLibraryNames())).toString());
    }

    @AttributeSpec(key = "external_storage_state", code = "A129")
    private static String getExternalStorageState(
            @SuppressWarnings("unused") Context context) {
        return Environment.getExternalStorageState();
    }

    /**
     * Adds each available Locale's toString form, such as "en_US", in the order the runtime
     * returns them, then hashes the array text.
     */
    @AttributeSpec(key = "available_locales_hash", code = "A130")
    private static String getAvailableLocalesHash(
            @SuppressWarnings("unused") Context context) {
        JSONArray jsonArray = new JSONArray();
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            jsonArray.put(locale.toString());
        }
        return StringHelper.hash(jsonArray.toString());
    }

    /**
     * density is a float scale factor formatted by StringHelper.formatDecimal, while densityDpi
     * below is an int written with String.valueOf.
     */
    @AttributeSpec(key = "display_density", code = "A131")
    private static String getDisplayDensity(Context context) {
        return StringHelper.formatDecimal(getDisplayMetrics(context).density);
    }

    @AttributeSpec(key = "display_density_dpi", code = "A132")
    private static String getDisplayDensityDpi(Context context) {
        return String.valueOf(getDisplayMetrics(context).densityDpi);
    }

    /**
     * Static synchronized, so it waits on the same class lock as getTmDeviceId and
     * getCellularNetworkIpAddress.
     */
    @AttributeSpec(key = "display_scaled_density", code = "A133")
    private synchronized static String getDisplayScaledDensity(Context context) {
        return StringHelper.formatDecimal(getDisplayMetrics(context).scaledDensity);
    }

    @AttributeSpec(key = "display_xdpi", code = "A134")
    private static String getDisplayXdpi(Context context) {
        return StringHelper.formatDecimal(getDisplayMetrics(context).xdpi);
    }

    @AttributeSpec(key = "display_ydpi", code = "A135")
    private static String getDisplayYdpi(Context context) {
        return StringHelper.formatDecimal(getDisplayMetrics(context).ydpi);
    }

    /**
     * Measures the partition under Environment.getRootDirectory rather than external storage and
     * returns its total size in bytes as a decimal string; getTotalBytes is an API 18 call, which
     * matches minSdk.
     */
    @AttributeSpec(minSdk = Build.VERSION_CODES.JELLY_BEAN_MR2, key = "total_bytes", code = "A136")
    private static String getFsTotalBytes(
            @SuppressWarnings("unused") Context context) {
        return String.valueOf(new StatFs(Environment.getRootDirectory().getPath()).getTotalBytes());
    }

    /**
     * Hashes the JSON text from getAPKList, so any change in the installed set or its order gives
     * a new value.
     */
    @AttributeSpec(key = "apk_list_hash", code = "A125")
    private static String getApkListHash(Context context) {
        return StringHelper.hash(getAPKList(context));
    }

    // GET APK LIST ////
    private static String getAPKList(Context context) {

        JSONArray jsonArrayPackages = new JSONArray();

        final PackageManager pm = context.getPackageManager();

        List<PackageInfo> packInfos = pm.getInstalledPackages(0);

        for (int i = 0; i < packInfos.size(); i++) {

            JSONObject object = new JSONObject();

            try {
                object.put("package", packInfos.get(i).packageName);

                jsonArrayPackages.put(object);
            } catch (JSONException e) {
                return "[]";
            }

        }

        return jsonArrayPackages.toString();

    }

    /***********
     * Helper Functions
     ********************/
    @SuppressWarnings("deprecation")
    private static Display getDisplay(Context context) {
        Display display;
        WindowManager windowManager;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null) {
            display = windowManager.getDefaultDisplay();
        } else {
            return null;
        }

        return display;
    }

    /**
     * Fills a fresh DisplayMetrics from the default display. The result of getDisplay is used
     * without a null check, so if no window manager is available the call ends in a
     * NullPointerException.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();

        getDisplay(context).getMetrics(metrics);

        return metrics;
    }

    /**
     * Builds one JSON object per system feature, holding its name, flags and reqGlEsVersion, in
     * the order PackageManager returns them. When a feature's name is null, org.json put drops the
     * name key from that object.
     */
    private static String getSystemAvailableFeatures(Context context) throws JSONException {

        JSONArray jsonArraySystemAvailableFeatures = new JSONArray();

        PackageManager packageManager = context.getPackageManager();
        FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
        for (FeatureInfo featureInfo : featureInfos) {
            JSONObject object = new JSONObject();
            object.put("name", featureInfo.name);
            object.put("flags", featureInfo.flags);
            object.put("reqGlEsVersion", featureInfo.reqGlEsVersion);
            jsonArraySystemAvailableFeatures.put(object);
        }

        return jsonArraySystemAvailableFeatures.toString();
    }

    /**
     * Below Lollipop, builds a BCP 47 style tag by hand from language, region and variant: it
     * rewrites known legacy codes, drops badly formed parts and joins what is left with hyphens.
     */
    @SuppressWarnings("deprecation")
    private static String toBcp47Language(Locale locale) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return locale.toLanguageTag();

        } else {

            String language = locale.getLanguage();
            String region = locale.getCountry();
            String variant = locale.getVariant();

            // special case for now-deprecated Java-made-up locales
            if ("no".equals(language) && "NO".equals(region) && "NY".equals(variant)) {
                language = "nn";
                region = "NO";
                variant = "";
            }

            // ensure valid country code, if not well formed, it's omitted
            if (!region.matches("\\p{Alpha}{2}|\\p{Digit}{3}")) {
                // Example: a three-letter region such as "USA" fails both patterns and is dropped,
                // so Locale("en", "USA") gives "en".
                region = "";
            }

            // variant subtags that begin with a letter must be at least 5 characters long
            if (!variant.matches("\\p{Alnum}{5,8}|\\p{Digit}\\p{Alnum}{3}")) {
                variant = "";
            }

            // ensure valid language code, if not well formed it's set as 'undetermined'
            if (language.isEmpty() || !language.matches("\\p{Alpha}{2,8}")) {
                language = "und";
            } else if (language.equals("iw")) {
                language = "he";
            } else if (language.equals("in")) {
                language = "id";
            } else if (language.equals("ji")) {
                language = "yi";
            }

            // Example: Locale("de", "DE", "POSIX") keeps all three parts and gives "de-DE-POSIX",
            // because "POSIX" has five alphanumeric characters.
            StringBuilder sb = new StringBuilder(language);
            if (!region.isEmpty()) {
                sb.append('-').append(region);
            }
            if (!variant.isEmpty()) {
                sb.append('-').append(variant);
            }

            return sb.toString();

        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
