package net.dalsalix.mc.common;

public final class R
{
    private R() {}

    public static final class Strings {

        public static final int status_bar_notification_info_overflow = 2131624141;
        public static final int tk_serviceBaseProdUri = 2131624151;
        public static final int tk_serviceBaseTestUri = 2131624152;
        public static final int tk_version_name = 2131624181;
        public static final int tk_build_number = 2131624145;
        public static final int tk_ble_service_uuid = 2131624143;
        public static final int tk_build_id = 2131624144;
        public static final int tk_build_string = 2131624146;
        public static final int tk_response_code_message_NotFullyAssembled = 2131624150;
        public static final int tk_tenantId = 2131624156;
        public static final int tk_timespan_no = 2131624157;
        public static final int tk_tkexception__card_capacity_exceeded = 2131624158;
        public static final int tk_validityerror_cardprotocolerror = 2131624159;
        public static final int tk_validityerror_cardprotocolerror_recoverable = 2131624160;
        public static final int tk_validityerror_concurrencyerror = 2131624161;
        public static final int tk_validityerror_differentdevice = 2131624162;
        public static final int tk_validityerror_forbidden = 2131624163;
        public static final int tk_validityerror_generic = 2131624164;
        public static final int tk_validityerror_illegalcardstate = 2131624165;
        public static final int tk_validityerror_illegallockstate = 2131624166;
        public static final int tk_validityerror_lockfwtooold = 2131624167;
        public static final int tk_validityerror_lockprotocolerror = 2131624168;
        public static final int tk_validityerror_networkrelatederror = 2131624169;
        public static final int tk_validityerror_networkrelatederror_nointernet = 2131624170;
        public static final int tk_validityerror_nfccommunicationerror = 2131624171;
        public static final int tk_validityerror_nfctransporterror = 2131624172;
        public static final int tk_validityerror_ok = 2131624173;
        public static final int tk_validityerror_serversideerror = 2131624174;
        public static final int tk_validityerror_session_broken = 2131624175;
        public static final int tk_validityerror_transportprococolerror = 2131624176;
        public static final int tk_validityerror_unexpectedlockresponseerror = 2131624177;
        public static final int tk_validityerror_unknowncard = 2131624178;
        public static final int tk_validityerror_wronglockmode = 2131624179;
        public static final int tk_version_code = 2131624180;
    }

    public static final class TimespanStrings {
        public static final int tk_timespan_days = 2131558400;
        public static final int tk_timespan_hours = 2131558401;
        public static final int tk_timespan_minutes = 2131558402;
        public static final int tk_timespan_seconds = 2131558403;
    }
}
