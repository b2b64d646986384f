/*
 * Holds one dialog description read from JSON and made parcelable, and turns its section id into a
 * display title.
 */
package com.ralvalor.newsinslow.cm;

import com.ralvalor.newsinslow.common.JsonAttribute;

import org.apache.commons.lang3.text.WordUtils;
import org.parceler.Parcel;

@Parcel
public class Dialog {
  @JsonAttribute
  public String section;

  @JsonAttribute
  public String role;

  @JsonAttribute
  public int number;

  @JsonAttribute
  public String partnerRole;

  public String getSection() {
    String val = section;
    // For example "news-0" becomes "News Story #1", while "grammar" becomes "Grammar"; a "news-"
    // suffix that is not an integer throws NumberFormatException.
    if (section.startsWith("news-")) {
      val = "News Story #" + (1 + Integer.valueOf(section.substring(5)));
    }
    return WordUtils.capitalize(val);
  }
}
