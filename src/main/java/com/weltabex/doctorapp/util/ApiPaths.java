/*
 * Builds relative REST paths under /v4 by inserting the given id, as is and without encoding,
 * between fixed segments, so a null id becomes the text "null". Most paths end with "?" so a
 * caller can append a query string directly; inviteConsultantPath and guidePath have no trailing
 * "?".
 */
package com.weltabex.doctorapp.util;

public class ApiPaths {
  /**
   * Returns /v4/remote_cases/{id}/invite_consultant with no trailing "?", so a query string
   * appended to it needs its own separator.
   */
  public static final String inviteConsultantPath(String remoteCaseId) {
    return "/v4/remote_cases/"+remoteCaseId+"/invite_consultant";
  }

  /**
   * Puts the remoteCaseId parameter under /v4/guides/ rather than /v4/remote_cases/, with no
   * trailing "?".
   */
  public static final String guidePath(String remoteCaseId) {
    return "/v4/guides/"+remoteCaseId;
  }

  /**
   * Produces the same string as remoteCaseDocumentPath for the same id, for example
   * "/v4/remote_case_documents/42?".
   */
  public static final String remoteCaseDocumentUrl(String documentId) {
    return "/v4/remote_case_documents/"+documentId+"?";
  }

  public static final String remoteCasePathologyPath(String remoteCaseId) {
    return "/v4/remote_cases/"+remoteCaseId+"/pathology_or_radiology?";
  }

  public static final String remoteCaseServiceLogsPath(String remoteCaseId) {
    return "/v4/remote_cases/"+remoteCaseId+"/service_logs?";
  }

  public static String remoteCaseSummariesPath(String remoteCaseId) {
    return "/v4/remote_cases/"+remoteCaseId+"/summaries?";
  }

  public static String remoteCasePurposePath(String remoteCaseId) {
    return "/v4/remote_cases/"+remoteCaseId+"/purpose?";
  }

  public static String remoteCaseSurveyPath(String remoteCaseId) {
    return "/v4/remote_cases/"+remoteCaseId+"/survey?";
  }

  public static String remoteCaseDocumentsTotalPath(String remoteCaseId) {
    return "/v4/remote_cases/"+remoteCaseId+"/documents_total?";
  }

  public static String eventCanceledPath(String eventId) {
    return "/v4/events/"+eventId+"/canceled?";
  }

  public static String eventUsersPath(String eventId) {
    return "/v4/events/"+eventId+"/users?";
  }

  public static String eventPath(String eventId) {
    return "/v4/events/"+eventId+"?";
  }

  public static String userPath(String userId) {
    return "/v4/users/"+userId+"?";
  }

  public static String imGroupPath(String groupId) {
    return "/v4/im_groups/"+groupId+"?";
  }

  public static String remoteCaseDiagnosisPath(String remoteCaseId) {
    return "/v4/remote_cases/"+remoteCaseId+"/diagnosis?";
  }

  public static String remoteCaseFeedbackPath(String remoteCaseId) {
    return "/v4/remote_cases/"+remoteCaseId+"/feedback?";
  }

  public static String remoteCaseAcceptPath(String remoteCaseId) {
    return "/v4/remote_cases/"+remoteCaseId+"/accept?";
  }

  public static String remoteCaseDocumentPath(String documentId) {
    return "/v4/remote_case_documents/"+documentId+"?";
  }

  public static String remoteCaseDocumentsPath(String remoteCaseId) {
    return "/v4/remote_cases/"+remoteCaseId+"/documents?";
  }

  public static String remoteCasePath(String remoteCaseId) {
    return "/v4/remote_cases/"+remoteCaseId+"?";
  }

  public static String giftSkuExchangePath(String giftSkuId) {
    return "/v4/gift_skus/"+giftSkuId+"/exchange?";
  }

  public static String giftSkuPath(String giftSkuId) {
    return "/v4/gift_skus/"+giftSkuId+"?";
  }

  public static String memberPointExchangePath(String exchangeId) {
    return "/v4/member_point_exchanges/"+exchangeId+"?";
  }
}
