/*
 * Pairs Windows time zone names with fixed UTC offset strings, one enum constant per pairing, and
 * resolves a name back to its constant. Each constant carries two strings set by the constructor:
 * the zone name, and an offset written as "UTC" for zero or as "UTC" plus a sign and HH:MM
 * otherwise. Many constants share the same zone name, so getUtcByTimezone scans values() in
 * declaration order, returns the earliest declared match, and falls back to BV_UTC when nothing
 * matches. Declaration order is therefore part of the lookup's behavior: moving a constant can
 * change which one a name resolves to.
 */
package com.company.office365.outlook.util;

import java.util.Objects;

/**
 * Windows time zone names, each paired with its UTC offset.
 */
public enum MSTimeZone {
    /**
     * Constant names use a two-letter prefix, an underscore, then the zone name upper-cased with
     * spaces turned into underscores. The lookup never reads the constant name, only the timezone
     * string, so renaming a constant leaves matching unchanged, but editing the string changes it.
     */
    AF_AFGHANISTAN_STANDARD_TIME( "Afghanistan Standard Time", "UTC+04:30" ),
    AX_FLE_STANDARD_TIME( "FLE Standard Time", "UTC+02:00" ),
    AL_CENTRAL_EUROPE_STANDARD_TIME( "Central Europe Standard Time", "UTC+01:00" ),
    /**
     * First constant holding "W. Central Africa Standard Time". The "W. " appears as a double
     * underscore in constant names. getUtcByTimezone always resolves this name to
     * DZ_W__CENTRAL_AFRICA_STANDARD_TIME, never to AO_, CM_ or the other constants further down
     * with the same string.
     */
    DZ_W__CENTRAL_AFRICA_STANDARD_TIME( "W. Central Africa Standard Time", "UTC+01:00" ),
    /**
     * The zone name "UTC-11" differs from its offset string "UTC-11:00". Passing the offset string
     * to getUtcByTimezone matches nothing and yields BV_UTC, because only the timezone field is
     * compared.
     */
    AS_UTC_11( "UTC-11", "UTC-11:00" ),
    AD_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    AO_W__CENTRAL_AFRICA_STANDARD_TIME( "W. Central Africa Standard Time", "UTC+01:00" ),
    /**
     * Worked lookup: getUtcByTimezone("SA Western Standard Time") compares against AF_, AX_, AL_,
     * DZ_, AS_, AD_ and AO_ without a match, then returns this constant on the eighth comparison.
     * So "UTC-04:00" from this entry is what callers get for every constant sharing that name.
     */
    AI_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    AQ_PACIFIC_SA_STANDARD_TIME( "Pacific SA Standard Time", "UTC-03:00" ),
    AG_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    AR_ARGENTINA_STANDARD_TIME( "Argentina Standard Time", "UTC-03:00" ),
    AM_CAUCASUS_STANDARD_TIME( "Caucasus Standard Time", "UTC+04:00" ),
    AW_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    AU_AUS_EASTERN_STANDARD_TIME( "AUS Eastern Standard Time", "UTC+10:00" ),
    AT_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    AZ_AZERBAIJAN_STANDARD_TIME( "Azerbaijan Standard Time", "UTC+04:00" ),
    BS_EASTERN_STANDARD_TIME( "Eastern Standard Time", "UTC-05:00" ),
    BH_ARAB_STANDARD_TIME( "Arab Standard Time", "UTC+03:00" ),
    BD_BANGLADESH_STANDARD_TIME( "Bangladesh Standard Time", "UTC+06:00" ),
    BB_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    BY_BELARUS_STANDARD_TIME( "Belarus Standard Time", "UTC+03:00" ),
    BE_ROMANCE_STANDARD_TIME( "Romance Standard Time", "UTC+01:00" ),
    BZ_CENTRAL_AMERICA_STANDARD_TIME( "Central America Standard Time", "UTC-06:00" ),
    BJ_W__CENTRAL_AFRICA_STANDARD_TIME( "W. Central Africa Standard Time", "UTC+01:00" ),
    BM_ATLANTIC_STANDARD_TIME( "Atlantic Standard Time", "UTC-04:00" ),
    BT_BANGLADESH_STANDARD_TIME( "Bangladesh Standard Time", "UTC+06:00" ),
    /**
     * Offsets are not limited to whole hours: here it is "UTC-04:30", and elsewhere "+05:30",
     * "+05:45" and "+06:30" appear. Anything parsing utc has to handle a nonzero minutes field.
     */
    VE_VENEZUELA_STANDARD_TIME( "Venezuela Standard Time", "UTC-04:30" ),
    BO_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    BQ_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    BA_CENTRAL_EUROPEAN_STANDARD_TIME( "Central European Standard Time", "UTC+01:00" ),
    BW_SOUTH_AFRICA_STANDARD_TIME( "South Africa Standard Time", "UTC+02:00" ),
    /**
     * Fallback returned by getUtcByTimezone for unknown, null or differently cased names. Its utc
     * is the bare string "UTC" with no "+00:00" suffix, the same form every zero-offset constant
     * in the table uses.
     */
    BV_UTC( "UTC", "UTC" ),
    BR_E__SOUTH_AMERICA_STANDARD_TIME( "E. South America Standard Time", "UTC-03:00" ),
    IO_CENTRAL_ASIA_STANDARD_TIME( "Central Asia Standard Time", "UTC+06:00" ),
    BN_SINGAPORE_STANDARD_TIME( "Singapore Standard Time", "UTC+08:00" ),
    BG_FLE_STANDARD_TIME( "FLE Standard Time", "UTC+02:00" ),
    /**
     * "Greenwich Standard Time" and "GMT Standard Time" are distinct names, both with offset
     * "UTC". The lookup resolves the first to this constant and the second to
     * FO_GMT_STANDARD_TIME, the earliest of each in declaration order.
     */
    BF_GREENWICH_STANDARD_TIME( "Greenwich Standard Time", "UTC" ),
    BI_SOUTH_AFRICA_STANDARD_TIME( "South Africa Standard Time", "UTC+02:00" ),
    CV_CAPE_VERDE_STANDARD_TIME( "Cape Verde Standard Time", "UTC-01:00" ),
    KH_SE_ASIA_STANDARD_TIME( "SE Asia Standard Time", "UTC+07:00" ),
    CM_W__CENTRAL_AFRICA_STANDARD_TIME( "W. Central Africa Standard Time", "UTC+01:00" ),
    CA_EASTERN_STANDARD_TIME( "Eastern Standard Time", "UTC-05:00" ),
    KY_SA_PACIFIC_STANDARD_TIME( "SA Pacific Standard Time", "UTC-05:00" ),
    CF_W__CENTRAL_AFRICA_STANDARD_TIME( "W. Central Africa Standard Time", "UTC+01:00" ),
    TD_W__CENTRAL_AFRICA_STANDARD_TIME( "W. Central Africa Standard Time", "UTC+01:00" ),
    CL_PACIFIC_SA_STANDARD_TIME( "Pacific SA Standard Time", "UTC-03:00" ),
    CN_CHINA_STANDARD_TIME( "China Standard Time", "UTC+08:00" ),
    CX_SE_ASIA_STANDARD_TIME( "SE Asia Standard Time", "UTC+07:00" ),
    CC_MYANMAR_STANDARD_TIME( "Myanmar Standard Time", "UTC+06:30" ),
    CO_SA_PACIFIC_STANDARD_TIME( "SA Pacific Standard Time", "UTC-05:00" ),
    KM_E__AFRICA_STANDARD_TIME( "E. Africa Standard Time", "UTC+03:00" ),
    CG_W__CENTRAL_AFRICA_STANDARD_TIME( "W. Central Africa Standard Time", "UTC+01:00" ),
    CD_W__CENTRAL_AFRICA_STANDARD_TIME( "W. Central Africa Standard Time", "UTC+01:00" ),
    CK_HAWAIIAN_STANDARD_TIME( "Hawaiian Standard Time", "UTC-10:00" ),
    CR_CENTRAL_AMERICA_STANDARD_TIME( "Central America Standard Time", "UTC-06:00" ),
    CI_GREENWICH_STANDARD_TIME( "Greenwich Standard Time", "UTC" ),
    HR_CENTRAL_EUROPEAN_STANDARD_TIME( "Central European Standard Time", "UTC+01:00" ),
    CU_EASTERN_STANDARD_TIME( "Eastern Standard Time", "UTC-05:00" ),
    CW_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    CY_E__EUROPE_STANDARD_TIME( "E. Europe Standard Time", "UTC+02:00" ),
    CZ_CENTRAL_EUROPE_STANDARD_TIME( "Central Europe Standard Time", "UTC+01:00" ),
    TL_TOKYO_STANDARD_TIME( "Tokyo Standard Time", "UTC+09:00" ),
    DK_ROMANCE_STANDARD_TIME( "Romance Standard Time", "UTC+01:00" ),
    DJ_E__AFRICA_STANDARD_TIME( "E. Africa Standard Time", "UTC+03:00" ),
    DM_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    DO_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    EC_SA_PACIFIC_STANDARD_TIME( "SA Pacific Standard Time", "UTC-05:00" ),
    EG_EGYPT_STANDARD_TIME( "Egypt Standard Time", "UTC+02:00" ),
    SV_CENTRAL_AMERICA_STANDARD_TIME( "Central America Standard Time", "UTC-06:00" ),
    GQ_W__CENTRAL_AFRICA_STANDARD_TIME( "W. Central Africa Standard Time", "UTC+01:00" ),
    ER_E__AFRICA_STANDARD_TIME( "E. Africa Standard Time", "UTC+03:00" ),
    EE_FLE_STANDARD_TIME( "FLE Standard Time", "UTC+02:00" ),
    ET_E__AFRICA_STANDARD_TIME( "E. Africa Standard Time", "UTC+03:00" ),
    FK_SA_EASTERN_STANDARD_TIME( "SA Eastern Standard Time", "UTC-03:00" ),
    FO_GMT_STANDARD_TIME( "GMT Standard Time", "UTC" ),
    FJ_FIJI_STANDARD_TIME( "Fiji Standard Time", "UTC+12:00" ),
    FI_FLE_STANDARD_TIME( "FLE Standard Time", "UTC+02:00" ),
    FR_ROMANCE_STANDARD_TIME( "Romance Standard Time", "UTC+01:00" ),
    GF_SA_EASTERN_STANDARD_TIME( "SA Eastern Standard Time", "UTC-03:00" ),
    PF_HAWAIIAN_STANDARD_TIME( "Hawaiian Standard Time", "UTC-10:00" ),
    TF_WEST_ASIA_STANDARD_TIME( "West Asia Standard Time", "UTC+05:00" ),
    GA_W__CENTRAL_AFRICA_STANDARD_TIME( "W. Central Africa Standard Time", "UTC+01:00" ),
    GM_GREENWICH_STANDARD_TIME( "Greenwich Standard Time", "UTC" ),
    GE_GEORGIAN_STANDARD_TIME( "Georgian Standard Time", "UTC+04:00" ),
    DE_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    GH_GREENWICH_STANDARD_TIME( "Greenwich Standard Time", "UTC" ),
    GI_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    GR_GTB_STANDARD_TIME( "GTB Standard Time", "UTC+02:00" ),
    GL_GREENLAND_STANDARD_TIME( "Greenland Standard Time", "UTC-03:00" ),
    GD_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    GP_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    GU_WEST_PACIFIC_STANDARD_TIME( "West Pacific Standard Time", "UTC+10:00" ),
    GT_CENTRAL_AMERICA_STANDARD_TIME( "Central America Standard Time", "UTC-06:00" ),
    GG_GMT_STANDARD_TIME( "GMT Standard Time", "UTC" ),
    GN_GREENWICH_STANDARD_TIME( "Greenwich Standard Time", "UTC" ),
    GW_GREENWICH_STANDARD_TIME( "Greenwich Standard Time", "UTC" ),
    GY_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    HT_EASTERN_STANDARD_TIME( "Eastern Standard Time", "UTC-05:00" ),
    HM_MAURITIUS_STANDARD_TIME( "Mauritius Standard Time", "UTC+04:00" ),
    HN_CENTRAL_AMERICA_STANDARD_TIME( "Central America Standard Time", "UTC-06:00" ),
    HK_CHINA_STANDARD_TIME( "China Standard Time", "UTC+08:00" ),
    HU_CENTRAL_EUROPE_STANDARD_TIME( "Central Europe Standard Time", "UTC+01:00" ),
    IS_GREENWICH_STANDARD_TIME( "Greenwich Standard Time", "UTC" ),
    IN_INDIA_STANDARD_TIME( "India Standard Time", "UTC+05:30" ),
    ID_SE_ASIA_STANDARD_TIME( "SE Asia Standard Time", "UTC+07:00" ),
    IR_IRAN_STANDARD_TIME( "Iran Standard Time", "UTC+03:30" ),
    IQ_ARABIC_STANDARD_TIME( "Arabic Standard Time", "UTC+03:00" ),
    IE_GMT_STANDARD_TIME( "GMT Standard Time", "UTC" ),
    IL_ISRAEL_STANDARD_TIME( "Israel Standard Time", "UTC+02:00" ),
    IT_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    JM_SA_PACIFIC_STANDARD_TIME( "SA Pacific Standard Time", "UTC-05:00" ),
    JP_TOKYO_STANDARD_TIME( "Tokyo Standard Time", "UTC+09:00" ),
    JE_GMT_STANDARD_TIME( "GMT Standard Time", "UTC" ),
    JO_JORDAN_STANDARD_TIME( "Jordan Standard Time", "UTC+02:00" ),
    KZ_CENTRAL_ASIA_STANDARD_TIME( "Central Asia Standard Time", "UTC+06:00" ),
    KE_E__AFRICA_STANDARD_TIME( "E. Africa Standard Time", "UTC+03:00" ),
    KI_UTC_12( "UTC+12", "UTC+12:00" ),
    KR_KOREA_STANDARD_TIME( "Korea Standard Time", "UTC+09:00" ),
    XK_CENTRAL_EUROPEAN_STANDARD_TIME( "Central European Standard Time", "UTC+01:00" ),
    KW_ARAB_STANDARD_TIME( "Arab Standard Time", "UTC+03:00" ),
    KG_CENTRAL_ASIA_STANDARD_TIME( "Central Asia Standard Time", "UTC+06:00" ),
    LA_SE_ASIA_STANDARD_TIME( "SE Asia Standard Time", "UTC+07:00" ),
    LV_FLE_STANDARD_TIME( "FLE Standard Time", "UTC+02:00" ),
    LB_MIDDLE_EAST_STANDARD_TIME( "Middle East Standard Time", "UTC+02:00" ),
    LS_SOUTH_AFRICA_STANDARD_TIME( "South Africa Standard Time", "UTC+02:00" ),
    LR_GREENWICH_STANDARD_TIME( "Greenwich Standard Time", "UTC" ),
    LY_E__EUROPE_STANDARD_TIME( "E. Europe Standard Time", "UTC+02:00" ),
    LI_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    LT_FLE_STANDARD_TIME( "FLE Standard Time", "UTC+02:00" ),
    LU_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    MO_CHINA_STANDARD_TIME( "China Standard Time", "UTC+08:00" ),
    MK_CENTRAL_EUROPEAN_STANDARD_TIME( "Central European Standard Time", "UTC+01:00" ),
    MG_E__AFRICA_STANDARD_TIME( "E. Africa Standard Time", "UTC+03:00" ),
    MW_SOUTH_AFRICA_STANDARD_TIME( "South Africa Standard Time", "UTC+02:00" ),
    MY_SINGAPORE_STANDARD_TIME( "Singapore Standard Time", "UTC+08:00" ),
    MV_WEST_ASIA_STANDARD_TIME( "West Asia Standard Time", "UTC+05:00" ),
    ML_GREENWICH_STANDARD_TIME( "Greenwich Standard Time", "UTC" ),
    MT_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    IM_GMT_STANDARD_TIME( "GMT Standard Time", "UTC" ),
    MH_UTC_12( "UTC+12", "UTC+12:00" ),
    MQ_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    MR_GREENWICH_STANDARD_TIME( "Greenwich Standard Time", "UTC" ),
    MU_MAURITIUS_STANDARD_TIME( "Mauritius Standard Time", "UTC+04:00" ),
    YT_E__AFRICA_STANDARD_TIME( "E. Africa Standard Time", "UTC+03:00" ),
    /**
     * The parenthesized "(Mexico)" becomes a trailing double underscore in the constant name.
     * Matching uses the full string with parentheses, so "Central Standard Time" alone matches
     * nothing in the table and returns BV_UTC.
     */
    MX_CENTRAL_STANDARD_TIME__MEXICO_( "Central Standard Time (Mexico)", "UTC-06:00" ),
    FM_WEST_PACIFIC_STANDARD_TIME( "West Pacific Standard Time", "UTC+10:00" ),
    MD_GTB_STANDARD_TIME( "GTB Standard Time", "UTC+02:00" ),
    MC_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    MN_ULAANBAATAR_STANDARD_TIME( "Ulaanbaatar Standard Time", "UTC+08:00" ),
    ME_CENTRAL_EUROPEAN_STANDARD_TIME( "Central European Standard Time", "UTC+01:00" ),
    MS_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    MA_MOROCCO_STANDARD_TIME( "Morocco Standard Time", "UTC" ),
    MZ_SOUTH_AFRICA_STANDARD_TIME( "South Africa Standard Time", "UTC+02:00" ),
    MM_MYANMAR_STANDARD_TIME( "Myanmar Standard Time", "UTC+06:30" ),
    NA_NAMIBIA_STANDARD_TIME( "Namibia Standard Time", "UTC+01:00" ),
    NR_UTC_12( "UTC+12", "UTC+12:00" ),
    NP_NEPAL_STANDARD_TIME( "Nepal Standard Time", "UTC+05:45" ),
    NL_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    NC_CENTRAL_PACIFIC_STANDARD_TIME( "Central Pacific Standard Time", "UTC+11:00" ),
    NZ_NEW_ZEALAND_STANDARD_TIME( "New Zealand Standard Time", "UTC+12:00" ),
    NI_CENTRAL_AMERICA_STANDARD_TIME( "Central America Standard Time", "UTC-06:00" ),
    NE_W__CENTRAL_AFRICA_STANDARD_TIME( "W. Central Africa Standard Time", "UTC+01:00" ),
    NG_W__CENTRAL_AFRICA_STANDARD_TIME( "W. Central Africa Standard Time", "UTC+01:00" ),
    NU_UTC_11( "UTC-11", "UTC-11:00" ),
    NF_CENTRAL_PACIFIC_STANDARD_TIME( "Central Pacific Standard Time", "UTC+11:00" ),
    KP_KOREA_STANDARD_TIME( "Korea Standard Time", "UTC+09:00" ),
    MP_WEST_PACIFIC_STANDARD_TIME( "West Pacific Standard Time", "UTC+10:00" ),
    NO_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    OM_ARABIAN_STANDARD_TIME( "Arabian Standard Time", "UTC+04:00" ),
    PK_PAKISTAN_STANDARD_TIME( "Pakistan Standard Time", "UTC+05:00" ),
    PW_TOKYO_STANDARD_TIME( "Tokyo Standard Time", "UTC+09:00" ),
    PS_EGYPT_STANDARD_TIME( "Egypt Standard Time", "UTC+02:00" ),
    PA_SA_PACIFIC_STANDARD_TIME( "SA Pacific Standard Time", "UTC-05:00" ),
    PG_WEST_PACIFIC_STANDARD_TIME( "West Pacific Standard Time", "UTC+10:00" ),
    PY_PARAGUAY_STANDARD_TIME( "Paraguay Standard Time", "UTC-04:00" ),
    PE_SA_PACIFIC_STANDARD_TIME( "SA Pacific Standard Time", "UTC-05:00" ),
    PH_SINGAPORE_STANDARD_TIME( "Singapore Standard Time", "UTC+08:00" ),
    PN_PACIFIC_STANDARD_TIME( "Pacific Standard Time", "UTC-08:00" ),
    PL_CENTRAL_EUROPEAN_STANDARD_TIME( "Central European Standard Time", "UTC+01:00" ),
    PT_GMT_STANDARD_TIME( "GMT Standard Time", "UTC" ),
    PR_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    QA_ARAB_STANDARD_TIME( "Arab Standard Time", "UTC+03:00" ),
    RE_MAURITIUS_STANDARD_TIME( "Mauritius Standard Time", "UTC+04:00" ),
    RO_GTB_STANDARD_TIME( "GTB Standard Time", "UTC+02:00" ),
    RU_RUSSIAN_STANDARD_TIME( "Russian Standard Time", "UTC+03:00" ),
    RW_SOUTH_AFRICA_STANDARD_TIME( "South Africa Standard Time", "UTC+02:00" ),
    BL_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    SH_GREENWICH_STANDARD_TIME( "Greenwich Standard Time", "UTC" ),
    KN_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    LC_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    MF_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    PM_GREENLAND_STANDARD_TIME( "Greenland Standard Time", "UTC-03:00" ),
    VC_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    /**
     * "UTC+13:00" is the largest positive offset in the table, and "UTC-11:00" is the most
     * negative, so the stored offsets span -11 to +13 hours.
     */
    WS_SAMOA_STANDARD_TIME( "Samoa Standard Time", "UTC+13:00" ),
    SM_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    ST_GREENWICH_STANDARD_TIME( "Greenwich Standard Time", "UTC" ),
    SA_ARAB_STANDARD_TIME( "Arab Standard Time", "UTC+03:00" ),
    SN_GREENWICH_STANDARD_TIME( "Greenwich Standard Time", "UTC" ),
    RS_CENTRAL_EUROPE_STANDARD_TIME( "Central Europe Standard Time", "UTC+01:00" ),
    SC_MAURITIUS_STANDARD_TIME( "Mauritius Standard Time", "UTC+04:00" ),
    SL_GREENWICH_STANDARD_TIME( "Greenwich Standard Time", "UTC" ),
    SG_SINGAPORE_STANDARD_TIME( "Singapore Standard Time", "UTC+08:00" ),
    SX_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    SK_CENTRAL_EUROPE_STANDARD_TIME( "Central Europe Standard Time", "UTC+01:00" ),
    SI_CENTRAL_EUROPE_STANDARD_TIME( "Central Europe Standard Time", "UTC+01:00" ),
    SB_CENTRAL_PACIFIC_STANDARD_TIME( "Central Pacific Standard Time", "UTC+11:00" ),
    SO_E__AFRICA_STANDARD_TIME( "E. Africa Standard Time", "UTC+03:00" ),
    ZA_SOUTH_AFRICA_STANDARD_TIME( "South Africa Standard Time", "UTC+02:00" ),
    GS_UTC_02( "UTC-02", "UTC-02:00" ),
    SS_E__AFRICA_STANDARD_TIME( "E. Africa Standard Time", "UTC+03:00" ),
    ES_ROMANCE_STANDARD_TIME( "Romance Standard Time", "UTC+01:00" ),
    LK_SRI_LANKA_STANDARD_TIME( "Sri Lanka Standard Time", "UTC+05:30" ),
    SD_E__AFRICA_STANDARD_TIME( "E. Africa Standard Time", "UTC+03:00" ),
    SR_SA_EASTERN_STANDARD_TIME( "SA Eastern Standard Time", "UTC-03:00" ),
    SJ_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    SZ_SOUTH_AFRICA_STANDARD_TIME( "South Africa Standard Time", "UTC+02:00" ),
    SE_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    CH_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    SY_SYRIA_STANDARD_TIME( "Syria Standard Time", "UTC+02:00" ),
    TW_TAIPEI_STANDARD_TIME( "Taipei Standard Time", "UTC+08:00" ),
    TJ_WEST_ASIA_STANDARD_TIME( "West Asia Standard Time", "UTC+05:00" ),
    TZ_E__AFRICA_STANDARD_TIME( "E. Africa Standard Time", "UTC+03:00" ),
    TH_SE_ASIA_STANDARD_TIME( "SE Asia Standard Time", "UTC+07:00" ),
    TG_GREENWICH_STANDARD_TIME( "Greenwich Standard Time", "UTC" ),
    TK_TONGA_STANDARD_TIME( "Tonga Standard Time", "UTC+13:00" ),
    TO_TONGA_STANDARD_TIME( "Tonga Standard Time", "UTC+13:00" ),
    TT_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    TN_W__CENTRAL_AFRICA_STANDARD_TIME( "W. Central Africa Standard Time", "UTC+01:00" ),
    TR_TURKEY_STANDARD_TIME( "Turkey Standard Time", "UTC+02:00" ),
    TM_WEST_ASIA_STANDARD_TIME( "West Asia Standard Time", "UTC+05:00" ),
    TC_EASTERN_STANDARD_TIME( "Eastern Standard Time", "UTC-05:00" ),
    TV_UTC_12( "UTC+12", "UTC+12:00" ),
    UM_UTC_11( "UTC-11", "UTC-11:00" ),
    UG_E__AFRICA_STANDARD_TIME( "E. Africa Standard Time", "UTC+03:00" ),
    UA_FLE_STANDARD_TIME( "FLE Standard Time", "UTC+02:00" ),
    AE_ARABIAN_STANDARD_TIME( "Arabian Standard Time", "UTC+04:00" ),
    GB_GMT_STANDARD_TIME( "GMT Standard Time", "UTC" ),
    /**
     * Two constants share the US_ prefix, so a prefix alone does not pick out one constant; these
     * two differ in both zone name and offset.
     */
    US_MOUNTAIN_STANDARD_TIME( "Mountain Standard Time", "UTC-07:00" ),
    US_PACIFIC_STANDARD_TIME( "Pacific Standard Time", "UTC-08:00" ),
    UY_MONTEVIDEO_STANDARD_TIME( "Montevideo Standard Time", "UTC-03:00" ),
    UZ_WEST_ASIA_STANDARD_TIME( "West Asia Standard Time", "UTC+05:00" ),
    VU_CENTRAL_PACIFIC_STANDARD_TIME( "Central Pacific Standard Time", "UTC+11:00" ),
    VA_W__EUROPE_STANDARD_TIME( "W. Europe Standard Time", "UTC+01:00" ),
    VN_SE_ASIA_STANDARD_TIME( "SE Asia Standard Time", "UTC+07:00" ),
    VI_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    VG_SA_WESTERN_STANDARD_TIME( "SA Western Standard Time", "UTC-04:00" ),
    WF_UTC_12( "UTC+12", "UTC+12:00" ),
    YE_ARAB_STANDARD_TIME( "Arab Standard Time", "UTC+03:00" ),
    ZM_SOUTH_AFRICA_STANDARD_TIME( "South Africa Standard Time", "UTC+02:00" ),
    /**
     * The semicolon ends the constant list. A new constant goes before it, and its position
     * relative to others with the same zone name decides whether getUtcByTimezone can ever return
     * it.
     */
    ZW_SOUTH_AFRICA_STANDARD_TIME( "South Africa Standard Time", "UTC+02:00" );


    /**
     * Windows zone name that getUtcByTimezone matches with exact, case-sensitive equality. It is
     * not unique across constants, since many hold equal strings.
     */
    private String timezone;

    /**
     * Offset text, either "UTC" or "UTC" followed by a sign and HH:MM. This enum only stores and
     * returns it; nothing here parses or compares it, and nothing adjusts it for daylight saving.
     */
    private String utc;

    /**
     * Runs once per constant when the enum class initializes. Both arguments are stored as given,
     * with no null or format checks, so the table literals above are the only source of these
     * values.
     */
    MSTimeZone(String timezone, String utc) {
        this.timezone = timezone;
        this.utc = utc;
    }

    /**
     * Returns the zone name, which is the key getUtcByTimezone matches against.
     */
    public String getTimezone() {
        return timezone;
    }

    /**
     * Returns the offset string. A caller holding only a name reaches it via
     * getUtcByTimezone(name).getUtc(), which yields "UTC" for any unknown name because of the
     * BV_UTC fallback.
     */
    public String getUtc() {
        return utc;
    }


    /**
     * Finds the first MSTimeZone whose time zone name equals the given one.
     *
     * @param timezone timezone
     * @return the first matching MSTimeZone, or BV_UTC if none matches
     */
    public static MSTimeZone getUtcByTimezone(String timezone) {
        // values() lists the constants in declaration order, which is why the first-declared
        // constant wins for shared names. It also returns a fresh array on each call, and a miss
        // walks all 250 entries before falling back.
        for (MSTimeZone msTimeZone : values()) {
            // Objects.equals accepts a null argument without throwing. Every constant has a
            // non-null timezone, so null matches none and falls through to the fallback. The
            // comparison is exact, so "utc" or a name with trailing spaces does not match.
            if (Objects.equals(timezone, msTimeZone.getTimezone())) {
                // Returning on the first hit skips later constants with the same name. For
                // example, "Tokyo Standard Time" returns TL_TOKYO_STANDARD_TIME, not
                // JP_TOKYO_STANDARD_TIME or PW_TOKYO_STANDARD_TIME.
                return msTimeZone;
            }
        }
        // Reached for unknown, null or mismatched names. The result is the same constant a real
        // lookup of "UTC" returns, so callers cannot tell the two cases apart from the return
        // value.
        return BV_UTC;
    }
    
}
