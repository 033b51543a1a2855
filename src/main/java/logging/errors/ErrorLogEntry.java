/*
 * Keeps one error message with a timestamp in seconds and persists it as a JSON file through
 * InstrumentUtility; an entry is either created fresh from a message or reloaded from a saved
 * file, and save writes only when both fields are set.
 */
package logging.errors;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import com.facebook.internal.instrument.InstrumentUtility;

public final class ErrorLogEntry {

  private String errorMessage;

  private Long timestamp;

  private String fileName;


  public ErrorLogEntry(String message) {
    timestamp = System.currentTimeMillis() / 1000L;
    errorMessage = message;
    // A timestamp of 42 gives error_log_42.json, so two entries created in the same second share a
    // file name.
    fileName = new StringBuffer().append("error_log_").append(timestamp).append(".json").toString();
  }

  public ErrorLogEntry(File file) {
    fileName = file.getName();
    JSONObject json = InstrumentUtility.readFile(fileName, true);
    if (json != null) {
      // A missing key reads back as 0; if the file yields no JSON, both fields stay null and
      // isValid returns false.
      timestamp = json.optLong("timestamp", 0L);
      errorMessage = json.optString("error_message", null);
    }
  }

  public void delete() {
    InstrumentUtility.deleteFile(fileName);
  }

  public int compareByTimestamp(ErrorLogEntry other) {
    if (timestamp == null) {
      return -1;
    }
    if (other.timestamp == null) {
      return 1;
    }
    // Reversed so newer entries sort first: this at 5 and other at 9 give a positive result.
    return other.timestamp.compareTo(timestamp);
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      if (timestamp != null) {
        json.put("timestamp", timestamp);
      }
      json.put("error_message", errorMessage);
      return json;
    } catch (JSONException ignored) {
      return null;
    }
  }

  public boolean isValid() {
    return errorMessage != null && timestamp != null;
  }

  public void save() {
    if (isValid()) {
      InstrumentUtility.writeFile(fileName, toString());
    }
  }

  @Override
  public String toString() {
    JSONObject json = toJson();

    return json == null ? null : json.toString();


  }




}
