/*
 * Holds app-wide strings and values as public static fields: status and action names, file types,
 * rejection reasons, role and scope names, version numbers and messaging flags. Fields without
 * final can be reassigned from anywhere in the process, and every reader sees the latest value, so
 * they act as shared mutable state rather than constants.
 */
package com.weltabex.doctorapp.util;

//   静态属性
public class Commbean {

    /**
     * Counter starting at 0; being static and non-final, any class can change it.
     */
    public static int IMAGE_COUNT = 0;
    //    状态语
    public static final String STATUS_ACCEPTED = "accepted";
    public static final String STATUS_REJECTED = "rejected";
    public static final String STATUS_DOING = "doing";
    public static final String STATUS_DUE = "due";
    public static final String STATUS_APPLY = "apply";
    public static final String STATUS_CANCELED = "canceled";
    public static final String STATUS_ENDED = "ended";

    //    按钮语
    public static final String INTEGRATION = "integration";
    public static final String SUBMIT_DIAGNOSIS = "submit_diagnosis";
    public static final String CREATED_CASE = "created_case";
    public static final String ADD_SURVEY = "add_survey";
    public static final String CANCEL = "cancel";
    public static final String APPEND_DOCUMENTS = "append_documents";
    public static final String FOLLOWUPSUBMIT_DIAGNOSIS = "followupsubmit_diagnosis";
    public static final String SYNCED_APPLICANT = "synced_applicant";
    /**
     * The value is upper case, so it never equals STATUS_APPLY's "apply" in a case-sensitive
     * comparison.
     */
    public static final String APPLY = "APPLY";
    public static final String ASSIGN = "assign";
    public static final String READY = "ready";

    public static final String FOLLOWUP_ASSIGN = "followup_assign";
    /**
     * This and the string fields through Roles_str have no initializer and stay null until
     * assigned at runtime.
     */
    public static String Service_Avatar;

    public static String MyBalance;
    public static String MyIntegration;
    public static String MyDevices;
    public static String StudyTips;
    public static String ID;
    public static String UPDATE_NOTE;
    public static String UPDATE_URL;
    public static String Roles_str;
    //    文件类型
    public static String IMAGE = "image";
    public static String VIDEO = "mp4";
    public static String PDF = "pdf";

    /**
     * Defaults to 0 until some code sets it.
     */
    public static int PAGE_NOW;

    public static String CANNOT_DO = "CANNOT_DO";
    public static String REFUSE = "REFUSE";

    public static String REASON_1 = "missing_documents";
    public static String REASON_2 = "wrong_department";
    public static String REASON_3 = "wrong_purpose";
    public static String REASON_4 = "absent";
    public static String REASON_5 = "other";

    public static String DRAFT = "draft";
    public static String FORMAL = "formal";
    public static String CONSULTANT = "consultant";
    public static String APPLICANT = "applicant";//申请者

    public static String IS_SELF = "is_self";

    public static String ANDROID = "android";
    /**
     * Both versions default to 1.0 and, being non-final, can be overwritten at runtime.
     */
    public static Double APP_VERSION = 1.0;
    public static Double MIN_VERSION = 1.0;


    public static String ASSIGNED = "assigned";
    public static String SENT = "sent";
    public static String COMPLETED = "completed";
    public static String TRANSFERRED = "transferred";
    public static String CANCELED = "canceled";

    public static String PUSH_JSON = "push_json";
    /**
     * Null until a token is stored; is_Connected starts false.
     */
    public static String IM_Token = null;
    public static boolean is_Connected = false;
    public static String IM_Message = "IM_Message";
    public static boolean is_Refresh = true;
    public static boolean is_Logout = false;

    public static String Service_ID = "";
}
