/*
 * Exposes build-specific values (brand numbers, app version strings and an FCM brand flag) read
 * from Android resources through one shared instance.
 */
package com.valnozo.android.viewtrip;

public class VersionConstants
{
  private static VersionConstants instance;

  private VersionConstants()
  {

  }

  /**
   * The instance is created lazily on the first call, without locking.
   */
  public static VersionConstants sharedinstance()
  {
    if (instance==null)
      instance = new VersionConstants();
    return instance;
  }

  public int brand()
  {
    // Each call reads the resource anew through AppController's context, so that context must
    // already be available.
    return AppController.getContext().getResources().getInteger(R.integer.version_brand);
  }

  public int subBrand()
  {
    return AppController.getContext().getResources().getInteger(R.integer.version_sub_brand);
  }

  public String appVersion()
  {
    return AppController.getContext().getResources().getString(R.string.version_app_version);
  }

  public String appVersionExtension()
  {
    return AppController.getContext().getResources().getString(R.string.version_app_version_extension);
  }

  public boolean isFcmBrand()
  {
    return AppController.getContext().getResources().getBoolean(R.bool.is_fcm_brand);
  }
}
