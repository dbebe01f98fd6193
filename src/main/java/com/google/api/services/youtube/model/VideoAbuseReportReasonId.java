package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class VideoAbuseReportReasonId extends GenericJson {
  /**
   * The value may be {@code null}.
   */
  @Key
  private String value;

  /**
   * @return value or {@code null} for none
   */
  public String getValue() {
    return value;
  }

  /**
   * @param value value or {@code null} for none
   */
  public VideoAbuseReportReasonId setValue(String value) {
    this.value = value;
    return this;
  }

  /**
   * The override narrows the return type so chained set calls stay typed as this model.
   */
  @Override
  public VideoAbuseReportReasonId set(String fieldName, Object value) {
    return (VideoAbuseReportReasonId) super.set(fieldName, value);
  }

  @Override
  public VideoAbuseReportReasonId clone() {
    return (VideoAbuseReportReasonId) super.clone();
  }

}
