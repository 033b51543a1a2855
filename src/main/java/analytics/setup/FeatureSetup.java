/*
 * Fetches app settings asynchronously and, once they arrive, asks the feature manager about four
 * features, enabling the matching component for each one reported as on. Each check has its own
 * callback, so no feature depends on another or on the order of the checks. If the settings fetch
 * fails, nothing is enabled.
 */
package analytics.setup;

import app.analytics.DeprecatedEventFilter;
import com.facebook.appevents.ml.ModelManager;
import com.facebook.internal.FeatureManager;
import com.facebook.internal.FetchedAppSettings;
import com.facebook.internal.FetchedAppSettingsManager;
import com.facebook.appevents.aam.MetadataIndexer;
import com.facebook.appevents.restrictivedatafilter.RestrictiveDataManager;

public abstract class FeatureSetup {

  /**
   * init itself enables nothing; all enabling happens inside the success callback below.
   */
  public static void init() {
    FetchedAppSettingsManager.getAppSettingsAsync(new FetchedAppSettingsManager.
        FetchedAppSettingsCallback() {

      @Override
      public void onSuccess(FetchedAppSettings settings) {
        FeatureManager.checkFeature(FeatureManager.Feature.AAM, (boolean enabled) -> {
          if (enabled) {
            MetadataIndexer.enable();
          }
        });

        FeatureManager.checkFeature(FeatureManager.Feature.RestrictiveDataFiltering,
            (boolean enabled) -> {
              if (enabled) {
                RestrictiveDataManager.enable();
              }
            });
        FeatureManager.checkFeature(FeatureManager.Feature.PrivacyProtection, (boolean enabled) -> {
          if (enabled) {
            ModelManager.enable();
          }
        });
        FeatureManager.checkFeature(
            FeatureManager.Feature.EventDeactivation,
            (boolean enabled) -> {
              if (enabled) {
                DeprecatedEventFilter.enable();
              }
            });
      }

      // An error leaves every feature component in whatever state it already had.
      @Override
      public void onError() {
      }

    });
  }
}
